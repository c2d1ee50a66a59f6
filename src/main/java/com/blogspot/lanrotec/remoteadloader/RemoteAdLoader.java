package com.blogspot.lanrotec.remoteadloader;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

// Basic class that the user will access
public class RemoteAdLoader {

	/**
	 * Static, so this state lasts for the whole process, not per call site.
	 */
	private static boolean singleShot = false;
	private static boolean firstLoad = true;
	
	private static boolean activityShown = false;
	
	/**
	 * Package-private so the service can reach it. null means no notifications are sent.
	 */
	static AdCallback callback = null;
	
	/**
	 * Hands in the callback that the fetch task notifies; null stops the notifications.
	 * @param callback
	 */
	public static void setCallback(AdCallback callback) {
		RemoteAdLoader.callback = callback;
	}
	
	/**
	 * Starts an ad service that will pass information to the ad activity later on
	 * @param ctx
	 * @param jsonLink The link to a json file that describes the ads.
	 */
	public static void startAdService(Context ctx, String jsonLink) {
		// Start service that will download JSON file
		if(isOnline(ctx)) {
			// In single-shot mode only the first call starts the service. Offline calls do not
			// consume that first load.
			if(firstLoad || !singleShot) {
				
				// In single-shot mode only the first load starts the service
				if(firstLoad)
					firstLoad = false; 

				Intent intent = new Intent(ctx, RemoteAdService.class);
				intent.putExtra("link", jsonLink);
				ctx.startService(intent);
			}
		}
		else
			Log.i("ORBIT_RemoteAdLoader", "Device isn't connected to the internet");
	}
	
	/**
	 * This will initiate showing of the ads.<br/>
	 * In single-shot mode the ad activity is started only once per session.
	 * @param ctx
	 */
	public static void showAdActivity(Context ctx) {
		
		if(isOnline(ctx)) {
			// activityShown is set even when not in single-shot mode, so switching modes later
			// blocks a second showing.
			if(!activityShown || !singleShot) { // In single-shot mode allow it to be viewed once per session
				activityShown = true;
				ctx.startActivity(new Intent(ctx, RemoteAdActivity.class));
			}
			else
				Log.i("ORBIT_RemoteAdLoader", "Only one ad per session and Ad already shown");
		}
		else
			Log.i("ORBIT_RemoteAdLoader", "Device isn't connected to the internet");
		
	}
	
	/**
	 * Sets the single-shot mode and starts loading the ads
	 * @param ctx
	 * @param jsonLink
	 * @param singleShot
	 */
	public static void loadAd(Context ctx, String jsonLink, boolean singleShot) {
		// Mode is set before starting, so this call's check already uses the new value.
		RemoteAdLoader.singleShot = singleShot;
		startAdService(ctx, jsonLink);
	}
	
	// Check for internet connection
	private static boolean isOnline(Context ctx) {
	    ConnectivityManager cm =
	        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Callbacks come from the fetch task. onLoadFailed is called on the background thread; the
	 * others on the UI thread.
	 */
	public static interface AdCallback {
		
		public void onAdsLoaded();
		public void onNoAds();
		public void onLoadFailed();
		
	}
}
