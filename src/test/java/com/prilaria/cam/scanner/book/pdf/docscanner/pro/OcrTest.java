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

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Issue 7: OCR of a page (with its crop step) and of all pages, on pages drawn with printed words. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    DocumentStore store;

    @Before
    public void setUp() {
        Iconify.with(new MaterialModule());
        store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
        store.docName = "OcrDoc" + System.nanoTime();
        store.keepTimestamp = true;
    }

    /** Saves a white page with the words in large black print, one line each, as the store does. */
    long addPage(long timestamp, String... lines) {
        Bitmap page = Bitmap.createBitmap(1000, 150 + 220 * lines.length, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(100);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Canvas canvas = new Canvas(page);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 80, 180 + 220 * i, paint);
        }
        store.pageTimestamp = timestamp;
        store.setCurrentBitmap(page);
        store.saveToFolder("Edited");
        return timestamp;
    }

    /** What DocumentPreviewFragment's "OCR" sends for a page. */
    Intent ocrIntent(long timestamp) {
        store.pageTimestamp = timestamp;
        return new Intent(RuntimeEnvironment.getApplication(), ExtractResult.class)
                .putExtra("image-path", DocumentStore.baseDir + "/" + store.docName + "/Edited/Page_" + timestamp + ".jpg");
    }

    /** Runs posted work and the recognition tasks until the condition holds (bounded). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Picks the options-menu item with the title, as the user would. */
    static MenuItem choose(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static String text(ExtractResult activity) {
        return activity.resultEditText.getText().toString();
    }

    @Test
    public void ocrOnPageReadsCroppedPageThenCopiesSharesAndShowsImage() throws Exception {
        long page = addPage(1000, "MORNING", "GARDEN");
        ExtractResult ocr = Robolectric.buildActivity(ExtractResult.class, ocrIntent(page)).setup().get();
        Intent cropRequest = shadowOf(ocr).getNextStartedActivityForResult().intent;
        assertEquals(CropImageSimple.class.getName(), cropRequest.getComponent().getClassName());

        // the crop step, left at its full frame
        CropImageSimple crop = Robolectric.buildActivity(CropImageSimple.class, cropRequest).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        choose(crop, "done");
        ShadowActivity cropShadow = shadowOf(crop);
        assertEquals(Activity.RESULT_OK, cropShadow.getResultCode());
        shadowOf(ocr).receiveResult(cropRequest, cropShadow.getResultCode(), cropShadow.getResultIntent());

        waitFor(() -> text(ocr).length() > 0);
        String text = text(ocr);
        assertTrue(text, text.indexOf("MORNING") >= 0 && text.indexOf("MORNING") < text.indexOf("GARDEN"));

        choose(ocr, "copy");
        ClipboardManager clipboard = (ClipboardManager) ocr.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        choose(ocr, "share");
        Intent chooser = shadowOf(ocr).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        choose(ocr, "image");
        Intent preview = shadowOf(ocr).getNextStartedActivity();
        assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("isfromocr", false));
        assertEquals(page, DocumentStore.instance.pageTimestamp);
    }

    @Test
    public void ocrAllPagesReadsEveryPageInPageOrder() throws Exception {
        // saved out of order; 900 < 1000 though "Page_1000" sorts first by name
        addPage(1000, "YELLOW");
        addPage(900, "WINTER");
        MultiExtractResult ocr = Robolectric.buildActivity(MultiExtractResult.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiExtractResult.class)).setup().get();

        waitFor(() -> text(ocr).contains("YELLOW"));
        String text = text(ocr);
        assertTrue(text, text.indexOf("WINTER") >= 0 && text.indexOf("WINTER") < text.indexOf("YELLOW"));
        choose(ocr, "copy");
        ClipboardManager clipboard = (ClipboardManager) ocr.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(choose(ocr, "image").isVisible());
    }

    @Test
    public void cancellingTheCropClosesOcrWithNoText() {
        ExtractResult ocr = Robolectric.buildActivity(ExtractResult.class, ocrIntent(addPage(1000, "MORNING"))).setup().get();
        Intent cropRequest = shadowOf(ocr).getNextStartedActivityForResult().intent;
        CropImageSimple crop = Robolectric.buildActivity(CropImageSimple.class, cropRequest).setup().get();
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
        shadowOf(ocr).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(ocr.isFinishing());
        assertEquals("", text(ocr));
    }

    @Test
    public void cropKeepsOnlyThePartInsideTheFrame() {
        long page = addPage(1000, "MORNING", "GARDEN");
        Intent cropRequest = new Intent().putExtra("image-path", ocrIntent(page).getStringExtra("image-path"));
        CropImageSimple crop = Robolectric.buildActivity(CropImageSimple.class, cropRequest).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // drag the bottom edge up to the middle of the shown page
        RectF shown = new RectF(0, 0, crop.image.getWidth(), crop.image.getHeight());
        crop.touchImage.getImageMatrix().mapRect(shown);
        assertEquals(shown.bottom, crop.touchImage.bottomLeftPoint.y, 1);
        crop.touchImage.bottomLeftPoint.y = crop.touchImage.bottomRightPoint.y = shown.centerY();
        choose(crop, "done");
        Bitmap cropped = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("temppath"));
        assertEquals(crop.image.getWidth(), cropped.getWidth(), 2);
        assertEquals(crop.image.getHeight() / 2, cropped.getHeight(), 2);
    }
}
