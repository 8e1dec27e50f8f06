// Stands in for Catalano Framework's Catalano.Imaging.Concurrent.Filters.Grayscale (not served): turns each
// pixel grey by the weighted sum 0.2125 R + 0.7154 G + 0.0721 B, keeping alpha.
package Catalano.Imaging.Concurrent.Filters;

import Catalano.Imaging.FastBitmap;

public class Grayscale {

    public void applyInPlace(FastBitmap fastBitmap) {
        int[] pixels = fastBitmap.getData();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int grey = (int) (0.2125 * ((p >> 16) & 0xff) + 0.7154 * ((p >> 8) & 0xff) + 0.0721 * (p & 0xff));
            pixels[i] = (p & 0xff000000) | (grey << 16) | (grey << 8) | grey;
        }
    }
}
