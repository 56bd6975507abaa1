/*
 * Static helpers for an Android app: a debuggable-build check, MD5 hex hashing, and downsampled
 * bitmap decoding from private files or resources. It also builds a simple closable dialog,
 * recursively detaches and optionally recycles bitmaps in a view tree, and estimates the memory
 * left. The two decode methods share a two-pass scheme: they read only the bounds first, then
 * decode with a power-of-two sample size. Most methods swallow or log their errors and return null
 * or do nothing instead of throwing.
 */
package com.dalmevik.framework.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmevik.framework.android.ui.image.HttpImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {

    /**
     * See if Android is debuggable.
     *
     * @param context
     * @return true if debuggable, false if not.
     */
    public static boolean isDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit in the application flags, which is set when the manifest
        // marks the app debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Get the MD5 hash of the input string.
     *
     * @param textToHash
     * @return The hash as 32 lowercase hex digits, or null if MD5 is unavailable.
     */
    public static String MD5( String textToHash) {

        MessageDigest md;

        try {
            md = MessageDigest.getInstance( "MD5" );
            // getBytes() with no argument uses the platform default charset, so non-ASCII input
            // can hash differently on devices with different defaults.
            byte[] md5hash = md.digest( textToHash.getBytes( ) );
            // The signum 1 makes the digest a positive number, but toString drops leading zero
            // nibbles. A digest starting with 0x0a gives only 31 digits, and the padding loop
            // below restores them.
            String md5 = new BigInteger( 1, md5hash ).toString( 16 );

            // Pad with leading zeros up to the full 32 hex digits
            while ( md5.length( ) < 32 ) {
                md5 = "0" + md5;
            }

            return md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e( "MD5", e.getMessage( ) );
            return null;
        }
    }

    /**
     * Decode an image file from the context-private file store and rescale it if necessary.
     *
     * @param context
     * @param name The name of the file.
     * @param maxSize The size if the largest dimension of the displayed image.
     * @return A decoded bitmap.
     */
    public static Bitmap decodePrivateImageFile(Context context, String name, int maxSize) {
        Bitmap bitmap = null;

        try {
            FileInputStream stream = context.openFileInput(name);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, which is
            // why the file is opened again for the real decode.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(stream, null, options);
            FileUtility.close(stream);

            int height = options.outHeight;
            int width = options.outWidth;
            int scale = 1;

            if (height > maxSize || width > maxSize) {
                // Picks 2 raised to the rounded log base 0.5 of maxSize over the larger side. For
                // a 100 maxSize and an 800-pixel side, the ratio 0.125 gives 3, so scale is 8.
                // Rounding goes to the nearest power, so the result can still exceed maxSize. For
                // example, 800 over 1000 rounds to 0, so scale stays 1.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(height, width)) / Math.log(0.5)));
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            // A fresh Options object is used, so inJustDecodeBounds from the first pass does not
            // carry over. inPurgeable lets the system discard the pixel data under memory
            // pressure.
            options.inPurgeable = true;
            stream = context.openFileInput(name);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            FileUtility.close(stream);
        } catch (FileNotFoundException e) {
            // Do nothing.
        }

        return bitmap;
    }

    /**
     * Decode an image from the application resources and rescale it if necessary.
     *
     * @param resources
     * @param resourceId The id of the image resource.
     * @param maxSize The size if the largest dimension of the displayed image.
     * @return A decoded bitmap.
     */
    public static Bitmap decodeResourceImageFile(Resources resources, int resourceId, int maxSize) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // The same two-pass scheme as decodePrivateImageFile, applied to a resource id, with the
        // same power-of-two scale calculation below.
        BitmapFactory.decodeResource( resources, resourceId, options);

        int height = options.outHeight;
        int width = options.outWidth;
        int scale = 1;

        if (height > maxSize || width > maxSize) {
            scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(height, width)) / Math.log(0.5)));
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inPurgeable = true;
        bitmap = BitmapFactory.decodeResource(resources, resourceId , options);

        return bitmap;
    }


    public static void showDialog(Context context, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        // The single Close button just dismisses the dialog. Back and touches outside the dialog
        // also close it, because of the two flags set above.
        alertDialog.setButton("Close", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } });
        alertDialog.show();
    }

    /**
     * Walks a view tree, clearing backgrounds, adapters, drawables and click listeners so bitmaps
     * can be freed. recycleBitmaps only controls whether ImageView content bitmaps are recycled.
     */
    public static void releaseImages(View v, boolean recycleBitmaps) {
        v.setBackgroundDrawable(null);

        if (v instanceof ListView) {
            ((ListView) v).setAdapter(null);
            ((ListView) v).removeAllViewsInLayout();
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // The child count is read once, before the recursion into the children.
            int size = vg.getChildCount();
            BitmapDrawable bmpDraw = (BitmapDrawable) vg.getBackground();
            try {
                bmpDraw.setCallback(null);
            } catch (Exception e) {}

            if (bmpDraw != null) {
                Bitmap bitmap = bmpDraw.getBitmap();
                bitmap.recycle();
            }
            vg.setBackgroundDrawable(null);

            // Recurses into each child, passing the same recycleBitmaps flag down.
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    releaseImages(vg.getChildAt(i), recycleBitmaps);
                }
            }
        } else if ((v instanceof ImageView) || (v instanceof HttpImageView)) {
            ImageView iv = (ImageView) v;
            Drawable draw;

            // Exceptions here are ignored, so the null assignments after this block still run when
            // the drawable is not a BitmapDrawable.
            try {
                draw = iv.getDrawable();

                if (draw != null) {
                    BitmapDrawable bmpDraw = (BitmapDrawable) draw;
                    Bitmap bitmap = bmpDraw.getBitmap();
                    // A recycled bitmap cannot be drawn again, so pass true only when no other
                    // view still shows it.
                    if (recycleBitmaps) {
                        bitmap.recycle();
                    }
                }

                iv.clearAnimation();
                draw = iv.getBackground();
                draw.setCallback(null);
            } catch (Exception e) {}

            iv.setImageBitmap(null);
            iv.setImageDrawable(null);
            iv.setBackgroundDrawable(null);
            iv.setOnClickListener(null);
        }
    }

    /**
     * Returns bytes, and the result can be negative when native allocations push the total past
     * the heap limit.
     */
    public static long getAvailableMemory() {
        final long nativeHeapAlloc = Debug.getNativeHeapAllocatedSize();
        final long jvmHeapAlloc = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        final long maxMem = Runtime.getRuntime().maxMemory();

        // Native allocations count against the Java heap maximum here. For example, a 64 MB
        // maximum with 20 MB Java and 10 MB native in use leaves 34 MB.
        return maxMem - (jvmHeapAlloc + nativeHeapAlloc);
    }
}
