/*
 * Checks how the page store names the files it writes for document "Doc". Each new page gets its
 * own timestamp, which its Original, Edited and Thumbnail copies all share. With keepTimestamp
 * set, a save reuses the timestamp and replaces that page. Swapping two page names swaps their
 * files in all three folders. Each test gets a new store; addPage saves a solid bitmap to Original
 * and then Edited, and page and centre find and sample the written files.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocumentStoreTest {

    DocumentStore store;

    @Before
    public void setUp() {
        // Sets the static instance to a new object before getInstance runs, so no test sees pages
        // or flags left by an earlier one.
        DocumentStore.instance = new DocumentStore();
        store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
        store.docName = "Doc";
        // Off by default, so each addPage starts a new page; only keepTimestampOverwritesThatPage
        // turns it on.
        store.keepTimestamp = false;
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        // Every pixel gets the colour, so a sample from anywhere in the file shows it.
        bitmap.eraseColor(color);
        return bitmap;
    }

    File page(String folder, long ts) {
        // For example, folder Edited and ts 1000 give baseDir/Doc/Edited/Page_1000.jpg.
        return new File(DocumentStore.baseDir + "/Doc/" + folder + "/Page_" + ts + ".jpg");
    }

    int centre(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // The files are JPEGs, so callers test one channel against a threshold such as > 200
        // rather than for an exact colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    long addPage(int color) {
        store.setCurrentBitmap(solid(color));
        // Only Original and Edited are saved here, yet the first test also expects a Thumbnail
        // file under the same timestamp.
        store.saveToFolder("Original");
        store.saveToFolder("Edited");
        return store.pageTimestamp;
    }

    @Test
    public void newPageGetsNewTimestampSharedByItsThreeCopies() {
        long first = addPage(Color.RED);
        long second = addPage(Color.BLUE);
        assertNotEquals(first, second);
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertTrue(folder, page(folder, first).exists());
            assertTrue(folder, page(folder, second).exists());
        }
        // The first page's Edited copy still holds red after the second page was added.
        assertTrue(Color.red(centre(page("Edited", first))) > 200);
    }

    @Test
    public void keepTimestampOverwritesThatPage() {
        long ts = addPage(Color.RED);
        store.keepTimestamp = true;
        assertEquals(ts, addPage(Color.BLUE));
        // Reusing the timestamp leaves one file in Edited, not two.
        assertEquals(1, page("Edited", ts).getParentFile().list().length);
        assertTrue(Color.blue(centre(page("Edited", ts))) > 200);
    }

    @Test
    public void swapPageNamesSwapsInAllThreeFolders() {
        long red = addPage(Color.RED);
        long blue = addPage(Color.BLUE);
        // Takes file names, not timestamps.
        store.swapPageNames("Page_" + red + ".jpg", "Page_" + blue + ".jpg");
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertTrue(folder, Color.blue(centre(page(folder, red))) > 200);
            assertTrue(folder, Color.red(centre(page(folder, blue))) > 200);
        }
    }
}
