/*
 * Shared keys: the file name for a photo source, integer codes for photo sources and for the
 * compose, save, share and get-started actions, and string argument names for the photo source,
 * its Uri and a card path.
 */
package com.dalmevik.android.buildacard.fathersday;

public class Constants {
	public static final String PHOTO_SOURCE_FILENAME = "photo_source.jpg";
	public static final int PHOTO_SOURCE_ALBUM = 1;
	public static final int PHOTO_SOURCE_CAMERA = 2;
	public static final int PHOTO_SOURCE_FACEBOOK = 3;
	public static final int COMPOSE_NEWCARD = 4;
	public static final int SAVE_CARD = 5;
	public static final int PHOTO_SHARE_FACEBOOK = 6;
	public static final int PHOTO_SHARE_TWITTER = 7;
	public static final int GET_STARTED = 8;
	
	public static final String ARG_PHOTO_SRC = "photo_src";
	public static final String ARG_PHOTO_SRC_URI = "photo_uri";
	public static final String ARG_CARD_PATH = "card_path";
}
