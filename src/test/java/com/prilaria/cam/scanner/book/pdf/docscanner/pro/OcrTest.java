/*
 * End-to-end tests of text recognition started from the document screen. Each test writes pages of
 * large bold words into "Doc", opens the document, picks an OCR menu item and launches the started
 * activity itself. For one page, ExtractResult first starts CropImageSimple for a result. The test
 * launches that crop, finishes it and hands its result back with returnCrop, then polls with
 * waitFor until recognised text appears. Assertions read the result text box, the clipboard after
 * "copy", the intents that "share" and "image" start, and the file the crop writes.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.function.BooleanSupplier;

/** OCR of a page (with its crop step) and of all pages, from the document screen's menu, on pages drawn with printed words. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    AppDriver app;

    @Before
    public void setUp() {
        // Sets the store's static instance to a new object before the driver starts the app.
        DocumentStore.instance = new DocumentStore();
        app = new AppDriver();
    }

    /** Writes page ts of the document "Doc": white, with the words in large black print, one line each. */
    static void addPage(long ts, String... lines) throws Exception {
        // Height is 150 + 220 per line: 370 for one line, 590 for two. That leaves room below the
        // last baseline for descenders.
        Bitmap page = Bitmap.createBitmap(1000, 150 + 220 * lines.length, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(100);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Canvas canvas = new Canvas(page);
        for (int i = 0; i < lines.length; i++) {
            // Baselines 220 apart from y 180, at 100 px text: each line sits clear of the next.
            canvas.drawText(lines[i], 80, 180 + 220 * i, paint);
        }
        AppDriver.writePage("Doc", ts, page, page);
    }

    /** Opens "Doc", taps its first page and picks "OCR": the OCR screen the app starts, which starts its crop. */
    ExtractResult ocrOnFirstPage() {
        app.tapPage(app.openDocument("Doc"), 0);
        app.select("OCR");
        // Launches the screen from the intent the app recorded as started; the test drives each
        // screen itself.
        return AppDriver.launch(ExtractResult.class, app.nextStarted().intent).get();
    }

    static CropImageSimple crop(ExtractResult ocr) {
        // Peeks, so the crop request stays queued for returnCrop to take later.
        return AppDriver.launch(CropImageSimple.class, shadowOf(ocr).peekNextStartedActivityForResult().intent).get();
    }

    /** Hands the crop's result back to the OCR screen, as the system does. */
    static void returnCrop(ExtractResult ocr, CropImageSimple crop) {
        // Takes the request off the queue so its result can be matched to it.
        Intent request = shadowOf(ocr).getNextStartedActivityForResult().intent;
        // Delivers the crop's result code and data to the OCR screen's result handler.
        shadowOf(ocr).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Runs posted work and the recognition tasks until the condition holds (bounded). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Bounded at 60 s; on timeout it returns without failing, and the caller's next assertion
        // reports the failure.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling runs posted main-thread work; the sleep gives background recognition time to
            // progress.
            Thread.sleep(20);
        }
    }

    /** Picks the options-menu item with the title, as the user would. */
    static MenuItem choose(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                // Calls the handler before returning the item, so callers can also inspect it, for
                // example with isVisible.
                activity.onOptionsItemSelected(menu.getItem(i));
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static String text(ExtractResult activity) {
        return activity.resultEditText.getText().toString();
    }

    static void assertCopies(ExtractResult ocr, String text) {
        choose(ocr, "copy");
        ClipboardManager clipboard = (ClipboardManager) ocr.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must be the whole shown text.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void ocrOnAPageReadsTheCroppedPageThenCopiesSharesAndShowsTheImage() throws Exception {
        addPage(1000, "MORNING", "GARDEN");
        ExtractResult ocr = ocrOnFirstPage();
        CropImageSimple crop = crop(ocr);
        choose(crop, "done"); // left at its full frame
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        returnCrop(ocr, crop);

        // Recognition runs asynchronously, so wait until some text is shown.
        waitFor(() -> text(ocr).length() > 0);
        String text = text(ocr);
        // Both words read, and in top-to-bottom order.
        assertTrue(text, text.indexOf("MORNING") >= 0 && text.indexOf("MORNING") < text.indexOf("GARDEN"));
        assertCopies(ocr, text);

        choose(ocr, "share");
        // Share starts a chooser; the send intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(ocr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        choose(ocr, "image");
        Intent preview = shadowOf(ocr).getNextStartedActivity();
        assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("isfromocr", false));
        // Opening the image leaves the store pointing at the recognised page's timestamp.
        assertEquals(1000, DocumentStore.instance.pageTimestamp);
    }

    @Test
    public void ocrOfAllPagesReadsEveryPageInPageOrder() throws Exception {
        // 900 < 1000 though "Page_1000" sorts first by name
        addPage(1000, "YELLOW");
        // Page 900 must be read before page 1000.
        addPage(900, "WINTER");
        app.openDocument("Doc");
        app.select("OCR (All Pages)");
        MultiExtractResult ocr = AppDriver.launch(MultiExtractResult.class, app.nextStarted().intent).get();

        // Waits for the word of the last page, so the whole text has arrived.
        waitFor(() -> text(ocr).contains("YELLOW"));
        String text = text(ocr);
        assertTrue(text, text.indexOf("WINTER") >= 0 && text.indexOf("WINTER") < text.indexOf("YELLOW"));
        assertCopies(ocr, text);
        // The single-image item is hidden when every page was read.
        assertFalse(choose(ocr, "image").isVisible());
    }

    @Test
    public void cancellingTheCropClosesOcrWithNoText() throws Exception {
        addPage(1000, "MORNING");
        ExtractResult ocr = ocrOnFirstPage();
        CropImageSimple crop = crop(ocr);
        // Back cancels the crop.
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
        returnCrop(ocr, crop);
        // A cancelled crop closes the OCR screen before any recognition.
        assertTrue(ocr.isFinishing());
        assertEquals("", text(ocr));
    }

    @Test
    public void theCropKeepsOnlyThePartInsideTheFrame() throws Exception {
        addPage(1000, "MORNING", "GARDEN");
        CropImageSimple crop = crop(ocrOnFirstPage());
        // drag the bottom edge up to the middle of the shown page
        RectF shown = new RectF(0, 0, crop.image.getWidth(), crop.image.getHeight());
        // Maps the image bounds through the view's matrix to get where the page sits on screen.
        crop.touchImage.getImageMatrix().mapRect(shown);
        // The crop frame starts at the shown page's bottom edge, within 1 px.
        assertEquals(shown.bottom, crop.touchImage.bottomLeftPoint.y, 1);
        // Both bottom corners move up, keeping the edge straight.
        crop.touchImage.bottomLeftPoint.y = crop.touchImage.bottomRightPoint.y = shown.centerY();
        choose(crop, "done");
        // The crop writes its output to a file whose path is in the "temppath" extra.
        Bitmap cropped = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("temppath"));
        assertEquals(crop.image.getWidth(), cropped.getWidth(), 2);
        // Full width is kept and half the height, within 2 px.
        assertEquals(crop.image.getHeight() / 2, cropped.getHeight(), 2);
    }
}
