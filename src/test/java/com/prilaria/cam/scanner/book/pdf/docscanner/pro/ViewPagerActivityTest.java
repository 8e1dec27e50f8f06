/*
 * Writes three one-colour thumbnails into the "Pages" document's Thumbnail folder and checks that
 * ViewPagerActivity pages through them in ascending order of the timestamp in their names. For
 * each page it compares the centre pixel of the shown bitmap with the expected colour.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    @Test
    public void pagesThroughTheDocumentsThumbnailsOldestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DocumentStore store = DocumentStore.getInstance(app);
        store.docName = "Pages";
        File thumbnails = new File(DocumentStore.baseDir + "/Pages/Thumbnail");
        thumbnails.mkdirs();
        // written newest first, so the order shown comes from the timestamps
        int[] colours = {Color.BLUE, Color.GREEN, Color.RED};
        // Blue gets 1300, green 1200 and red 1100, so in ascending timestamp order the pages are
        // red, green, blue, as expected below.
        long[] timestamps = {1300, 1200, 1100};
        for (int i = 0; i < 3; i++) {
            Bitmap b = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            b.eraseColor(colours[i]);
            try (OutputStream out = new FileOutputStream(new File(thumbnails, "Page_" + timestamps[i] + ".jpg"))) {
                b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }

        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viwpager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] expected = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Moving to each page and idling lets the pager create that page's fragment;
            // instantiateItem then hands back the fragment for position i.
            pager.setCurrentItem(i, false);
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            ImagePreviewFragment page = (ImagePreviewFragment) pager.getAdapter().instantiateItem(pager, i);
            Bitmap shown = ((BitmapDrawable) ((ImageView) page.getView().findViewById(R.id.preview_image)).getDrawable()).getBitmap();
            // (15, 20) is the centre of the 30x40 bitmap. The tolerance of 8 per channel allows
            // for JPEG loss even at quality 100.
            int pixel = shown.getPixel(15, 20);
            assertEquals(Color.red(expected[i]), Color.red(pixel), 8);
            assertEquals(Color.green(expected[i]), Color.green(pixel), 8);
            assertEquals(Color.blue(expected[i]), Color.blue(pixel), 8);
        }
    }
}
