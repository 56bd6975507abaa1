// Stand-in for the Facebook SDK sample's SessionStore: keeps the Facebook stand-in's token and
// expiry in SharedPreferences.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores token and expiry in private preferences; restore returns whether the restored session is
 * valid.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString("access_token", session.getAccessToken());
		editor.putLong("expires_in", session.getAccessExpires());
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString("access_token", null));
		session.setAccessExpires(savedSession.getLong("expires_in", 0));
		return session.isSessionValid();
	}
}
