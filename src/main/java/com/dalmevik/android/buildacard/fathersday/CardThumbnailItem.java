/*
 * Draws one card thumbnail: the user's photo is fitted into the card's photo rectangle, scaled
 * down to the view size, and the card's thumbnail frame is stretched over the whole view on top.
 * The frame bitmap is decoded once per card at a reduced sample size and cached on the Card, so
 * later views for that card reuse it. updateInfo swaps in another card and photo when a list row
 * is reused.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

public class CardThumbnailItem extends View {

	private Bitmap frame = null;
	private Bitmap photo = null;
	public int displayHeight = 75;
	public int displayWidth = 150;
	
	Card cardInfo = null;
	private DisplayMetrics metrics = null;
	
	public CardThumbnailItem(Context context, Card cardInfo, Bitmap bmPhoto, int displayWidth, int displayHeight) {
		super(context);
		metrics = context.getResources().getDisplayMetrics();
		
		this.displayHeight = displayHeight;
		this.displayWidth = displayWidth;
		
		this.updateInfo(cardInfo, bmPhoto);
	}

	public void updateInfo(Card cardinfo, Bitmap bmpPhoto) {
		this.cardInfo = cardinfo;
		this.photo = bmpPhoto;
		
		this.frame = this.cardInfo.Thumbnail;
		this.loadframe();
	}
	
	private void loadframe() {
		if (this.frame == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			
			Bitmap bmFrame = BitmapFactory.decodeResource(this.getLocalContext().getResources(), this.cardInfo.ThumbnailID, options);
			
			int sampleSize = 1;
			// Decodes bounds only first. If the image exceeds the view in either dimension, it
			// picks a power-of-two sample size from the ratio of view width to the larger side:
			// width 150 and a 600-pixel side give log(0.25)/log(0.5) = 2, so inSampleSize is 4.
			if (options.outHeight > displayHeight || options.outWidth > displayWidth) {
				final int maxDimension = Math.max(options.outHeight, options.outWidth);
				final int size = displayWidth;
				
				sampleSize = (int) Math.pow(2d, (int)(Math.round(Math.log((double)size / maxDimension) / Math.log(0.5))));
			}
			
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			
			bmFrame = BitmapFactory.decodeResource(this.getLocalContext().getResources(), this.cardInfo.ThumbnailID, options);
			
			frame = bmFrame;
			cardInfo.Thumbnail = bmFrame;
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (null != photo) {
			// Card coordinates are mapped to view pixels per axis, for both the photo and its
			// placeholder rectangle.
			float scaleX = (float)displayWidth/cardInfo.Width;
			float scaleY = (float)displayHeight/cardInfo.Height;
			float nPhotoWidthScaled = photo.getWidth() * scaleX;
			float nPhotoHeightScaled = photo.getHeight() * scaleY;
			float ratioPhoto =  nPhotoWidthScaled/nPhotoHeightScaled;
			
			Rect rectPhoto = new Rect();
			rectPhoto.top = (int)Math.floor(this.cardInfo.PhotoRect.top*scaleY);
			rectPhoto.left = (int)Math.floor(this.cardInfo.PhotoRect.left*scaleX);
			
			rectPhoto.right = (int)Math.floor(this.cardInfo.PhotoRect.right*scaleX);
			rectPhoto.bottom = (int)Math.floor(this.cardInfo.PhotoRect.bottom*scaleY);
			float ratioPlaceHolder = (float)rectPhoto.width()/(float)rectPhoto.height();
			
			float nPhotoWidth;
			float nPhotoHeight;
			Rect tmpRectPhoto = new Rect();
			
			// A photo that is wider in proportion than the placeholder matches its width;
			// otherwise it matches its height. With a 60x40 placeholder and a 90x45 scaled photo,
			// width is used, giving 60x30; since 30 is under 40, both sides then grow by 1.5 to
			// 90x45.
			if (ratioPhoto >= ratioPlaceHolder) {
				//use width
				nPhotoWidth = rectPhoto.width();
				float resizeRatio = nPhotoWidthScaled/rectPhoto.width();
				nPhotoHeight = nPhotoHeightScaled/resizeRatio;
					
			}
			else {
				//use height
				nPhotoHeight = rectPhoto.height();
				float resizeRatio = nPhotoHeightScaled/rectPhoto.height();
				nPhotoWidth = nPhotoWidthScaled/resizeRatio;
				
			}
			
			if (nPhotoWidth < rectPhoto.width() || nPhotoHeight < rectPhoto.height()) {
				nPhotoHeight *= 1.5f;
				nPhotoWidth *= 1.5f;
			}
			//Modify output rect
			tmpRectPhoto.top = Math.round(rectPhoto.exactCenterY() - nPhotoHeight/2);
			tmpRectPhoto.left = Math.round(rectPhoto.exactCenterX() - nPhotoWidth/2);
			
			tmpRectPhoto.right = tmpRectPhoto.left + Math.round(nPhotoWidth);
			tmpRectPhoto.bottom = tmpRectPhoto.top + Math.round(nPhotoHeight);
			
			
			canvas.drawBitmap(photo, null, tmpRectPhoto, null);
		}
		
		Rect rectFrame = new Rect();
		rectFrame.set(0, 0, displayWidth, displayHeight);
		canvas.drawBitmap(this.frame, null, rectFrame, null);
	}
	
	private Context getLocalContext() {
		return this.getContext();
	}

}
