/*
 * Maps each URL to a file in the app's private "cache" directory, with one subfolder per host and
 * the hex MD5 of the full URL as the file name, so the same URL always gives the same path.
 * Managers are kept per application context in a static map, which initialize fills and
 * getInstance reads, creating an entry when the map is missing or empty. clearCache removes the
 * whole cache tree at once.
 */
package com.dalmevik.framework.android.http.cache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class HttpCacheManager {
	/**
	 * Keyed by the application context, so activities of one app share a single manager.
	 */
	private static HashMap<Context, HttpCacheManager> instances;
	
	private Context context;
	
	public static void initialize(Context context) {
		if (HttpCacheManager.instances == null) {
			HttpCacheManager.instances = new HashMap<Context, HttpCacheManager>();
		}
		
		HttpCacheManager manager = new HttpCacheManager(context.getApplicationContext());
		HttpCacheManager.instances.put(context.getApplicationContext(), manager);
	}
	
	public static HttpCacheManager getInstance(Context context) {		
		if (HttpCacheManager.instances == null) {
			HttpCacheManager.initialize(context);
		}
		
		if (HttpCacheManager.instances.size() == 0) {
			HttpCacheManager manager = new HttpCacheManager(context.getApplicationContext());
			HttpCacheManager.instances.put(context.getApplicationContext(), manager);			
		}
		
		return HttpCacheManager.instances.get(context.getApplicationContext());
	}
	
	private HttpCacheManager(Context context) {
		this.context = context;
	}
	
	public File getCacheFile(String url) {	
		Uri uri = Uri.parse(url);

		File baseFolder = this.context.getFileStreamPath("cache");
		File domainFolder = new File(baseFolder, uri.getHost());

		// mkdirs returns false both when the folder already exists and when creation fails, so the
		// branches below tell these cases apart.
		if (domainFolder.mkdirs()) {
			Log.i(this.getClass().getName(), "Domain folder created: " + domainFolder.getAbsolutePath());
		} else if (!domainFolder.exists()) {
			Log.w(this.getClass().getName(), "Domain folder cannot be created: " + domainFolder.getAbsolutePath());
			return null;
		} else if (!domainFolder.isDirectory()) {
			Log.w(this.getClass().getName(), "Domain folder is not a directory: " + domainFolder.getAbsolutePath());
			return null;
		} else {
			Log.d(this.getClass().getName(), "Domain folder already exists: " + domainFolder.getAbsolutePath());
		}

		MessageDigest digest = null;
		StringBuffer buffer = new StringBuffer();

		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException exception) {
			exception.printStackTrace();
			return null;
		}
		
		// getBytes uses the platform default charset, so the same URL text gives the same key only
		// under the same charset.
		digest.update(url.getBytes());

		byte[] messageDigest = digest.digest();
		for (int i = 0; i < messageDigest.length; i++) {
			// Masking turns the signed byte into 0..255 first, and each byte gives two digits, e.g.
			// byte -1 gives "ff" rather than "ffffffff", and byte 5 gives "05".
			buffer.append(String.format("%02x", 0xFF & messageDigest[i]));

		}

		// MD5 yields 16 bytes, so every cache file name is 32 hex characters.
		return new File(domainFolder, buffer.toString());
	}
		
	public void clearCache() {
		File baseFolder = this.context.getFileStreamPath("cache");
		
		this.delTree(baseFolder);
	}
	
	private void delTree(File file) {
		// Children are removed before their directory, because File.delete fails on a directory
		// that is not empty.
		if (file.isDirectory()) {
			for (File subFile : file.listFiles()) {
				this.delTree(subFile);
			}
			file.delete();		
		} else {
			file.delete();
		}
	}
}
