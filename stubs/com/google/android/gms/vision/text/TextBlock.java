package com.google.android.gms.vision.text;

import android.graphics.Rect;

/**
 * Stands in for Google Play services Vision's TextBlock (not served): one recognized block of
 * text, its lines joined by newlines, and its bounds in the frame's pixels.
 */
public class TextBlock {
    private final String value;
    private final Rect boundingBox;

    TextBlock(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
