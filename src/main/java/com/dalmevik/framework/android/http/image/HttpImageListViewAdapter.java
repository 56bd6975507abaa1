/*
 * Binds list views to image URIs and updates them as HttpImageManager events for those URIs
 * arrive; the adapter is abstract, so subclasses still supply the BaseAdapter data methods.
 * Bindings map each view to one URI, while one URI may serve many views. On each event the views
 * bound to that URI are found: an ImageView gets the bitmap or a broken-image drawable, and a
 * ProgressBar is shown while progress arrives and hidden once the image is ready or fails.
 */
package com.dalmevik.framework.android.http.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class HttpImageListViewAdapter extends BaseAdapter implements HttpImageManager.EventListener {
	/**
	 * Keyed by view, so binding a recycled view again replaces its old URI instead of adding a
	 * second one.
	 */
	private HashMap<View, String> bindings;
	
	public HttpImageListViewAdapter() {		
		this.bindings = new HashMap<View, String>();
	}

	public void bindView(View view, String uri) {
		this.bindings.put(view, uri);
	}
	
	public void unbindView(View view) {
		this.bindings.remove(view);
	}
	
	public void unbindViews(String uri) {
		// Matches are collected before removal, so the map is not changed while its keys are being
		// iterated.
		ArrayList<View> views = this.findViews(uri);
		
		for (View view : views) {
			this.bindings.remove(view);
		}
	}
	
	public void clearViews() {
		this.bindings.clear();
	}
	
	/**
	 * Scans every binding, so cost grows with the number of bound views; a null URI gives an empty
	 * list.
	 */
	public ArrayList<View> findViews(String uri) {
		ArrayList<View> result = new ArrayList<View>();
		
		if (uri != null) {
			for (View view : this.bindings.keySet()) {
				if (uri.equals(this.bindings.get(view))) {
					result.add(view);
				}
			}
	
			return result;		
		} else {
			return result;
		}
	}

	@Override
	public void onImageReady(HttpImageManager sender, String uri, Bitmap bitmap) {
		ArrayList<View> views = this.findViews(uri);

		for (View view : views) {
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView)view;
				
				imageView.setImageBitmap(bitmap);
			} else if (view instanceof ProgressBar) {
				ProgressBar progressBar = (ProgressBar)view;
				
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onImageProgress(HttpImageManager sender, String uri, long progress, long size) {
		ArrayList<View> views = this.findViews(uri);
		
		for (View view : views) {
			if (view instanceof ProgressBar) {
				ProgressBar progressBar = (ProgressBar)view;
				
				progressBar.setVisibility(View.VISIBLE);
				
				int max = progressBar.getMax();
				// The product is computed as a long, so it cannot overflow int; e.g. max 100 with
				// 512 of 2048 bytes gives 25. An empty download (0 of 0) shows as full.
				int value = size > 0 ? (int)((max * progress) / size) : max;
				
				progressBar.setProgress(value);
			}
		}
	}

	@Override
	public void onImageError(HttpImageManager sender, String uri, Throwable exception) {
		ArrayList<View> views = this.findViews(uri);
		
		for (View view : views) {
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView)view;
				
				// Uses the broken-image drawable from the imported resource class in place of the
				// bitmap.
				imageView.setImageResource(R.drawable.ic_broken_image);
			} else if (view instanceof ProgressBar) {
				ProgressBar progressBar = (ProgressBar)view;
				
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onImageRetry(HttpImageManager sender, String uri, int attempt, int maximum) {
		
	}
}
