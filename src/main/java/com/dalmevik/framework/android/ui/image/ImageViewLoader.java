/*
 * Downloads a bitmap from a URL on an AsyncTask worker thread, then on the UI thread puts it into
 * an optional ImageView and keeps it for getImage. Failures are silent: any exception leaves the
 * result null, and a null result changes neither the view nor the stored image. setView has to be
 * called before the task finishes for the view to be updated.
 */
package com.dalmevik.framework.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageViewLoader extends AsyncTask<String, Void, Bitmap> {

	private Bitmap image;
	private Context context;
	private ImageView view;

	public ImageViewLoader(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		Bitmap bmp = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet method = new HttpGet(params[0]);
			HttpResponse response = httpClient.execute(method);
			InputStream inputStream = response.getEntity().getContent();
			bmp = BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			// a failed load leaves the result null
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// A failed load keeps any image the view already showed.
		if (result != null) {
			image = result;
			if (view != null) {
				view.setImageBitmap(result);
			}
		}
	}

	public ImageView getView() {
		return view;
	}

	public void setView(ImageView view) {
		this.view = view;
	}

	public Bitmap getImage() {
		return image;
	}
}
