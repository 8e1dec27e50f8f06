package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts EffectOnImage with the store state and intent of DocumentPreviewFragment's "ReEdit". */
public abstract class EditorTestBase {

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

    /** Taps the filter tab with the given menu id. */
    static void tab(EffectOnImage activity, int id) {
        activity.findViewById(id).performClick();
        settle(200);
    }
}
