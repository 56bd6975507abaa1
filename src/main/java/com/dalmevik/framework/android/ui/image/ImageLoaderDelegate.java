package com.dalmevik.framework.android.ui.image;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dalmevik.framework.android.util.LoaderDelegate;

/**
 * The started, cancelled and error callbacks used by the loaders come from LoaderDelegate. This
 * interface adds success notifications for remote and for local sources.
 */
public interface ImageLoaderDelegate extends LoaderDelegate
{

	/**
	 * Notification that the image was loaded and is ready to use
	 * 
	 * @param sender
	 *            The caller passed in the delegate to the loader
	 * @param image
	 *            The bitmap that was loaded
	 * @param fromCache
	 *            A value indicating if the image came from cache
	 */
	public void loaderImageReady(Object sender, Bitmap image, boolean fromCache);

	/**
	 * Notification that the image file at the source was successfully loaded
	 * and is ready to use
	 * 
	 * @param sender
	 *            The caller passed in the delegate to the loader
	 * @param inputUri
	 *            The Uri of the source file
	 * @param image
	 *            The bitmap that was loaded
	 * @param fromCache
	 *            Not used. local files aren't cached
	 */
	public void loaderImageReady(Object sender, Uri inputUri, Bitmap image, boolean fromCache);

}
