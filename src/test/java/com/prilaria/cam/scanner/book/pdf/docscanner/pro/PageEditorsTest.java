package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** AddCaption, Rotate and FingerPaint started as DocumentPreviewFragment starts them on a page. */
@RunWith(RobolectricTestRunner.class)
public class PageEditorsTest {

    DocumentStore store;
    long ts;

    @Before
    public void setUp() {
        store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
        store.docName = "Doc";
        store.keepTimestamp = false;
        store.singleEdit = false;
        // a 400x600 page: left half white, right half black
        Bitmap page = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        for (int y = 0; y < 600; y++)
            for (int x = 200; x < 400; x++)
                page.setPixel(x, y, Color.BLACK);
        store.setCurrentBitmap(page);
        store.saveToFolder("Original");
        store.saveToFolder("Edited");
        ts = store.pageTimestamp;
        // what the page menu does before it starts an editor
        store.keepTimestamp = true;
        store.setCurrentBitmap(BitmapFactory.decodeFile(edited().getAbsolutePath()));
    }

    File edited() {
        return new File(DocumentStore.baseDir + "/Doc/Edited/Page_" + ts + ".jpg");
    }

    Bitmap savedPage() {
        return BitmapFactory.decodeFile(edited().getAbsolutePath());
    }

    Intent pageIntent(Class<?> editor) {
        return new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("image-path", edited().getAbsolutePath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the activity finishes (its AsyncTask runs on a real executor). */
    static void waitForFinish(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("finished", activity.isFinishing());
    }

    /** Touches the view at the point showing bitmap pixel (x, y). */
    static void touch(ImageView view, int action, float x, float y) {
        float[] point = {x, y};
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static MenuItem menuItem(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                return menu.getItem(i);
        throw new AssertionError(title);
    }

    static View findByColour(View view, int colour) {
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
        return Color.red(pixel) > 150 && Color.green(pixel) < 100 && Color.blue(pixel) < 100;
    }

    /** Height of the band of rows of the left (white) half that hold marked pixels. */
    static int inkRows(Bitmap bitmap) {
        int top = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < 200; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))) < 180) {
                    if (top < 0)
                        top = y;
                    bottom = y;
                    break;
                }
            }
        return top < 0 ? 0 : bottom - top + 1;
    }

    // job 4
    @Test
    public void addCaptionStampsTheTextWhereTouchedInChosenSizeAndColourAndApplySavesIt() throws Exception {
        AddCaption activity = Robolectric.buildActivity(AddCaption.class, pageIntent(AddCaption.class)).setup().get();
        idle();
        ((EditText) activity.findViewById(R.id.edittxt)).setText("HHH");

        activity.findViewById(R.id.fsize_pck).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // "60"
        idle();

        activity.findViewById(R.id.draw_color).performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("d");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        findByColour(dialog.getWindow().getDecorView(), Color.RED).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.draw_color).getBackground()).getColor());

        touch((ImageView) activity.findViewById(R.id.edit_img), MotionEvent.ACTION_DOWN, 20, 300);
        activity.findViewById(R.id.apply).performClick();
        waitForFinish(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap saved = savedPage();
        // capitals of a 60 px font stand about 43 px high, just above the touched baseline
        int height = inkRows(saved);
        assertTrue("height " + height, height > 35 && height < 60);
        assertTrue(red(saved.getPixel(30, 290)));
        assertFalse(red(saved.getPixel(30, 320)));
        assertFalse(red(saved.getPixel(10, 250)));
    }

    @Test
    public void addCaptionCancelAndClearLeaveThePage() throws Exception {
        AddCaption activity = Robolectric.buildActivity(AddCaption.class, pageIntent(AddCaption.class)).setup().get();
        idle();
        ImageView image = (ImageView) activity.findViewById(R.id.edit_img);
        touch(image, MotionEvent.ACTION_DOWN, 20, 300);
        assertTrue(inkRows(activity.bitmap) > 0);
        activity.findViewById(R.id.clear_draw).performClick();
        activity.findViewById(R.id.apply).performClick();
        waitForFinish(activity);
        assertEquals(0, inkRows(savedPage()));

        activity = Robolectric.buildActivity(AddCaption.class, pageIntent(AddCaption.class)).setup().get();
        idle();
        touch((ImageView) activity.findViewById(R.id.edit_img), MotionEvent.ACTION_DOWN, 20, 300);
        activity.findViewById(R.id.cancel_draw).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, inkRows(savedPage()));
    }

    // job 5
    @Test
    public void rotateAsSingleEditTurnsThePageAndSavesIt() throws Exception {
        store.singleEdit = true;
        Rotate activity = Robolectric.buildActivity(Rotate.class, new Intent()).setup().get();
        activity.findViewById(R.id.rotate_right).performClick();
        activity.onOptionsItemSelected(menuItem(activity, "OK"));
        waitForFinish(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(store.singleEdit);
        Bitmap saved = savedPage();
        assertEquals(600, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // turned right: the white left half is now on top
        assertTrue(Color.red(saved.getPixel(300, 100)) > 200);
        assertTrue(Color.red(saved.getPixel(300, 300)) < 50);
        assertTrue(new File(edited().getAbsolutePath().replace("Edited", "Thumbnail")).exists());
    }

    @Test
    public void rotateInTheEditChainHandsTheBitmapOnWithoutSaving() {
        Rotate activity = Robolectric.buildActivity(Rotate.class, new Intent()).setup().get();
        activity.findViewById(R.id.rotate_left).performClick();
        activity.onOptionsItemSelected(menuItem(activity, "OK"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap turned = store.getCurrentBitmap();
        assertEquals(600, turned.getWidth());
        // turned left: the white left half is now at the bottom
        assertTrue(Color.red(turned.getPixel(300, 300)) > 200);
        assertTrue(Color.red(turned.getPixel(300, 100)) < 50);
        assertEquals(400, savedPage().getWidth());
    }

    @Test
    public void rotateHomeSkipsAndBackCancels() {
        Bitmap page = store.getCurrentBitmap();
        Rotate activity = Robolectric.buildActivity(Rotate.class, new Intent()).setup().get();
        activity.findViewById(R.id.rotate_right).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertEquals(9, shadowOf(activity).getResultCode());

        activity = Robolectric.buildActivity(Rotate.class, new Intent()).setup().get();
        activity.findViewById(R.id.rotate_right).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(page, store.getCurrentBitmap());
    }

    FingerPaint paint(String option) {
        FingerPaint activity = Robolectric.buildActivity(FingerPaint.class,
                pageIntent(FingerPaint.class).putExtra("option", option)).setup().get();
        idle();
        ImageView view = (ImageView) activity.findViewById(R.id.drawimg);
        touch(view, MotionEvent.ACTION_DOWN, 20, 100);
        touch(view, MotionEvent.ACTION_MOVE, 20, 100);
        touch(view, MotionEvent.ACTION_MOVE, 180, 100);
        touch(view, MotionEvent.ACTION_UP, 180, 100);
        return activity;
    }

    // job 6
    @Test
    public void fingerPaintDrawsStrokesAndApplySavesThem() throws Exception {
        FingerPaint activity = paint("draw");
        activity.findViewById(R.id.apply).performClick();
        waitForFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // a 3 px stroke in the default colour 0xff449def along y = 100 (the previous touch point is
        // truncated to whole view pixels, so it may sit a pixel or two off), nothing elsewhere
        int stroke = Color.WHITE;
        for (int y = 96; y <= 104; y++)
            if (Color.red(savedPage().getPixel(100, y)) < Color.red(stroke))
                stroke = savedPage().getPixel(100, y);
        assertTrue(Color.red(stroke) < 120 && Color.blue(stroke) > 200);
        assertTrue(Color.red(savedPage().getPixel(100, 130)) > 200);
    }

    @Test
    public void fingerPaintHighlightIsWideAndTranslucent() throws Exception {
        FingerPaint activity = paint("highlight");
        activity.onOptionsItemSelected(menuItem(activity, "Apply"));
        waitForFinish(activity);

        // alpha 80 over white leaves the red channel well above the colour's own 0x44
        int stroke = savedPage().getPixel(100, 100);
        assertTrue(Color.red(stroke) > 150 && Color.red(stroke) < 230 && Color.blue(stroke) > 200);
        // 18 * 400 / 480 = 15 px wide (a drawn stroke is 3): still marked 4 px off the line
        assertTrue(Color.red(savedPage().getPixel(100, 104)) < 230);
    }
}
