/*
 * Runs the library the way an app would, with Robolectric as the Android host and a real ad list
 * read from the URL in the link system property. It sets a callback, asks for a single-shot load
 * and the ad screen, then plays the system's part: runs the recorded service, waits for its ads,
 * and opens the recorded screen. It prints what the screen shows and, if the button property is
 * yes or no, clicks that button and prints the intent started and the counters.
 */
package com.blogspot.lanrotec.remoteadloader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.lanrotec.remoteadloader.RemoteAdActivity;
import com.blogspot.lanrotec.remoteadloader.RemoteAdLoader;
import com.blogspot.lanrotec.remoteadloader.RemoteAdService;
import com.blogspot.lanrotec.remoteadloader.ResourceIds;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run in Robolectric as the Android host. An app's Activity loads the ads that
 * -Dlink points at and shows the ad screen; -Dbutton=yes or -Dbutton=no then clicks that button.
 * mvn -B test -Dtest=RemoteAdExample -Dlink=http://127.0.0.1:8000/ads.json -Dbutton=yes
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAdExample {

	/**
	 * Volatile so a write from the callback, on whatever thread it runs, is seen by the wait loop.
	 */
	private volatile boolean delivered = false;

	@Test
	public void run() throws Exception {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();

		// What an app does
		RemoteAdLoader.setCallback(new RemoteAdLoader.AdCallback() {
			public void onAdsLoaded() { System.out.println("callback: onAdsLoaded"); delivered = true; }
			public void onNoAds() { System.out.println("callback: onNoAds"); delivered = true; }
			// A failed load does not set delivered, so the wait below runs its full course.
			public void onLoadFailed() { System.out.println("callback: onLoadFailed"); }
		});
		// Single-shot is true, so only this one load and the one screen below are started.
		RemoteAdLoader.loadAd(app, System.getProperty("link"), true);
		// The screen is only recorded here; it is built further down once the ads have arrived.
		RemoteAdLoader.showAdActivity(app);

		// The system's part: run the service that was started, wait for its ads, then open the ad screen
		Robolectric.buildService(RemoteAdService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// At most 500 rounds of 20 ms, about ten seconds, idling the main looper each round so
		// callbacks posted there run.
		for (int i = 0; i < 500 && !delivered; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Built from the intent showAdActivity recorded, as the system would start it.
		RemoteAdActivity screen = Robolectric.buildActivity(RemoteAdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Lets the screen's delayed work run, as in the screen tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// The screen finishes itself when there is nothing to show, for example after a failed
		// load.
		if (screen.isFinishing()) {
			System.out.println("ad screen: finished itself");
			return;
		}
		// An invisible dialog means no ad reached the screen within the second allowed.
		if (screen.findViewById(ResourceIds.Ids.remote_ad_dialog).getVisibility() != View.VISIBLE) {
			System.out.println("ad screen: still loading");
			return;
		}
		// An ad whose image failed to download has no drawable, which prints as "no image".
		Drawable image = ((ImageView) screen.findViewById(ResourceIds.Ids.remote_ad_dialog_image)).getDrawable();
		System.out.println("ad screen: title \"" + ((TextView) screen.findViewById(ResourceIds.Ids.remote_ad_dialog_title)).getText() + "\", "
				+ (image == null ? "no image" : "image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()));

		String button = System.getProperty("button");
		// Any other value, or none, ends the run after the screen is printed.
		if ("yes".equals(button) || "no".equals(button)) {
			screen.findViewById("yes".equals(button) ? ResourceIds.Ids.remote_ad_dialog_button_yes : ResourceIds.Ids.remote_ad_dialog_button_no).performClick();
			Intent started = shadowOf(screen).getNextStartedActivity();
			// Yes prints the market VIEW intent and its URI; no starts nothing, so it prints
			// "nothing".
			System.out.println("clicked " + button + ": started " + (started == null ? "nothing" : started.getAction() + " " + started.getDataString())
					+ ", finishing " + screen.isFinishing());
			// Prints every stored counter, keyed by each ad's shared-preference key.
			System.out.println("start-up counters: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
		}
	}
}
