/*
 * Holds the layout of one text block on a card: its box, rotation, font size, color, font name and
 * text, set once in the constructor and read through getters, with no setters.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.graphics.Rect;

public class CardMessage {
	private Rect messagePos;
	private int degrees;
	private float fontSize;
	private int fontColor;
	private String fontName = null;
	private String text = null;

	public CardMessage(Rect messagePos, int degrees, float fontSize, int fontColor, String fontName, String text) {
		this.messagePos = messagePos;
		this.degrees = degrees;
		this.fontSize = fontSize;
		this.fontColor = fontColor;
		this.fontName = fontName;
		this.text = text;
	}

	/**
	 * @return the messagePos
	 */
	public Rect getMessagePos() {
		// Returns the stored Rect itself, so changes made through it alter this message's box.
		return messagePos;
	}

	/**
	 * @return the degrees
	 */
	public int getDegrees() {
		return degrees;
	}

	/**
	 * @return the fontSize
	 */
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * @return the fontColor
	 */
	public int getFontColor() {
		return fontColor;
	}

	/**
	 * @return the fontName
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	
}
