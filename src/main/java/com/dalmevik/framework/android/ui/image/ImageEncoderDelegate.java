/*
 * Callbacks ImageEncoder sends when an encode starts, finishes, is cancelled or fails.
 */
package com.dalmevik.framework.android.ui.image;

public interface ImageEncoderDelegate {

	public void encoderStarted(Object sender);
	public void encoderFinished(Object sender);
	public void encoderCancelled(Object sender);
	public void encoderError(Object sender, Throwable error);

}
