/*
 * Integer resource ids that the ad activity hands to setContentView, findViewById and Toast. Each
 * constant must equal the id the build gives that resource, or lookups return the wrong view or
 * none.
 */
package com.blogspot.lanrotec.remoteadloader;

/**
 * Resource ids used by the ad loader
 */
public final class ResourceIds {

	public static final class Ids {
		/**
		 * Dialog container, kept invisible until an ad is ready.
		 */
		public static final int remote_ad_dialog = 0x7f0b0051;
		public static final int remote_ad_loading_circle = 0x7f0b0050;
		public static final int remote_ad_dialog_ad_image_old = 0x7f0b0059;
		public static final int remote_ad_dialog_upper = 0x7f0b0052;
		public static final int remote_ad_dialog_title = 0x7f0b0053;
		public static final int remote_ad_dialog_image = 0x7f0b0054;
		public static final int remote_ad_dialog_button_yes = 0x7f0b0056;
		public static final int remote_ad_dialog_button_no = 0x7f0b0055;
		public static final int remote_ad_activity_background = 0x7f0b004f;
	}
	
	public static final class Strings {
		public static final int hello_world = 0x7f05001f;
		public static final int action_settings = 0x7f050012;
		public static final int app_name = 0x7f050015;
		/**
		 * Toast text when no app can open the market link.
		 */
		public static final int couldnt_launch_market = 0x7f050018;
	}
	
	public static final class Layouts {
		public static final int alert_dialog_try_app = 0x7f03001b;
		public static final int activity_main = 0x7f03001a;
		/**
		 * Layout inflated by the ad activity.
		 */
		public static final int activity_ad = 0x7f030019;
		
	}
}
