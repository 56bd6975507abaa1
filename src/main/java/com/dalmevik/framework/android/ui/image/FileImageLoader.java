/*
 * Decodes an image file on a background thread, sized for a frame by a Scale2D.ScaleType and
 * turned upright from its EXIF orientation, and reports to an ImageLoaderDelegate on the UI
 * thread. The caller sets the frame size, scale type and delegate, then executes with the File.
 * doInBackground runs determineOrientation, calculateSampleSize, loadImage and scaleImage in
 * order, sharing exifOrientation, sampleSize and image through fields. A NONE scale type or a zero
 * frame side skips both sampling and the matrix step, so the bitmap comes back at full size with
 * no rotation. Out-of-memory errors are also passed silently to the ACRA ErrorReporter.
 */
package com.dalmevik.framework.android.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmevik.framework.android.util.FileUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.acra.ErrorReporter;

public class FileImageLoader extends AsyncTask<File, Void, Bitmap>
{
    private static final String TAG = "FileImageLoader";

    /**
     * Working bitmap: loadImage stores the decoded bitmap and scaleImage may replace it with the
     * transformed copy.
     */
    private Bitmap image;
    /**
     * Set on failure and read by onPostExecute to pick what loaderError receives.
     */
    private Throwable error;
    private File locator;

    /**
     * Target frame in pixels; either side at 0 turns off sampling and scaling.
     */
    private int frameWidth;
    private int frameHeight;
    private int sampleSize;
    private int exifOrientation;

    /**
     * Passed to Scale2D.calculate for both the sample size and the final matrix; NONE turns off
     * both.
     */
    private Scale2D.ScaleType scaleType;

    private ImageLoaderDelegate delegate;

    public FileImageLoader()
    {
        super();
    }

    public ImageLoaderDelegate getDelegate()
    {
        return this.delegate;
    }

    public void setDelegate(ImageLoaderDelegate delegate)
    {
        this.delegate = delegate;
    }

    public File getLocator()
    {
        return this.locator;
    }

    public Scale2D.ScaleType getScaleType()
    {
        return this.scaleType;
    }

    public void setScaleType(Scale2D.ScaleType scaleType)
    {
        this.scaleType = scaleType;
    }

    public int getFrameWidth()
    {
        return this.frameWidth;
    }

    public void setFrameWidth(int width)
    {
        this.frameWidth = width;
    }

    public int getFrameHeight()
    {
        return this.frameHeight;
    }

    public void setFrameHeight(int height)
    {
        this.frameHeight = height;
    }

    /**
     * Runs on the UI thread before doInBackground; getLocator returns null until the background
     * step records the file.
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
    protected Bitmap doInBackground(File... files)
    {
        // The elapsed time is logged only for runs that succeed.
        long startTime = System.currentTimeMillis();

        Bitmap result = null;
        // Only the first File is used; further arguments are ignored.
        this.locator = files[0];

        // A null File is reported as an error without touching the file system.
        if (this.locator != null && !this.locator.equals(""))
        {
            try
            {
                // The orientation must be known before the sample size, and the sample size before
                // decoding; scaling needs the decoded bitmap.
                determineOrientation();
                calculateSampleSize();
                loadImage();
                scaleImage();
            }
            catch (Throwable t)
            {
                // Any throwable ends the task with a null result and keeps the cause for
                // onPostExecute.
                this.error = t;
                return null;
            }

            Log.d(TAG, "FileImageLoader [" + this.locator.getAbsolutePath() + "]: " + (System.currentTimeMillis() - startTime) + "ms");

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
                // The four-argument callback also receives the Uri that FileUtility.getUri builds
                // from the file.
                Uri fileUri = FileUtility.getUri(this.locator);
                this.delegate.loaderImageReady(this, fileUri, result, false);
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
     * Decodes pixels at the chosen sample size through a buffered stream; the 16 KB array is the
     * decoder's scratch buffer for this call.
     */
    private void loadImage() throws ImageLoaderException
    {
        InputStream stream = null;

        try
        {
            stream = new BufferedInputStream(new FileInputStream(this.locator));

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = this.sampleSize;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inTempStorage = new byte[16 * 1024];

            this.image = BitmapFactory.decodeStream(stream, null, opts);
        }
        catch (OutOfMemoryError e)
        {
            // Reported silently through ACRA and then rethrown wrapped, so doInBackground stores
            // it as the error.
            ErrorReporter.getInstance().handleSilentException(e);
            throw new ImageLoaderException("Out of memory loading image: " + this.locator, e);
        }
        catch (Exception e)
        {
            throw new ImageLoaderException("Error loading image: " + this.locator, e);
        }
        finally
        {
            // Handed to FileUtility.close on every path, including when opening failed and the
            // stream is still null.
            FileUtility.close(stream);
        }

        // decodeStream can return null without throwing
        if (this.image == null)
        {
            throw new ImageLoaderException("Error decoding image from file: " + this.locator);
        }
    }

    /**
     * Reads the EXIF orientation tag straight from the file path. A missing tag makes parseInt
     * throw, and that or any other exception only logs and leaves exifOrientation at 0.
     */
    private void determineOrientation()
    {
        this.exifOrientation = 0;

        try
        {
            String filename = locator.getAbsolutePath();
            ExifInterface exif = new ExifInterface(filename);
            String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            this.exifOrientation = Integer.parseInt(strOrientation);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Error determining orientation", e);
        }
    }

    /**
     * Decodes only the bounds, swaps sides for quarter-turn orientations, asks Scale2D for the
     * factors to the frame and keeps the largest power of two not above the reciprocal of the
     * smaller factor. Example: factors 0.3 and 0.2 give a target of 5, so the loop passes 1, 2 and
     * 4 and sampleSize is 4.
     */
    private void calculateSampleSize()
    {
        InputStream stream = null;

        this.sampleSize = 1;

        // Same skip rule as scaleImage, so no extra read of the file is made when no scaling will
        // follow.
        if (this.scaleType == Scale2D.ScaleType.NONE || this.frameWidth == 0 || this.frameHeight == 0)
        {
            return;
        }

        try
        {
            stream = new FileInputStream(this.locator);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(stream, null, opts);

            int w,h;
            switch(this.exifOrientation)
            {
                // These orientations show the stored height as the width, so Scale2D gets the
                // upright sides.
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

            Log.d(TAG, "source size: " + w + "," + h);

            Scale2D scale = Scale2D.calculate(this.scaleType,
                    this.frameWidth,
                    this.frameHeight,
                    w,
                    h);

            // A factor of 1 or more means no shrinking; the target is then at most 1 and
            // sampleSize stays 1.
            float sampleTarget = 1 / Math.min(scale.x, scale.y);

            for (int s = 1; s <= sampleTarget; s *= 2)
            {
                this.sampleSize = s;
            }

            Log.d(TAG, String.format("calculateSampleSize: " +
                            "source=%d %d, " +
                            "sampleTarget=%f, " +
                            "sampleSize=%d",
                    w,
                    h,
                    sampleTarget,
                    this.sampleSize));
        }
        catch(Exception e)
        {
            // On any failure sampleSize stays 1 and the image is decoded at full size.
            Log.w(TAG, "Error calculating sample size", e);
        }
        finally
        {
            FileUtility.close(stream);
        }
    }

    /**
     * Builds one Matrix that first turns and mirrors for the EXIF orientation and then scales by
     * the Scale2D factors, and replaces image with the transformed copy. The factors are applied
     * last, so x and y refer to the upright image.
     */
    private void scaleImage()
    {
        if (this.scaleType == Scale2D.ScaleType.NONE ||
                this.frameWidth == 0 ||
                this.frameHeight == 0)
        {
            return;
        }

        int rotatedWidth;
        int rotatedHeight;

        Matrix matrix = new Matrix();

        // Cases fall through so the quarter turns share the side swap: ROTATE_270 and TRANSVERSE
        // add 180 degrees here and then the 90 of the next case, for 270 in all. The default label
        // sits between the groups, and every path assigns both rotated sides.
        switch (this.exifOrientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180);
                // FALL THROUGH!!
            default:
                rotatedWidth = this.image.getWidth();
                rotatedHeight = this.image.getHeight();
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(180);
                // FALL THROUGH!!
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                rotatedWidth = this.image.getHeight();
                rotatedHeight = this.image.getWidth();
                break;

        }

        // The mirrored orientations are their turn above followed by a horizontal flip.
        if (this.exifOrientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || this.exifOrientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || this.exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE || this.exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE)
        {
            matrix.postScale(-1, 1);
        }

        // rotatedWidth and rotatedHeight are the dimensions after rotation, so Scale2D fits the
        // image as it will be displayed.
        Scale2D scale = Scale2D.calculate(this.scaleType,
                this.frameWidth,
                this.frameHeight,
                rotatedWidth,
                rotatedHeight);

        // x and y are applied separately, so the scale type alone decides whether the aspect ratio
        // is kept.
        matrix.postScale(scale.x, scale.y);

        try
        {
            this.image = Bitmap.createBitmap(this.image,
                    0,
                    0,
                    this.image.getWidth(),
                    this.image.getHeight(),
                    matrix,
                    true);
        }
        catch (OutOfMemoryError e)
        {
            // The error is stored and reported through ACRA but not thrown, so image keeps the
            // unturned, unscaled decoded bitmap and doInBackground still returns it to
            // loaderImageReady.
            this.error = e;
            ErrorReporter.getInstance().handleSilentException(e);
        }
    }
}
