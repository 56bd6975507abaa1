/*
 * Fetches an image from an HTTP address on a background thread, shrinks it to fit maxWidth by
 * maxHeight, turns it upright and reports to an ImageLoaderDelegate on the UI thread.
 * doInBackground runs determineOrientation, calculateSampleSize, loadImage and scaleImage in
 * order, and they hand the orientation, sample size and bitmap on through fields. Each network
 * step makes its own request and closes its stream. A failure in either of the first two is only
 * logged, so loading goes on with orientation 0 or sample size 1.
 */
package com.dalmevik.framework.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmevik.framework.android.util.FileUtility;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the image over HTTP using the Uri's string form and reads the orientation from its
 * EXIF data. Sizing follows the same maxWidth and maxHeight rules as ContentImageLoader.
 */
public class HttpContentImageLoader extends AsyncTask<Uri, Void, Bitmap>
{
    private Context context;

    /**
     * Working bitmap: loadImage stores the decoded bitmap and scaleImage replaces it with the
     * transformed copy.
     */
    private Bitmap image;
    /**
     * Set on failure and read by onPostExecute to pick what loaderError receives.
     */
    private Throwable error;
    private Uri locator;

    /**
     * Bounds in pixels for the upright image; calculateSampleSize divides by them, and a zero
     * bound there throws inside its try, which leaves sampleSize at 1.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Power of two handed to the decoder as inSampleSize; 1 means full resolution.
     */
    private int sampleSize;
    /**
     * EXIF orientation code, 0 when unknown; read by calculateSampleSize and scaleImage.
     */
    private int exifOrientation;

    private ImageLoaderDelegate delegate;

    public HttpContentImageLoader(Context context)
    {
        super();
        this.context = context;
    }

    public ImageLoaderDelegate getDelegate()
    {
        return delegate;
    }

    public void setDelegate(ImageLoaderDelegate delegate)
    {
        this.delegate = delegate;
    }

    public int getMaxWidth()
    {
        return this.maxWidth;
    }

    public void setMaxWidth(int width)
    {
        this.maxWidth = width;
    }

    public int getMaxHeight()
    {
        return this.maxHeight;
    }

    public void setMaxHeight(int height)
    {
        this.maxHeight = height;
    }

    public Uri getLocator()
    {
        return this.locator;
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground; getLocator returns null until the
        // background step records the Uri.
        this.image = null;
        this.error = null;
        this.locator = null;

        if (this.delegate != null)
        {
            this.delegate.loaderStarted(this);
        }
    }
    
    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the delegate hears
        // loaderCancelled rather than a completion callback.
        super.onCancelled();
        
        if (this.delegate != null)
        {
            this.delegate.loaderCancelled(this);
        }
    }
    
    @Override
    protected Bitmap doInBackground(Uri... uris)
    {
        Bitmap result = null;
        // Only the first Uri is used; further arguments are ignored.
        this.locator = uris[0];

        // An empty Uri string is treated like null and reported as an error without any request
        // being sent.
        if (this.locator != null && !this.locator.toString().equals(""))
        {
            try
            {
                // The orientation decides which side is compared with which bound, the sample size
                // must be set before decoding, and scaling needs the decoded bitmap.
                determineOrientation();
                calculateSampleSize();
                loadImage();
                scaleImage();
            }
            catch (Throwable t)
            {
                // Any throwable, including a network or memory error, ends the task with a null
                // result and keeps the cause for onPostExecute.
                this.error = t;
                return null;
            }

            result = this.image;
        }
        else
        {
            this.error = new Exception("Locator is null or empty");
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        super.onPostExecute(result);

        if (this.delegate != null)
        {
            if (result != null)
            {
                // The three-argument callback carries no Uri; a delegate that needs it can call
                // getLocator.
                this.delegate.loaderImageReady(this, result, false);
            }
            else
            {
                if (this.error != null)
                {
                    this.delegate.loaderError(this, this.error);
                }
                else
                {
                    this.delegate.loaderError(this, new ImageLoaderException("Unable to load image"));
                }
            }
        }
    }

    /**
     * Decodes the response body of its own request at the chosen sample size; any exception from
     * the request or the decode is wrapped in ImageLoaderException for doInBackground to store.
     */
    private void loadImage() throws ImageLoaderException
    {
        InputStream stream = null;

        try
        {
            // Each call builds a new client and sends its own GET. determineOrientation and
            // calculateSampleSize have already made one request each, so every load sends three.
            HttpClient client = new DefaultHttpClient();
            HttpGet method = new HttpGet(this.locator.toString());

            HttpResponse result = client.execute(method);
            stream = result.getEntity().getContent();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = this.sampleSize;
            opts.inPurgeable = true;

            this.image = BitmapFactory.decodeStream(stream, null, opts);
        }
        catch (Exception e)
        {
            throw new ImageLoaderException("Error loading image", e);
        }
        finally
        {
            // Close failures are only printed, so they never replace the result or the error.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the EXIF orientation from the downloaded image, as no ContentResolver answers for an
     * http Uri. No tag or any failure is logged and leaves exifOrientation at 0, which selects the
     * default branches.
     */
    private void determineOrientation()
    {
        InputStream stream = null;
        this.exifOrientation = 0;
        try
        {
            stream = new DefaultHttpClient().execute(new HttpGet(this.locator.toString())).getEntity().getContent();
            ExifInterface exif = new ExifInterface(stream);
            String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            this.exifOrientation = Integer.parseInt(strOrientation);
        }
        catch (Exception e)
        {
            Log.w("contentImageLoader", "Error determining orientation", e);
        }
        finally
        {
            FileUtility.close(stream);
        }
    }

    /**
     * Sends its own request and decodes only the bounds from the body, swaps sides for
     * quarter-turn orientations and keeps the largest power of two not above the smaller integer
     * ratio to the bounds. Example: upright sides 3000x4000 with bounds 800x600 give ratios 3 and
     * 6, the loop passes 1 and 2, so sampleSize is 2.
     */
    private void calculateSampleSize()
    {

        InputStream stream = null;

        this.sampleSize = 1;
        try
        {
            HttpClient client = new DefaultHttpClient();
            HttpGet method = new HttpGet(this.locator.toString());

            HttpResponse result = client.execute(method);
            stream = result.getEntity().getContent();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(stream, null, opts);

            int w,h;
            switch(this.exifOrientation)
            {
                // These orientations show the stored height as the width, so the sides are swapped
                // before comparing with the bounds.
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    w = opts.outHeight;
                    h = opts.outWidth;
                    break;
                default:
                    w = opts.outWidth;
                    h = opts.outHeight;
                    break;
            }

            Log.d(getClass().getName(), "source size: " + w + "," + h);

            // Floored ratios kept at least 1; taking the smaller one means sampling never takes
            // either upright side below its bound, leaving the rest to scaleImage.
            int sWidth = Math.max(1, w / this.maxWidth);
            int sHeight = Math.max(1, h / this.maxHeight);
            int maxScale = Math.min(sWidth, sHeight);
            for (int scale = 1; scale <= maxScale; scale *= 2)
            {
                this.sampleSize = scale;
            }
            Log.d(getClass().getName(), "sampleSize: " + this.sampleSize);
        }
        catch(Exception e)
        {
            // On any failure sampleSize stays 1 and the full-size image is downloaded and decoded.
            Log.w("contentImageLoader", "Error calculating sample size", e);
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one Matrix that scales the decoded bitmap to fit the bounds with its aspect ratio
     * kept and applies the EXIF turn and mirror. Example: a 1600x1200 bitmap with bounds 800x600
     * and normal orientation gives min(0.5, 0.5) = 0.5, so 800x600.
     */
    private void scaleImage()
    {
      float w = this.image.getWidth();
      float h = this.image.getHeight();

      float xscale = this.maxWidth / w;
      float yscale = this.maxHeight / h;
      float scale = Math.min(xscale, yscale);

      Matrix matrix = new Matrix();

      switch (this.exifOrientation)
      {
          // A half turn keeps width and height, so the scale computed above fits; FLIP_VERTICAL
          // also gets the mirror below, which together with the half turn makes a vertical flip.
          case ExifInterface.ORIENTATION_ROTATE_180:
          case ExifInterface.ORIENTATION_FLIP_VERTICAL:
              matrix.postScale(scale, scale);
              matrix.postRotate(180);
              break;

          // For quarter turns the height before rotation becomes the width after it, and the
          // width becomes the height.
          case ExifInterface.ORIENTATION_ROTATE_90:
          case ExifInterface.ORIENTATION_TRANSPOSE:
              // Example: a 2000x1500 bitmap tagged ROTATE_90 with bounds 800x600 gives
              // min(800/1500, 600/2000) = 0.3, so the result is 450x600.
              scale = Math.min(this.maxWidth / h, this.maxHeight / w);
              matrix.postScale(scale, scale);
              matrix.postRotate(90);
              break;

          case ExifInterface.ORIENTATION_ROTATE_270:
          case ExifInterface.ORIENTATION_TRANSVERSE:
              // A uniform scale gives the same matrix before or after the rotation, so this order
              // yields the same kind of result as the 90-degree case.
              matrix.postRotate(270);
              scale = Math.min(this.maxWidth / h, this.maxHeight / w);
              matrix.postScale(scale, scale);
              break;

          // These codes only scale; the horizontal mirror for FLIP_HORIZONTAL is added below.
          case ExifInterface.ORIENTATION_NORMAL:
          case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
          case ExifInterface.ORIENTATION_UNDEFINED:
          default:
              matrix.postScale(scale, scale);
              break;
      }

      // The mirrored orientations are their turn above followed by a horizontal flip.
      if (this.exifOrientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || this.exifOrientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
              || this.exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE || this.exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE)
      {
          matrix.postScale(-1, 1);
      }

      // createBitmap applies the whole matrix, so the output size follows the turned and scaled
      // bounds; true asks for filtering while resampling.
      this.image = Bitmap.createBitmap(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), matrix, true);
    }
}
