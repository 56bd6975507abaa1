package com.dalmevik.framework.android.facebook;

/**
 * A constant interface for use by classes that deal with the Facebook Graph API.
 */
public interface FacebookConstants {
	
	
	
	//-----------------------------------------------------------
	// Graph API Server URLs
	//-----------------------------------------------------------
	
	/**
	 * The secure Graph endpoint URL (https://graph.facebook.com)
	 */
	public static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
	
	/**
	 * The insecure Graph endpoint URL (http://graph.facebook.com)
	 */
	public static final String GRAPH_BASE_URL_HTTP = "http://graph.facebook.com/";

	
	//-----------------------------------------------------------
	// Object and Connection type identifiers
	//-----------------------------------------------------------
	
	public static final String GRAPH_ME = "me";
	/**
	 * These are connection path segments appended after an object id, as in "<id>/albums". The
	 * base URLs above already end in "/" so a path can follow directly.
	 */
	public static final String GRAPH_ALBUMS = "albums";
	public static final String GRAPH_PHOTOS = "photos";
	public static final String GRAPH_FRIENDS = "friends";
	
	/**
	 * The Picture type value for "squared" user profile pictures.
	 */
	public static final String PICTURE_TYPE_SQUARE = "square";
}
