package com.dalmevik.framework.android.ui.image;

/**
 * HttpImageLoader reports this when no image was decoded and no other error was recorded.
 */
public class ImageLoaderException extends Exception {

	public ImageLoaderException() {
	}

	public ImageLoaderException(String detailMessage) {
		super(detailMessage);
	}

	public ImageLoaderException(Throwable throwable) {
		super(throwable);
	}

	public ImageLoaderException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
