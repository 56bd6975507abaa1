/*
 * Holds an ordered list of images and draws it bottom to top: entry 0 is the selected photo,
 * setFrame puts a frame at entry 1, and overlays are appended after them. Touch events pass
 * through a small tap detector to the MultiTouchController. The controller calls back into
 * getDraggableObjectAtPoint, getPositionAndScale and setPositionAndScale, so gestures move the
 * active image. The rotate, zoom, flip and opacity methods change the active image directly. The
 * photo must be set before the frame or overlays, and reset unloads the images and sets both the
 * controller and the list to null.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dalmevik.android.buildacard.fathersday.MultiTouchController.PointInfo;
import com.dalmevik.android.buildacard.fathersday.MultiTouchController.PositionAndScale;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An android view that lets the user drag, scale and rotate multiple images.
 */
public class CanvasView extends BaseLayout implements MultiTouchController.MultiTouchObjectCanvas<ImageObject> {

	/** Currently active image */
	private ImageObject activeImageObject = null;

	/** All the images that the user can drag around. */
    private ArrayList<ImageObject> mImages = new ArrayList<ImageObject>();
    
    /** Multi-touch controller used to process multi-touch events */
    private MultiTouchController<ImageObject> multiTouchController = new MultiTouchController<ImageObject>(this);

    static final int NONE = 0; 
    static final int DRAG = 1; 
    private static final String TAG = "CanvasView";
    
    /**
     * Bit flags tested with & in getPositionAndScale: value 1 turns on rotation, and value 2
     * switches from uniform scaling to separate X and Y scaling.
     */
    private static final int UI_MODE_ROTATE = 1;

    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
    
    int mode = NONE; 
    /**
     * Tap tracking for onTouchEvent; both values restart at each ACTION_DOWN.
     */
    boolean isDragging = false;
    int moveCount = 0;
    
    /** Point info such as x and y coords, pressure and size about each touch point. */
    private PointInfo currTouchPoint;

    private boolean mShowDebugInfo = false;
    /**
     * Starts in rotate mode; trackballClicked cycles it.
     */
    private int mUIMode = UI_MODE_ROTATE;

    private Paint mLinePaintTouchPointCircle = new Paint();
    
    private Rect PhotoRect;
    
    /**
     * Extra pixels added to the frame's height in setFrame and updateFrame, so a frame 480 high
     * gets a rect bottom of 484.
     */
    private int FrameHeightPadding = 4;


    private CanvasViewListener canvasViewListener;
        
    /**
     * The listener may stay null; every call site checks it before calling.
     */
    public void setViewListener(CanvasViewListener listener) {
    	canvasViewListener = listener;
    }
    
 
    /**
     * All constructors end here, so currTouchPoint exists before any touch handling or debug
     * drawing.
     */
    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        currTouchPoint = new PointInfo();
    }

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets up the paint for the debug touch circles and lines: opaque yellow, a 5 pixel stroke,
     * anti-aliased.
     */
    @Override
    public void init(Context context) { 
        
        mLinePaintTouchPointCircle = new Paint();
        mLinePaintTouchPointCircle.setColor(0xffffff00);
        mLinePaintTouchPointCircle.setStrokeWidth(5);
        mLinePaintTouchPointCircle.setStyle(Style.STROKE);
        mLinePaintTouchPointCircle.setAntiAlias(true);
      
        // The image background is transparent so we don't have to fill the background of the view to see the background
        setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * Toss our elements and stop listening to touch 
     */
    @Override
    public void reset() {
    	// Unloads the active image first, then every list entry, then clears the list and sets
    	// both it and the controller to null; onDraw skips drawing once the list is null.
    	multiTouchController = null;
    	
    	if (activeImageObject != null) {
    		activeImageObject.unload();
    		activeImageObject = null;
    	}
    	
    	unloadImages();
    	
    	mImages.clear();
    	mImages = null;
    }
    
    /**
     * Loads each image's bitmap from the given context's resources; unloadImages undoes this, and
     * onDraw skips entries that are unloaded.
     */
    public void loadImages(Context context) { 
        Resources res = context.getResources();
        int n = mImages.size();
        for (int i = 0; i < n; i++) {
        	mImages.get(i).load(res);
        }
    }
    
    public void unloadImages() {
        int n = mImages.size();
        for (int i = 0; i < n; i++) {
        	mImages.get(i).unload();
        }
    }
    
    /**
     * Draws in list order, so the photo at entry 0 is at the bottom and the last overlay is on
     * top; debug marks come last when they are enabled.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mImages != null) {
	        int n = mImages.size();
	        for (int i = 0; i < n; i++) {
	            if (!mImages.get(i).isUnloaded()){
	            	mImages.get(i).draw(canvas);
	            } 
	        }
	        if (mShowDebugInfo) drawMultitouchDebugMarks(canvas);
        }
    }
   

    /** Whether touch events are passed to the multi-touch controller */
    private boolean enableMultiTouch = true;
    
    /**
     * With multi-touch disabled the event is not consumed and false is returned. Trace: DOWN,
     * MOVE, MOVE, UP leaves moveCount at 2 and isDragging false, so onCanvasTap fires; a third
     * MOVE would set isDragging and suppress the tap.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
    	if (enableMultiTouch) {
	    	// A release after at most two move events counts as a tap. The third move makes it a
	    	// drag. A secondary finger lifting ends the gesture, and a pinch is no tap.
	    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        	mode = DRAG;
	        	isDragging = false;
	        	moveCount = 0;
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	        	mode = NONE;
	        	isDragging = true;
	            break;
	        case MotionEvent.ACTION_UP:
	        	mode = NONE;
	        	
	        	if (!isDragging && canvasViewListener != null) canvasViewListener.onCanvasTap();
	        	isDragging = false;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	moveCount++;
	        	if(moveCount > 2) isDragging = true;
	            break;
	    	}
	    	
	        // Every event reaches the controller whatever the tap tracking decided, and the
	        // controller's result decides whether the event is consumed.
	        return multiTouchController.onTouchEvent(event);
	    	
    	}
    	
    	return enableMultiTouch;
    }

    /** Called to get the image to drag (always the active image) */
    public ImageObject getDraggableObjectAtPoint(PointInfo pt) {
    	// The touch point is ignored; the result is null when no image is active.
    	return activeImageObject;
    }

    /** Called to select an image to drag */
    public void selectObject(ImageObject imageObject, PointInfo touchPoint) {
        // The image argument is unused; only the touch point is stored, for the debug marks.
        currTouchPoint.set(touchPoint);
        invalidate();
    }
   

    /** Get the current position and scale of the selected image. Called whenever a drag starts or is reset. */
    public void getPositionAndScale(ImageObject imageObject, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        // Uniform scale is the mean of the two axis scales, so 1.2 and 0.8 give 1.0. Mode 1
        // enables uniform scaling and rotation, mode 2 enables only separate X and Y scaling, and
        // mode 0 enables only uniform scaling.
        objPosAndScaleOut.set(imageObject.getCenterX(),
        					  imageObject.getCenterY(),
                              (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (imageObject.getScaleX() + imageObject.getScaleY())
                              / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, imageObject.getScaleX(), imageObject
                              .getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0, imageObject.getAngle());
    }

    /** Set the position and scale of the dragged/stretched image (called during a drag). */
    public boolean setPositionAndScale(ImageObject imageObject, MultiTouchController.PositionAndScale newImageObjectPosAndScale, PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        // The image decides whether to accept the new pose; the redraw and the returned flag both
        // follow its answer.
        boolean ok = imageObject.setPos(newImageObjectPosAndScale);
        if (ok) invalidate();
        return ok;
    }
    
    /**
     * Increase the scale of all elements by a given percentage
     * 
     * @param percentage
     *            Percentage to increase size
     */
    public void addAllImageScale(double percentage) {
    	// The percentage is a multiplier applied to each entry's center and scales, with the angle
    	// kept. For example, 1.2 moves a center at (100, 50) to (120, 60) and a scale of 1.0 to
    	// 1.2. The photo and frame are scaled too.
    	ArrayList<ImageObject> images = getImages();
    	
    	PositionAndScale oldPosAndScale = new PositionAndScale();
    	PositionAndScale newPosAndScale = new PositionAndScale();
    	
    	
        for (int n = 0; n < images.size(); n++) {
        	this.getPositionAndScale(images.get(n), oldPosAndScale);
        	// All three mode flags are forced on here, whatever mUIMode is.
        	newPosAndScale.set((float) (oldPosAndScale.getXOff() * percentage), (float) (oldPosAndScale.getYOff() * percentage), true,
                    (float) (oldPosAndScale.getScale() * percentage), true,  (float) (oldPosAndScale.getScaleX() * percentage),(float) (oldPosAndScale.getScaleY() * percentage), true , oldPosAndScale.getAngle());
        	images.get(n).setPos(newPosAndScale);
        }
        invalidate();
    }
    

   
	public void undoAllImageScale() {
		ImageObject objImage;
		PositionAndScale oldPosAndScale = new PositionAndScale();
		PositionAndScale newPosAndScale = new PositionAndScale();

		// Each value becomes 83 percent of itself, so a scale of 1.2 becomes 0.996 and a center at
		// (120, 60) moves to (99.6, 49.8).
		float percentage = 0.17f;
		ArrayList<ImageObject> images = getImages();

		for (int n = 0; n < images.size(); n++) {
			
			objImage = images.get(n);
			// Null entries are skipped.
			if (objImage != null) {
				this.getPositionAndScale(images.get(n), oldPosAndScale);
				newPosAndScale.set(oldPosAndScale.getXOff() - oldPosAndScale.getXOff() * percentage, 
							oldPosAndScale.getYOff() - oldPosAndScale.getYOff() * percentage, 
							true,
							oldPosAndScale.getScale() - oldPosAndScale.getScale() * percentage,
						    true, 
						    oldPosAndScale.getScaleX() - oldPosAndScale.getScaleX() * percentage,
							oldPosAndScale.getScaleY() - oldPosAndScale.getScaleY() * percentage,
							true,
							oldPosAndScale.getAngle());
				images.get(n).setPos(newPosAndScale);
			}
		}
		invalidate();
	}
    
    /** Helper method to display some visual debugging info */
    private void drawMultitouchDebugMarks(Canvas canvas) {
        // Nothing is drawn unless a touch is down.
        if (currTouchPoint.isDown()) {
            float[] xs = currTouchPoint.getXs();
            float[] ys = currTouchPoint.getYs();
            float[] pressures = currTouchPoint.getPressures();
            int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2); // max 2 points
            
            // draw circles at the points being touched
            for (int i = 0; i < numPoints; i++){
                // The radius grows with pressure, 50 pixels plus 80 times the pressure, so a
                // pressure of 0.5 gives 90.
                canvas.drawCircle(xs[i], ys[i], 50 + pressures[i] * 80, mLinePaintTouchPointCircle);

            }
            
            // also draw a line between the 2 points being touched
            if (numPoints == 2){
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mLinePaintTouchPointCircle);
            }
        }
    }
    
    public void trackballClicked() {
        // The mode cycles 1, 2, 0, 1 and so on; with modulus 3, the value 3, which has both flags
        // set, is never reached here.
        mUIMode = (mUIMode + 1) % (UI_MODE_ANISOTROPIC_SCALE + 1);
        invalidate();
    }
    
    /**
     * Set Selected Photo. Must be called prior to adding any overlays!
     * @param image
     */
    public void setSelectedPhoto(Bitmap image) { 
    	// A null rect skips positioning, so the angle and scales given here have no effect.
    	setSelectedPhoto(image, null, 0.0f, 1.0f, 1.0f);
    }
    
	/**
	 * Set Selected Photo. Must be called prior to adding any overlays!
	 * 
	 * @param image
	 * @param rect
	 */
	public void setSelectedPhoto(Bitmap image, Rect rect, float angle, float imageObjectscalex, float imageObjectscaley) {
		Resources res = getContext().getResources();
		
		// Entry 0 is taken to be the photo; if overlays were added before any photo, the first of
		// them would be unloaded and replaced here.
		if (mImages.size() >= 1) {
			mImages.get(0).unload();
			mImages.remove(0);
		}
		
		
		mImages.add(0, new ImageObject(image, res));
		mImages.get(0).load(res);
		
		// The redraw is left to the invalidate below.
		if (rect != null) this.updateSelectedPhoto(rect, angle, false, imageObjectscalex, imageObjectscaley);
		
		// The new photo becomes active, so gestures move it until an overlay is added or selected.
		activeImageObject = mImages.get(0);
		
		this.invalidate();
	}
	
	/**
	 * Requires the photo at entry 0, because on an empty list an add at index 1 throws
	 * IndexOutOfBoundsException. With two or more entries, entry 1 is replaced. The frame gets
	 * angle 0, scale 1 and a rect from (0, 0) to width by height plus the padding, and the active
	 * image is unchanged.
	 */
	public void setFrame(Bitmap frame, int width, int height) {
		Resources res = getContext().getResources();
		
		if (mImages.size() >= 2) {
			mImages.get(1).unload();
			mImages.remove(1);
		}
		
		ImageObject frameObject = new ImageObject(frame, res);
		mImages.add(1, frameObject);
		mImages.get(1).load(res);
		frameObject.setPos(new Rect(0, 0, width, FrameHeightPadding + height), 0, 1, 1);
		
		this.invalidate();
	}
	
	public void updateFrame(int width, int height) {
		// Does nothing until a frame slot exists.
		if (mImages.size() >= 2) {
			mImages.get(1).setPos(new Rect(0, 0, width, FrameHeightPadding + height), 0, 1, 1);
			this.invalidate();
		}
		
	}
	
	/**
	 * Update the position and rotation of the selected photo
	 * 
	 * @param position
	 * @param angle
	 */
	public void updateSelectedPhoto(Rect position, float angle, float imageObjectscalex, float imageObjectscaley) {
		updateSelectedPhoto(position, angle, true, imageObjectscalex, imageObjectscaley);
	}
	
	public void updateSelectedPhoto(Rect position, float angle, boolean shouldInvalidate, float imageObjectscalex, float imageObjectscaley) {
		// The rect is recorded even when no photo exists yet.
		PhotoRect = position;
		if (mImages.size() > 0) {
			mImages.get(0).setPos(position, angle, imageObjectscalex, imageObjectscaley);
			if (shouldInvalidate) this.invalidate();
		}
	}
    
    

	/**
	 * Add an overlay on top of the photo and move it to the photo's center
	 */
	public void addOverlay(int resImageID) {
		// Positioning uses activeImageObject, which a successful add has just set to the new
		// overlay.
		if (this.addObjectOverlay(resImageID)) {
			moveOverlayRelativeToPhoto(activeImageObject);
		} 
	}
	
	/**
	 * Unlike the resource-id overload, this appends with no count or pixel-area limit and never
	 * notifies the listener; the new overlay becomes active.
	 */
	public void addObjectOverlay(String imagePath) {
		Resources res = getContext().getResources();
		mImages.add(new ImageObject(imagePath, res));
		mImages.get(mImages.size() - 1).load(res);
		activeImageObject = mImages.get(mImages.size() - 1);
		this.invalidate();
	}

	public boolean addObjectOverlay(int resImageID) {
		// The add is allowed while fewer than 10 entries exist, counting photo and frame, and
		// while the summed width times height of the existing entries stays under 7,000,000; the
		// new image is not counted. Three 1920 by 1080 images sum to 6,220,800, so a fourth may be
		// added, but then the sum of 8,294,400 blocks the next.
		if (mImages != null && mImages.size() < 10) {
			int size = 0;
			for(int i = 0; i < mImages.size(); i++) {
				size += mImages.get(i).getWidth() * mImages.get(i).getHeight();
			}
			
			Log.d(TAG, "overlay total size = " + size);
			
			if (size < 7000000) {
			
				Resources res = getContext().getResources();
				mImages.add(new ImageObject(resImageID, res));
				mImages.get(mImages.size() - 1).load(res);
				activeImageObject = mImages.get(mImages.size() - 1);
				this.invalidate();
			} else {
				if (canvasViewListener != null) {
					canvasViewListener.onMaxOverlayReached();
				}
				return false;
			}
			
		} else {
			// A null list or a full list of 10 entries ends here; as with the area limit, the
			// listener is told and false is returned.
			if (canvasViewListener != null) {
				canvasViewListener.onMaxOverlayReached();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The rect is centred on the photo's current center and spans half the overlay's width and height.
	 */
	private void moveOverlayRelativeToPhoto(ImageObject imageObject) {
		// Requires the photo at entry 0. Example: a photo center of (480, 240) and a 400 by 200
		// overlay give the rect (380, 190) to (580, 290), with angle 0 and scale 1.
		int x = Math.round(mImages.get(0).getCenterX());
		int y = Math.round(mImages.get(0).getCenterY());
		
        imageObject.setPos(new Rect(
        	x - Math.round(imageObject.getWidth() / 4),
        	y - Math.round(imageObject.getHeight() / 4), 
        	x + Math.round(imageObject.getWidth() / 4),
        	y + Math.round(imageObject.getHeight() / 4)
        	), 0, 1, 1);
        
		this.invalidate();
	}
	
	public void removeLastOverlay() {
		// Removes the last entry whatever it is, including the photo when it is the only one, and
		// makes the new last entry active.
		if (mImages != null && mImages.size() > 0) {
			mImages.get(mImages.size() - 1).unload();
			mImages.remove(mImages.size() - 1);
			
			if (mImages.size() > 0) {
				activeImageObject = mImages.get(mImages.size() - 1);
			} else {
				activeImageObject = null;
			}
			
			this.invalidate();
		}
	}
	
	public void removeAll() {
		// Walks from the end so removals don't shift the indexes still to visit; activeImageObject
		// is left as it was and no redraw is requested.
		for(int i = mImages.size() - 1; i >= 0; i--) {
			mImages.get(i).unload();
			mImages.remove(i);
		}
	}
	
	
	public void removeOverlays() {
		// Stops before entry 0, so the photo survives, but a frame at entry 1 is removed along
		// with the overlays; the photo, if present, becomes active.
		for(int i = mImages.size() - 1; i > 0; i--) {
			mImages.get(i).unload();
			mImages.remove(i);
		}
		
		if (mImages.size() > 0) {
			activeImageObject = mImages.get(mImages.size() - 1);
		} else {
			activeImageObject = null;
		}
	}
	
	public void removeOverlays(int index) {
		
		// The index must not be negative; an index past the end removes nothing, yet the last
		// entry still becomes active.
		if (index < mImages.size()) {
			mImages.get(index).unload();
			mImages.remove(index);
			this.invalidate();
		}
		
		if (mImages.size() > 0) {
			activeImageObject = mImages.get(mImages.size() - 1);
		} else {
			activeImageObject = null;
		}
	}
	
	public void setActiveOverlay(int index) {
		// Indexes at or past the end are ignored.
		if (index < mImages.size()) activeImageObject = mImages.get(index);
	}
	
	public void swapOverlays(int index) {
		// Swaps an entry with the one above it, which changes which of the two is drawn on top. On
		// a list of 4, index 2 swaps entries 2 and 3, and index 3 does nothing.
		if (index + 1 < mImages.size()) {
			Collections.swap(mImages, index, index + 1);
			invalidate();
		}
	}
	
	
	public void setOpacity(int transparency) {
		// Applies to the active image, since getDraggableObjectAtPoint ignores the point.
		ImageObject selectedImageObject = getDraggableObjectAtPoint(currTouchPoint);
        if (selectedImageObject != null) {
        	Log.d("canvasView", "setting opacity = " + transparency);
        	selectedImageObject.setOpacity(transparency);
        }
            
		this.invalidate();
	}
	
	
	public void rotateOverlayLeft() {
		if (activeImageObject != null) {

			float xCoord = activeImageObject.getCenterX();
			float yCoord = activeImageObject.getCenterY();
			float scalex = activeImageObject.getScaleX();
			float scaley = activeImageObject.getScaleY();
			float angle = activeImageObject.getAngle();

			// Each call lowers the angle by 0.05 in ImageObject's units and keeps the center and
			// scales; rotateOverlayRight adds the same step.
			activeImageObject.setPos(xCoord, yCoord, scalex, scaley, angle - 0.05f);
			this.invalidate();
		}
	}
	
	public void rotateOverlayRight() {
		if (activeImageObject != null) {
			
			float xCoord = activeImageObject.getCenterX();
			float yCoord = activeImageObject.getCenterY();
			float scalex = activeImageObject.getScaleX();
			float scaley = activeImageObject.getScaleY();
			float angle = activeImageObject.getAngle();
			
			activeImageObject.setPos(xCoord, yCoord, scalex, scaley, angle + 0.05f);
			this.invalidate();
		}
	}
	

	public void ZoomInOverlay() {
		if (activeImageObject != null) {
			
			float xCoord = activeImageObject.getCenterX();
			float yCoord = activeImageObject.getCenterY();
			float scalex = activeImageObject.getScaleX();
			float scaley = activeImageObject.getScaleY();
			float angle = activeImageObject.getAngle();
			
		
			// Both axis scales grow by 0.05 per call, so 1.0 becomes 1.05; ZoomOutOverlay
			// subtracts the same step.
			activeImageObject.setPos(xCoord, yCoord, scalex + 0.05f, scaley + 0.05f, angle);
			this.invalidate();
		}
	}
	
	public void ZoomOutOverlay() {

		if (activeImageObject != null) {

			float xCoord = activeImageObject.getCenterX();
			float yCoord = activeImageObject.getCenterY();
			float scalex = activeImageObject.getScaleX();
			float scaley = activeImageObject.getScaleY();
			float angle = activeImageObject.getAngle();
			
			activeImageObject.setPos(xCoord, yCoord, scalex - 0.05f, scaley - 0.05f, angle);

			this.invalidate();
		}
	}
	
	public void flipOverlay() {
		if (activeImageObject != null) {
			Resources res = getContext().getResources();
			
			// The pose is read before flipping and reloading, then written back so the flipped
			// image keeps its center, scales and angle.
			float xCoord = activeImageObject.getCenterX();
			float yCoord = activeImageObject.getCenterY();
			float scalex = activeImageObject.getScaleX();
			float scaley = activeImageObject.getScaleY();
			float angle = activeImageObject.getAngle();
			
			activeImageObject.flipImage();
			activeImageObject.load(res);
			activeImageObject.setPos(xCoord, yCoord, scalex, scaley, angle);
			
			this.invalidate();
		}
	}
	
	public ArrayList<ImageObject> getImages() {
		// Returns the live list, not a copy, so changes made by callers affect drawing and the
		// index-based methods.
		return mImages;
	}
	
	public void setImages(ArrayList<ImageObject> images) {
		// Replaces the list without unloading the old images or updating the active image.
		mImages = images;
	}
	
	public ImageObject getActiveObject() {
		return activeImageObject;
	}
	
	public void setActiveObject(ImageObject activeObject) {
		activeImageObject = activeObject;
	}
	
	public int getOverlayCount() {
		// Counts every entry, the photo and frame included.
		return mImages.size();
	}
	
	public void enableMultiTouch() {
		// Controls whether onTouchEvent forwards events to the controller.
		enableMultiTouch = true;
	}
	
	public void disableMultiTouch() {
		enableMultiTouch = false;
	}
	

}
