/*
 * Robolectric tests drive the two inbox fragments inside a bare host activity that has two
 * side-by-side frames. setUp writes two documents, each with its own file times, into a folder
 * under the app's files dir. show puts an inbox in the first frame and idles the main looper so
 * the inbox can fill the second frame. The tests then tap lists, menus and the action bar, and
 * check the shared DocumentStore's current document name, the folders on disk, the started intents
 * and the toasts.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The two-pane screens: an inbox in content_frame1 opens a document's pages in content_frame2. */
@RunWith(RobolectricTestRunner.class)
public class TwoPaneTest {

    /** Stands for the activity of the two-pane layout (its two frames). */
    public static class Host extends AppCompatActivity {
        /**
         * Builds the layout in code: two frames of weight 1 and width 0, each 800 px high,
         * carrying the ids that the inbox and the preview pane are found under.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that AppCompat builds its action bar and
            // widgets with it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            com.joanzapata.iconify.Iconify.with(new com.joanzapata.iconify.fonts.MaterialModule()); // as the app's activity does
            LinearLayout root = new LinearLayout(this);
            for (int id : new int[]{R.id.content_frame1, R.id.content_frame2}) {
                FrameLayout frame = new FrameLayout(this);
                frame.setId(id);
                // Width 0 with weight 1 splits the row evenly between the two frames.
                root.addView(frame, new LinearLayout.LayoutParams(0, 800, 1));
            }
            setContentView(root);
        }
    }

    /**
     * Writes "Old" with one page and "New" with two. Their files get times of 1,000,000 and
     * 2,000,000 ms, so "New" is the later one.
     */
    @Before
    public void setUp() {
        DocumentStore store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
        File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "twopane");
        // baseDir is static and is set before any document is written, because every path these
        // tests build starts from it.
        DocumentStore.baseDir = base.getAbsolutePath();
        store.keepTimestamp = false;
        addDocument(store, "Old", 1, 1_000_000L);
        addDocument(store, "New", 2, 2_000_000L);
    }

    /**
     * Sets the store's current document name, then calls saveToFolder once for Original and once
     * for Edited for each page, each time with a blank 30x40 bitmap. Last, it stamps the whole
     * document folder with the given time.
     */
    static void addDocument(DocumentStore store, String name, int pages, long modified) {
        store.docName = name;
        for (int i = 0; i < pages; i++) {
            Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            store.setCurrentBitmap(bitmap);
            store.saveToFolder("Original");
            store.saveToFolder("Edited");
        }
        // Stamping comes after the saves; done earlier, the saves would leave the files with the
        // current time.
        touch(new File(DocumentStore.baseDir, name), modified);
    }

    /**
     * Depth first. A plain file has no listing (listFiles gives null), so the recursion stops at
     * files and only sets their time.
     */
    static void touch(File file, long time) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                touch(child, time);
            }
        }
        file.setLastModified(time);
    }

    /**
     * Runs a new Host through setup and commits the inbox synchronously into the first frame. It
     * then idles the main looper so that work the inbox posted has run before the caller looks at
     * the second frame.
     */
    static Host show(Fragment inbox) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame1, inbox).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * Fails if the second frame holds no fragment; otherwise it returns the page list from that
     * fragment's view.
     */
    static ListView pageList(Host host) {
        Fragment pane = host.getSupportFragmentManager().findFragmentById(R.id.content_frame2);
        assertNotNull(pane);
        return (ListView) pane.getView().findViewById(R.id.page_list_edit);
    }

    /**
     * After show, the inbox has opened "New", the later document, in a PreviewFragment with two
     * page rows, the first numbered "1". Clicking row 1 then opens "Old" with its one page, so row
     * 1 being "Old" depends on the newest-first order.
     */
    @Test
    public void inboxOpensNewestDocumentThenTappedDocumentInSecondPane() {
        Host host = show(new DocInboxFragment2());
        assertEquals("New", DocumentStore.instance.docName);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_frame2) instanceof PreviewFragment);
        ListView pages = pageList(host);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("1", ((TextView) pages.getAdapter().getView(0, null, pages).findViewById(R.id.pageno)).getText());

        ListView documents = (ListView) host.findViewById(R.id.listView1);
        // A null view and id 0 just fire the item listener for position 1. The idle lets the
        // second pane be replaced before the checks.
        documents.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Old", DocumentStore.instance.docName);
        assertEquals(1, pageList(host).getAdapter().getCount());
    }

    /** Selects an item of the fragment's menu (its sub-menus too), as a tap on it does. */
    static void select(Host host, Fragment pane, String title) {
        // A new menu on each call, so its items come from the fragment's state at that moment; the
        // idle afterwards lets posted work run.
        Menu menu = new MenuBuilder(host);
        pane.onCreateOptionsMenu(menu, host.getMenuInflater());
        pane.onOptionsItemSelected(AppDriver.find(menu, title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the document title in the bar and types a new name. */
    static void renameByTitle(Host host, String name) {
        TextView title = (TextView) host.getSupportActionBar().getCustomView().findViewById(R.id.title_str);
        // The bar shows the name upper-cased and padded with a space on each side, so this helper
        // only fits while "New" is open.
        assertEquals(" NEW ", title.getText().toString());
        title.performClick();
        DocumentPreviewFragmentTest.enterMail(name);
    }

    /**
     * AsyncTasks run inline (executor Runnable::run), so each share is done before the next step.
     * The first share's chooser wraps a send intent whose stream list holds file-provider URIs.
     * After a share address is saved, a share through another row must send the same list. Then,
     * with an Edited page that is no image, a share must leave no toast. Last, the bar renames the
     * document to "bills"; a rename to the taken name "Old" shows "rename failed" and keeps
     * "bills".
     */
    @Test
    public void previewFragmentBarRenamesKeepsATakenNameAndSharesThePages() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DocumentPreviewFragmentTest.clearFileProviderRoots();
        Host host = show(new DocInboxFragment2());
        Fragment pane = host.getSupportFragmentManager().findFragmentById(R.id.content_frame2);
        select(host, pane, "Share");
        DocumentPreviewFragmentTest.shareRow(host, true, 2);
        // The started activity is the chooser; its EXTRA_INTENT is the send intent that carries
        // the page URIs.
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.prilaria.cam.scanner.book.pdf.docscanner.fileprovider", pages.get(1).getAuthority());
        // commit, not apply, so the setting is written before the next share reads it.
        host.getSharedPreferences("Settings", 0).edit().putString("shareemail", "me@example.com").commit();
        select(host, pane, "Share");
        DocumentPreviewFragmentTest.shareRow(host, true, 0);
        assertEquals(pages, shadowOf(host).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        File[] edited = new File(DocumentStore.baseDir, "New/Edited").listFiles();
        java.nio.file.Files.write(edited[0].toPath(), new byte[]{1, 2, 3}); // no image: the PDF fails
        select(host, pane, "Share");
        DocumentPreviewFragmentTest.shareRow(host, false, 1);
        assertNull(ShadowToast.getTextOfLatestToast());

        renameByTitle(host, "bills");
        assertEquals("bills", DocumentStore.instance.docName);
        // The rename moves the folder, so the Edited folder is now found under the new name.
        assertTrue(new File(DocumentStore.baseDir, "bills/Edited").isDirectory());
        select(host, pane, "Rename");
        DocumentPreviewFragmentTest.enterMail("Old");
        assertEquals("rename failed", ShadowToast.getTextOfLatestToast());
        assertEquals("bills", DocumentStore.instance.docName);
    }

    /**
     * The same rename checks run on the DocumentInboxTab path. Row 0, the newest document, is
     * clicked first, so renameByTitle finds "New". This screen's menu title and failure toast are
     * the Chinese strings checked here.
     */
    @Test
    public void previewTabBarRenamesAndKeepsATakenName() {
        Host host = show(new DocumentInboxTab());
        ((ListView) host.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pane = host.getSupportFragmentManager().findFragmentById(R.id.content_frame2);
        assertTrue(pane instanceof PreviewTab);
        renameByTitle(host, "bills");
        assertEquals("bills", DocumentStore.instance.docName);
        assertTrue(new File(DocumentStore.baseDir, "bills/Edited").isDirectory());
        select(host, pane, "重命名");
        DocumentPreviewFragmentTest.enterMail("Old");
        assertEquals("重命名失败", ShadowToast.getTextOfLatestToast());
        assertEquals("bills", DocumentStore.instance.docName);
    }

    /**
     * For each inbox, selecting "Remove Ad" must not take the purchase items out of a menu built
     * afterwards: both "Remove Ad" and "Buy pro" are still found.
     */
    @Test
    public void removeAdLeavesBothInboxesUnpaid() {
        for (Fragment inbox : new Fragment[]{new DocInboxFragment2(), new DocumentInboxTab()}) {
            Host host = show(inbox);
            Menu menu = new MenuBuilder(host);
            inbox.onCreateOptionsMenu(menu, host.getMenuInflater());
            inbox.onOptionsItemSelected(find(menu, "Remove Ad"));

            menu = new MenuBuilder(host);
            inbox.onCreateOptionsMenu(menu, host.getMenuInflater());
            assertNotNull(find(menu, "Remove Ad"));
            assertNotNull(find(menu, "Buy pro"));
        }
    }

    /**
     * Submitting the query "old" must leave one row. "New" cannot match, so the one row is "Old",
     * matched regardless of case.
     */
    @Test
    public void searchShowsOnlyTheMatchingDocumentInBothInboxes() {
        for (Fragment inbox : new Fragment[]{new DocInboxFragment2(), new DocumentInboxTab()}) {
            Host host = show(inbox);
            Menu menu = new MenuBuilder(host);
            inbox.onCreateOptionsMenu(menu, host.getMenuInflater());
            ((SearchView) menu.findItem(R.id.action_search_sub).getActionView()).setQuery("old", true);
            assertEquals(1, ((ListView) host.findViewById(R.id.listView1)).getCount());
        }
    }

    /**
     * The host starts with an ACTION_SEND_MULTIPLE intent of two image URIs, the first for a file
     * that does not exist. Only the readable image may be imported, giving "New Document 00" with
     * one Edited page.
     */
    @Test
    public void sharedImagesSkipOneThatCannotBeReadAndImportTheRest() throws Exception {
        ArrayList<Uri> images = new ArrayList<Uri>();
        images.add(Uri.fromFile(new File(DocumentStore.baseDir, "missing.jpg")));
        images.add(Uri.fromFile(StartTest.imageFile("a.jpg", 40, 30)));
        Host host = Robolectric.buildActivity(Host.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame1, new DocInboxFragment2()).commitNow();
        // idleFor moves the paused looper's clock 4000 ms ahead, so delayed posts run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        StartTest.awaitImport(host, 3);
        assertEquals(1, StartTest.pages("New Document 00", "Edited"));
    }

    /**
     * Titles are CharSequences, hence contentEquals. Only the menu's top level is searched, and
     * the first match or null is returned, which the assertNotNull calls catch.
     */
    static android.view.MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
