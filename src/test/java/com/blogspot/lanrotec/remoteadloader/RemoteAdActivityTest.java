/*
 * Tests the ad screen in Robolectric against the static ad list and flags of RemoteAdService,
 * which every test resets first because they outlive each test. Ads are put straight into that
 * list with addAd rather than fetched, and showScreen builds the activity and lets the main looper
 * run for a second so its delayed work happens. The tests check that the dialog stays hidden until
 * ads appear, that yes opens the market and no resets the start-up counter in the default shared
 * preferences, and that a missing market or a failed load are handled.
 */
package com.blogspot.lanrotec.remoteadloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteAdActivityTest {

	SharedPreferences prefs;

	@Before
	public void resetAds() {
		// The list and both flags are static, so without this reset one test's ads or failure
		// would leak into the next.
		RemoteAdService.ads.clear();
		RemoteAdService.loadFailed = false;
		RemoteAdService.noAds = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void addAd(String title) {
		// The key is the title plus "_key", so addAd("Ad") gives the Ad_key counter that the later
		// asserts read; the bitmap is a blank 4x3 image.
		RemoteAdService.ads.add(new AdItem(title, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888),
				"com.other.app&referrer=ad", title + "_key", 3));
	}

	static RemoteAdActivity showScreen() {
		RemoteAdActivity activity = Robolectric.buildActivity(RemoteAdActivity.class).setup().get();
		// Advancing the clock a full second runs the posts the screen delays after it is created.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	@Test
	public void theScreenWaitsForTheAdsThenShowsTheFirst() {
		RemoteAdActivity activity = showScreen();
		View dialog = activity.findViewById(ResourceIds.Ids.remote_ad_dialog);
		// With no ads in the list yet the dialog is kept invisible while the loading circle runs.
		assertEquals(View.INVISIBLE, dialog.getVisibility());

		addAd("First");
		addAd("Second");
		// Robolectric stops running the circle's animation at its first repeat: draw two frames half
		// a second apart, as the renderer would, so that the animation repeats and its listener polls again
		Animation circle = activity.findViewById(ResourceIds.Ids.remote_ad_loading_circle).getAnimation();
		circle.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		circle.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		// Runs whatever the repeat's listener posted, which now finds the two ads.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, dialog.getVisibility());
		// The dialog shows the first ad of the list, not the last added.
		assertEquals("First", ((TextView) activity.findViewById(ResourceIds.Ids.remote_ad_dialog_title)).getText().toString());
	}

	@Test
	public void yesOpensTheMarketAndNoResetsTheCounter() {
		addAd("Ad");
		RemoteAdActivity activity = showScreen();
		activity.findViewById(ResourceIds.Ids.remote_ad_dialog_button_yes).performClick();

		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.other.app&referrer=ad", market.getDataString());
		assertEquals(4, prefs.getInt("Ad_key", 0));
		assertTrue(activity.isFinishing());

		// A second screen for the no button; after that click the counter reads 1.
		activity = showScreen();
		activity.findViewById(ResourceIds.Ids.remote_ad_dialog_button_no).performClick();

		assertEquals(1, prefs.getInt("Ad_key", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAMarketAToastIsShownAndAFailedLoadClosesTheScreen() {
		addAd("Ad");
		RemoteAdActivity activity = showScreen();
		// Robolectric then refuses to start an activity that no installed app resolves, so the
		// market intent fails and the screen shows its toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(ResourceIds.Ids.remote_ad_dialog_button_yes).performClick();
		assertEquals("Couldn't launch the market app", ShadowToast.getTextOfLatestToast());

		RemoteAdService.ads.clear();
		RemoteAdService.loadFailed = true;
		// With an empty list and loadFailed set, the screen finishes itself within showScreen's
		// second.
		assertTrue(showScreen().isFinishing());
	}
}
