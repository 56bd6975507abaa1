/*
 * Carries AsyncFacebookRunner callbacks over to the thread this Handler was created on and hands
 * them to one listener there. The RequestListener methods only post Messages. A response is parsed
 * into JSON and sent as a result, while parse failures, Facebook errors and I/O errors are sent as
 * errors. handleMessage then calls onFacebookResult or onFacebookError on the listener.
 */
package com.dalmevik.framework.android.facebook;

import android.os.Handler;
import android.os.Message;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequestHandler extends Handler implements AsyncFacebookRunner.RequestListener {
	
	//
	// CONSTANTS
	//
	
	private static final int MSG_RESULT = 0;
	/**
	 * Used as Message.what values, which handleMessage switches on.
	 */
	private static final int MSG_ERROR = 1;
	
	//
	// EVENT LISTENER INTERFACE
	//
	
	public interface EventListener {
		
		public void onFacebookResult(FacebookRequestHandler sender, JSONObject result);
		public void onFacebookError(FacebookRequestHandler sender, Throwable exception);
	}
	
	//
	// MEMBERS
	//
	
	private EventListener listener;	// Parent Listener.
	
	//
	// CONSTRUCTOR
	//
	
	public FacebookRequestHandler(EventListener argListener) {
		// The no-argument Handler constructor binds to the calling thread's Looper, so the
		// listener callbacks run on the thread that creates this object.
		super();
		
		listener = argListener;
	}
	
	//
	// HANDLER
	//
	
	@Override
	public void handleMessage(Message msg) {
		
		// Codes other than these two are ignored.
		switch (msg.what) {
		
		case MSG_RESULT:
			listener.onFacebookResult(this, (JSONObject)msg.obj);
			break;
			
		case MSG_ERROR:
			listener.onFacebookError(this, (Throwable)msg.obj);
			break;
			
		default:
			break;
		}
	}
	
	//
	// AsyncFacebookRunner.RequestListener
	//
	
	@Override
	public void onComplete(String response) {
		
		try {
			
			// A response that fails to parse, or that parses as a Facebook error, is posted as
			// MSG_ERROR instead of a result.
			JSONObject json = Util.parseJson(response);
			Message msg = obtainMessage(MSG_RESULT, json); 
			this.sendMessage(msg);
			
		} catch (JSONException e) {
			
			Message msg = obtainMessage(MSG_ERROR, e); 
			this.sendMessage(msg);
			
		} catch (FacebookError e) {
			
			Message msg = obtainMessage(MSG_ERROR, e); 
			this.sendMessage(msg);
		}
	}

	@Override
	public void onIOException(IOException e) {
			
		Message msg = obtainMessage(MSG_ERROR, e); 
		this.sendMessage(msg);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException fe) {
		
		Message msg = obtainMessage(MSG_ERROR, fe); 
		this.sendMessage(msg);
	}

	@Override
	public void onMalformedURLException(MalformedURLException me) {
		
		Message msg = obtainMessage(MSG_ERROR, me); 
		this.sendMessage(msg);
	}

	@Override
	public void onFacebookError(FacebookError fe) {
		
		Message msg = obtainMessage(MSG_ERROR, fe); 
		this.sendMessage(msg);
	}
}
