// Stand-in for the Facebook Android SDK's Facebook class (2010 API as the app calls it): a plain
// sign-in dialog that asks the social stand-in server for a token, and Graph requests over HTTP
// to that server, whose base URL is the system property "social.server".
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private String accessToken = null;
	private long accessExpires = 0;

	private static String getServerUrl() {
		return System.getProperty("social.server", "http://localhost:8089/");
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Shows the stand-in sign-in dialog. Log in fetches a token from "oauth/token" on a background
	 * thread; the listener is called on the UI thread.
	 */
	public void authorize(final Activity activity, final String appId, final String[] permissions, final DialogListener listener) {
		new AlertDialog.Builder(activity)
			.setTitle("Facebook")
			.setMessage("Log in to Facebook?")
			.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new Thread() {
						public void run() {
							login(activity, appId, permissions, listener);
						}
					}.start();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					listener.onCancel();
				}
			})
			.show();
	}

	private void login(Activity activity, String appId, String[] permissions, final DialogListener listener) {
		Runnable result;
		try {
			Bundle params = new Bundle();
			params.putString("client_id", appId);
			params.putString("scope", TextUtils.join(",", permissions));
			JSONObject json = Util.parseJson(openUrl(getServerUrl() + "oauth/token", "POST", params));
			final Bundle values = new Bundle();
			values.putString("access_token", json.getString("access_token"));
			values.putString("expires_in", json.getString("expires_in"));
			setAccessToken(values.getString("access_token"));
			long expiresIn = Long.parseLong(values.getString("expires_in"));
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000L);
			result = new Runnable() {
				public void run() {
					listener.onComplete(values);
				}
			};
		} catch (final FacebookError e) {
			result = new Runnable() {
				public void run() {
					listener.onFacebookError(e);
				}
			};
		} catch (final Exception e) {
			result = new Runnable() {
				public void run() {
					listener.onError(new DialogError(e.toString()));
				}
			};
		}
		activity.runOnUiThread(result);
	}

	/**
	 * Expires the token on the server and forgets it here.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		Bundle params = new Bundle();
		// The SDK's logout clears session cookies and calls the REST method auth.expireSession;
		// this stub instead POSTs to oauth/logout on the configured server, and skips the call,
		// returning "true", when no token is held.
		String response = accessToken == null ? "true" : request("oauth/logout", params, "POST");
		setAccessToken(null);
		setAccessExpires(0);
		return response;
	}

	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		// Unlike the SDK's request, which also puts format=json into the parameters, this stub
		// adds only access_token, and only while the session is valid.
		if (isSessionValid()) parameters.putString("access_token", accessToken);
		return openUrl(getServerUrl() + graphPath, httpMethod, parameters);
	}

	/**
	 * GET sends the parameters as a query string; POST sends them as multipart/form-data, byte[]
	 * values as file parts. Error statuses still return the body (the Graph's error JSON).
	 */
	private static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		if (!"POST".equals(method)) {
			StringBuilder query = new StringBuilder();
			for (String key : params.keySet()) {
				query.append(query.length() == 0 ? '?' : '&').append(key).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
			url += query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if ("POST".equals(method)) {
			String boundary = "----standin" + System.nanoTime();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (String key : params.keySet()) {
				Object value = params.get(key);
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
					+ (value instanceof byte[] ? "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream" : "")
					+ "\r\n\r\n";
				out.write(head.getBytes("UTF-8"));
				out.write(value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
		}
		InputStream in;
		try {
			in = conn.getInputStream();
		} catch (IOException e) {
			in = conn.getErrorStream();
			if (in == null) throw e;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
		in.close();
		return body.toString("UTF-8");
	}
}
