package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Drives the app as a user does: starts MainActivity, taps a document in the list, a page, a menu item. */
public class AppDriver {

    public final MainActivity activity;

    public AppDriver() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes one page of a document as JPEGs: Original, Edited and its thumbnail. */
    public static void writePage(String doc, long ts, Bitmap original, Bitmap edited) throws Exception {
        write(original, page(doc, "Original", ts));
        write(edited, page(doc, "Edited", ts));
        write(Bitmap.createScaledBitmap(edited, Math.max(1, edited.getWidth() / 3), Math.max(1, edited.getHeight() / 3), true),
                page(doc, "Thumbnail", ts));
    }

    public static File page(String doc, String folder, long ts) {
        return new File(DocumentStore.baseDir + "/" + doc + "/" + folder + "/Page_" + ts + ".jpg");
    }

    static void write(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    public DocInboxFragment list() {
        return (DocInboxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the named document in the list (reloaded first, as coming back to it does). */
    public DocumentPreviewFragment openDocument(String doc) {
        DocInboxFragment list = list();
        list.loadDocuments();
        list.adapter.notifyDataSetChanged();
        for (int i = 0; i < list.adapter.docs.size(); i++) {
            if (list.adapter.docs.get(i).name.equals(doc)) {
                list.listView.performItemClick(null, i, 0);
                idle();
                return (DocumentPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        throw new AssertionError("no document " + doc);
    }

    /** Taps a document's page, which shows it in the pager with the page menu. */
    public void tapPage(DocumentPreviewFragment fragment, int position) {
        fragment.pageListView.performItemClick(null, position, 0);
        idle();
    }

    public Menu menu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    public static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                return item;
            }
            if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) {
                return find(item.getSubMenu(), title);
            }
        }
        return null;
    }

    public void select(String title) {
        MenuItem item = find(menu(), title);
        assertNotNull(title, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** The activity the app started last, for result or not, and its request code (-1 for none). */
    public ShadowActivity.IntentForResult nextStarted() {
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        if (forResult != null) {
            Intent same = shadowOf(activity).peekNextStartedActivity();
            if (same != null && same.filterEquals(forResult.intent)) {
                shadowOf(activity).getNextStartedActivity(); // Robolectric logs each start in both lists
            }
            return forResult;
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return new ShadowActivity.IntentForResult(intent, -1, null);
    }

    /** Starts the screen that the app asked for with the intent it sent. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Hands the finished screen's result back to the app, as the system does. */
    public void returnResult(ShadowActivity.IntentForResult started, Activity finished) {
        shadowOf(activity).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }
}
