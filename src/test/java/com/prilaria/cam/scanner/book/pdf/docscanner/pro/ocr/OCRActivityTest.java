/*
 * Tests OCRActivity on a page that page() writes. Opening the page starts PerspectiveCropFOcr for
 * a result. The tests run that crop activity, hand its result back, and then check the preview,
 * the recognised text, the saved text file, the fetch of a missing language from a LanguageServer,
 * and the spinner entry that opens ManageLanguages. installEnglish copies bundled English data
 * into storage where a test needs it. Results arrive later, so waitFor polls while idling the main
 * looper.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import static com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.ManageLanguagesTest.serve;
import static com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.ManageLanguagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.AppDriver;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.DocumentStore;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.MainActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import langserver.LanguageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OCRActivityTest {
    Application app;
    LanguageServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the app's start sets up the store and the storage folder
        DocumentStore.instance = new DocumentStore();
        new AppDriver();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /** A page of the document "doc" (timestamp 1000) with two words on it, as a scan would keep it. */
    static File page(Application app, String words) throws Exception {
        DocumentStore store = DocumentStore.getInstance(app);
        store.docName = "doc";
        // Timestamp 1000 matches the Page_1000 file name, and the saved text is later expected at
        // doc/OCR/Page_1000.txt.
        store.pageTimestamp = 1000;
        // The crop test checks the cropped size against these 1000x1400.
        Bitmap b = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(110);
        canvas.drawText(words, 120, 600, paint);
        File file = new File(DocumentStore.baseDir + "/doc/Original/Page_1000.jpg");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Puts the English data the app bundles into the storage folder, as the app does. */
    static void installEnglish() {
        DocumentStore.instance.copyTessdataToStorage();
    }

    /**
     * Returns the bitmap now set on the view; comparing it by reference shows when the activity
     * has set a new one.
     */
    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void cropsPreviewsScansAndSavesThePageText() throws Exception {
        installEnglish();
        File page = page(app, "HELLO WORLD");
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class,
                new Intent(app, OCRActivity.class).putExtra("Path", page.getPath())).setup().get();

        // the crop: handles on the page's corners, the warped page written over the working file
        Intent crop = shadowOf(ocr).getNextStartedActivityForResult().intent;
        final PerspectiveCropFOcr cropper = Robolectric.buildActivity(PerspectiveCropFOcr.class, crop).setup().get();
        // The clock moves 1 s ahead so delayed work runs; the handles view is then awaited because
        // it is not shown at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final TouchImage handles = cropper.findViewById(R.id.touchImage);
        waitFor(() -> handles.isShown());
        ImageView shownPage = cropper.findViewById(R.id.actualimage);
        // The page fits the view with its aspect ratio kept, so the smaller ratio applies. For a
        // 500x1000 view, min(0.5, 0.714) = 0.5, which puts the right handles at x 500, the bottom
        // ones at y 700 and the left middle one at y 350.
        float scale = Math.min(shownPage.getWidth() / 1000f, shownPage.getHeight() / 1400f);
        assertEquals(0, handles.topLeftPoint.x, 0);
        assertEquals(Math.round(1000 * scale), handles.bottomRightPoint.x, 1);
        assertEquals(Math.round(1400 * scale), handles.bottomLeftPoint.y, 1);
        assertEquals(handles.bottomLeftPoint.y / 2, handles.leftMidPoint.y, 1);
        cropper.findViewById(R.id.apply_crop).performClick();
        waitFor(() -> cropper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Handles on the corners crop nothing, so the working file the crop wrote over still
        // decodes to about 1000x1400.
        Bitmap cropped = BitmapFactory.decodeFile(OCRActivity._path);
        assertEquals(1000, cropped.getWidth(), 2);
        assertEquals(1400, cropped.getHeight(), 2);
        // Robolectric does not deliver the crop's result by itself, so it is handed to OCRActivity
        // here.
        shadowOf(ocr).receiveResult(crop, Activity.RESULT_OK, null);

        // the black-and-white preview of the 640-wide copy
        ImageView preview = ocr.findViewById(R.id.zoomableImageView);
        final Bitmap plain = shown(preview);
        assertEquals(640, plain.getWidth());
        ((RadioButton) ocr.findViewById(R.id.bw)).setChecked(true);
        // Checking bw starts the conversion. Once the view holds a different bitmap, every 7th
        // pixel in each direction must be pure black or pure white.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> shown(preview) != plain);
        Bitmap bw = shown(preview);
        for (int y = 0; y < bw.getHeight(); y += 7)
            for (int x = 0; x < bw.getWidth(); x += 7)
                assertTrue(bw.getPixel(x, y) == Color.BLACK || bw.getPixel(x, y) == Color.WHITE);

        // scan: the page's words; then "save" keeps them with the page
        RoboMenu menu = new RoboMenu(app);
        ocr.onCreateOptionsMenu(menu);
        // No menu items before a scan; building the same menu again after the scan gives "save"
        // first.
        assertEquals(0, menu.size());
        ocr.findViewById(R.id.ocr_on_img).performClick();
        final EditText result = ocr.findViewById(R.id.ocr_result_edit);
        waitFor(() -> result.getText().length() > 0);
        String text = result.getText().toString().trim();
        assertTrue(text, text.contains("HELLO") && text.contains("WORLD"));
        ocr.onCreateOptionsMenu(menu);
        assertEquals("save", menu.getItem(0).getTitle());
        ocr.onOptionsItemSelected(menu.getItem(0));
        // The saved file holds exactly the trimmed text, read back as UTF-8.
        assertEquals(text, new String(Files.readAllBytes(new File(DocumentStore.baseDir + "/doc/OCR/Page_1000.txt").toPath()), "UTF-8"));
    }

    /**
     * The crop still finishes when its page cannot be written, but with RESULT_CANCELED rather
     * than RESULT_OK.
     */
    @Test
    public void aCropThatCannotBeWrittenIsNotReportedAsDone() throws Exception {
        installEnglish();
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class,
                new Intent(app, OCRActivity.class).putExtra("Path", page(app, "OCR").getPath())).setup().get();
        final PerspectiveCropFOcr cropper = Robolectric.buildActivity(PerspectiveCropFOcr.class,
                shadowOf(ocr).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> cropper.findViewById(R.id.touchImage).isShown());
        // a folder now stands where the cropped page is to be written
        new File(OCRActivity._path).delete();
        // mkdirs on a child makes _path a folder holding an entry, so it can be neither opened as
        // a file nor simply deleted.
        new File(OCRActivity._path, "x").mkdirs();
        cropper.findViewById(R.id.apply_crop).performClick();
        waitFor(() -> cropper.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
    }

    /**
     * No English data is installed here. Against an empty server the activity shows an AlertDialog
     * without creating the eng file, and its positive button finishes the activity. Against a
     * server with the data, a second activity downloads eng.traineddata and goes on to the crop.
     */
    @Test
    public void fetchesAMissingLanguageFromTheSettingAndStopsWhenItCannot() throws Exception {
        File page = page(app, "OCR");
        server = serve(app, Files.createTempDirectory("empty").toFile());
        final OCRActivity failing = Robolectric.buildActivity(OCRActivity.class,
                new Intent(app, OCRActivity.class).putExtra("Path", page.getPath())).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(new File(MainActivity.storageDirectory + "tessdata/eng.traineddata").exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failing.isFinishing());
        // Stopped here, because tearDown stops only the server left in the field.
        server.stop();

        server = serve(app, new File(LanguageServer.DEBIAN_TESSDATA));
        final OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class,
                new Intent(app, OCRActivity.class).putExtra("Path", page.getPath())).setup().get();
        // peek leaves the request in place so it can be taken and checked below.
        waitFor(() -> shadowOf(ocr).peekNextStartedActivityForResult() != null);
        assertTrue(new File(MainActivity.storageDirectory + "tessdata/eng.traineddata").exists());
        assertEquals(PerspectiveCropFOcr.class.getName(),
                shadowOf(ocr).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theOtherEntryOpensLanguageManagementAndReturningOffersWhatWasInstalled() throws Exception {
        installEnglish();
        ActivityController<OCRActivity> controller = Robolectric.buildActivity(OCRActivity.class,
                new Intent(app, OCRActivity.class).putExtra("Path", page(app, "OCR").getPath())).setup();
        OCRActivity ocr = controller.get();
        // Takes the crop request that opening the page made.
        shadowOf(ocr).getNextStartedActivityForResult();
        Spinner languages = ocr.getSupportActionBar().getCustomView().findViewById(R.id.lang_sp);
        languages.setSelection(ocr.langlist.indexOf("其它"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ManageLanguages.class.getName(), shadowOf(ocr).getNextStartedActivity().getComponent().getClassName());
        assertEquals("English", languages.getSelectedItem());
        // The default is "eng" too, so this passes whether the key is unset or still "eng".
        assertEquals("eng", app.getSharedPreferences("settings", 0).getString("lang", "eng"));

        controller.pause().stop();
        // Only an empty file with the traineddata name is created. After the restart, German is
        // listed with English and "其它", three entries.
        new File(MainActivity.storageDirectory + "tessdata/deu.traineddata").createNewFile();
        controller.restart().resume();
        assertEquals(3, languages.getCount());
        assertTrue(ocr.langlist.contains("German"));
    }
}
