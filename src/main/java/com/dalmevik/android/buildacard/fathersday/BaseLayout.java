package com.dalmevik.android.buildacard.fathersday;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base view that runs init from its constructor; reset releases what the subclass holds.
 */
public abstract class BaseLayout extends View {

	public BaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public abstract void init(Context context);

	public abstract void reset();
}
