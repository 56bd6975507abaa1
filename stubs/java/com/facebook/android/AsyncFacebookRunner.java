// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs a Graph request of the
// Facebook stand-in on a background thread and reports the outcome to a RequestListener there.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		public void onComplete(String response);
		public void onIOException(IOException e);
		public void onFileNotFoundException(FileNotFoundException e);
		public void onMalformedURLException(MalformedURLException e);
		public void onFacebookError(FacebookError e);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook fb) {
		facebook = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(facebook.request(graphPath, parameters, "GET"));
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
