package com.dalmevik.framework.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <p>
 * An ImageView that asynchronously loads and caches images from a remote source.
 * </p>
 * 
 * <p>
 * Loaded images are cached for 24 hours.
 * </p>
 * 
 */
public class HttpImageView extends ImageView implements ImageLoaderDelegate {

    /**
     * Only the most recent loader is tracked; earlier ones are cancelled in loadImage.
     */
    private HttpImageLoader loader;
    private ImageLoaderDelegate delegate;
    private Bitmap loadingImage;
    private Bitmap brokenImage;
    
    public HttpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HttpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HttpImageView(Context context) {
        super(context);
    }

    public Bitmap getLoadingImage() {
        return loadingImage;
    }
    
    public void setLoadingImage(Bitmap loadingImage) {
        this.loadingImage = loadingImage;
    }
    
    public Bitmap getBrokenImage() {
        return brokenImage;
    }
    
    public void setBrokenImage(Bitmap brokenImage) {
        this.brokenImage = brokenImage;
    }
    
    public void setDelegate(ImageLoaderDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Load (or start loading) the image located at the specified locator.
     * 
     * @param locator
     */
    public void loadImage(String locator, Context context) {
        // A cancelled AsyncTask skips onPostExecute, so the old download cannot replace the new
        // image.
        if (loader != null) {
            loader.cancel(true);
        }
        loader = new HttpImageLoader(context);
        loader.setDelegate(this);
        loader.execute(locator);
    }

    /**
     * Cancel the current image load operation
     */
    public void cancelLoading() {
        if (loader != null && !loader.isCancelled()) {
            loader.cancel(true);
        }
    }


    @Override
    public void loaderStarted(Object loader) {
        // If loadingImage is null, this clears the view while loading.
        setImageBitmap(loadingImage);
        invalidate();
        if (delegate != null) {
            delegate.loaderStarted(loader);
        }
    }

    @Override
    public void loaderImageReady(Object sender, Bitmap image, boolean fromCache) {
        // HttpImageLoader only calls this with a non-null bitmap; the null branch serves other
        // callers.
        if (image != null) {
            setImageBitmap(image);
            invalidate();
        } else {
            setImageBitmap(brokenImage);
            invalidate();            
        }
        if (delegate != null) {
            delegate.loaderImageReady(sender, image, fromCache);
        }
    }

    @Override
    public void loaderCancelled(Object loader) {
        // Cancellation shows the broken image, just as an error does, unless a newer load has
        // taken the view.
        if (loader == this.loader) {
            setImageBitmap(brokenImage);
        }
        if (delegate != null) {
            delegate.loaderCancelled(loader);
        }
    }

    @Override
    public void loaderError(Object loader, Throwable error) {
        setImageBitmap(brokenImage);
        if (delegate != null) {
            delegate.loaderError(loader, error);
        }
    }

    @Override
    public void loaderImageReady(Object sender, Uri source, Bitmap image, boolean fromCache) {
        // local source, not interested
    }
}
