/*
 * Exercises the settings screen and the PIN lock through the app's own menus and through
 * preference storage. setUp makes AsyncTask work run inline and gives each test a fresh
 * DocumentStore. openSettings reaches SettingsActivity from the list's menu, pinScreen opens
 * whichever PIN screen an activity has just requested and types entries into it, and pin reads the
 * stored PIN back. The tests change preferences by hand or through the screens, then start
 * MainActivity again to see what a new start does with them.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.pinview.PinViewActivity;

import com.itextpdf.text.PageSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings and the PIN lock, started from the list's "Settings". */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Every AsyncTask runs synchronously on the calling thread, so a test sees the result as
        // soon as the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new store instance keeps one test's documents and state from leaking into the next.
        DocumentStore.instance = new DocumentStore();
    }

    static void idle() {
        // Runs everything already queued on the main looper, such as posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's "Settings", as the app starts it. */
    static SettingsActivity openSettings(AppDriver app) {
        app.select("Settings");
        // The intent is taken from what the list actually started, so any extras the app sets
        // reach SettingsActivity.
        return AppDriver.launch(SettingsActivity.class, app.nextStarted().intent).get();
    }

    static String pin() {
        // Reads the stored PIN from the default shared preferences; an empty string means no PIN
        // is set.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pin", "");
    }

    /** Starts the PIN screen that from started, and types each entry into it. */
    static PinViewActivity pinScreen(Activity from, int type, String... entries) {
        // Takes the next started intent off the queue, so each PIN request can be opened only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PinViewActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing type extra fail against any expected type.
        assertEquals(type, intent.getIntExtra("type", -1));
        PinViewActivity pinView = Robolectric.buildActivity(PinViewActivity.class, intent).setup().get();
        for (String entry : entries) {
            ((EditText) pinView.findViewById(R.id.txt_pin_entry)).setText(entry);
            // Idling after each entry lets the screen react to one entry before the next one is
            // typed.
            idle();
        }
        return pinView;
    }

    static String instruction(PinViewActivity pinView) {
        return ((TextView) pinView.findViewById(R.id.text_inst)).getText().toString();
    }

    /** A one-page document "Doc", for the settings to act on. */
    static void writeDoc() throws Exception {
        Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        // The same 60 by 90 bitmap is passed for both page arguments.
        AppDriver.writePage("Doc", 100, page, page);
    }

    @Test
    public void theChosenPdfPageSizeIsKeptAndTheNextPdfHasIt() throws Exception {
        AppDriver app = new AppDriver();
        writeDoc();
        Spinner sizes = openSettings(app).findViewById(R.id.pdfpagesize);
        assertEquals("A4", sizes.getSelectedItem());
        // Position 2 of the spinner is Letter; A4 is the default checked above.
        sizes.setSelection(2);
        idle();
        // Shown again on the next visit.
        assertEquals("Letter", ((Spinner) openSettings(app).findViewById(R.id.pdfpagesize)).getSelectedItem());
        app.openDocument("Doc");
        app.select("Save as PDF");
        // The export is expected to produce one page at the Letter size.
        DocumentPreviewFragmentTest.assertPdf(1, PageSize.LETTER);
    }

    @Test
    public void theSavedAddressIsWhereEmailMyselfSendsWithoutAsking() throws Exception {
        AppDriver app = new AppDriver();
        writeDoc();
        SettingsActivity settings = openSettings(app);
        EditText address = settings.findViewById(R.id.shareemail);
        assertEquals("", address.getText().toString());
        address.setText("not an address");
        // An entry that is not an address is rejected, so the next visit shows the field empty
        // again.
        settings.findViewById(R.id.save_email).performClick();
        settings = openSettings(app);
        address = settings.findViewById(R.id.shareemail);
        assertEquals("", address.getText().toString()); // not kept
        address.setText(" me@example.com ");
        // Surrounding spaces are trimmed before the address is stored.
        settings.findViewById(R.id.save_email).performClick();
        assertEquals("me@example.com", ((EditText) openSettings(app).findViewById(R.id.shareemail)).getText().toString());

        app.openDocument("Doc");
        DocumentPreviewFragmentTest.share(app, false, 0); // "Email myself"
        Intent mail = app.nextStarted().intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The latest dialog is the export's progress dialog, which shows that no dialog asking for
        // an address came after it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // the export's, no address asked
    }

    @Test
    public void pinIsSetAskedAtStartAndRemoved() {
        SettingsActivity settings = openSettings(new AppDriver());
        Button pinButton = settings.findViewById(R.id.pin_button);
        assertEquals("Set PIN", pinButton.getText().toString());
        pinButton.performClick();
        // A confirmation that differs starts over.
        PinViewActivity pinView = pinScreen(settings, 0, "1234", "5678");
        assertEquals("Input your password", instruction(pinView));
        assertFalse(pinView.isFinishing());
        ((EditText) pinView.findViewById(R.id.txt_pin_entry)).setText("2580");
        ((EditText) pinView.findViewById(R.id.txt_pin_entry)).setText("2580");
        // The same entry twice, first as the PIN and then as its confirmation, closes the screen
        // and stores the PIN.
        assertTrue(pinView.isFinishing());
        assertEquals("2580", pin());

        // The next start asks for it; a wrong one keeps the list closed, the right one opens it.
        MainActivity main = StartTest.start();
        // While the PIN is being asked for, no list fragment is shown.
        assertNull(StartTest.list(main));
        pinView = pinScreen(main, 4, "1111");
        assertEquals("Sorry, try again", instruction(pinView));
        assertFalse(pinView.isFinishing());
        ((EditText) pinView.findViewById(R.id.txt_pin_entry)).setText("2580");
        assertTrue(pinView.isFinishing());
        ShadowActivity shadowMain = shadowOf(main);
        // The PIN screen's result is passed back to MainActivity by hand, as the system would do
        // on return.
        shadowMain.receiveResult(pinView.getIntent(), shadowOf(pinView).getResultCode(), null);
        idle();
        assertTrue(StartTest.list(main) instanceof DocInboxFragment);

        // Removing (from the list now open) needs the right PIN; the start then asks nothing.
        StartTest.select(main, "Settings");
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowMain.getNextStartedActivity()).setup().get();
        pinButton = settings.findViewById(R.id.pin_button);
        assertEquals("Remove PIN", pinButton.getText().toString());
        pinButton.performClick();
        // Removing asks with type 1; a wrong entry leaves the stored PIN unchanged.
        pinView = pinScreen(settings, 1, "0000");
        assertEquals("Sorry, try again", instruction(pinView));
        assertEquals("2580", pin());
        ((EditText) pinView.findViewById(R.id.txt_pin_entry)).setText("2580");
        assertTrue(pinView.isFinishing());
        assertEquals("", pin());
        main = StartTest.start();
        assertTrue(StartTest.list(main) instanceof DocInboxFragment);
        // With the PIN removed, the start shows the list and requests no other activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backingOutOfThePinClosesTheApp() {
        // commit writes synchronously, so the PIN is in place before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pin", "2580").commit();
        MainActivity main = StartTest.start();
        // No entries are typed; the screen is opened only so it can be left with back.
        PinViewActivity pinView = pinScreen(main, 4);
        pinView.onBackPressed();
        shadowOf(main).receiveResult(pinView.getIntent(), shadowOf(pinView).getResultCode(), null);
        // Backing out of the PIN screen makes MainActivity finish without ever showing the list.
        assertTrue(main.isFinishing());
        assertNull(StartTest.list(main));
    }
}
