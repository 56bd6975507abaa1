/*
 * Compresses one bitmap into a caller-supplied output stream on an AsyncTask worker thread and
 * reports the outcome to an ImageEncoderDelegate. The format, quality and stream have to be set
 * before execute. doInBackground records any failure in the error field, and onPostExecute reads
 * that field to choose between encoderError and encoderFinished. The stream is not closed here, so
 * it stays the caller's to close.
 */
package com.dalmevik.framework.android.ui.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.OutputStream;

public class ImageEncoder extends AsyncTask<Bitmap, Void, Void> {

    private ImageEncoderDelegate delegate;
    private Bitmap image;
    private Bitmap.CompressFormat format;
    private int quality;
    private OutputStream outputStream;
    private Throwable error;

    public ImageEncoderDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ImageEncoderDelegate delegate) {
        this.delegate = delegate;
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public void setFormat(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    protected void onPreExecute() {
        image = null;
        error = null;
        if (delegate != null) {
            delegate.encoderStarted(this);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (delegate != null) {
            delegate.encoderCancelled(this);
        }
    }

    @Override
    protected Void doInBackground(Bitmap... params) {
        image = params[0];
        // A missing stream is recorded as an error instead of thrown, so the delegate still
        // receives encoderError on the UI thread.
        if (outputStream == null) {
            error = new Exception("Output stream is null");
        } else {
            try {
                image.compress(format, quality, outputStream);
            } catch (Throwable t) {
                error = t;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (delegate != null) {
            if (error != null) {
                delegate.encoderError(this, error);
            } else {
                delegate.encoderFinished(this);
            }
        }
    }

}
