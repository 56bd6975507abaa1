/*
 * Shared constants: an application id string and an array of five permission names.
 */
package com.dalmevik.android.buildacard.fathersday;

public interface ApplicationConstants {
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String[] FACEBOOK_PERMISSIONS = {"publish_stream", "read_stream", "offline_access", "user_photo_video_tags", "user_photos"};
}
