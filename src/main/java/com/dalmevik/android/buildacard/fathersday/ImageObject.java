/*
 * Holds one image placed on a display area: a drawable built from a resource ID, a bitmap, or a
 * file, with a center, per-axis scale, rotation angle, opacity and the axis-aligned box these
 * give. The display size comes from a given rect or, if none was given, from the resources'
 * metrics on each load. load or reload creates the drawable, mirroring it when flipImage has set
 * the flag. It then places the image, centered at scale 1 the first time and at its kept position
 * later. setPos moves the image only while its box still touches the display, containsPoint tests
 * that box, and draw renders the image rotated about its center.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

public class ImageObject {
	/**
	 * With a margin of 0, a box counts as on screen while any part of it reaches the display.
	 */
	private static final float SCREEN_MARGIN = 0.0f;
	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
	
	private int mUIMode = UI_MODE_ROTATE;
	
	private float scaleX = 1.0f, scaleY = 1.0f, angle = 0.0f;
	/**
	 * setPos keeps the box minX..maxX, minY..maxY in step with center, size and scale. The box
	 * does not turn with angle.
	 */
	private float minX, maxX, minY, maxY, centerX, centerY;
	private int alpha = 255;
	private boolean bFlipped = false;
	/** Whether the bitmap of a bitmap-based image is held mirrored, which load matches to bFlipped. */
	private boolean bBitmapFlipped = false;
	private int width, height,resId;
	private int displayWidth, displayHeight;
	/**
	 * Set by unload so that the next load keeps the current placement instead of recomputing it.
	 */
	private boolean unloaded = false;
	/**
	 * True until the first load or reload places the image; setFirstLoad can set it again.
	 */
	private boolean firstLoad;

	private Drawable drawable;
	private String resFilePath;
	
	/**
	 * False once a display rect is given, which fixes the display size; otherwise getMetrics
	 * refreshes the size on every load.
	 */
	private boolean bMetricsFromOrientation = true; 
	
	private boolean bEnableLog = false;
	
	public ImageObject(int resId, Resources res) {
		this.resId = resId;
		firstLoad=true;
	}
	
	/**
	 * The bitmap is wrapped at once. With no resource ID or path, load and reload take the branch
	 * that only mirrors this drawable.
	 */
	public ImageObject(Bitmap image, Resources res) {
		resId = 0;
		drawable = new BitmapDrawable(res, image);
		firstLoad=true;
	}
	
	public ImageObject(String filePath, Resources res) {
		resId = 0;
		resFilePath = filePath;
		firstLoad=true;
	}
	
	public ImageObject(int resId, Resources res, Rect rcDisplay) {
		this(resId, res);
		setDisplayRect(rcDisplay);
	}
	

	public ImageObject(String filePath, Resources res, Rect rcDisplay) {
		this(filePath, res);
		setDisplayRect(rcDisplay);
	}
	
	public ImageObject(Bitmap image, Resources res, Rect rcDisplay) {
		this(image, res);
		setDisplayRect(rcDisplay);
	}
	
	private void setDisplayRect(Rect rcDisplay) {
		displayWidth = rcDisplay.width();
		displayHeight = rcDisplay.height();
		bMetricsFromOrientation = false;
	}
	
	/**
	 * The display axes follow the orientation, not the raw metrics. Metrics of 1080 by 1920 in
	 * landscape give displayWidth 1920 and displayHeight 1080, and in portrait the reverse.
	 */
	private void getMetrics(Resources res) {
		DisplayMetrics metrics = res.getDisplayMetrics();
		displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? Math.max(metrics.widthPixels, metrics.heightPixels) : Math
						.min(metrics.widthPixels, metrics.heightPixels);
		displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? Math.min(metrics.widthPixels, metrics.heightPixels) : Math
						.max(metrics.widthPixels, metrics.heightPixels);
	}
	
	public void load(Resources res) {
		
		if (bMetricsFromOrientation)
			getMetrics(res);
		
		// The resource is re-read on each load, and a flipped one is decoded and mirrored into a
		// new bitmap.
		if (resId != 0) {
			if (bFlipped) { //loading flipped image from resource
				Bitmap srcImage = ((BitmapDrawable) res.getDrawable(resId)).getBitmap();
				drawable = new BitmapDrawable(res, createFlippedBitmap(res, srcImage));
			}
			else
				drawable = res.getDrawable(resId);
		}
		else if (resFilePath != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode only reads the image's dimensions into options, without allocating
			// pixels.
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			BitmapFactory.decodeFile(resFilePath, options);
			
			int h = options.outHeight;
			int w = options.outWidth;
			

			// downsample by a power of two so the larger side roughly fits the display height
			int sampleSize = 1;
			if (h > displayHeight || w > displayWidth) {
				// The exponent is round(log2(larger side / displayHeight)). For displayHeight 800
				// and a 3200 by 2400 file, 800/3200 is 0.25, whose log base 0.5 is 2, giving a
				// sample size of 4 and an 800 by 600 bitmap. A 1000 by 700 file gives 0.8, which
				// rounds to 0 and a sample size of 1.
				sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(((double) displayHeight)/Math.max(h, w)) / Math.log(0.5))); 
			}
			
			BitmapFactory.Options origOptions = new BitmapFactory.Options();
			origOptions.inSampleSize = sampleSize;
			origOptions.inPurgeable = true;
			
			Bitmap image = BitmapFactory.decodeFile(resFilePath, origOptions);
			Bitmap bmpFlipped = null;
			// The mirrored copy is made whenever decoding works but is used only when bFlipped is
			// set.
			if (image != null)
				bmpFlipped = createFlippedBitmap(res, image);
			
			log("ImageObject", "loading drawable from file path = " + resFilePath);
			drawable = new BitmapDrawable(res, (bFlipped && bmpFlipped != null) ? bmpFlipped : image);
		}
		else {
			// bBitmapFlipped records how the held bitmap is oriented, so toggling the flag twice
			// between loads mirrors nothing.
			if (bFlipped != bBitmapFlipped) { //mirror the bitmap held by the ImageObject to match the flag
				drawable = new BitmapDrawable(res, createFlippedBitmap(res,((BitmapDrawable)drawable).getBitmap()));
				bBitmapFlipped = bFlipped;
			}
		}
		
		// After unload, this load restores the drawable and keeps the existing size and placement.
		if (!unloaded) {
			float newCX;
			float newCY;
			float newSX;
			float newSY;
			// The first load takes the image's own size and centers it at scale 1. Later loads,
			// such as a flip, keep size, center and scale, but a box lying wholly past one side,
			// as after the display size changes, has its center moved onto that edge.
			if (firstLoad) {
				width = drawable.getIntrinsicWidth();
				height = drawable.getIntrinsicHeight();
				// This is integer division, so a display 481 wide centers at 240.
				newCX = displayWidth/2;
				newCY = displayHeight/2;
				newSX = 1.0f;
				newSY = 1.0f;
				firstLoad=false;
			}
			else {
				newCX = centerX;
				newCY = centerY;
				newSX = scaleX;
				newSY = scaleY;
				
				// For example, with display width 480 and a box from -300 to -20, the center moves
				// to 0, bringing half the image back on screen.
				if (maxX < SCREEN_MARGIN)
					newCX = 0.0f;
				else if (minX > displayWidth - SCREEN_MARGIN)
					newCX = displayWidth;
				
				if (maxY < SCREEN_MARGIN)
					newCY = 0.0f;
				else if (minY > displayHeight - SCREEN_MARGIN)
					newCY = displayHeight;
			}
		
			// setPos can still reject this placement, and then the old fields stay unchanged.
			setPos(newCX, newCY, newSX, newSY, 0.0f);
		}
		unloaded = false;
	}
	
	/**
	 * Unlike load, reload always re-reads the intrinsic size and repositions the image, even after
	 * unload, and it leaves the unloaded flag as it is.
	 */
	public void reload(Resources res) {
		
		if (bMetricsFromOrientation)
			getMetrics(res);
		
		if (resId != 0) {
			
			if (bFlipped) { //loading flipped image from resource
				Bitmap srcImage = ((BitmapDrawable) res.getDrawable(resId)).getBitmap();
				drawable = new BitmapDrawable(res, createFlippedBitmap(res, srcImage));
			}
			else {
				drawable = res.getDrawable(resId);
			}
		}
		else if (resFilePath != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			BitmapFactory.decodeFile(resFilePath, options);
			
			int h = options.outHeight;
			int w = options.outWidth;
			
			// downsample by a power of two so the larger side roughly fits the display height
			int sampleSize = 1;
			if (h > displayHeight || w > displayWidth) {
				sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(((double) displayHeight)/Math.max(h, w)) / Math.log(0.5))); 
			}
			
			BitmapFactory.Options origOptions = new BitmapFactory.Options();
			origOptions.inSampleSize = sampleSize;
			origOptions.inPurgeable = true;
			
			Bitmap image = BitmapFactory.decodeFile(resFilePath, origOptions);
			Bitmap bmpFlipped = null;
			if (image != null) 
				bmpFlipped = createFlippedBitmap(res, image);
			
			log("ImageObject", "loading drawable from file path = " + resFilePath);
			drawable = new BitmapDrawable(res, (bFlipped && bmpFlipped != null) ? bmpFlipped : image);
		}
		else {
			if (bFlipped != bBitmapFlipped) { //mirror the bitmap held by the ImageObject to match the flag
				drawable = new BitmapDrawable(res, createFlippedBitmap(res, ((BitmapDrawable)drawable).getBitmap()));
				bBitmapFlipped = bFlipped;
			}
		}
		
		width = drawable.getIntrinsicWidth();
		height = drawable.getIntrinsicHeight();
		float newCX;
		float newCY;
		float newSX;
		float newSY;
		
		if (firstLoad) {
			newCX = displayWidth/2;
			newCY = displayHeight/2;
			newSX = 1.0f;
			newSY = 1.0f;
			firstLoad=false;
		}
		else {
			newCX = centerX;
			newCY = centerY;
			newSX = scaleX;
			newSY = scaleY;
			
			if (maxX < SCREEN_MARGIN)
				newCX = 0.0f;
			else if (minX > displayWidth - SCREEN_MARGIN)
				newCX = displayWidth;
			
			if (maxY < SCREEN_MARGIN)
				newCY = 0.0f;
			else if (minY > displayHeight - SCREEN_MARGIN)
				newCY = displayHeight;
		}
	
		setPos(newCX, newCY, newSX, newSY, 0.0f);
	}
	
	public void unload() {
		drawable = null;
		unloaded = true;
	}
	/**
	 * mUIMode is only ever UI_MODE_ROTATE in this class, so the anisotropic bit is clear and the
	 * controller's single scale is used for both axes.
	 */
	public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
		return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE)!=0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE)!=0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(),
				newImgPosAndScale.getAngle());
	}
	/**
	 * Half sizes use integer division before scaling, so width 101 at scale 2 gives 100. For
	 * center (100, 200), a 200 by 100 image at scale 1.5 gives the box (-50, 125) to (250, 275). A
	 * box lying wholly past any display edge is refused with false and nothing changes; otherwise
	 * every field is updated and true is returned.
	 */
	public boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
		float ws = (width / 2) * scaleX;
		float hs = (height / 2) * scaleY;
		
		float newMinX = centerX - ws;
		float newMinY = centerY - hs;
		float newMaxX = centerX + ws;
		float newMaxY = centerY + hs;
		
		if (newMinX > displayWidth - SCREEN_MARGIN || newMaxX < SCREEN_MARGIN
				|| newMinY > displayHeight - SCREEN_MARGIN || newMaxY < SCREEN_MARGIN) {
			return false;
		}
		
		this.centerX = centerX;
		this.centerY = centerY;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.angle = angle;
		minX = newMinX;
		minY = newMinY;
		maxX = newMaxX;
		maxY = newMaxY;
		
		log("Position", String.format("Rect(%5f, %5f, %5f, %5f)", minX, minY, maxX, maxY));
		
		return true;
	}
	/**
	 * The box is taken from the rect as given, with no display check. width and height become the
	 * rect's size, while the scales are stored as passed.
	 */
	public void setPos(Rect rect, float angle, float scaleX, float scaleY) {
		width = rect.right - rect.left;
		height = rect.bottom - rect.top;
		
		centerX = rect.exactCenterX();
		centerY = rect.exactCenterY();
		
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		minX = rect.left;
		minY = rect.top;
		maxX = rect.right;
		maxY = rect.bottom;
		this.angle = angle;
	}
	
	/**
	 * Edges count as inside. The test uses the unrotated box, so corners of a rotated image can
	 * fall outside it.
	 */
	public boolean containsPoint(float scrnX, float scrnY) {
		return (scrnX >= minX) && (scrnX <= maxX) && (scrnY >= minY) && (scrnY <= maxY);
	}
	
	public void draw(Canvas canvas) {
		
		// The drawable must be a BitmapDrawable here, and one whose bitmap is null is skipped.
		if (((BitmapDrawable) drawable).getBitmap() != null) {
			canvas.save();
			
			float dx = (maxX + minX)/2.0f;
			float dy = (maxY + minY)/2.0f;
			
		    drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
			
		    // rotate around the image center; angle is in radians
		    canvas.translate(dx,dy);
		    // A quarter turn of PI/2 radians becomes 90 degrees.
		    canvas.rotate(angle * 180.0f / (float) Math.PI);
			canvas.translate(-dx,-dy);		    
			
			drawable.setAlpha(alpha);
			drawable.draw(canvas);
			// restore undoes the translations and the rotation, so later drawing on this canvas is
			// unaffected.
			canvas.restore();
		}
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public float getCenterX() {
		return centerX;
	}
	public float getCenterY() {
		return centerY;
	}
	public float getScaleX() {
		return scaleX;
	}
	public float getScaleY() {
		return scaleY;
	}
	public float getAngle() {
		return angle;
	}

	public float getMinX() {
		return minX;
	}
	public float getMaxX() {
		return maxX;
	}
	public float getMinY() {
		return minY;
	}
	public float getMaxY() {
		return maxY;
	}	
	
	/**
	 * Passed to setAlpha on each draw, where 0 is transparent and 255 is opaque.
	 */
	public void setOpacity(int alpha) {
		this.alpha=alpha;
	}

	/**
	 * Only toggles the flag; the image is mirrored at the next load or reload.
	 */
	public void flipImage()
	{
	    bFlipped = !bFlipped;
	}
	
	private Bitmap createFlippedBitmap(Resources res, Bitmap srcbitmap) {
		Matrix matrix = new Matrix();
	    // A preScale of -1 on x mirrors left to right, and the new bitmap keeps the source size.
	    matrix.preScale(-1.0f, 1.0f); 
	    
        Bitmap bmpFlipped = Bitmap.createBitmap(srcbitmap,0,0, srcbitmap.getWidth(), 
        		srcbitmap.getHeight(), matrix, false);
	    return bmpFlipped;
	}

	public void setDrawable(Drawable drawable) {
		// Only a bitmap-based object, with no resource ID or file path, takes a new drawable,
		// since the others rebuild theirs on load.
		if (resId == 0 && resFilePath == null)
			this.drawable = drawable;
	}
	
	public boolean isUnloaded() {
		return unloaded;
	}
	
	/**
	 * Setting this true makes the next load or reload center the image again at scale 1.
	 */
	public void setFirstLoad(boolean newVal) {
		firstLoad = newVal;
	}

	private void log(String tag, String msg) {
		if (bEnableLog)
			Log.d(tag, msg);
	}
}
