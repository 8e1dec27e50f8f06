/*
 * Renders the start screen off the device for inspection. It launches MainActivity at a fixed 360
 * by 640 dp xhdpi configuration, prints the text of every visible view and writes the drawn window
 * as a PNG. print walks the view tree depth first, and show draws the decor view into a bitmap of
 * its laid-out size.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test (surefire's default names leave it out):
 * {@code mvn -q -B test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false}
 * launches MainActivity, prints the text of the window's views and writes the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void show() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        print(window);
        // At xhdpi each dp is two pixels, so the 360 by 640 dp window gives a bitmap of 720 by
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }

    static void print(View view) {
        // A hidden group is skipped whole, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are printed too, since they are TextView subclasses; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
