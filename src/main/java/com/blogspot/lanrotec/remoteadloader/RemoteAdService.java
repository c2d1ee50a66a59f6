package com.blogspot.lanrotec.remoteadloader;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Service that fetches the ads info and keeps the ads to show for the ad activity
 *
 */
public class RemoteAdService extends Service {

	/**
	 * Static so the activity can read it. It is replaced only in deliverAds, on the UI thread.
	 */
	static List<AdItem> ads = new ArrayList<AdItem>();
	public static boolean loadFailed = false;
	public static boolean noAds = false;
	/**
	 * Instance flag: it guards against parallel fetches only while this service instance lives. It
	 * is cleared in deliverAds.
	 */
	private boolean fetching = false;
	
	/**
	 *  One ad entry of the remote JSON, filled by reflection
	 *
	 */
	class AdEntry {
		
		@SerializedName("advertised_app_title")
		String title;
		
		@SerializedName("advertised_app_image")
		String imageUrl;
		
		@SerializedName("advertised_app_link")
		String link;
		
		@SerializedName("advertised_app_shared_pref")
		String sharedPrefKey;
		
		@SerializedName("advertised_app_show_after_x_starts")
		int showAfterXStarts;
		
		@SerializedName("advertised_app_show_probability")
		int showProbability;
		
		@SerializedName("target_apps")
		List<TargetApp> targetApps;
		
	}
	
	/**
	 *  One target app of an ad entry, filled by reflection
	 *
	 */
	class TargetApp {
		
		@SerializedName("target_package")
		String packageName;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent or a fetch already in progress leaves the flags and the list untouched.
		if(intent != null && !fetching) {
			fetching = true;
			
			loadFailed = false;
			noAds = false; // reset it to guarantee we retry

			Log.i("ORBIT_RemoteAdService", "Fetching info");
			
			if(intent.getExtras()!= null) {
				// Get the link out and start the async task with it
				String jsonLink = intent.getExtras().getString("link");
				if(jsonLink != null) {
					new FetchAdsTask().execute(jsonLink);
				}
			}
		}
		 
		// Not sticky: a killed service is not restarted, so a fetch lost that way needs a new
		// startAdService call.
		return START_NOT_STICKY;
	}
	
	/**
	 * Returns null on a non-200 status or a network error. The AdItem is still created, with a
	 * null image.
	 */
	private Bitmap downloadBitmap(String url) {
		
		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(url);
		
		try {
			HttpResponse response = client.execute(getRequest);	
			final int statusCode = response.getStatusLine().getStatusCode();
			
			if (statusCode == HttpStatus.SC_OK) {
			       HttpEntity entity = response.getEntity();
			       
			       InputStream inputStream = entity.getContent();
			       
			       return BitmapFactory.decodeStream(inputStream);
			} else {
				Log.e("ORBIT_RemoteAdService", "A problem occured while fetching the ad image, please check link path");
			}
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return null;
		
	}
	
	/**
	 * nextInt(100) yields 0..99 and the ad is skipped only when the draw exceeds showProbability.
	 * So 0 still passes on a draw of 0 (1 in 100), and 99 or more always passes. The counter is
	 * read only after the probability check passes, so a failed draw does not advance it.
	 */
	private boolean shouldShow(String sharedPrefKey, int showAfterXStarts, int showProbability) {
		
		// Check probability
		int probability = new Random().nextInt(100);
		
		Log.i("ORBIT_RemoteAdService", "Probability Value generated: "+probability + " ValueFromJSON: " + showProbability);
		
		if (probability > showProbability) {
			Log.i("ORBIT_RemoteAdService", "Probability Value generated bigger then showProbability, not showing ad");
			return false;
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Get the number of times the app was started
		int appStartUps = prefs.getInt(sharedPrefKey, 1);
		
		if(showAfterXStarts == appStartUps) {
			return true;
		} else {
			// Increment the start-up counter ONLY while it is smaller than showAfterXStarts
			if(appStartUps <= showAfterXStarts) {
				prefs.edit().putInt(sharedPrefKey, appStartUps + 1).commit(); 
			}
			
			Log.i("ORBIT_RemoteAdService", "ShowAfterXStarts: "+ showAfterXStarts + " not equal to appStartUps: " +appStartUps + " , not showing ad");
			return false;
		}
		
	}
	
	private class FetchAdsTask extends AsyncTask<String, Void, List<AdItem>> {
		
		@Override
		protected List<AdItem> doInBackground(String... urls) {
			
			return fetchAds(urls);
		}
		
		@Override
		protected void onPostExecute(List<AdItem> result) {
			
			deliverAds(result);
		}
		
		/**
		 * Runs on the background thread. loadFailed and callback.onLoadFailed() are set or called
		 * here, off the UI thread, and every failure path returns the ads gathered so far.
		 */
		protected List<AdItem> fetchAds(String... urls) {
			
			List<AdItem> ads = new ArrayList<AdItem>();
			
			Gson gsonObj = new Gson();
	
			HttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(urls[0]);
			
			try {
				
				Log.i("ORBIT_RemoteAdService", "Establishing connection to remote server");
				HttpResponse response = client.execute(getRequest);	
				
				/*checking response*/
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) { 
		            	Log.e("ORBIT_RemoteAdService", "A problem occured while fetching JSON file, please check link path");
		            	loadFailed = true;
		            	
		            	if(RemoteAdLoader.callback != null)
		                	RemoteAdLoader.callback.onLoadFailed();
		            	
		            	return ads;
		            } 
				
				HttpEntity entity = response.getEntity();
				
				InputStream inputStream = entity.getContent();
				
				BufferedReader bin = new BufferedReader(new InputStreamReader(inputStream));
				
				// Builds a generic Type so the reader can produce a List of AdEntry rather than
				// raw objects.
				Type listType = new TypeToken<List<AdEntry>>() {}.getType();
				List<AdEntry> entries = gsonObj.fromJson(bin, listType); // might throw error
				
				Log.i("ORBIT_RemoteAdService", "Responses count: " + entries.size());
				
				// Now we have the list of ads, we will loop through them to decide on the ones to show
				for (AdEntry ad : entries) {
					
					Log.i("ORBIT_RemoteAdService", "Ad Title: " + ad.title);
					
					// Only the text before the first "&" is compared, so the link must start with
					// the bare package name.
					String advertisedPackage = ad.link.split("&")[0]; // assuming first value in the string will always be the package name
					String thisPackage = RemoteAdService.this.getApplicationContext().getPackageName();
					
					if(thisPackage.equals(advertisedPackage)) {
						Log.i("ORBIT_RemoteAdService", "This is the app that is being advertised by this ad object, not showing ad");
						continue;
					}
					
					// Determine if we should show the ad
					for(TargetApp target : ad.targetApps) { // now we have a target app and will check if it is this one
						
						// Check if this ad is targeting us, true if yes
						if( target.packageName.equalsIgnoreCase("all") ||
								target.packageName.equalsIgnoreCase(thisPackage)) {
							
							// Check the start-up counter and probability to decide if the ad is really shown
							String sharedPrefKey = ad.sharedPrefKey;
							int showAfterXStarts = ad.showAfterXStarts;
							int showProbability = ad.showProbability;
							
							Log.i("ORBIT_RemoteAdService", "Check time to show");
							
							// shouldShow may write the counter even when it returns false. Only the first
							// matching target is checked, so each ad is drawn and counted once.
							if(RemoteAdService.this.shouldShow(sharedPrefKey, showAfterXStarts, showProbability)) {
								
								Bitmap bitmap = downloadBitmap(ad.imageUrl); // get the image
								
								ads.add(new AdItem(ad.title, bitmap, ad.link, sharedPrefKey, showAfterXStarts));
								
								Log.i("ORBIT_RemoteAdService", "Ad object added");
							}
							break;
						}
					}
				}
			
			} catch (ClientProtocolException e) {
				Log.e("ORBIT_RemoteAdService", "A client protocol exception occured , please check logcat: " + e.getMessage());
				e.printStackTrace();
				loadFailed = true;
				if(RemoteAdLoader.callback != null)
                	RemoteAdLoader.callback.onLoadFailed();
            	return ads;
				
			} catch (IOException e) {
				Log.e("ORBIT_RemoteAdService", "A IO exception occured , please check your internet connection: " + e.getMessage());
				e.printStackTrace();
				loadFailed = true;
				if(RemoteAdLoader.callback != null)
                	RemoteAdLoader.callback.onLoadFailed();
            	return ads;
			} catch (Exception e) {
				Log.e("ORBIT_RemoteAdService", "A exception occured , please check logcat for more info: " + e.getMessage());
				e.printStackTrace();
				loadFailed = true;
				if(RemoteAdLoader.callback != null)
                	RemoteAdLoader.callback.onLoadFailed();
            	return ads;
			} finally {
				client.getConnectionManager().shutdown();
			}
			
			return ads;
		}
		
		// Called on the UI thread with the fetched ads list
		protected void deliverAds(List<AdItem> ads) {
			
			RemoteAdService.ads.clear();
			RemoteAdService.ads.addAll(ads);  // add the new items
			
			// With no failure, onAdsLoaded fires even for an empty list, and onNoAds then follows.
			if(RemoteAdLoader.callback != null && !loadFailed)
				RemoteAdLoader.callback.onAdsLoaded();
			
			if(RemoteAdService.ads.size() <= 0) {
				if(RemoteAdLoader.callback != null)
					RemoteAdLoader.callback.onNoAds();
				
				noAds = true;
			}
			
			// Cleared before stopSelf so a later onStartCommand on this instance may fetch again.
			fetching = false;
			RemoteAdService.this.stopSelf();
		}
		
	}
}
