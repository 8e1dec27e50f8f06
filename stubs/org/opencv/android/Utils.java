// Stands in for org.opencv.android.Utils of the OpenCV Android SDK (not served; the desktop OpenCV from
// org.openpnp:opencv is): converts a Bitmap to an RGBA Mat and back; it loads OpenCV's native library
// (through OpenCVLoader) the first time it is used.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    static {
        OpenCVLoader.initDebug();
    }

    /** Fills mat with the bitmap's pixels as CV_8UC4 (R, G, B, A). */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            data[4 * i] = (byte) Color.red(p);
            data[4 * i + 1] = (byte) Color.green(p);
            data[4 * i + 2] = (byte) Color.blue(p);
            data[4 * i + 3] = (byte) Color.alpha(p);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** Writes a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int channels = mat.channels();
        if (mat.cols() != w || mat.rows() != h || mat.depth() != CvType.CV_8U || channels == 2 || channels > 4) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit a " + w + "x" + h + " bitmap");
        }
        byte[] data = new byte[w * h * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[channels * i] & 0xff;
            if (channels == 1) {
                pixels[i] = Color.rgb(r, r, r);
            } else {
                int g = data[channels * i + 1] & 0xff;
                int b = data[channels * i + 2] & 0xff;
                int a = channels == 4 ? data[channels * i + 3] & 0xff : 255;
                pixels[i] = Color.argb(a, r, g, b);
            }
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
