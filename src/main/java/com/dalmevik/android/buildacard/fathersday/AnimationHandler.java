/*
 * Adapts Android's Animation.AnimationListener to the nested AnimationHandlerListener, passing
 * along the view and an integer id fixed at construction so one listener can tell several
 * animations apart. Start and end events are forwarded, repeats are ignored, and a null listener
 * makes every callback a no-op.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.view.View;
import android.view.animation.Animation;

public class AnimationHandler implements Animation.AnimationListener {
	private int animationID = 0;
	private AnimationHandlerListener listener;
	private View view;
	
	AnimationHandler(AnimationHandlerListener listener, View view) {
		this(listener, view, 0);
	}
	
	AnimationHandler(AnimationHandlerListener listener, View view, int animationID) {
		this.listener = listener;
		this.view = view;
		this.animationID = animationID;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (listener != null) {
			listener.onAnimationCompleted(view, animationID);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Nothing to do here
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (listener != null) {
			listener.onAnimationStart(view,  animationID);
		}
	}

	public interface AnimationHandlerListener {
		public void onAnimationStart(View view, int animationID);
		public void onAnimationCompleted(View view, int animationID);
	}
}
