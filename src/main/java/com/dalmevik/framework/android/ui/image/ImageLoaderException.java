package com.dalmevik.framework.android.ui.image;

/**
 * The image loaders report this when an image cannot be loaded or decoded.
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
