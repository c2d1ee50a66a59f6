/*
 * Runs RemoteAdLoader.loadAd end to end against a local TestAdServer: load checks that the started
 * intent targets RemoteAdService and carries the link extra, then runs the service until it stops
 * itself. The registered callback writes each call's name into calls, so each load's sequence of
 * callbacks can be compared.
 */
package com.blogspot.lanrotec.remoteadloader;

import static com.blogspot.lanrotec.remoteadloader.TestAdServer.ad;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteAdLoaderTest {

	final List<String> calls = new CopyOnWriteArrayList<String>();

	void load(Activity app, String link) throws Exception {
		// Cleared per load, so each assert sees only the callbacks of that run.
		calls.clear();
		RemoteAdLoader.loadAd(app, link, false);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RemoteAdService.class.getName(), started.getComponent().getClassName());
		assertEquals(link, started.getStringExtra("link"));
		// Returns only once the service has stopped itself, so every callback of the run has been
		// recorded.
		TestAdServer.runService(started);
	}

	@Test
	public void loadAdFetchesTheAdsCallsBackAndShowAdActivityOpensTheScreen() throws Exception {
		TestAdServer server = new TestAdServer();
		server.serve("/ad.png", 200, TestAdServer.png());
		// One ad targeting "all", shown after 1 start with probability 100, whose image is served
		// by the same server.
		server.serve("/ads.json", "[" + ad("Ad", server.url("/ad.png"), "com.other.app", "ad_key", 1, 100, "all") + "]");
		server.serve("/empty.json", "[]");
		server.serve("/missing.json", 404, new byte[0]);
		RemoteAdLoader.setCallback(new RemoteAdLoader.AdCallback() {
			public void onAdsLoaded() { calls.add("onAdsLoaded"); }
			public void onNoAds() { calls.add("onNoAds"); }
			public void onLoadFailed() { calls.add("onLoadFailed"); }
		});
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();

		load(app, server.url("/ads.json"));
		assertEquals(Arrays.asList("onAdsLoaded"), calls);
		assertEquals("Ad", RemoteAdService.ads.get(0).title);
		load(app, server.url("/empty.json"));
		// Each run records two calls: an empty list gives onAdsLoaded then onNoAds, and a 404
		// below gives onLoadFailed then onNoAds.
		assertEquals(Arrays.asList("onAdsLoaded", "onNoAds"), calls);
		load(app, server.url("/missing.json"));
		assertEquals(Arrays.asList("onLoadFailed", "onNoAds"), calls);
		server.stop();

		RemoteAdLoader.showAdActivity(app);
		// showAdActivity started the ad screen from the app's activity.
		assertEquals(RemoteAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
