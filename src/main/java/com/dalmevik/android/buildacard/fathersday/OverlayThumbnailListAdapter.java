/*
 * Feeds the overlay catalogue to an Android list or grid as thumbnail rows. A private
 * OverlayManager supplies count, item and id by position. getView builds or recycles a row and
 * sets its thumbnail, and a separately stored active index records a selected position for
 * callers.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class OverlayThumbnailListAdapter extends BaseAdapter {

	private Context context = null;
	private OverlayManager mgrOverlay = null;
	private int activeIndex = 0;

	public OverlayThumbnailListAdapter(Context context) {
		this.context = context;
		mgrOverlay = new OverlayManager();
	}

	@Override
	public int getCount() {
		return mgrOverlay.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mgrOverlay.getOverlay(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the resource id as the item id; it differs per position because every entry names a
		// different drawable.
		return mgrOverlay.getOverlay(position).ResID;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = (LinearLayout) convertView;

		// A null convertView means there is no row to recycle, so a new ImageView is built and
		// stored as the container's tag; the else branch relies on that tag having been set here.
		if (convertView == null) {
			rowView = View.inflate(context, R.layout.overlay_thumbnail_listitem, null);
			LinearLayout imageContainer = (LinearLayout) rowView.findViewById(R.id.thumbnailContainer);
			ImageView image = new ImageView(context);
			image.setBackgroundColor(Color.WHITE);
			ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			image.setLayoutParams(layout);
			image.setImageResource(mgrOverlay.getOverlay(position).ThumbnailID);

			// the container's tag holds the thumbnail view for reuse
			imageContainer.addView(image);
			imageContainer.setTag(image);
		} else {
			LinearLayout imageContainer = (LinearLayout) rowView.findViewById(R.id.thumbnailContainer);
			ImageView image = (ImageView) imageContainer.getTag();
			image.setImageResource(mgrOverlay.getOverlay(position).ThumbnailID);
		}
		return rowView;
	}

	public void setActiveIndex(int position) {
		activeIndex = position;
	}

	public int getActiveIndex() {
		return activeIndex;
	}

	public void clearItems() {
		mgrOverlay.clear();
	}

}
