// Stands in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK (not served): initDebug() loads
// OpenCV's native library, here the one inside org.openpnp:opencv for this machine (Linux x86_64 or ARMv8).
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
