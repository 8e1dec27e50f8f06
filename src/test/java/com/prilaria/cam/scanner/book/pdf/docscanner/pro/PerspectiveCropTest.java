/*
 * Drives the perspective crop screen with made-up page photos and checks both the corners it
 * places and the page that gets saved. photo draws a light four-cornered page on a dark ground.
 * openCrop launches the crop from EffectOnImage and keeps that editor and the starting intent in
 * fields. applyAndSave then applies the crop, feeds the result back through that same intent and
 * saves. assertNear, light and assertFilled judge corners and pixels with fixed tolerances, and
 * openCrop must run before applyAndSave in each test that uses both.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.TouchImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** "Crop" in EffectOnImage opens PerspectiveCrop on a photo of a page: a light quadrilateral on a dark ground. */
@RunWith(RobolectricTestRunner.class)
public class PerspectiveCropTest extends EditorTestBase {

    /**
     * Image-pixel corners of the drawn page in clockwise order; the tests compare the detected
     * corners with them and take the expected page size from their span.
     */
    static final int[][] corners = {{60, 80}, {330, 50}, {360, 540}, {40, 560}}; // TL, TR, BR, BL

    /**
     * Draws a 400 by 600 bitmap in grey 30 with the quadrilateral through corners filled in grey
     * 230, so the red channel alone separates page from ground in light.
     */
    static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 30, 30));
        Path path = new Path();
        path.moveTo(corners[0][0], corners[0][1]);
        for (int i = 1; i < 4; i++) {
            path.lineTo(corners[i][0], corners[i][1]);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 230, 230));
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }

    /**
     * Set by openCrop and read by applyAndSave and by the tests, so these fields hold values only
     * after openCrop has run.
     */
    EffectOnImage effect;
    Intent cropIntent;

    /** ReEdit, then Crop: PerspectiveCrop is laid out and its detection has run. */
    PerspectiveCrop openCrop(Bitmap photo) throws Exception {
        effect = reEdit(photo);
        menu(effect, "Crop");
        // The intent is kept so the crop's result can later be delivered to EffectOnImage as the
        // answer to this same request.
        cropIntent = shadowOf(effect).getNextStartedActivityForResult().intent;
        PerspectiveCrop crop = AppDriver.launch(PerspectiveCrop.class, cropIntent).get();
        // Lets queued work, including the corner detection, finish before the test reads
        // touchImage.
        settle(0);
        return crop;
    }

    /** Applies the crop, hands its result back to EffectOnImage and saves with DONE; returns the Edited page. */
    Bitmap applyAndSave(PerspectiveCrop crop) {
        crop.findViewById(R.id.apply_crop).performClick();
        settle(0);
        // The apply button must close the crop screen with RESULT_OK before its result is handed
        // back below.
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(effect).receiveResult(cropIntent, Activity.RESULT_OK, null);
        menu(effect, "DONE");
        return saved();
    }

    static void assertNear(int[] expected, Point actual) {
        String message = "expected " + expected[0] + "," + expected[1] + " got " + actual;
        // Each axis may be off by up to 16 pixels, so for the top left corner 60,80 any point
        // within 44..76 by 64..96 passes.
        assertTrue(message, Math.abs(expected[0] - actual.x) <= 16 && Math.abs(expected[1] - actual.y) <= 16);
    }

    static boolean light(int pixel) {
        // The page is 230 and the ground 30 in every channel, so a threshold of 180 on red tells
        // them apart.
        return Color.red(pixel) > 180;
    }

    /** The page fills the rectangle, up to a margin of 6%. */
    static void assertFilled(Bitmap page) {
        // Samples a 5 by 5 grid at fractions 0.06, 0.28, 0.50, 0.72 and 0.94 of each side; on a
        // page 320 wide the columns fall at pixels 19, 89, 160, 230 and 300.
        for (float fx = 0.06f; fx < 1; fx += 0.22f) {
            for (float fy = 0.06f; fy < 1; fy += 0.22f) {
                assertTrue(fx + "," + fy, light(page.getPixel((int) (fx * page.getWidth()), (int) (fy * page.getHeight()))));
            }
        }
    }

    @Test
    public void cropFindsThePageAndStraightensIt() throws Exception {
        PerspectiveCrop crop = openCrop(photo());
        TouchImage t = crop.touchImage;
        // Handles sit in view coordinates, so each one is mapped back to image pixels before it is
        // compared with the drawn corner.
        assertNear(corners[0], crop.toImagePoint(t.topLeftPoint.x, t.topLeftPoint.y));
        assertNear(corners[1], crop.toImagePoint(t.topRightPoint.x, t.topRightPoint.y));
        assertNear(corners[2], crop.toImagePoint(t.bottomRightPoint.x, t.bottomRightPoint.y));
        assertNear(corners[3], crop.toImagePoint(t.bottomLeftPoint.x, t.bottomLeftPoint.y));

        Bitmap page = applyAndSave(crop);
        // the span of the corners: 40..360 by 50..560
        assertEquals(320, page.getWidth(), 20);
        assertEquals(510, page.getHeight(), 20);
        assertFilled(page);
        // The page read back from the document must be filled just as the saved one is.
        assertFilled(backToDocument(effect));
    }

    @Test
    public void aDraggedCornerChangesTheCrop() throws Exception {
        PerspectiveCrop crop = openCrop(photo());
        TouchImage t = crop.touchImage;
        float x = t.topLeftPoint.x;
        float y = t.topLeftPoint.y;
        long down = SystemClock.uptimeMillis();
        // A down on the handle's own position, then 16 moves of 2 pixels each, ending 32 pixels up
        // and to the left.
        t.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 16; i++) {
            t.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, x - 2 * i, y - 2 * i, 0));
        }
        t.dispatchTouchEvent(MotionEvent.obtain(down, down + 17, MotionEvent.ACTION_UP, x - 32, y - 32, 0));
        // Only more than 25 of the 32 dragged pixels are required along each axis.
        assertTrue(t.topLeftPoint.x < x - 25 && t.topLeftPoint.y < y - 25);

        Bitmap page = applyAndSave(crop);
        // the corner now lies out on the dark ground, which comes into the crop's top left
        assertTrue(page.getWidth() > 340);
        assertTrue(page.getHeight() > 520);
        // With the corner dragged onto the ground, the crop's top left pixel is dark while its
        // middle is still page.
        assertTrue(!light(page.getPixel(4, 4)));
        assertTrue(light(page.getPixel(page.getWidth() / 2, page.getHeight() / 2)));
    }

    @Test
    public void singleEditCropSavesTheEditedPageItselfAndClearsTheFlag() throws Exception {
        // as DocumentPreviewFragment's "Crop" handler starts it
        PerspectiveCrop crop = AppDriver.launch(PerspectiveCrop.class, fromHandler(photo(), intent(PerspectiveCrop.class), true)).get();
        settle(0);
        crop.findViewById(R.id.apply_crop).performClick();
        settle(0);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Applying is expected to clear store.singleEdit.
        assertTrue(!store.singleEdit);
        assertEquals(320, saved().getWidth(), 20);
        assertFilled(backToDocument(crop));
    }

    @Test
    public void withNoPageInSightTheCornersTakeTheWholeImageAndHomeSkips() throws Exception {
        Bitmap blank = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.rgb(30, 30, 30));
        PerspectiveCrop crop = openCrop(blank);
        // Kept so the test can check by identity that cancelling leaves EffectOnImage with this
        // same bitmap.
        Bitmap shown = effect.bitmap;
        TouchImage t = crop.touchImage;
        // On a blank photo the corners are expected at the image's own corners, 0,0 and 400,600.
        assertNear(new int[]{0, 0}, crop.toImagePoint(t.topLeftPoint.x, t.topLeftPoint.y));
        assertNear(new int[]{400, 600}, crop.toImagePoint(t.bottomRightPoint.x, t.bottomRightPoint.y));

        crop.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The home button finishes with result code 9, which is passed on unchanged below.
        assertEquals(9, shadowOf(crop).getResultCode());
        // EffectOnImage keeps its page, and the store keeps it too
        shadowOf(effect).receiveResult(cropIntent, 9, null);
        assertTrue(effect.bitmap == shown && store.getCurrentBitmap() != null);
    }

    @Test
    public void detectionThatWouldEndBeforeTheFirstDrawStillFindsThePage() throws Exception {
        ActivityController<PerspectiveCrop> controller = Robolectric.buildActivity(PerspectiveCrop.class,
                fromHandler(photo(), intent(PerspectiveCrop.class), true)).create();
        // Only create has run here, so detection can finish before the view is laid out; the
        // corners must still match after start, resume and visible.
        settle(0); // background work runs before the screen is laid out
        PerspectiveCrop crop = controller.start().resume().visible().get();
        settle(0);
        TouchImage t = crop.touchImage;
        assertNear(corners[0], crop.toImagePoint(t.topLeftPoint.x, t.topLeftPoint.y));
        assertNear(corners[2], crop.toImagePoint(t.bottomRightPoint.x, t.bottomRightPoint.y));
    }
}
