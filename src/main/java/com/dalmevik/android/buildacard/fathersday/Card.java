/*
 * Plain data for one card template: image resource ids, where and at what angle the photo sits,
 * optional thumbnail and frame bitmaps, a default 960 by 480 size and three optional text slots.
 * All fields are public and are set directly, by the constructor or by the message builders.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Card {
	public int ID = 0;

	public int ResID = 0;
	public int ThumbnailID = 0;

	/**
	 * Holds LEFT or RIGHT.
	 */
	public int HorizontalAlign = LEFT;
	public String Name = "";
	public Rect PhotoRect = null;
	public float PhotoAngle = 0;

	public Bitmap Thumbnail = null;
	public Bitmap Frame = null;

	public int Width = 960;
	public int Height = 480;

	public CardMessage topCardMessage = null;
	public CardMessage middleCardMessage = null;
	public CardMessage bottomCardMessage = null;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public Card(int ResID, int ThumbnailID, Rect PhotoRect, float PhotoAngle) {
		this.PhotoRect = PhotoRect;
		this.PhotoAngle = PhotoAngle;
		this.ResID = ResID;
		// A ThumbnailID of 0 falls back to ResID, so Card(R, 0, rect, 0) uses R for both.
		this.ThumbnailID = ThumbnailID == 0 ? ResID : ThumbnailID;
	}

	/**
	 * Replaces any earlier top message; the middle and bottom builders do the same for their own
	 * slots.
	 */
	public void newTopCardMessage(Rect messagePos, int degrees, float fontSize, int fontColor, String typefaceName, String messageText) {
		this.topCardMessage = new CardMessage(messagePos, degrees, fontSize, fontColor, typefaceName, messageText);
	}
	
	public void newMiddleCardMessage(Rect messagePos, int degrees, float fontSize, int fontColor, String typefaceName, String messageText) {
		this.middleCardMessage = new CardMessage(messagePos, degrees, fontSize, fontColor, typefaceName, messageText);
	}
	public void newBottomCardMessage(Rect messagePos, int degrees, float fontSize, int fontColor, String typefaceName, String messageText) {
		this.bottomCardMessage = new CardMessage(messagePos, degrees, fontSize, fontColor, typefaceName, messageText);
	}
	

}
