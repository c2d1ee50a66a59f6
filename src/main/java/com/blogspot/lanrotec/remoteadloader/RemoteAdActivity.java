package com.blogspot.lanrotec.remoteadloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a loading circle until the RemoteAdService has fetched the ads, then displays the first ad in a dialog.
 * This activity finishes itself when not needed, no need for the developer to handle this
 *
 */
public class RemoteAdActivity extends Activity {

	private LinearLayout dialogLayout;
	private TextView titleText;
	private ImageView adImage;
	private Button yesButton;
	private Button noButton;
	private ImageView loadingCircle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.Layouts.activity_ad);			
		
		dialogLayout = findViewById(ResourceIds.Ids.remote_ad_dialog);
		titleText = findViewById(ResourceIds.Ids.remote_ad_dialog_title);
		adImage = findViewById(ResourceIds.Ids.remote_ad_dialog_image);
		yesButton = findViewById(ResourceIds.Ids.remote_ad_dialog_button_yes);
		noButton = findViewById(ResourceIds.Ids.remote_ad_dialog_button_no);
		
		// Make the dialog invisible to show off loading circle animation
		dialogLayout.setVisibility(View.INVISIBLE);
		
		// While the dialog is invisible we wait for the ads
		// When they are there we will reveal the ad dialog
		
		// Animate the loading circle
		loadingCircle = findViewById(ResourceIds.Ids.remote_ad_loading_circle);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scale = metrics.density; 
		
		// A pivot of 0.5f, 0.5f relative to the circle itself spins it about its own centre.
		// Each 350-degree turn takes 500 ms and repeats forever.
		RotateAnimation rotate = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setDuration(500);
		rotate.setRepeatCount(Animation.INFINITE);
		// The animation doubles as a poll timer. tryShowAd runs on start and on every repeat,
		// about twice a second, and nothing else reveals the dialog.
		rotate.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				tryShowAd();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				tryShowAd();
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		loadingCircle.startAnimation(rotate);
		
	}
	
	/**
	 * Runs on the UI thread, the same thread where deliverAds replaces the static list, so the
	 * size check and get(0) see a consistent list.
	 */
	private void tryShowAd() {
		
		if(RemoteAdService.loadFailed || RemoteAdService.noAds) {
			finish();
		}
		
		// Try get the ad
		if (RemoteAdService.ads.size() > 0) {
			AdItem ad = RemoteAdService.ads.get(0); // show the first ad only
			showAd(ad);
			// Stopping the animation ends the repeats, so showAd is not re-run and the listeners
			// are not rebound every 500 ms.
			loadingCircle.clearAnimation();
			dialogLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Binds one ad to the dialog. Each button writes that ad's start-up counter and then closes
	 * the activity.
	 */
	private void showAd(final AdItem item) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Fill title and image
		titleText.setText(item.title);
		adImage.setImageBitmap(item.image);
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMarket(RemoteAdActivity.this, item.link);
				// Push the start-up counter past showAfterXStarts so this ad is not shown again
				putIntPref(prefs, item.sharedPrefKey, item.showAfterXStarts+1);
				closeActivity();
			}
		});
		
		noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reset the start-up counter for this ad
				putIntPref(prefs, item.sharedPrefKey, 1);
				closeActivity();
			}
		});
		
	}
	
	private void closeActivity() {
		finish();
	}
	
	/**
	 * commit() writes synchronously, so the value is stored before finish() runs.
	 */
	private static void putIntPref(SharedPreferences preferences, String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}
	
	/**
	 * The link is appended after "id=", so it carries the package name plus any "&" parameters.
	 * Without a market handler, a toast is shown instead.
	 */
	static void openMarket(Context ctx, String link) {
		
		Uri uri = Uri.parse("market://details?id=" + link);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
		    ctx.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
		    Toast.makeText(ctx, ResourceIds.Strings.couldnt_launch_market, Toast.LENGTH_LONG).show();
		}
		
	}

}
