/*
 * Drives the EffectOnImage filter editor, opened from the page menu's ReEdit, on a drawn test
 * page. The tests read pixels of the activity's working bitmap after each filter tab, the saved
 * Edited file after DONE, and the thumbnail the document screen shows afterwards. One test runs
 * every filter and then saves. One checks that back discards a filter. One checks rotation.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

/** EffectOnImage started from the page menu's "ReEdit" in the app. */
@RunWith(RobolectricTestRunner.class)
public class EffectOnImageTest extends EditorTestBase {

    /** A grey page (200) with a red band, a dark line and a faint patch (190) on it. */
    static Bitmap page() {
        // Layout the tests sample: grey 200 everywhere, the red band in rows 0-19, the line of 40
        // at x 20-99 in rows 60-63, and the 190 patch at x 58-61 in rows 118-121. So (60,10) is
        // the band, (60,62) the line, (60,120) the patch and (60,100) plain page.
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 200, 200));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 120, 20, paint);
        paint.setColor(Color.rgb(40, 40, 40));
        canvas.drawRect(20, 60, 100, 64, paint);
        paint.setColor(Color.rgb(190, 190, 190));
        canvas.drawRect(58, 118, 62, 122, paint);
        return bitmap;
    }

    static int grey(int pixel) {
        // Reads only the red channel, so use it only on pixels that neutral shows to be grey.
        return Color.red(pixel);
    }

    static boolean neutral(int pixel) {
        return Math.abs(Color.red(pixel) - Color.green(pixel)) <= 1 && Math.abs(Color.green(pixel) - Color.blue(pixel)) <= 1;
    }

    /** The pixel at the fractions fx, fy of the bitmap's width and height. */
    static int at(Bitmap bitmap, float fx, float fy) {
        // The fractions let the same points be read on a thumbnail of another size; for example,
        // 0.75 of height 160 is row 120.
        return bitmap.getPixel((int) (fx * bitmap.getWidth()), (int) (fy * bitmap.getHeight()));
    }

    @Test
    public void eachFilterThenDoneSavesTheFilteredPage() throws Exception {
        EffectOnImage activity = reEdit(page());

        tab(activity, R.id.smart);
        // contrast 50: 200 is pushed to white, 40 to black
        assertEquals(Color.WHITE, activity.bitmap.getPixel(60, 100));
        assertEquals(Color.BLACK, activity.bitmap.getPixel(60, 62));

        tab(activity, R.id.gray);
        assertTrue(neutral(activity.bitmap.getPixel(60, 10)));
        // The red band turns a dark grey, below 100.
        assertTrue(grey(activity.bitmap.getPixel(60, 10)) < 100);
        // Plain page keeps its 200, within 2.
        assertEquals(200, grey(activity.bitmap.getPixel(60, 100)), 2);

        tab(activity, R.id.none);
        // None shows the store's current bitmap again, pixel for pixel.
        assertTrue(activity.bitmap.sameAs(store.getCurrentBitmap()));

        tab(activity, R.id.bw);
        SeekBar seek = activity.findViewById(R.id.seek);
        assertEquals(View.VISIBLE, seek.getVisibility());
        // limit 0.09: the patch, 5% darker than around it, stays white; the line turns black
        assertEquals(Color.WHITE, activity.bitmap.getPixel(60, 120));
        assertEquals(Color.BLACK, activity.bitmap.getPixel(60, 62));
        seek.setProgress(3);
        // Lets the delayed re-filter that follows a seek change run.
        settle(200);
        // limit 0.03: the patch turns black too
        assertEquals(Color.BLACK, activity.bitmap.getPixel(60, 120));
        assertEquals(Color.WHITE, activity.bitmap.getPixel(60, 100));

        menu(activity, "DONE");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap edited = saved();
        // Thresholds, not exact values, because the saved file is a JPEG.
        assertTrue(grey(edited.getPixel(60, 120)) < 60);
        assertTrue(grey(edited.getPixel(60, 100)) > 200);
        // Still one file in Edited: the page was saved under its own timestamp.
        assertEquals(1, page("Edited").getParentFile().list().length);
        // The Original copy keeps the unfiltered patch.
        assertEquals(190, grey(BitmapFactory.decodeFile(page("Original").getAbsolutePath()).getPixel(60, 120)), 3);
        // the document screen shows the filtered page: the patch black on white
        Bitmap shown = backToDocument(activity);
        // 0.75 and 0.625 of the height are rows 120 (the patch) and 100 (plain page).
        assertTrue(grey(at(shown, 0.5f, 0.75f)) < 100);
        assertTrue(grey(at(shown, 0.5f, 0.625f)) > 200);
    }

    @Test
    public void backAfterAFilterLeavesThePage() throws Exception {
        EffectOnImage activity = reEdit(page());
        // Raw bytes, so any rewrite of the file fails the later check, even one with the same
        // pixels.
        byte[] before = Files.readAllBytes(page("Edited").toPath());
        Bitmap current = store.getCurrentBitmap();
        tab(activity, R.id.gray);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(Arrays.equals(before, Files.readAllBytes(page("Edited").toPath())));
        // The same object, not just equal pixels: back did not replace the store's bitmap.
        assertTrue(current == store.getCurrentBitmap());
        // 0.05 of height 160 is row 8, inside the red band, so the shown page is still unfiltered.
        assertTrue(Color.red(at(backToDocument(activity), 0.5f, 0.05f)) > 200);
    }

    @Test
    public void rotateRightTurnsThePage() throws Exception {
        Bitmap page = page();
        EffectOnImage activity = reEdit(page);

        menu(activity, "RotateRight");
        // A quarter turn swaps 120x160 to 160x120.
        assertEquals(160, activity.bitmap.getWidth());
        assertEquals(120, activity.bitmap.getHeight());
        // the red band along the top now runs down the right side
        assertTrue(Color.red(activity.bitmap.getPixel(150, 60)) > 240 && Color.green(activity.bitmap.getPixel(150, 60)) < 20);
        // High green on the left side means grey page, not red.
        assertTrue(Color.green(activity.bitmap.getPixel(10, 60)) > 180);

        menu(activity, "DONE");
        Bitmap edited = saved();
        assertEquals(160, edited.getWidth());
        assertTrue(Color.red(edited.getPixel(150, 60)) > 200 && Color.green(edited.getPixel(150, 60)) < 60);
        Bitmap shown = backToDocument(activity);
        // Landscape thumbnail; 0.95 of its width falls in the turned band.
        assertTrue(shown.getWidth() > shown.getHeight());
        assertTrue(Color.green(at(shown, 0.95f, 0.5f)) < 60);
    }
}
