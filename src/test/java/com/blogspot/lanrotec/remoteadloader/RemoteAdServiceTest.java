/*
 * Tests RemoteAdService's fetch directly: each test gets a fresh local server with a 4x3 PNG at
 * /ad.png, serves an ad list, then starts the service with that list's URL and waits for it to
 * stop. The checks read the service's static ads list and its loadFailed and noAds flags, plus the
 * start-up counters in default shared preferences. They cover which entries are kept, how the
 * counter delays an ad, and what a failed list or image download leaves behind.
 */
package com.blogspot.lanrotec.remoteadloader;

import static com.blogspot.lanrotec.remoteadloader.TestAdServer.ad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteAdServiceTest {

	/**
	 * The test app's own package: used as a target that must match and as a link that must be
	 * excluded.
	 */
	static final String THIS_APP = "com.blogspot.lanrotec.remoteadloader";

	TestAdServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test binds a free port, so the URLs differ from test to test.
		server = new TestAdServer();
		server.serve("/ad.png", 200, TestAdServer.png());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * HttpServer rejects a second context for the same path, so fetch can run only once per test;
	 * other lists go under other paths.
	 */
	void fetch(String json) throws Exception {
		server.serve("/ads.json", json);
		runService(server.url("/ads.json"));
	}

	void runService(String link) throws Exception {
		// An explicit intent to the service, carrying the list URL in the "link" extra that the
		// service reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteAdService.class);
		intent.putExtra("link", link);
		TestAdServer.runService(intent);
	}

	@Test
	public void fetchKeepsTheAdsForThisAppWithTheirImages() throws Exception {
		// The first ad targets every app and the second this app; both are kept, in list order,
		// with the link's query part intact.
		fetch("[" + ad("First", server.url("/ad.png"), "com.first.app&referrer=ad", "first_key", 1, 100, "all") + ","
				+ ad("Second", server.url("/ad.png"), "com.second.app", "second_key", 1, 100, THIS_APP) + "]");

		assertEquals(2, RemoteAdService.ads.size());
		AdItem first = RemoteAdService.ads.get(0);
		AdItem second = RemoteAdService.ads.get(1);
		assertEquals("First", first.title);
		assertEquals("com.first.app&referrer=ad", first.link);
		assertEquals("first_key", first.sharedPrefKey);
		assertEquals(1, first.showAfterXStarts);
		// The image was downloaded and decoded from the served 4x3 PNG.
		assertEquals(4, first.image.getWidth());
		assertEquals(3, first.image.getHeight());
		assertEquals("Second", second.title);
		assertEquals("com.second.app", second.link);
		assertEquals("second_key", second.sharedPrefKey);
		assertNotNull(second.image);
		assertFalse(RemoteAdService.loadFailed);
		assertFalse(RemoteAdService.noAds);
	}

	@Test
	public void adsForThisAppOtherAppsOrThatNoDrawPassesAreSkipped() throws Exception {
		// Skipped here: Self, whose link is this app's package; Other, targeting another package;
		// and Never, with probability -1. Kept targets "ALL", so the target match ignores case.
		fetch("[" + ad("Self", server.url("/ad.png"), THIS_APP + "&referrer=ad", "self_key", 1, 100, "all") + ","
				+ ad("Other", server.url("/ad.png"), "com.other.app", "other_key", 1, 100, "com.not.this.app") + ","
				+ ad("Never", server.url("/ad.png"), "com.never.app", "never_key", 1, -1, "all") + ","
				+ ad("Kept", server.url("/ad.png"), "com.kept.app", "kept_key", 1, 100, "ALL") + "]");

		assertEquals(1, RemoteAdService.ads.size());
		assertEquals("Kept", RemoteAdService.ads.get(0).title);
	}

	@Test
	public void anAdWaitsForItsStartAndCountsTheStartUps() throws Exception {
		// With afterStarts 3, one run keeps no ad and stores 2 under the key; the default of 1 in
		// getInt makes an unwritten key fail the check.
		fetch("[" + ad("Later", server.url("/ad.png"), "com.later.app", "later_key", 3, 100, "all") + "]");

		assertEquals(0, RemoteAdService.ads.size());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("later_key", 1));
	}

	@Test
	public void failuresSetTheFlagsAndAMissingImageStillGivesTheAd() throws Exception {
		server.serve("/missing", 404, new byte[0]);
		runService(server.url("/missing"));
		// A 404 on the list itself sets loadFailed.
		assertTrue(RemoteAdService.loadFailed);

		fetch("[]");
		assertFalse(RemoteAdService.loadFailed);
		// A successful but empty list clears loadFailed and sets noAds.
		assertTrue(RemoteAdService.noAds);

		server.serve("/missing.png", 404, new byte[0]);
		server.serve("/no-image.json", "[" + ad("No image", server.url("/missing.png"), "com.no.image", "no_image_key", 1, 100, "all") + "]");
		runService(server.url("/no-image.json"));
		assertEquals(1, RemoteAdService.ads.size());
		// An image that returns 404 still yields the ad, with a null image, and clears noAds.
		assertNull(RemoteAdService.ads.get(0).image);
		assertFalse(RemoteAdService.noAds);
	}
}
