/*
 * Checks MainActivity's start and its document list: the listing, search, imports from shared
 * intents and from the gallery, and the menu items and button that leave the list. Helpers build
 * documents directly through DocumentStore and date their files, write JPEG sources into the cache
 * directory, read rows through the list adapter and find menus and views by walking the window's
 * view tree. Imports run in the background, so awaitImport polls the main looper until the list
 * reaches the expected count, and pages and shortSide then inspect the files on disk.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.c.b_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The start and the document list, each case started from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // The store is a process-wide singleton: give each test its own folders.
        DocumentStore.instance = new DocumentStore();
        // Sets up the fresh store with the application context before any helper uses baseDir or
        // saves.
        DocumentStore.getInstance(RuntimeEnvironment.getApplication());
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted during setup so the list is filled before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static MainActivity start() {
        // ACTION_MAIN with no extras is the plain launcher start, with no shared image.
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** A document of one page per colour, every file of it dated at modified. */
    static void makeDocument(String name, long modified, int... colours) {
        DocumentStore store = DocumentStore.instance;
        store.docName = name;
        store.keepTimestamp = false;
        for (int colour : colours) {
            // Each colour becomes one 40 by 60 page, saved in both Original and Edited, so two
            // colours make a two-page document.
            store.setCurrentBitmap(solid(colour, 40, 60));
            store.saveToFolder("Original");
            store.saveToFolder("Edited");
        }
        // Redates the document's folder and everything in it, since the list order and the shown
        // date are checked against this value.
        date(new File(DocumentStore.baseDir, name), modified);
    }

    static void date(File file, long modified) {
        // listFiles returns null for a plain file, which ends the recursion; children are dated
        // before their folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                date(child, modified);
            }
        }
        file.setLastModified(modified);
    }

    static Bitmap solid(int colour, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    static File imageFile(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as a JPEG of quality 90 whatever the file name's extension says.
            solid(Color.GREEN, width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static DocInboxFragment list(MainActivity activity) {
        return (DocInboxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static View row(MainActivity activity, int position) {
        ListView listView = activity.findViewById(R.id.listView1);
        // A null convertView makes the adapter build a fresh row, independent of what the ListView
        // currently shows.
        return listView.getAdapter().getView(position, null, listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first in child order and returns the first match, the view itself included,
     * or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void select(MainActivity activity, String title) {
        // Uses the first ActionMenuView in the window; if find returns null here, getMenu throws.
        Menu menu = find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                // Dispatched the way the options panel would, then the looper idles so the
                // action's effects are visible.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing title fails the test by name instead of passing silently.
        throw new AssertionError("no menu item " + title);
    }

    /** Runs the main looper until the import's AsyncTask has written its pages and reloaded the list. */
    static void awaitImport(Activity activity, int documents) throws InterruptedException {
        ListView listView = activity.findViewById(R.id.listView1);
        // At most 600 rounds of 50 ms, about 30 seconds; each round sleeps this thread to give the
        // background task time, then idles to run what it posted.
        for (int i = 0; i < 600 && listView.getAdapter().getCount() < documents; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After a timeout this reports the count actually reached.
        assertEquals(documents, listView.getAdapter().getCount());
    }

    static int pages(String doc, String folder) {
        String[] names = new File(DocumentStore.baseDir + "/" + doc + "/" + folder).list();
        // A missing folder counts as zero pages.
        return names == null ? 0 : names.length;
    }

    static int shortSide(String doc) {
        File dir = new File(DocumentStore.baseDir + "/" + doc + "/Original");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size of the first listed page file, without decoding
        // its pixels.
        BitmapFactory.decodeFile(dir.listFiles()[0].getAbsolutePath(), options);
        return Math.min(options.outWidth, options.outHeight);
    }

    @Test
    public void startsOnTheEmptyDocumentList() {
        MainActivity activity = start();
        assertTrue(list(activity) instanceof DocInboxFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listView1).getVisibility());
        assertEquals("Documents", activity.getSupportActionBar().getTitle());
        assertEquals(MainActivity.storageDirectory, activity.getExternalFilesDir(null).getAbsolutePath() + "/");
    }

    @Test
    public void listsDocumentsNewestFirstWithDatePagesAndThumbnail() {
        makeDocument("Older", 1_000_000_000_000L, Color.RED);
        makeDocument("Newer", 1_600_000_000_000L, Color.BLUE, Color.YELLOW);
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.no_items).getVisibility());
        View first = row(activity, 0);
        View second = row(activity, 1);
        assertEquals("Newer", text(first, R.id.docname));
        // The page count takes the plural only above one page, as the next row's "1 Page" shows.
        assertEquals("2 Pages", text(first, R.id.no_of_pages));
        assertEquals("Older", text(second, R.id.docname));
        assertEquals("1 Page", text(second, R.id.no_of_pages));
        // The expectation uses the same pattern in the JVM's default locale and time zone.
        assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy hh:mm a").format(new java.util.Date(1_000_000_000_000L)),
                text(second, R.id.date));
        Bitmap thumbnail = ((BitmapDrawable) ((android.widget.ImageView) second.findViewById(R.id.docimg)).getDrawable()).getBitmap();
        int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
        // The middle of the older document's thumbnail must still be red.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
    }

    @Test
    public void searchFiltersNamesIgnoringCaseAndClosingRestores() {
        makeDocument("Invoice March", 1_000_000_000_000L, Color.RED);
        makeDocument("Receipt", 1_100_000_000_000L, Color.RED);
        makeDocument("old INVOICE", 1_200_000_000_000L, Color.RED);
        MainActivity activity = start();
        ListView listView = activity.findViewById(R.id.listView1);
        SearchView searchView = find(activity.getWindow().getDecorView(), SearchView.class);
        searchView.setIconified(false);
        // Case and surrounding spaces are ignored: " invoice " matches both names containing
        // invoice but not Receipt.
        searchView.setQuery(" invoice ", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listView.getAdapter().getCount());
        // Results stay newest first, so old INVOICE comes before Invoice March.
        assertEquals("old INVOICE", text(row(activity, 0), R.id.docname));
        assertEquals("Invoice March", text(row(activity, 1), R.id.docname));
        // The add button is hidden while a search is active.
        assertEquals(View.GONE, activity.findViewById(R.id.fabBtn).getVisibility());

        searchView.setQuery("", false);
        searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabBtn).getVisibility());
    }

    @Test
    public void sharedImagesBecomeOneNewDocument() throws Exception {
        ArrayList<Uri> images = new ArrayList<Uri>();
        images.add(Uri.fromFile(imageFile("a.jpg", 100, 60)));
        images.add(Uri.fromFile(imageFile("b.jpg", 60, 90)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        MainActivity activity = start(intent);
        // Advances the looper's clock by four seconds so delayed work posted at the start runs
        // before polling begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        awaitImport(activity, 1);
        // A fresh store has no documents, so the first generated name ends in 00.
        assertEquals("New Document 00", text(row(activity, 0), R.id.docname));
        assertEquals("2 Pages", text(row(activity, 0), R.id.no_of_pages));
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertEquals(folder, 2, pages("New Document 00", folder));
        }
        // The first listed page has 1920 as its shorter side, though the sources are 100 by 60 and
        // 60 by 90.
        assertEquals(1920, shortSide("New Document 00"));
    }

    @Test
    public void oneSharedImageTakesTheFirstFreeName() throws Exception {
        // With 00 already taken, the import takes 01.
        makeDocument("New Document 00", 1_000_000_000_000L, Color.RED);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile("c.jpg", 50, 50)));
        MainActivity activity = start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        awaitImport(activity, 2);
        assertEquals(1, pages("New Document 01", "Edited"));
        assertEquals(1920, shortSide("New Document 01"));
    }

    @Test
    public void recreatingTheScreenImportsTheSharedImageOnce() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile("g.jpg", 50, 50)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Recreating before the import starts must still import exactly once.
        controller.recreate(); // before the import has started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        awaitImport(controller.get(), 1);
        assertEquals(1, pages("New Document 00", "Edited"));
        controller.recreate(); // after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        // After the second recreate no progress dialog is showing, so no second import has begun.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no second import is saving
        // baseDir holds the single document and nothing else.
        assertEquals(1, new File(DocumentStore.baseDir).list().length);
    }

    @Test
    public void importFromGalleryMakesANewDocument() throws Exception {
        MainActivity activity = start();
        select(activity, "Import from Gallery");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AlbumSelectActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is asked to allow up to 1000 images.
        assertEquals(1000, picker.getIntExtra("limit", 0));
        ArrayList<b_2> picked = new ArrayList<b_2>();
        picked.add(new b_2(imageFile("d.jpg", 80, 40).getAbsolutePath()));
        picked.add(new b_2(imageFile("e.jpg", 40, 80).getAbsolutePath()));
        picked.add(new b_2(imageFile("f.jpg", 30, 30).getAbsolutePath()));
        // The three picked paths come back under the "images" extra, as the picker would send
        // them.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        awaitImport(activity, 1);
        assertEquals("3 Pages", text(row(activity, 0), R.id.no_of_pages));
        assertEquals(3, pages("New Document 00", "Original"));
        // Even with a 30 by 30 source among them, the first listed page has 1920 as its shorter
        // side.
        assertEquals(1920, shortSide("New Document 00"));
    }

    @Test
    public void rateUsOpensTheMarketPage() {
        MainActivity activity = start();
        select(activity, "Rate us");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.prilaria.cam.scanner.book.pdf.docscanner.pro", intent.getDataString());
    }

    @Test
    public void documentCameraAndSettingsAreReached() {
        makeDocument("New Document 00", 1_000_000_000_000L, Color.RED);
        makeDocument("Letters", 1_100_000_000_000L, Color.BLUE);
        MainActivity activity = start();

        activity.findViewById(R.id.fabBtn).performClick();
        // The add button starts the camera for a result.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AndroidCamera.class.getName(), camera.getComponent().getClassName());
        // By then the store's name is already set to the next free one, 01, since 00 exists.
        assertEquals("New Document 01", DocumentStore.instance.docName);

        select(activity, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ListView listView = activity.findViewById(R.id.listView1);
        // Row 0 is Letters, the newer of the two; clicking it makes it the current document and
        // shows its preview.
        listView.performItemClick(row(activity, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Letters", DocumentStore.instance.docName);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DocumentPreviewFragment);
    }
}
