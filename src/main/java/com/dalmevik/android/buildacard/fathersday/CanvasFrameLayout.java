/*
 * A frame layout whose measuring depends on OffSetMeasureEnable, which is true by default and set
 * true again in the constructor. While it is true, the quickplay_offset dimension, truncated to
 * int, is added to the raw width measure spec value before the normal frame-layout measure runs;
 * otherwise both specs pass through unchanged.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CanvasFrameLayout extends FrameLayout  {

	public boolean OffSetMeasureEnable = true;
	

	public CanvasFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		OffSetMeasureEnable = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (OffSetMeasureEnable) {
			
			Context context = this.getContext();
			float offSetX = context.getResources().getDimension(R.dimen.quickplay_offset);

			super.onMeasure((int) offSetX + widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
