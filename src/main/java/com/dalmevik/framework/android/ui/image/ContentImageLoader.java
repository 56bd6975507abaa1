/*
 * Decodes an image from a content Uri on a background thread, shrinks it to fit maxWidth by
 * maxHeight, turns it upright from its EXIF orientation and reports to an ImageLoaderDelegate on
 * the UI thread. The caller sets both bounds and optionally a delegate, then executes the task
 * with the Uri. doInBackground runs determineOrientation, calculateSampleSize, loadImage and
 * scaleImage in that order, and they hand results on through the exifOrientation, sampleSize and
 * image fields. Each step opens its own cursor or stream through the ContentResolver and closes it
 * before returning.
 */
package com.dalmevik.framework.android.ui.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * AsyncTask allows a single execute per instance, so a new loader is needed for each image.
 */
public class ContentImageLoader extends AsyncTask<Uri, Void, Bitmap>
{
    /**
     * Used only to reach the ContentResolver in each step.
     */
    private Context context;

    /**
     * Working bitmap: loadImage stores the decoded bitmap and scaleImage replaces it with the
     * transformed copy.
     */
    private Bitmap image;
    /**
     * Set by doInBackground on failure and read by onPostExecute to pick what loaderError
     * receives.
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

    public ContentImageLoader(Context context)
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

    /**
     * Runs on the UI thread before doInBackground; clearing the fields means getLocator returns
     * null until the background step records the Uri.
     */
    @Override
    protected void onPreExecute()
    {
        this.image = null;
        this.error = null;
        this.locator = null;

        if (this.delegate != null)
        {
            this.delegate.loaderStarted(this);
        }
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the delegate hears
     * loaderCancelled rather than a completion callback.
     */
    @Override
    protected void onCancelled()
    {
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

        // An empty Uri string is treated like null and reported as an error without touching the
        // resolver.
        if (this.locator != null && !this.locator.toString().equals(""))
        {
            try
            {
                // The order matters: the orientation decides which source side is compared with
                // which bound, the sample size must be known before decoding, and scaling works on
                // the decoded bitmap.
                determineOrientation();
                calculateSampleSize();
                loadImage();
                scaleImage();
            }
            catch (Throwable t)
            {
                // Any throwable, including OutOfMemoryError, ends the task with a null result and
                // keeps the cause for onPostExecute.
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
            // A non-null bitmap goes to loaderImageReady; otherwise the stored error, or a generic
            // ImageLoaderException when none was stored, goes to loaderError.
            if (result != null)
            {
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
     * Reads the content a second time, now decoding pixels at the chosen sample size; any
     * exception from opening or decoding is wrapped in ImageLoaderException for doInBackground to
     * store.
     */
    private void loadImage() throws ImageLoaderException
    {
        InputStream stream = null;
        ContentResolver theResolver = this.context.getContentResolver();

        try
        {
            stream = theResolver.openInputStream(this.locator);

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
     * Looks up the file path behind the Uri in the media store DATA column and reads its EXIF
     * orientation tag. A null or empty cursor, a missing DATA column, a missing tag (parseInt of
     * null throws) or any other exception only logs a warning and leaves exifOrientation at 0.
     */
    private void determineOrientation()
    {
        ContentResolver theResolver = this.context.getContentResolver();

        Cursor c = null;
        this.exifOrientation = 0;
        try
        {
            String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
            c = theResolver.query(this.locator, projection, null, null, null);

            if (c != null)
            {
                int fileNameColumn = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                if (c.moveToFirst())
                {
                    String filename = c.getString(fileNameColumn);
                    ExifInterface exif = new ExifInterface(filename);
                    String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    this.exifOrientation = Integer.parseInt(strOrientation);
                }
            }
        }
        catch (Exception e)
        {
            Log.w("contentImageLoader", "Error determining orientation", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Decodes only the bounds, swaps sides for quarter-turn orientations and keeps the largest
     * power of two not above the smaller integer ratio to the bounds. Example: a 4000x3000 source
     * with bounds 800x600 gives ratios 5 and 5, the loop passes 1, 2 and 4, so sampleSize is 4 and
     * the decoder returns about 1000x750.
     */
    private void calculateSampleSize()
    {
        ContentResolver theResolver = this.context.getContentResolver();

        InputStream stream = null;

        this.sampleSize = 1;
        try
        {
            stream =theResolver.openInputStream(this.locator);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(stream, null, opts);

            int w,h;
            switch(this.exifOrientation)
            {
                // These orientations show the stored height as the width, so the sides are swapped
                // before they are compared with maxWidth and maxHeight.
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
            // either upright side below its bound, so scaleImage only has to shrink the rest of
            // the way.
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
     * kept and applies the EXIF turn and mirror, then replaces image with the transformed copy.
     * Example: 1000x750 with bounds 800x600 and normal orientation gives min(0.8, 0.8) = 0.8, so
     * 800x600.
     */
    private void scaleImage()
    {
      float w = this.image.getWidth();
      float h = this.image.getHeight();

      float xscale = this.maxWidth / w;
      float yscale = this.maxHeight / h;
      // The smaller factor keeps both sides inside the bounds; this value is used as is for the
      // unturned and half-turn cases.
      float scale = Math.min(xscale, yscale);

      Matrix matrix = new Matrix();

      switch (this.exifOrientation)
      {
          // FLIP_VERTICAL turns 180 degrees here and is mirrored after the switch.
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
