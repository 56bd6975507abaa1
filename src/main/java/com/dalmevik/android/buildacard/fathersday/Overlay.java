/*
 * Pairs an image resource ID with a thumbnail ID, which the one-argument constructor sets to the
 * same value.
 */
package com.dalmevik.android.buildacard.fathersday;

public class Overlay {

    public int ThumbnailID;
    public int ResID;

    public Overlay(int id) {
        this(id, id);
    }

    public Overlay(int id, int thumbnail) {
        ResID = id;
        ThumbnailID = thumbnail;
    }

}
