package com.dalmevik.framework.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtility {

    private static final int BUFFER_SIZE = 256;
    private static final String TAG = "FileUtility";

    /**
     * Deletes a file or a whole tree depth first, since a directory can only be deleted once its
     * children are gone. Failed deletes are ignored and not reported.
     */
    public static void delTree(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                delTree(child);
            }
        }

        file.delete();
    }

	/**
	 * Copies the content of one file to another.
	 *
	 * @param source The source file.
	 * @param destination The destination file.
	 * @return True if the copy was successful, false otherwise (including when either file is null).
	 */
	public static boolean copyFile(File source, File destination) {
		boolean successful = false;

		if(source != null && destination != null) {
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;

			try {
				// An existing destination is removed and recreated, so it is replaced rather than
				// appended to.
				destination.delete();
				destination.createNewFile();

				inputStream = new FileInputStream(source);
				outputStream = new FileOutputStream(destination);

				byte[] buffer = new byte[BUFFER_SIZE];

				// Copies in BUFFER_SIZE (256-byte) chunks. Only bytesRead bytes are written
				// because the last read may fill the buffer only partly.
				int bytesRead = inputStream.read(buffer);

				while(bytesRead != -1) {
					outputStream.write(buffer, 0, bytesRead);
					bytesRead = inputStream.read(buffer);
				}

				// Reached only after the source was read to end of stream (-1).
				successful = true;
			} catch(IOException exception) {
				Log.e(TAG, "Error copying file: " + source.getAbsolutePath() + " to " + destination.getAbsolutePath(), exception);
				successful = false;
			} finally {
				// Both streams are closed on every path; close() accepts null when opening failed
				// before a stream existed.
				close(inputStream);
				close(outputStream);
			}
		}

		return successful;
	}

	/**
	 * Returns a file based on a Uri.
	 *
	 * @param uri
	 * @return A file based on a Uri.
	 */
	public static File getFile(Uri uri) {
		// Only the Uri path is kept; scheme and authority are dropped.
		return new File(uri.getPath());
	}

	/**
	 * Returns a Uri based on a file.
	 *
	 * @param file
	 * @return A Uri based on a file.
	 */
	public static Uri getUri(File file) {
		// For example, /data/x.png gives file:/data/x.png.
		return Uri.parse("file:" + file.getAbsolutePath());
	}

	/**
	 * Null-tolerant close that logs and swallows errors, so it can run in finally blocks without
	 * throwing.
	 */
	public static final void close(InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				Log.w(TAG, "Error closing stream: ", ex);
			}
		}
	}

	public static final void close(OutputStream stream) {
		if(stream != null) {
			try {
            stream.close();
			} catch (IOException ex) {
				Log.w(TAG, "Error closing stream: ", ex);
			}
		}
	}

	/**
	 * Creates a temporary file in the context's private file
	 * folder and destroys it on exit.
	 *
	 * @param context A context to use when creating the file.
	 * @param folder The folder to create the file in.
	 * @param prefix Prefix for the file name.
	 * @param suffix Suffix for the file name, appended as given.
	 * @return The created file, null if there was an error.
	 */
	public static File getTempFile(Context context, String folder,
			String prefix, String suffix) {

		File imageFile = null;

		try {
			// The folder name resolves under the app's private files directory.
			File tempFolder = context.getFileStreamPath(folder);

			if (!tempFolder.exists()) {
				tempFolder.mkdirs();
			}

			imageFile = File.createTempFile(prefix, suffix, tempFolder);
			// The file is removed only when the VM exits normally. Any failure above leaves the
			// result null.
			imageFile.deleteOnExit();
		} catch (Exception e) {
			Log.e(TAG, "Error saving screenshot", e);
		}

		return imageFile;
	}

	/**
	 * Replaces any existing file. Returns true unless an exception is thrown; quality is passed
	 * straight to Bitmap.compress.
	 */
	public static boolean saveImage(Bitmap image, File file, Bitmap.CompressFormat format, int quality) {
		FileOutputStream fileOutputStream = null;
		boolean successful = true;

		try {
			file.delete();
			file.createNewFile();
			fileOutputStream = new FileOutputStream(file);
			image.compress(format, quality, fileOutputStream);
			fileOutputStream.flush();
		} catch (Exception e) {
			Log.e(TAG, "Error saving image: " + file.getAbsolutePath(), e);
			successful = false;
		} finally {
			close(fileOutputStream);
		}

		return successful;
	}

	public static String getExtension(File file) {
		String fileName = file.getName();
		int dot = fileName.lastIndexOf('.');
		// "a.tar.gz" gives "gz". ".hidden" and "name." both give "", because a leading dot is not
		// counted and a trailing dot has nothing after it.
		return ((dot > 0) && (dot < fileName.length())) ? fileName.substring(dot + 1) : "";
	}


}
