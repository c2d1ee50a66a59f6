/*
 * Plain holder for one ad picked for display.
 */
package com.blogspot.lanrotec.remoteadloader;

import android.graphics.Bitmap;

public class AdItem {
	
	public String title;
	public Bitmap image;
	public String link;
	public String sharedPrefKey;
	/**
	 * Start count that triggers the ad; tapping yes stores this plus one under sharedPrefKey.
	 */
	public int showAfterXStarts;
	
	public AdItem() {}
	
	public AdItem(String title, Bitmap image, String link, String sharedPrefKey, int showAfterXStarts) {
		this.title = title;
		this.image = image;
		this.link = link;
		this.sharedPrefKey = sharedPrefKey;
		this.showAfterXStarts = showAfterXStarts;
	}
	
}
