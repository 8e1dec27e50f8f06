// Stands in for Catalano Framework's Catalano.Imaging.Concurrent.Filters.BradleyLocalThreshold (not served):
// Bradley's adaptive threshold on a grey image. A pixel turns black when it is darker than the mean of the
// 41x41 window around it by more than the brightness difference limit (a fraction, 0.15 by default), else white.
package Catalano.Imaging.Concurrent.Filters;

import Catalano.Imaging.FastBitmap;

public class BradleyLocalThreshold {

    private int windowSize = 41;
    private float pixelBrightnessDifferenceLimit = 0.15f;

    public void setPixelBrightnessDifferenceLimit(float pixelBrightnessDifferenceLimit) {
        this.pixelBrightnessDifferenceLimit = pixelBrightnessDifferenceLimit;
    }

    public void applyInPlace(FastBitmap fastBitmap) {
        int width = fastBitmap.getWidth();
        int height = fastBitmap.getHeight();
        int[] pixels = fastBitmap.getData();
        // integral[(y + 1) * (width + 1) + x + 1] is the sum of the grey values above and left of (x, y), inclusive
        long[] integral = new long[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            long rowSum = 0;
            for (int x = 0; x < width; x++) {
                rowSum += pixels[y * width + x] & 0xff;
                integral[(y + 1) * (width + 1) + x + 1] = integral[y * (width + 1) + x + 1] + rowSum;
            }
        }
        int radius = windowSize / 2;
        float keep = 1.0f - pixelBrightnessDifferenceLimit;
        for (int y = 0; y < height; y++) {
            int y1 = Math.max(0, y - radius);
            int y2 = Math.min(height - 1, y + radius);
            for (int x = 0; x < width; x++) {
                int x1 = Math.max(0, x - radius);
                int x2 = Math.min(width - 1, x + radius);
                long sum = integral[(y2 + 1) * (width + 1) + x2 + 1] - integral[y1 * (width + 1) + x2 + 1]
                        - integral[(y2 + 1) * (width + 1) + x1] + integral[y1 * (width + 1) + x1];
                long count = (long) (x2 - x1 + 1) * (y2 - y1 + 1);
                int p = pixels[y * width + x];
                int value = (p & 0xff) < (int) (sum * keep / count) ? 0 : 255;
                pixels[y * width + x] = (p & 0xff000000) | (value << 16) | (value << 8) | value;
            }
        }
    }
}
