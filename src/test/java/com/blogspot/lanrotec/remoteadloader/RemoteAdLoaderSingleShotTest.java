/*
 * Checks the guards in RemoteAdLoader: with no active network neither loadAd nor showAdActivity
 * starts anything, and in single-shot mode each starts its service or screen only once. The
 * offline calls come first and do not use up the single shot, since the first online call still
 * starts the service.
 */
package com.blogspot.lanrotec.remoteadloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * In its own class: single-shot mode is static and lasts for the JVM, and surefire forks one per class.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAdLoaderSingleShotTest {

	static final String LINK = "http://127.0.0.1/ads.json"; // recorded, never fetched

	@Test
	public void offlineCallsStartNothingAndSingleShotStartsOneLoadAndOneScreen() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(cm);
		// The default network info is kept so the online state can be restored after the offline
		// checks.
		NetworkInfo online = cm.getActiveNetworkInfo();

		// A null active network is how the loader sees being offline.
		network.setActiveNetworkInfo(null);
		RemoteAdLoader.loadAd(app, LINK, true);
		RemoteAdLoader.showAdActivity(app);
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());

		network.setActiveNetworkInfo(online);
		// Once online the first single-shot load starts the service; getNextStartedService also
		// removes it, so the next assert sees only new starts.
		RemoteAdLoader.loadAd(app, LINK, true);
		assertNotNull(shadowOf(app).getNextStartedService());
		RemoteAdLoader.loadAd(app, LINK, true);
		assertNull(shadowOf(app).getNextStartedService());

		RemoteAdLoader.showAdActivity(app);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		// The second showAdActivity in single-shot mode starts no screen.
		RemoteAdLoader.showAdActivity(app);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
