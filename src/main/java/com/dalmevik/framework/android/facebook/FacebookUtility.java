package com.dalmevik.framework.android.facebook;

import android.net.Uri;

import com.facebook.android.Facebook;

public final class FacebookUtility {

	/**
	 * The Graph base URL: the "social.server" system property if set (a stand-in server on this
	 * machine), else GRAPH_BASE_URL. Read on each call.
	 */
	public static String getGraphBaseUrl() {
		return System.getProperty("social.server", FacebookConstants.GRAPH_BASE_URL);
	}

	/** 
	* (Helper method) Return a URI to a valid picture URL. 
	* Image Type:
	* ------------
	* Allowed option are: 
	* - square
	* - small
	* - normal
	* - large
	* @param argFacebook - The facebook object. If null will generate public picture info.
	* @param argObjectId - The id of the object owning the picture.
	* @param argType - The type of picture.
	* @return A URL pointing to the picture requested.
	*/
	public static Uri getPictureUri(final Facebook argFacebook, String argObjectId, String argType) {

		StringBuilder builder = new StringBuilder();
		builder.append(FacebookConstants.GRAPH_BASE_URL);
		builder.append(argObjectId);
		builder.append("/picture");
		
		if (argType != null) {
			builder.append("?type=");
			builder.append(argType);
		}
		
		if (argFacebook != null) {
			// With no type this is the first query parameter, so it starts with "?".
			builder.append((argType == null) ? "?" : "&");
			builder.append("access_token=");
			builder.append(argFacebook.getAccessToken());
		}
		
		return Uri.parse(builder.toString());
	}
}
