package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import androidx.test.platform.app.InstrumentationRegistry;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app on a one-page document "Doc", taps the page and opens an editor as DocumentPreviewFragment does. */
public abstract class EditorTestBase {

    static final List<Runnable> background = new ArrayList<>();
    static final long ts = 100;
    DocumentStore store;
    AppDriver app;
    DocumentPreviewFragment document;
    ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        background.clear();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        DocumentStore.instance = new DocumentStore();
        store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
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

    /** Writes the page, starts the app, opens "Doc" and taps its page. */
    void openPage(Bitmap page) throws Exception {
        AppDriver.writePage("Doc", ts, page, page);
        app = new AppDriver();
        document = app.openDocument("Doc");
        app.tapPage(document, 0);
    }

    /** Picks title in the page's menu; returns the intent the app started. */
    Intent fromPageMenu(Bitmap page, String title) throws Exception {
        openPage(page);
        return select(title);
    }

    Intent select(String title) {
        app.select(title);
        return goBehind();
    }

    /**
     * As DocumentPreviewFragment's handlers of the editors its menu doesn't offer (Crop, Rotate, Draw...): the
     * page's Edited image in the store under its own timestamp, the single-edit flag, intent started for request 6.
     */
    Intent fromHandler(Bitmap page, Intent intent, boolean singleEdit) throws Exception {
        openPage(page);
        store.pageTimestamp = ts;
        store.keepTimestamp = true;
        store.setCurrentBitmap(saved());
        store.singleEdit = singleEdit;
        document.startActivityForResult(intent, 6);
        return goBehind();
    }

    static Intent intent(Class<?> editor) {
        return new Intent(RuntimeEnvironment.getApplication(), editor);
    }

    /** The document screen goes behind the started one. */
    Intent goBehind() {
        started = app.nextStarted();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(app.activity);
        instrumentation.callActivityOnStop(app.activity);
        return started.intent;
    }

    /** ReEdit: EffectOnImage as the page menu starts it. */
    EffectOnImage reEdit(Bitmap page) throws Exception {
        EffectOnImage activity = AppDriver.launch(EffectOnImage.class, fromPageMenu(page, "ReEdit")).get();
        settle(0);
        return activity;
    }

    /** Hands the finished editor's result back and brings the document screen back; returns the page it shows. */
    Bitmap backToDocument(Activity editor) {
        app.returnResult(started, editor);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnRestart(app.activity);
        instrumentation.callActivityOnStart(app.activity);
        instrumentation.callActivityOnResume(app.activity);
        settle(1000);
        View row = document.pageListView.getChildAt(0);
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.docimg)).getDrawable()).getBitmap();
    }

    static File page(String folder) {
        return AppDriver.page("Doc", folder, ts);
    }

    static Bitmap saved() {
        return BitmapFactory.decodeFile(page("Edited").getAbsolutePath());
    }

    static MenuItem menuItem(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void menu(Activity activity, String title) {
        activity.onOptionsItemSelected(menuItem(activity, title));
        settle(0);
    }

    /** Taps the filter tab with the given menu id. */
    static void tab(EffectOnImage activity, int id) {
        activity.findViewById(id).performClick();
        settle(200);
    }
}
