/*
 * Robolectric tests that drive the document preview screen through AppDriver, the way a user
 * would: they tap pages, menu items, dialog rows and the add button, then check the files on disk,
 * the intents the app started, toasts and the action bar title. Each test starts from a fresh
 * DocumentStore and a document "Doc" with three solid-colour pages, written out of timestamp
 * order. The static helpers write pages, read the centre pixel of an image and compare colours
 * with a tolerance. They also pick rows in the share dialog, fill in the text dialog and read the
 * saved PDF and the gallery entries.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prilaria.cam.scanner.book.pdf.docscanner.pro.AppDriver.find;
import static com.prilaria.cam.scanner.book.pdf.docscanner.pro.AppDriver.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.support.v4.content.FileProvider;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.c.b_2;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentPreviewFragmentTest {

    AppDriver app;
    MainActivity activity;
    DocumentPreviewFragment fragment;

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work now runs inside the call that starts it, and idle() then runs
        // what it posts back. So PDF building, importing and reordering are finished before the
        // next assertion. Without this, the checks would run while that work is still pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Must run before the activity is built, so that no share or view URI is resolved against
        // roots cached by an earlier test.
        clearFileProviderRoots();
        // A fresh store, so that keepTimestamp, pageTimestamp and docName set by one test do not
        // leak into the next one.
        DocumentStore.instance = new DocumentStore();
        app = new AppDriver();
        activity = app.activity;
        // The pages are written as 300, 100, 200, so the expected order red, green, blue can only
        // come from sorting by timestamp, not from the order in which the files were written.
        writePage(300, Color.BLUE);
        writePage(100, Color.RED);
        writePage(200, Color.GREEN);
        fragment = app.openDocument("Doc");
    }

    /** FileProvider keeps its roots from an earlier test's folders. */
    static void clearFileProviderRoots() throws Exception {
        // Reads the private static field by reflection. If the field is absent, getDeclaredField
        // throws NoSuchFieldException and every test fails in setUp.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    static Bitmap solid(int color, int w, int h) {
        // eraseColor fills every pixel, so any pixel read later, including the centre one, has
        // exactly this colour before JPEG compression.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A page whose Original is white and whose Edited (and thumbnail) has the given colour. */
    static void writePage(long ts, int color) throws Exception {
        // Both images are 60x90, so AppDriver.writePage stores a 20x30 thumbnail (each side
        // divided by 3).
        AppDriver.writePage("Doc", ts, solid(Color.WHITE, 60, 90), solid(color, 60, 90));
    }

    static File page(String folder, long ts) {
        return AppDriver.page("Doc", folder, ts);
    }

    static int colour(File file) {
        // decodeFile gives null for a file that is not an image, and the next line then throws.
        // Callers only pass pages that should decode.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // The centre pixel, for example (30, 45) on a 60x90 page, keeps away from any edge
        // artefacts of the scaled thumbnail.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static int colour(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Each RGB channel may differ by less than 40, because the pages go through JPEG at quality
     * 95. Alpha is ignored. For example, (220, 10, 5) counts as RED, but (255, 45, 0) does not,
     * since green is off by 45.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    View view(int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void opensWithPagesInTimestampOrderNumberedWithThumbnails() {
        assertEquals("Doc", title());
        assertEquals(3, fragment.pageListAdapter.getCount());
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            View row = fragment.pageListAdapter.getView(i, null, fragment.pageListView);
            assertEquals("" + (i + 1), ((TextView) row.findViewById(R.id.pageno)).getText().toString());
            Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.docimg)).getDrawable()).getBitmap();
            assertTrue("row " + i, near(colours[i], colour(thumbnail)));
        }
        // The pager layout stays hidden until a page is tapped, and the list menu offers the
        // read-mode and share entries.
        assertEquals(View.INVISIBLE, view(R.id.details_layout).getVisibility());
        assertNotNull(find(app.menu(), "viewmode"));
        assertNotNull(find(app.menu(), "Share"));
    }

    @Test
    public void tappingAPageShowsItInThePagerAndBackOrUpReturnsToTheList() {
        // Position 1 is the second page, so the title reads position+1 over the count, "2/3".
        // Moving the pager to item 2 must update it to "3/3".
        app.tapPage(fragment, 1);
        assertEquals(View.VISIBLE, view(R.id.details_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.fabBtn).getVisibility());
        assertEquals("2/3", title());
        assertNotNull(find(app.menu(), "ReEdit"));
        ViewPager pager = (ViewPager) view(R.id.pager);
        pager.setCurrentItem(2);
        idle();
        assertEquals("3/3", title());

        // Both the down and the up event are sent. Back returns from the pager to the list instead
        // of leaving the screen, and it restores the add button and the document title.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.INVISIBLE, view(R.id.details_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fabBtn).getVisibility());
        assertEquals("Doc", title());

        app.tapPage(fragment, 0);
        assertEquals("1/3", title());
        // The Up button (android.R.id.home) must close the pager the same way Back does.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        idle();
        assertEquals(View.INVISIBLE, view(R.id.details_layout).getVisibility());
        assertEquals("Doc", title());
    }

    @Test
    public void draggingAPageReordersThePagesOnDisk() {
        // Moving the red page from row 0 to row 2 keeps the file names 100, 200, 300 but rotates
        // their contents. Page 100 becomes green, 200 blue and 300 red, because the order on disk
        // is carried by the timestamps in the names.
        fragment.pageListView.moveItem(0, 2);
        idle();
        int[] colours = {Color.GREEN, Color.BLUE, Color.RED};
        long[] ts = {100, 200, 300};
        for (int i = 0; i < 3; i++) {
            for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
                assertTrue(page(folder, ts[i]).exists());
            }
            assertTrue("page " + i, near(colours[i], colour(page("Edited", ts[i]))));
            assertTrue("thumbnail " + i, near(colours[i], colour(page("Thumbnail", ts[i]))));
        }
        // The adapter's last row must show the moved red page, so the list is rebuilt from the
        // rewritten files.
        View row = fragment.pageListAdapter.getView(2, null, fragment.pageListView);
        assertTrue(near(Color.RED, colour(((BitmapDrawable) ((ImageView) row.findViewById(R.id.docimg)).getDrawable()).getBitmap())));
    }

    void tap(View view) {
        // A down and an up event 50 ms apart at (10, 10) make one tap.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper by a second, so that callbacks posted with a delay after the
        // tap run before the test checks the action bar.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void viewmodeShowsAllPagesInTheWebViewWhereATapTogglesTheActionBar() {
        app.select("viewmode");
        MyWebView webView = (MyWebView) view(R.id.WebView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, fragment.pageListView.getVisibility());
        // The page list is rendered as HTML through loadDataWithBaseURL. The page files must
        // appear there in timestamp order, with two-digit page labels such as ">01<".
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        int first = html.indexOf("Page_100.jpg"), second = html.indexOf("Page_200.jpg"), third = html.indexOf("Page_300.jpg");
        assertTrue(html, first > 0 && first < second && second < third);
        assertTrue(html.contains(">01<") && html.contains(">03<"));

        // The first tap hides the action bar and the second shows it again.
        tap(webView);
        assertFalse(activity.getSupportActionBar().isShowing());
        tap(webView);
        assertTrue(activity.getSupportActionBar().isShowing());

        // "editmode" switches back to the list, and the bar again offers "viewmode".
        app.select("editmode");
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, fragment.pageListView.getVisibility());
        assertNotNull(find(app.menu(), "viewmode"));
    }

    /** Picks a row of the share dialog (0 "Email myself", 1 "Save", 2 "Share"), as PDF or as JPG. */
    static void share(AppDriver app, boolean jpg, int row) {
        // Opening "Share" shows the dialog that shareRow then works on.
        app.select("Share");
        shareRow(app.activity, jpg, row);
    }

    /** Picks a row of the share dialog that is showing. */
    static void shareRow(Activity activity, boolean jpg, int row) {
        // The share dialog is added as the last child of the activity's content view, not as an
        // AlertDialog window, so it is taken from there.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View dialog = content.getChildAt(content.getChildCount() - 1);
        if (jpg) {
            // Without this click the dialog shares as PDF.
            dialog.findViewById(R.id.jpg_rbutton).performClick();
        }
        ListView list = dialog.findViewById(R.id.dialogplus_list);
        // List position 0 is not one of the three rows, so row 0 ("Email myself") is adapter
        // position 1.
        View rowView = list.getAdapter().getView(row + 1, null, list);
        // The row text must not still hold a raw "{md-" token.
        assertFalse(((TextView) rowView.findViewById(R.id.row_txt_img)).getText().toString().contains("{md-"));
        list.performItemClick(rowView, row + 1, 0);
        idle();
    }

    /** Types into the latest "Enter default delivery mailid" dialog and presses Ok. */
    static void enterMail(String text) {
        // The same text dialog is used for the email address and for renaming. Its view's first
        // child is the EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static File pdf() {
        // Where the app writes the PDF for "Doc": the folder SmartScan in external storage, named
        // after the document.
        return new File(Environment.getExternalStorageDirectory(), "SmartScan/Doc.pdf");
    }

    /**
     * PdfReader numbers pages from 1. Sizes are compared to the PageSize constant within half a
     * point.
     */
    static void assertPdf(int pages, Rectangle size) throws Exception {
        PdfReader reader = new PdfReader(pdf().getAbsolutePath());
        assertEquals(pages, reader.getNumberOfPages());
        for (int i = 1; i <= pages; i++) {
            assertEquals(size.getWidth(), reader.getPageSize(i).getWidth(), 0.5);
            assertEquals(size.getHeight(), reader.getPageSize(i).getHeight(), 0.5);
        }
        reader.close();
    }

    List<String> galleryTitles() {
        List<String> titles = new ArrayList<String>();
        // Lists the TITLE of every image row in MediaStore, which the JPG save and the
        // save-to-gallery screen add.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.TITLE}, null, null, null)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    Intent started() {
        // This consumes the recorded intent, so each intent is seen once. It returns null when
        // nothing was started, which the invalid-address case relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareAsPdfSavesSharesAndEmailsThePdf() throws Exception {
        // Row 1 ("Save") writes the PDF with three A4 pages, A4 being the size used when no
        // page-size setting is stored.
        share(app, false, 1);
        assertEquals("saved as " + pdf().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertPdf(3, PageSize.A4);

        share(app, false, 2);
        // Row 2 wraps the ACTION_SEND intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/SmartScan/Doc.pdf"));

        // A blank address is rejected with a toast, and an address that does not look like one
        // starts nothing. A valid one sends the PDF with the document name as subject and is
        // stored under "shareemail" in the "Settings" preferences.
        share(app, false, 0);
        enterMail(" ");
        assertEquals("empty string not allowed", ShadowToast.getTextOfLatestToast());
        share(app, false, 0);
        enterMail("not an address");
        assertNull(started());
        share(app, false, 0);
        enterMail("me@example.com");
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Doc", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("me@example.com", activity.getSharedPreferences("Settings", 0).getString("shareemail", ""));

        // With the address already stored, no input dialog appears: a progress dialog shows and
        // the mail goes to the saved address.
        share(app, false, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals("me@example.com", started().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void pdfPageSizeFollowsTheSetting() throws Exception {
        // The stored preference values, matched as written, paired with the expected sizes.
        // "other" stands for any unmatched value and gives A4.
        String[] names = {"A5", "Letter", "Legel", "Tabloid", "Postcard", "other"};
        Rectangle[] sizes = {PageSize.A5, PageSize.LETTER, PageSize.LEGAL, PageSize.TABLOID, PageSize.POSTCARD, PageSize.A4};
        for (int i = 0; i < names.length; i++) {
            // commit() writes synchronously, so the next "Save as PDF" already reads the new size.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pdfpagesize", names[i]).commit();
            app.select("Save as PDF");
            assertPdf(3, sizes[i]);
        }
    }

    @Test
    public void shareAsJpgSendsSavesAndEmailsThePages() {
        // As JPG, "Share" sends the three Edited pages with ACTION_SEND_MULTIPLE, in timestamp
        // order, starting with Page_100.
        share(app, true, 2);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("com.prilaria.cam.scanner.book.pdf.docscanner.fileprovider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("/Doc/Edited/Page_100.jpg"));

        // Saving as JPG adds one gallery entry per page, named after the document and the 1-based
        // page number.
        share(app, true, 1);
        assertEquals("images saved in gallery", ShadowToast.getTextOfLatestToast());
        List<String> titles = galleryTitles();
        assertEquals(3, titles.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(titles.contains("Doc_" + (i + 1) + ".png"));
        }

        // A stored address skips the input dialog, and the mail carries the same URIs as the
        // share.
        activity.getSharedPreferences("Settings", 0).edit().putString("shareemail", "me@example.com").commit();
        share(app, true, 0);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(uris, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // one JPG share only: the next one is a PDF again
        share(app, false, 1);
        assertTrue(pdf().exists());
        // Lets delayed dismissals run, so that only the screen's own root view is left in the
        // content view afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount()); // the dialogs are gone
    }

    @Test
    public void openPdfViewsItThroughTheFileProviderAndSaveAsPdfReportsThePath() throws Exception {
        app.select("Open PDF");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertPdf(3, PageSize.A4);

        app.select("Save as PDF");
        assertEquals("saved as " + pdf().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    /** The names in the document list, which is shown again. */
    List<String> listed() {
        // Fails unless the document list has replaced the preview after a delete.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DocInboxFragment);
        List<String> names = new ArrayList<String>();
        for (DocInboxFragment.DocItem doc : app.list().adapter.docs) {
            names.add(doc.name);
        }
        return names;
    }

    /** A page whose Edited file is no image: building the PDF fails. */
    static void breakPage(String doc, long ts) throws Exception {
        // Three bytes replace the Edited JPEG, so the page cannot be decoded when the PDF is
        // built.
        java.nio.file.Files.write(AppDriver.page(doc, "Edited", ts).toPath(), new byte[]{1, 2, 3});
    }

    @Test
    public void readModeStaysAndAFailedPdfIsNotReportedSaved() throws Exception {
        // Once the PDF build fails, read mode must stay on, no "saved" toast may appear and the
        // progress dialog must be closed.
        app.select("viewmode");
        breakPage("Doc", 300);
        app.select("Save as PDF");
        assertEquals(View.VISIBLE, view(R.id.WebView).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        app.select("Rename");
        enterMail("Renamed"); // reloads the page list, so the bar offers read mode again
        assertNotNull(AppDriver.find(app.menu(), "viewmode"));
    }

    @Test
    public void renameToATakenNameKeepsTheDocument() throws Exception {
        // A second document named "Other" makes the rename collide. The app must show "rename
        // failed" and keep the name "Doc" and its three pages.
        AppDriver.writePage("Other", 100, solid(Color.WHITE, 60, 90), solid(Color.WHITE, 60, 90));
        app.select("Rename");
        enterMail("Other");
        assertEquals("rename failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Doc", DocumentStore.instance.docName);
        assertEquals(3, fragment.pageListAdapter.getCount());
    }

    @Test
    public void otherVersionsPreviewKeepsReadModeAndItsDocumentOnFailures() throws Exception {
        // Opens "Doc" through the DocumentInbox list, which leads to a Preview fragment. Tapping
        // position 0 works because "Doc" is the only document at this point.
        DocumentInbox inbox = new DocumentInbox();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, inbox).commitNow();
        inbox.doclistview.performItemClick(null, 0, 0);
        idle();
        Preview preview = (Preview) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        app.select("viewmode");
        breakPage("Doc", 300);
        // The same failing PDF and colliding rename are checked through this screen's menu titles.
        // Read mode and the document name must both survive.
        app.select("另存为 PDF");
        assertEquals(View.VISIBLE, preview.mWebView.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        AppDriver.writePage("Other", 100, solid(Color.WHITE, 60, 90), solid(Color.WHITE, 60, 90));
        app.select("重命名");
        enterMail("Other");
        assertEquals("重命名失败", ShadowToast.getTextOfLatestToast());
        assertEquals("Doc", DocumentStore.instance.docName);
    }

    @Test
    public void renameRenamesFolderAndTitleAndDeleteRemovesTheDocument() throws Exception {
        AppDriver.writePage("Other", 100, solid(Color.WHITE, 60, 90), solid(Color.WHITE, 60, 90));
        app.select("Rename");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // The rename dialog is filled in with the current name. Blank input is rejected and the
        // folder stays.
        assertEquals("Doc", name.getText().toString());
        name.setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("empty string not allowed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(DocumentStore.baseDir, "Doc").exists());

        app.select("Rename");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("Bills");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A successful rename moves the folder with all three pages and shows the new name in
        // upper case as the title.
        assertFalse(new File(DocumentStore.baseDir, "Doc").exists());
        assertEquals(3, new File(DocumentStore.baseDir, "Bills/Edited").list().length);
        assertEquals("BILLS", title());
        assertEquals(3, fragment.pageListAdapter.getCount());

        app.select("Delete");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the document. The positive one deletes its folder and returns
        // to the list, where only "Other" is left.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(DocumentStore.baseDir, "Bills").exists());
        app.select("Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(DocumentStore.baseDir, "Bills").exists());
        assertEquals(Collections.singletonList("Other"), listed());
    }

    @Test
    public void importFromGalleryAddsThePickedImagesAsPages() throws Exception {
        // Even with the flag set, importing must add new pages and not replace the current one.
        DocumentStore.instance.keepTimestamp = true; // as a page action leaves it
        app.select("Import from Gallery");
        ShadowActivity.IntentForResult pick = app.nextStarted();
        assertEquals(AlbumSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is started for a result and is allowed to return up to 1000 images.
        assertEquals(1000, pick.intent.getIntExtra("limit", 0));

        File tall = new File(activity.getCacheDir(), "tall.jpg"), wide = new File(activity.getCacheDir(), "wide.jpg");
        AppDriver.write(solid(Color.MAGENTA, 100, 200), tall);
        AppDriver.write(solid(Color.CYAN, 300, 200), wide);
        ArrayList<b_2> images = new ArrayList<b_2>();
        images.add(new b_2(tall.getAbsolutePath()));
        images.add(new b_2(wide.getAbsolutePath()));
        // The picked files come back in the "images" extra, just as the picker's result would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        idle();

        assertEquals(5, fragment.pageListAdapter.getCount());
        assertEquals(5, new File(DocumentStore.baseDir, "Doc/Original").list().length);
        assertEquals(5, new File(DocumentStore.baseDir, "Doc/Thumbnail").list().length);
        Bitmap fourth = BitmapFactory.decodeFile(fragment.editedPages.get(3).file.getAbsolutePath());
        Bitmap fifth = BitmapFactory.decodeFile(fragment.editedPages.get(4).file.getAbsolutePath());
        // Imported pages are scaled so that their shorter side becomes 1920, keeping the aspect
        // ratio. The tall 100x200 image becomes 1920x3840 (factor 19.2), and the wide 300x200 one
        // becomes 2880x1920 (factor 9.6).
        assertEquals(1920, fourth.getWidth());
        assertEquals(3840, fourth.getHeight());
        assertEquals(2880, fifth.getWidth());
        assertEquals(1920, fifth.getHeight());
        assertTrue(near(Color.MAGENTA, colour(fourth)) && near(Color.CYAN, colour(fifth)));
        // Any progress dialog is closed once the import is done.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void importSkipsAPickedFileThatIsNoImage() throws Exception {
        app.select("Import from Gallery");
        ShadowActivity.IntentForResult pick = app.nextStarted();
        File text = new File(activity.getCacheDir(), "note.jpg"), image = new File(activity.getCacheDir(), "image.jpg");
        // A text file named .jpg cannot be decoded, so it is skipped. Only the real image is
        // added, giving 3+1 pages.
        java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
        AppDriver.write(solid(Color.CYAN, 300, 200), image);
        ArrayList<b_2> images = new ArrayList<b_2>();
        images.add(new b_2(text.getAbsolutePath()));
        images.add(new b_2(image.getAbsolutePath()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        idle();
        assertEquals(4, fragment.pageListAdapter.getCount());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void sharePageOffersTheAppsAndSaveToGallery() {
        // Registers one app that handles ACTION_SEND of JPEGs, so the chooser has an app to
        // target.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Send";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);

        // Row 1 is the page with timestamp 200. Its Edited file is shared through the
        // FileProvider.
        app.tapPage(fragment, 1);
        app.select("SharePage");
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail.Send", send.getComponent().getClassName());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Doc/Edited/Page_200.jpg"));
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        LabeledIntent gallery = (LabeledIntent) more[more.length - 1]; // after the apps (this app takes images too)
        assertEquals("Save to gallery", gallery.getNonLocalizedLabel().toString());
        assertEquals(SaveToGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery entry passes the plain file path of the page in the "fileuri" extra, not a
        // URI.
        assertEquals(page("Edited", 200).getAbsolutePath(), gallery.getStringExtra("fileuri"));

        // The screen stores the image and finishes at once. Its gallery entry is titled after the
        // file name without the extension.
        SaveToGalleryActivity save = AppDriver.launch(SaveToGalleryActivity.class, new Intent(gallery)).get();
        assertTrue(save.isFinishing());
        assertEquals(Collections.singletonList("Page_200"), galleryTitles());
    }

    @Test
    public void replaceRetakesThePageAndRevertPutsTheOriginalBack() {
        // Replace reopens the camera for page 200 with keepTimestamp set, so the new shot is saved
        // under the same timestamp.
        app.tapPage(fragment, 1);
        app.select("Replace");
        assertEquals(AndroidCamera.class.getName(), app.nextStarted().intent.getComponent().getClassName());
        assertTrue(DocumentStore.instance.keepTimestamp);
        assertEquals(200, DocumentStore.instance.pageTimestamp);

        app.select("Revert");
        ShadowActivity.IntentForResult revert = app.nextStarted();
        assertEquals(Revert.class.getName(), revert.intent.getComponent().getClassName());
        Revert cancelled = AppDriver.launch(Revert.class, revert.intent).get();
        // Backing out reports RESULT_CANCELED and leaves the green Edited page as it was.
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(near(Color.GREEN, colour(page("Edited", 200))));

        Revert applied = AppDriver.launch(Revert.class, revert.intent).get();
        MenuBuilder menu = new MenuBuilder(applied);
        applied.onCreateOptionsMenu(menu);
        // "Apply" copies the white Original back over the Edited page and its thumbnail, without
        // adding any page file.
        applied.onOptionsItemSelected(find(menu, "Apply"));
        assertTrue(applied.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(applied).getResultCode());
        assertTrue(near(Color.WHITE, colour(page("Edited", 200))));
        assertTrue(near(Color.WHITE, colour(page("Thumbnail", 200))));
        assertEquals(3, new File(DocumentStore.baseDir, "Doc/Edited").list().length);

        // Passing the result back makes the list reload, so row 1 shows the reverted white
        // thumbnail.
        app.returnResult(revert, applied);
        View row = fragment.pageListAdapter.getView(1, null, fragment.pageListView);
        assertTrue(near(Color.WHITE, colour(((BitmapDrawable) ((ImageView) row.findViewById(R.id.docimg)).getDrawable()).getBitmap())));
    }

    @Test
    public void reEditAddCaptionAndOcrStartTheirScreensOnThePage() {
        // OCR over all pages works from the list without tapping a page.
        app.select("OCR (All Pages)");
        assertEquals(MultiExtractResult.class.getName(), started().getComponent().getClassName());
        app.tapPage(fragment, 2);
        // Row 2 is page 300 (blue). ReEdit loads that page into the store and marks its timestamp
        // to be kept. Add Caption and OCR both receive the Edited file's path.
        app.select("ReEdit");
        assertEquals(EffectOnImage.class.getName(), app.nextStarted().intent.getComponent().getClassName());
        assertTrue(near(Color.BLUE, colour(DocumentStore.instance.getCurrentBitmap())));
        assertEquals(300, DocumentStore.instance.pageTimestamp);
        assertTrue(DocumentStore.instance.keepTimestamp);
        app.select("Add Caption");
        Intent caption = app.nextStarted().intent;
        assertEquals(AddCaption.class.getName(), caption.getComponent().getClassName());
        assertEquals(page("Edited", 300).getAbsolutePath(), caption.getStringExtra("image-path"));
        app.select("OCR");
        Intent ocr = started();
        assertEquals(ExtractResult.class.getName(), ocr.getComponent().getClassName());
        assertEquals(page("Edited", 300).getAbsolutePath(), ocr.getStringExtra("image-path"));
    }

    @Test
    public void deletePageRemovesItsFilesAndTheLastOneRemovesTheDocument() throws Exception {
        AppDriver.writePage("Other", 100, solid(Color.WHITE, 60, 90), solid(Color.WHITE, 60, 90));
        // Deleting the second page removes its three files only, and the title becomes "1/2".
        // Deleting the last page removes the whole folder and returns to the list.
        app.tapPage(fragment, 1);
        app.select("DeletePage");
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertFalse(page(folder, 200).exists());
            assertTrue(page(folder, 100).exists());
        }
        assertEquals(2, fragment.pageListAdapter.getCount());
        assertEquals("1/2", title());
        app.select("DeletePage");
        assertFalse(page("Edited", 100).exists());
        assertEquals("1/1", title());
        app.select("DeletePage");
        assertFalse(new File(DocumentStore.baseDir, "Doc").exists());
        assertEquals(Collections.singletonList("Other"), listed());
    }

    @Test
    public void addButtonTakesMorePagesAndTheListShowsTheLastOne() throws Exception {
        // The add button must clear the flag set by an earlier page action, so that the camera
        // adds pages instead of replacing one.
        DocumentStore.instance.keepTimestamp = true;
        view(R.id.fabBtn).performClick();
        ShadowActivity.IntentForResult camera = app.nextStarted();
        assertEquals(AndroidCamera.class.getName(), camera.intent.getComponent().getClassName());
        assertFalse(DocumentStore.instance.keepTimestamp);

        // Six pages, 400 to 900, are added to the three existing ones, giving 9. Last visible
        // position 8 shows that the list scrolled to the newest page.
        for (long ts = 400; ts < 1000; ts += 100) {
            writePage(ts, Color.YELLOW); // what the camera saved
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(9, fragment.pageListAdapter.getCount());
        assertEquals(8, fragment.pageListView.getLastVisiblePosition());
    }
}
