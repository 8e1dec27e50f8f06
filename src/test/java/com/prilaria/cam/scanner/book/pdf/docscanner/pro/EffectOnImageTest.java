package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** EffectOnImage started as DocumentPreviewFragment's "ReEdit" starts it. */
@RunWith(RobolectricTestRunner.class)
public class EffectOnImageTest {

    static final List<Runnable> background = new ArrayList<>();
    DocumentStore store;
    long ts;

    @Before
    public void setUp() {
        // the program's start registers the icon font (MainActivity, not yet here)
        Iconify.with(new MaterialModule());
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
        store.docName = "Doc" + System.nanoTime();
        store.keepTimestamp = false;
        store.singleEdit = false;
    }

    /** Runs posted work and background tasks until both are done; delayed posts run after millis. */
    static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.isEmpty()) {
                return;
            }
            background.remove(0).run();
        }
    }

    /** Saves page to Original and Edited, then loads it as "ReEdit" does and starts EffectOnImage. */
    EffectOnImage reEdit(Bitmap page) {
        store.setCurrentBitmap(page);
        store.saveToFolder("Original");
        store.saveToFolder("Edited");
        ts = store.pageTimestamp;
        store.pageTimestamp = ts;
        store.keepTimestamp = true;
        store.setCurrentBitmap(BitmapFactory.decodeFile(page("Edited").getAbsolutePath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EffectOnImage.class);
        ActivityController<EffectOnImage> controller = Robolectric.buildActivity(EffectOnImage.class, intent).setup();
        settle(0);
        return controller.get();
    }

    File page(String folder) {
        return new File(DocumentStore.baseDir + "/" + store.docName + "/" + folder + "/Page_" + ts + ".jpg");
    }

    static void menu(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                settle(0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void tab(EffectOnImage activity, int id) {
        BottomNavigation navigation = activity.findViewById(R.id.BottomNavigation);
        for (int i = 0; i < navigation.getMenuItemCount(); i++) {
            if (navigation.getMenuItemId(i) == id) {
                navigation.setSelectedIndex(i, false);
                settle(200);
                return;
            }
        }
        throw new AssertionError("no tab " + id);
    }

    /** A grey page (200) with a red band, a dark line and a faint patch (190) on it. */
    static Bitmap page() {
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
        return Color.red(pixel);
    }

    static boolean neutral(int pixel) {
        return Math.abs(Color.red(pixel) - Color.green(pixel)) <= 1 && Math.abs(Color.green(pixel) - Color.blue(pixel)) <= 1;
    }

    @Test
    public void eachFilterThenDoneSavesTheFilteredPage() {
        EffectOnImage activity = reEdit(page());

        tab(activity, R.id.smart);
        // contrast 50: 200 is pushed to white, 40 to black
        assertEquals(Color.WHITE, activity.bitmap.getPixel(60, 100));
        assertEquals(Color.BLACK, activity.bitmap.getPixel(60, 62));

        tab(activity, R.id.gray);
        assertTrue(neutral(activity.bitmap.getPixel(60, 10)));
        assertTrue(grey(activity.bitmap.getPixel(60, 10)) < 100);
        assertEquals(200, grey(activity.bitmap.getPixel(60, 100)), 2);

        tab(activity, R.id.none);
        assertTrue(activity.bitmap.sameAs(store.getCurrentBitmap()));

        tab(activity, R.id.bw);
        SeekBar seek = activity.findViewById(R.id.seek);
        assertEquals(View.VISIBLE, seek.getVisibility());
        // limit 0.09: the patch, 5% darker than around it, stays white; the line turns black
        assertEquals(Color.WHITE, activity.bitmap.getPixel(60, 120));
        assertEquals(Color.BLACK, activity.bitmap.getPixel(60, 62));
        seek.setProgress(3);
        settle(200);
        // limit 0.03: the patch turns black too
        assertEquals(Color.BLACK, activity.bitmap.getPixel(60, 120));
        assertEquals(Color.WHITE, activity.bitmap.getPixel(60, 100));

        menu(activity, "DONE");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap edited = BitmapFactory.decodeFile(page("Edited").getAbsolutePath());
        assertTrue(grey(edited.getPixel(60, 120)) < 60);
        assertTrue(grey(edited.getPixel(60, 100)) > 200);
        assertTrue(grey(BitmapFactory.decodeFile(page("Thumbnail").getAbsolutePath()).getPixel(150, 250)) > 200);
        assertEquals(1, page("Edited").getParentFile().list().length);
        assertEquals(190, grey(BitmapFactory.decodeFile(page("Original").getAbsolutePath()).getPixel(60, 120)), 3);
    }

    @Test
    public void backAfterAFilterLeavesThePage() throws Exception {
        EffectOnImage activity = reEdit(page());
        byte[] before = Files.readAllBytes(page("Edited").toPath());
        Bitmap current = store.getCurrentBitmap();
        tab(activity, R.id.gray);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(Arrays.equals(before, Files.readAllBytes(page("Edited").toPath())));
        assertTrue(current == store.getCurrentBitmap());
    }

    @Test
    public void rotateRightTurnsThePage() {
        Bitmap page = page();
        EffectOnImage activity = reEdit(page);

        menu(activity, "RotateRight");
        assertEquals(160, activity.bitmap.getWidth());
        assertEquals(120, activity.bitmap.getHeight());
        // the red band along the top now runs down the right side
        assertTrue(Color.red(activity.bitmap.getPixel(150, 60)) > 240 && Color.green(activity.bitmap.getPixel(150, 60)) < 20);
        assertTrue(Color.green(activity.bitmap.getPixel(10, 60)) > 180);

        menu(activity, "DONE");
        Bitmap edited = BitmapFactory.decodeFile(page("Edited").getAbsolutePath());
        assertEquals(160, edited.getWidth());
        assertTrue(Color.red(edited.getPixel(150, 60)) > 200 && Color.green(edited.getPixel(150, 60)) < 60);
    }
}
