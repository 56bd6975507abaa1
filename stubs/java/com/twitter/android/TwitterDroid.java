// Stand-in for the TwitDroid library's TwitterDroid: shows the twitter_login layout in a dialog
// and posts the photo with the message and credentials to the social stand-in server's
// "twitpic/upload" (base URL: system property "social.server").
package com.twitter.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmevik.android.buildacard.fathersday.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TwitterDroid {

	private final Activity activity;
	private final TwitDroidListener listener;
	private Dialog dialog;

	public TwitterDroid(Activity activity, TwitDroidListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Shows the sign-in dialog; Submit uploads on a background thread and reports on the UI
	 * thread: onDone when the server took it, onFailed otherwise. Cancelling the dialog reports
	 * onCancel.
	 */
	public void twitpic(final Uri photo) {
		dialog = new Dialog(activity);
		dialog.setTitle("Twitter");
		dialog.setContentView(R.layout.twitter_login);
		// A plain Dialog's window wraps its content, which would squeeze the form's fill_parent width.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		dialog.findViewById(R.id.btnSubmitTwit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String[] fields = { "username", text(R.id.editUsername), "password", text(R.id.editPassword), "message", text(R.id.editMessage) };
				dialog.dismiss();
				new Thread() {
					public void run() {
						final boolean done = upload(photo, fields);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (done) listener.onDone(); else listener.onFailed();
							}
						});
					}
				}.start();
			}
		});
		dialog.show();
	}

	public void release() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
	}

	private String text(int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Posts the fields and the photo (a bare name is a file of the app's private files) as
	 * multipart/form-data; true when the server answers 200.
	 */
	private boolean upload(Uri photo, String[] fields) {
		try {
			InputStream in = photo.getScheme() == null ? activity.openFileInput(photo.getPath()) : activity.getContentResolver().openInputStream(photo);
			ByteArrayOutputStream media = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) media.write(buffer, 0, n);
			in.close();

			String boundary = "----standin" + System.nanoTime();
			HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("social.server", "http://localhost:8089/") + "twitpic/upload").openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (int i = 0; i < fields.length; i += 2) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"card.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			out.write(media.toByteArray());
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
