package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * Stands in for Google Play services Vision's Frame (not served): the image handed to a detector.
 * Only the members the app calls.
 */
public class Frame {
    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
