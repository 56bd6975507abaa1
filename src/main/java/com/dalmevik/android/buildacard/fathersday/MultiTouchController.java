package com.dalmevik.android.buildacard.fathersday;

import android.view.MotionEvent;

/**
 * Turns touch events into drag, pinch-scale and rotate of one object. One finger drags; two
 * fingers scale by the change of their distance and turn by the change of the angle of the line
 * between them (radians), about their midpoint, which also carries the object along. The gesture
 * is anchored again whenever a finger goes down or up, so the object does not jump.
 */
public class MultiTouchController<T> {

	private static final int MAX_TOUCH_POINTS = 2;

	private MultiTouchObjectCanvas<T> objectCanvas;
	private T selectedObject = null;

	private PointInfo currPt = new PointInfo();
	private PointInfo startPt = new PointInfo();
	private PositionAndScale startPosAndScale = new PositionAndScale();
	private PositionAndScale newPosAndScale = new PositionAndScale();

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		this.objectCanvas = objectCanvas;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		currPt.set(event, action);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
			if (selectedObject != null) {
				objectCanvas.selectObject(selectedObject, currPt);
				anchor();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			if (selectedObject != null) anchor();
			break;
		case MotionEvent.ACTION_MOVE:
			if (selectedObject != null) move();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (selectedObject != null) {
				selectedObject = null;
				objectCanvas.selectObject(null, currPt);
			}
			break;
		}
		return true;
	}

	/** Takes the current points and the object's current position as the start of the gesture. */
	private void anchor() {
		startPt.set(currPt);
		objectCanvas.getPositionAndScale(selectedObject, startPosAndScale);
	}

	private void move() {
		PositionAndScale s = startPosAndScale;
		float x = s.xOff + currPt.getMidX() - startPt.getMidX();
		float y = s.yOff + currPt.getMidY() - startPt.getMidY();
		float scale = s.scale, scaleX = s.scaleX, scaleY = s.scaleY, angle = s.angle;

		if (currPt.numPoints >= 2 && startPt.numPoints >= 2) {
			float ratio = 1.0f, turn = 0.0f;
			if (s.updateScale) {
				ratio = ratio(currPt.getDistance(), startPt.getDistance());
				scale = s.scale * ratio;
			}
			if (s.updateScaleXY) {
				scaleX = s.scaleX * ratio(Math.abs(currPt.xs[1] - currPt.xs[0]), Math.abs(startPt.xs[1] - startPt.xs[0]));
				scaleY = s.scaleY * ratio(Math.abs(currPt.ys[1] - currPt.ys[0]), Math.abs(startPt.ys[1] - startPt.ys[0]));
			}
			if (s.updateAngle) {
				turn = currPt.getAngle() - startPt.getAngle();
				angle = s.angle + turn;
			}
			// the object's offset from the start midpoint turns and scales with the fingers
			float vx = s.xOff - startPt.getMidX();
			float vy = s.yOff - startPt.getMidY();
			float cos = (float) Math.cos(turn);
			float sin = (float) Math.sin(turn);
			x = currPt.getMidX() + ratio * (vx * cos - vy * sin);
			y = currPt.getMidY() + ratio * (vx * sin + vy * cos);
		}

		newPosAndScale.set(x, y, s.updateScale, scale, s.updateScaleXY, scaleX, scaleY, s.updateAngle, angle);
		objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currPt);
	}

	private static float ratio(float now, float start) {
		return start > 0 ? now / start : 1.0f;
	}

	/** Implemented by the view whose objects are moved. */
	public static interface MultiTouchObjectCanvas<T> {

		/** Returns the object under the point, or null when there is nothing to drag. */
		public T getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Fills objPosAndScaleOut with the object's current position, scale and angle. */
		public void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Moves the object; returns false when the new position is refused. */
		public boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** Called with the object when a gesture starts and with null when it ends. */
		public void selectObject(T obj, PointInfo touchPoint);
	}

	/** The first two touch points of an event. */
	public static class PointInfo {
		private int numPoints;
		private float[] xs = new float[MAX_TOUCH_POINTS];
		private float[] ys = new float[MAX_TOUCH_POINTS];
		private float[] pressures = new float[MAX_TOUCH_POINTS];
		private boolean isDown;

		/** Reads the event's pointers, leaving out the one going up. */
		private void set(MotionEvent event, int action) {
			int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			numPoints = 0;
			for (int i = 0; i < event.getPointerCount() && numPoints < MAX_TOUCH_POINTS; i++) {
				if (i == skip) continue;
				xs[numPoints] = event.getX(i);
				ys[numPoints] = event.getY(i);
				pressures[numPoints] = event.getPressure(i);
				numPoints++;
			}
			isDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		}

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			System.arraycopy(other.xs, 0, xs, 0, MAX_TOUCH_POINTS);
			System.arraycopy(other.ys, 0, ys, 0, MAX_TOUCH_POINTS);
			System.arraycopy(other.pressures, 0, pressures, 0, MAX_TOUCH_POINTS);
			isDown = other.isDown;
		}

		public boolean isDown() {
			return isDown;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		private float getMidX() {
			return numPoints >= 2 ? (xs[0] + xs[1]) / 2 : xs[0];
		}

		private float getMidY() {
			return numPoints >= 2 ? (ys[0] + ys[1]) / 2 : ys[0];
		}

		private float getDistance() {
			return (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
		}

		private float getAngle() {
			return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
		}
	}

	/**
	 * Position (center), scale and angle of an object. Every value is kept; the update flags say
	 * which of them a gesture may change.
	 */
	public static class PositionAndScale {
		private float xOff, yOff, scale, scaleX, scaleY, angle;
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY, float scaleX, float scaleY,
				boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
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
	}
}
