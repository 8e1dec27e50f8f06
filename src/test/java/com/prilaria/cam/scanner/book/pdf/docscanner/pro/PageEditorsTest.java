/*
 * Tests three page editors on a page that is white on the left and black on the right. AddCaption
 * is opened from the page menu. Rotate and FingerPaint are started the way
 * DocumentPreviewFragment's handlers start them, through fromHandler, either as a single edit or
 * as a step in an edit chain. Touches are sent in bitmap coordinates through the view's image
 * matrix. Results are read from the saved Edited file, from the store's current bitmap, and with
 * inkRows on the thumbnail the document screen shows.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;


/** AddCaption from the page menu in the app; Rotate and FingerPaint as DocumentPreviewFragment's handlers start them. */
@RunWith(RobolectricTestRunner.class)
public class PageEditorsTest extends EditorTestBase {

    /** A 400x600 page: left half white, right half black. */
    static Bitmap page() {
        Bitmap page = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // A default Paint is opaque black, so x 200-399 is black.
        new Canvas(page).drawRect(200, 0, 400, 600, new Paint());
        return page;
    }

    AddCaption caption() {
        AddCaption activity = AppDriver.launch(AddCaption.class, select("Add Caption")).get();
        // The editor gets the page's Edited file through "image-path".
        assertEquals(page("Edited").getAbsolutePath(), started.intent.getStringExtra("image-path"));
        return activity;
    }

    /** Touches the view at the point showing bitmap pixel (x, y). */
    static void touch(ImageView view, int action, float x, float y) {
        float[] point = {x, y};
        // Converts bitmap coordinates to view coordinates so the editor maps the touch back to
        // pixel (x, y).
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    static View findByColour(View view, int colour) {
        // Depth-first search for a clickable view with a solid background of the colour, such as a
        // swatch in the colour picker. It returns the first match in child order, or null if there
        // is none.
        if (view.getBackground() instanceof ColorDrawable && view.hasOnClickListeners()
                && ((ColorDrawable) view.getBackground()).getColor() == colour)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByColour(((ViewGroup) view).getChildAt(i), colour);
                if (found != null)
                    return found;
            }
        return null;
    }

    static boolean red(int pixel) {
        // Loose thresholds allow for JPEG and anti-aliasing.
        return Color.red(pixel) > 150 && Color.green(pixel) < 100 && Color.blue(pixel) < 100;
    }

    /** Height of the band of rows of the left (white) half that hold marked pixels. */
    static int inkRows(Bitmap bitmap) {
        // top stays -1 until a marked row is found. Rows 257-299 marked, for example, give 299 -
        // 257 + 1 = 43.
        int top = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth() * 2 / 5; x++) {
                int pixel = bitmap.getPixel(x, y);
                // A low channel of any colour counts, so red (255,0,0) is ink as much as black.
                if (Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) < 180) {
                    if (top < 0)
                        top = y;
                    bottom = y;
                    // One mark is enough for a row; go to the next row.
                    break;
                }
            }
        return top < 0 ? 0 : bottom - top + 1;
    }

    @Test
    public void addCaptionStampsTheTextWhereTouchedInChosenSizeAndColourAndApplySavesIt() throws Exception {
        openPage(page());
        AddCaption activity = caption();
        ((EditText) activity.findViewById(R.id.edittxt)).setText("HHH");

        activity.findViewById(R.id.fsize_pck).performClick();
        settle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // "60"
        settle(0);

        activity.findViewById(R.id.draw_color).performClick();
        settle(0);
        // The colour picker is the dialog fragment under tag "d".
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("d");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        findByColour(dialog.getWindow().getDecorView(), Color.RED).performClick();
        // Picking a swatch and then OK sets the drawing colour.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.draw_color).getBackground()).getColor());

        // The touched point becomes the caption's baseline, as the checks below show.
        touch((ImageView) activity.findViewById(R.id.edit_img), MotionEvent.ACTION_DOWN, 20, 300);
        activity.findViewById(R.id.apply).performClick();
        settle(0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap saved = saved();
        // capitals of a 60 px font stand about 43 px high, just above the touched baseline
        int height = inkRows(saved);
        assertTrue("height " + height, height > 35 && height < 60);
        // 10 px above the baseline is inside the red capitals, and 20 px below is not.
        assertTrue(red(saved.getPixel(30, 290)));
        assertFalse(red(saved.getPixel(30, 320)));
        // 50 px above is above the capitals' height, so it stays unmarked.
        assertFalse(red(saved.getPixel(10, 250)));
        // the thumbnail is 3/4 of the page
        height = inkRows(backToDocument(activity));
        // 3/4 of about 43 is about 32.
        assertTrue("shown " + height, height > 25 && height < 45);
    }

    @Test
    public void addCaptionCancelAndClearLeaveThePage() throws Exception {
        openPage(page());
        AddCaption activity = caption();
        touch((ImageView) activity.findViewById(R.id.edit_img), MotionEvent.ACTION_DOWN, 20, 300);
        // A touch stamps text at once, even before any text is typed.
        assertTrue(inkRows(activity.bitmap) > 0);
        // Clear removes the stamp, so Apply saves an unmarked page.
        activity.findViewById(R.id.clear_draw).performClick();
        activity.findViewById(R.id.apply).performClick();
        settle(0);
        assertTrue(activity.isFinishing());
        assertEquals(0, inkRows(saved()));
        backToDocument(activity);

        activity = caption();
        touch((ImageView) activity.findViewById(R.id.edit_img), MotionEvent.ACTION_DOWN, 20, 300);
        // Cancel finishes at once with RESULT_CANCELED and leaves the file unchanged.
        activity.findViewById(R.id.cancel_draw).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, inkRows(saved()));
        assertEquals(0, inkRows(backToDocument(activity)));
    }

    @Test
    public void rotateAsSingleEditTurnsThePageAndSavesIt() throws Exception {
        // Single edit: OK is expected to save the page.
        Rotate activity = AppDriver.launch(Rotate.class, fromHandler(page(), intent(Rotate.class), true)).get();
        activity.findViewById(R.id.rotate_right).performClick();
        menu(activity, "OK");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The editor clears the single-edit flag once it is done.
        assertFalse(store.singleEdit);
        Bitmap saved = saved();
        // 400x600 turns to 600x400.
        assertEquals(600, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // turned right: the white left half is now on top
        assertTrue(Color.red(saved.getPixel(300, 100)) > 200);
        assertTrue(Color.red(saved.getPixel(300, 300)) < 50);
        Bitmap shown = backToDocument(activity);
        assertTrue(shown.getWidth() > shown.getHeight());
        // A quarter of the way down the thumbnail is in the white top half.
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4)) > 200);
    }

    @Test
    public void rotateInTheEditChainHandsThePageOnHomeSkipsBackCancels() throws Exception {
        // In the chain (singleEdit false), OK hands the page on through the store instead of
        // saving it.
        Intent intent = fromHandler(page(), intent(Rotate.class), false);
        Rotate activity = AppDriver.launch(Rotate.class, intent).get();
        activity.findViewById(R.id.rotate_left).performClick();
        menu(activity, "OK");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap turned = store.getCurrentBitmap();
        assertEquals(600, turned.getWidth());
        // turned left: the white left half is now at the bottom; nothing saved
        assertTrue(Color.red(turned.getPixel(300, 300)) > 200);
        assertTrue(Color.red(turned.getPixel(300, 100)) < 50);
        // The Edited file still has its old width.
        assertEquals(400, saved().getWidth());

        // Relaunches with the same intent, now on the store's turned bitmap.
        activity = AppDriver.launch(Rotate.class, intent).get();
        activity.findViewById(R.id.rotate_right).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        // Home finishes with result code 9, which is neither OK nor CANCELED.
        assertEquals(9, shadowOf(activity).getResultCode());

        activity = AppDriver.launch(Rotate.class, intent).get();
        activity.findViewById(R.id.rotate_right).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Back leaves the store holding the bitmap the first run handed on.
        assertTrue(turned == store.getCurrentBitmap());
    }

    /** As the "Draw" and "Text Highlight" handlers start FingerPaint; draws a stroke along y = 100. */
    FingerPaint paint(String option) throws Exception {
        // "option" picks draw or highlight mode; "image-path" names the file to load.
        FingerPaint activity = AppDriver.launch(FingerPaint.class, fromHandler(page(), intent(FingerPaint.class)
                .putExtra("image-path", page("Edited").getAbsolutePath()).putExtra("option", option), false)).get();
        ImageView view = (ImageView) activity.findViewById(R.id.drawimg);
        // Down, a move on the same spot, a move to x 180, then up: a horizontal stroke from x 20
        // to 180 at y 100, all in the white half.
        touch(view, MotionEvent.ACTION_DOWN, 20, 100);
        touch(view, MotionEvent.ACTION_MOVE, 20, 100);
        touch(view, MotionEvent.ACTION_MOVE, 180, 100);
        touch(view, MotionEvent.ACTION_UP, 180, 100);
        return activity;
    }

    @Test
    public void fingerPaintDrawsStrokesAndApplySavesThem() throws Exception {
        FingerPaint activity = paint("draw");
        activity.findViewById(R.id.apply).performClick();
        settle(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap saved = saved();

        // a 3 px stroke in the default colour 0xff449def along y = 100 (the previous touch point is
        // truncated to whole view pixels, so it may sit a pixel or two off), nothing elsewhere
        int stroke = Color.WHITE;
        // Keeps the reddest-poor pixel of rows 96-104 at x 100, since the stroke may sit a little
        // off y 100.
        for (int y = 96; y <= 104; y++)
            if (Color.red(saved.getPixel(100, y)) < Color.red(stroke))
                stroke = saved.getPixel(100, y);
        assertTrue(Color.red(stroke) < 120 && Color.blue(stroke) > 200);
        // 30 rows below the stroke the page is still white.
        assertTrue(Color.red(saved.getPixel(100, 130)) > 200);
        int rows = inkRows(backToDocument(activity));
        // A thin stroke covers only a few thumbnail rows.
        assertTrue("shown " + rows, rows > 0 && rows < 8);
    }

    @Test
    public void fingerPaintHighlightIsWideAndTranslucent() throws Exception {
        FingerPaint activity = paint("highlight");
        // Highlight is applied through the menu's "Apply" rather than the button.
        menu(activity, "Apply");
        assertTrue(activity.isFinishing());

        // alpha 80 over white leaves the red channel well above the colour's own 0x44
        Bitmap saved = saved();
        int stroke = saved.getPixel(100, 100);
        // Translucent blue over white: red between 150 and 230, blue above 200.
        assertTrue(Color.red(stroke) > 150 && Color.red(stroke) < 230 && Color.blue(stroke) > 200);
        // 18 * 400 / 480 = 15 px wide (a drawn stroke is 3): still marked 4 px off the line
        assertTrue(Color.red(saved.getPixel(100, 104)) < 230);
    }

    @Test
    public void fingerPaintOnAPageThatCannotBeReadCloses() throws Exception {
        // Folder "Missing" was never written, so the path names no file.
        FingerPaint activity = AppDriver.launch(FingerPaint.class, fromHandler(page(), intent(FingerPaint.class)
                .putExtra("image-path", page("Missing").getAbsolutePath()).putExtra("option", "draw"), false)).get();
        // With nothing to load, the editor closes at once as cancelled.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
