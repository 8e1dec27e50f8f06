// Stands in for Catalano Framework's Catalano.Imaging.FastBitmap (not served): an image held as ARGB
// pixels that the filters of Catalano.Imaging.Concurrent.Filters change in place.
package Catalano.Imaging;

import android.graphics.Bitmap;

public class FastBitmap {

    int width;
    int height;
    int[] pixels;

    public FastBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getData() {
        return pixels;
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
