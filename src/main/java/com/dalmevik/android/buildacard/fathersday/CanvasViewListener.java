/*
 * CanvasView's callbacks for a tap and for a refused overlay add.
 */
package com.dalmevik.android.buildacard.fathersday;

public interface CanvasViewListener {
	public void onCanvasTap();
	public void onMaxOverlayReached();

}
