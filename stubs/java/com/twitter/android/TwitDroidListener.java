// Stand-in for the TwitDroid library's TwitDroidListener: how a TwitterDroid photo post ended.
package com.twitter.android;

public interface TwitDroidListener {
	public void onDone();
	public void onCancel();
	public void onFailed();
}
