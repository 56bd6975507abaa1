/*
 * Feeds card thumbnails to a list view from a CardManager it creates, and exposes each card's
 * name, resource ID, and the box, rotation, font and text of its top, middle and bottom blocks by
 * position. When given a photo Uri, it starts a ContentImageLoader with itself as delegate; the
 * loaded bitmap is stored and the rows are redrawn. Rows are recycled: the first inflation creates
 * a CardThumbnailItem sized from the row's container, and later reuses point it at another card.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dalmevik.framework.android.ui.image.ContentImageLoader;
import com.dalmevik.framework.android.ui.image.ImageLoaderDelegate;

public class CardThumbnailListAdapter extends BaseAdapter implements ImageLoaderDelegate{
	
	private Uri uriSelectedPhoto = null;
	private Bitmap selectedPhoto = null;
	/**
	 * These defaults hold until getView first reads the real size from the row layout's container.
	 */
	private int displayHeight = 50;
	private int displayWidth = 130;
	
	private CardManager mgrCard = null;
	
	private int activeIndex = 0;
	
	public CardThumbnailListAdapter(Context context) {
		// Creating the manager parses the whole cards plist here, on the calling thread.
		this.mgrCard = new CardManager(context.getResources());
	}
	
	public CardThumbnailListAdapter(Context context, Uri uriSelectedPhoto) {
		this(context);
		this.uriSelectedPhoto = uriSelectedPhoto;
		
		// Runs after this(context), so the manager exists, but before any getView, so the size
		// limits come from the 130 by 50 defaults.
		loadPhoto(context);
	}
	
	
	@Override
	public int getCount() {
		return this.mgrCard.getCount();
	}

	@Override
	public Object getItem(int position) {
		return this.mgrCard.getCard(position);
	}

	@Override
	public long getItemId(int position) {
		return this.mgrCard.getCard(position).ResID;
	}
	
	public String getCardName(int position) {
		return this.mgrCard.getCard(position).Name;
	}
	
	/**
	 * This getter and those below index into the sorted card list, so positions match getItem; an
	 * out-of-range position throws from the list.
	 */
	public Rect getTopPosition(int position) {
		return this.mgrCard.getCard(position).topCardMessage.getMessagePos();
	}
	
	public int getTopMessageDegrees(int position) {
		return this.mgrCard.getCard(position).topCardMessage.getDegrees();
	}
	
	public float getTopMessageFontSize(int position) {
		return this.mgrCard.getCard(position).topCardMessage.getFontSize();
	}
	
	public int getTopMessageFontColor(int position) {
		return this.mgrCard.getCard(position).topCardMessage.getFontColor();
	}
	
	
	public String getTopMessageFontName(int position) {
		return this.mgrCard.getCard(position).topCardMessage.getFontName();
	}
	public String getTopMessageText(int position) {
		return this.mgrCard.getCard(position).topCardMessage.getText();
	}
	
	public Rect getMiddlePosition(int position) {
		return this.mgrCard.getCard(position).middleCardMessage.getMessagePos();
	}
	
	public int getMiddleMessageDegrees(int position) {
		return this.mgrCard.getCard(position).middleCardMessage.getDegrees();
	}
	
	public float getMiddleMessageFontSize(int position) {
		return this.mgrCard.getCard(position).middleCardMessage.getFontSize();
	}
	
	public int getMiddleMessageFontColor(int position) {
		return this.mgrCard.getCard(position).middleCardMessage.getFontColor();
	}
	
	
	public String getMiddleMessageFontName(int position) {
		return this.mgrCard.getCard(position).middleCardMessage.getFontName();
	}
	public String getMiddleMessageText(int position) {
		return this.mgrCard.getCard(position).middleCardMessage.getText();
	}
	
	public Rect getBottomPosition(int position) {
		return this.mgrCard.getCard(position).bottomCardMessage.getMessagePos();
	}
	
	public int getBottomMessageDegrees(int position) {
		return this.mgrCard.getCard(position).bottomCardMessage.getDegrees();
	}
	
	public float getBottomMessageFontSize(int position) {
		return this.mgrCard.getCard(position).bottomCardMessage.getFontSize();
	}
	
	public int getBottomMessageFontColor(int position) {
		return this.mgrCard.getCard(position).bottomCardMessage.getFontColor();
	}
	
	
	public String getBottomMessageFontName(int position) {
		return this.mgrCard.getCard(position).bottomCardMessage.getFontName();
	}
	public String getBottomMessageText(int position) {
		return this.mgrCard.getCard(position).bottomCardMessage.getText();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (null == v) {
			v = View.inflate(parent.getContext(), R.layout.card_thumbnail_listitem, null);
			LinearLayout containner =(LinearLayout)v.findViewById(R.id.thumbnailContainer);
			// The container's layout width and height become the thumbnail size and overwrite the
			// default fields.
			displayWidth = containner.getLayoutParams().width;
			displayHeight = containner.getLayoutParams().height;
			CardThumbnailItem item = new CardThumbnailItem(parent.getContext(),
					this.mgrCard.getCard(position),
					this.selectedPhoto,
					displayWidth,
					displayHeight);
			containner.addView(item);
			// The tag keeps the item so a recycled row can reach it without searching its
			// children.
			containner.setTag(item);
		}
		else {
			LinearLayout containner =(LinearLayout)v.findViewById(R.id.thumbnailContainer);
			CardThumbnailItem item = (CardThumbnailItem)containner.getTag();
			// Reused rows keep the item and size from their first inflation and only swap the card
			// and photo.
			item.updateInfo(this.mgrCard.getCard(position), this.selectedPhoto);
		}

		return v;
	}
	
	/**
	 * Only stores the index; nothing else in this class reads it except getActiveIndex.
	 */
	public void setActiveIndex(int position) {
		this.activeIndex = position;
	}
	
	public int getActiveIndex() {
		return this.activeIndex;
	}
	
	private void loadPhoto(Context context) {
		ContentImageLoader imgLoader = new ContentImageLoader(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		imgLoader.setDelegate(this);
		// Limits are in pixels: with density 2 and the default 130 by 50 size, the loader gets a
		// 260 by 100 maximum.
		imgLoader.setMaxHeight(Math.round((float) displayHeight*metrics.density));
		imgLoader.setMaxWidth(Math.round((float) displayWidth*metrics.density));
		
		imgLoader.execute(new Uri[] {uriSelectedPhoto});
	}

	
	/**
	 * Stores the bitmap without notifying observers, so visible rows show it only when they are
	 * next bound.
	 */
	public void setPhoto(Bitmap bmpPhoto) {
		this.selectedPhoto = bmpPhoto;
	}

	@Override
	public void loaderStarted(Object loader) {
	}

	@Override
	public void loaderImageReady(Object sender, Uri uri, Bitmap image,
			boolean fromCache) {
	}

	@Override
	public void loaderError(Object loader, Throwable error) {
	}

	@Override
	public void loaderCancelled(Object loader) {
	}

	/**
	 * Only this overload stores the image and redraws the rows; the Uri overload and the other
	 * callbacks do nothing.
	 */
	@Override
	public void loaderImageReady(Object sender, Bitmap image, boolean fromCache) {
		this.selectedPhoto = image;
		this.notifyDataSetChanged();
	}

	public void clearItems() {
		// Empties the manager's list, so getCount drops to 0; observers are not notified here.
		this.mgrCard.clear();
	}
}
