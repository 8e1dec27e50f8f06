/*
 * Each test starts a LanguageServer on a local port over a folder of language files and saves its
 * URL as tessdata_url in the "settings" preferences, then opens ManageLanguages and taps a row.
 * With real data served, the test waits for the download dialog to close, compares the installed
 * file byte for byte, and checks that OCRActivity then offers English and goes on to the crop.
 * With an empty folder served, a failure toast, no file and a "Not Installed" row are expected.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.AppDriver;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.DocumentStore;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.MainActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import langserver.LanguageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageLanguagesTest {
    Application app;
    LanguageServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's start sets up the store and the storage folder
        DocumentStore.instance = new DocumentStore();
        new AppDriver();
    }

    /**
     * Only a server kept in the field is stopped; a test that starts a second one has to stop the
     * first itself.
     */
    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /** Starts the language-file server on a free loopback port and points the setting at it. */
    static LanguageServer serve(Application app, File folder) throws Exception {
        // Port 0 lets the system choose a free port; url() gives the address with the chosen port.
        // commit writes the setting before the activity reads it.
        LanguageServer server = new LanguageServer(0, folder);
        app.getSharedPreferences("settings", 0).edit().putString("tessdata_url", server.url()).commit();
        return server;
    }

    /** Runs the main looper (posted work, AsyncTask results) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 120 s. Between checks it idles the main looper and sleeps 10 ms, so work
        // on other threads can move on and post its results.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Builds the row's view from the adapter rather than from the list's laid-out children, so
     * rows off screen can be read too.
     */
    static String status(ManageLanguages manage, int position) {
        ListView list = manage.findViewById(R.id.lang_list);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void installsALanguageFromTheServerThatOcrThenOffers() throws Exception {
        server = serve(app, new File(LanguageServer.DEBIAN_TESSDATA));
        final ManageLanguages manage = Robolectric.buildActivity(ManageLanguages.class).setup().get();
        // The row of English is the index of "eng" in iso6393. This assumes that array and
        // languagenames share one order, and the next line checks there is one row per name.
        final int eng = Arrays.asList(app.getResources().getStringArray(R.array.iso6393)).indexOf("eng");
        ListView list = manage.findViewById(R.id.lang_list);
        assertEquals(app.getResources().getStringArray(R.array.languagenames).length, list.getAdapter().getCount());
        assertEquals("Not Installed", status(manage, eng));

        list.performItemClick(null, eng, 0);
        // the row looks at the file, which is there from the download's first byte: wait for the download to end
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Installed", status(manage, eng));
        // The language is installed as tessdata/<code>.traineddata under the storage directory.
        File installed = new File(MainActivity.storageDirectory + "tessdata/eng.traineddata");
        assertTrue(Arrays.equals(Files.readAllBytes(new File(LanguageServer.DEBIAN_TESSDATA, "eng.traineddata").toPath()),
                Files.readAllBytes(installed.toPath())));

        File page = OCRActivityTest.page(app, "OCR");
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class,
                new Intent(app, OCRActivity.class).putExtra("Path", page.getPath())).setup().get();
        Spinner languages = ocr.getSupportActionBar().getCustomView().findViewById(R.id.lang_sp);
        // After the install OCRActivity offers the installed language and a last "其它" entry, with
        // English selected.
        assertEquals(Arrays.asList("English", "其它"), ocr.langlist);
        assertEquals("English", languages.getSelectedItem());
        // installed already: OCR goes straight on to the crop
        assertEquals(PerspectiveCropFOcr.class.getName(),
                shadowOf(ocr).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadLeavesTheLanguageNotInstalled() throws Exception {
        server = serve(app, Files.createTempDirectory("empty").toFile());
        final ManageLanguages manage = Robolectric.buildActivity(ManageLanguages.class).setup().get();
        int deu = Arrays.asList(app.getResources().getStringArray(R.array.iso6393)).indexOf("deu");
        ((ListView) manage.findViewById(R.id.lang_list)).performItemClick(null, deu, 0);
        // The failure is only visible as a toast, so the test waits for one. Since the file exists
        // from the download's first byte, the next check shows that a failed download removes it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not install German.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MainActivity.storageDirectory + "tessdata/deu.traineddata").exists());
        assertEquals("Not Installed", status(manage, deu));
    }
}
