/*
 * An EditText for card text with no padding and a transparent background that turns light gray
 * while it has focus; its typeface is loaded by file name from the fonts folder of the app's
 * assets, and its text color is kept in a field as well as applied.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.EditText;

public class CardEditText extends EditText {
	
	private int fontcolor = Color.BLACK;
	private int bgcolor = Color.TRANSPARENT;
	private int bgcolor_focused = Color.LTGRAY;
	
	
	
	private int degrees;
	
	
	public CardEditText(Context context) {
		super(context);
		super.setBackgroundColor(bgcolor);
		super.setPadding(0, 0, 0, 0);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	public void setFontName(String fontName) {
		Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + fontName);
		this.setTypeface(tf);
	}
	
	public void setFontColor(int color) {
		this.fontcolor = color;
		this.setTextColor(color);
	}
	
	public void setDegrees(int degrees) {
		this.degrees = degrees;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		
		// Runs on both gaining and losing focus, selecting all non-empty text before the base
		// handler is called.
		if (this.getText().length() > 0) {
			this.selectAll();
		}
		
		if (focused) {
			this.setBackgroundColor(this.bgcolor_focused);
		}
		else {
			this.setBackgroundColor(this.bgcolor);
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	
	

 }
