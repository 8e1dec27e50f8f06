/*
 * Robolectric tests that drive the camera screen through the app itself. AppDriver opens screens
 * and delivers results, and DocumentStore holds the current document name and the last page
 * timestamp. Two shadows replace the camera and SurfaceView behaviour: DeviceCamera returns a
 * chosen JPEG as the shot and can be made to throw, and DeviceSurface supplies a surface. Each
 * test starts the camera from an intent the app sent, shoots or picks images, waits for the save
 * task with settle(), and then checks files, counters, menus and returned results.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The camera, started from the list's add button or a page's "Replace", and its page review. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidCameraTest.DeviceCamera.class, AndroidCameraTest.DeviceSurface.class})
public class AndroidCameraTest {

    /** The device's camera: the shot hands the JPEG callback the frame the lens "sees"; it may refuse the surface or focus. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The JPEG that the next takePicture hands back; shoot() sets it before each tap.
         */
        static byte[] frame;
        /**
         * When set, setPreviewDisplay or autoFocus throws; these are static, so setUp clears them.
         */
        static boolean refuseSurface, refuseFocus;
        @RealObject
        Camera real;

        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            if (refuseSurface) throw new RuntimeException("surface refused");
            super.setPreviewDisplay(holder);
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            if (refuseFocus) throw new RuntimeException("autoFocus failed");
            super.autoFocus(callback);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Passes the shutter and raw callbacks to super, then calls the JPEG callback here at
            // once with frame.
            super.takePicture(shutter, raw, null);
            jpeg.onPictureTaken(frame, real);
        }
    }

    /** The device's preview surface: a holder that has a surface. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        /**
         * One holder per view, so the callbacks the camera registers are the ones startCamera()
         * fires.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                // Builds a Surface through its no-argument constructor, so the holder reports a
                // surface.
                return ReflectionHelpers.callConstructor(Surface.class);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    AppDriver app;
    DocumentStore store;
    /** The camera start the app asked for last. */
    ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        // Static flags outlive a test, so each test begins with a camera that works.
        DeviceCamera.refuseSurface = DeviceCamera.refuseFocus = false;
        // A fresh store for each test, so the first add yields the first default name.
        DocumentStore.instance = new DocumentStore();
        app = new AppDriver();
        store = DocumentStore.instance;
    }

    /** Left half red, right half blue. */
    static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns from width/2 onward are painted blue; with an odd width the blue half is one
        // column wider.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Taps an add button (the list's or a document's) and starts the camera it asked for. */
    AndroidCamera add(View screen) {
        screen.findViewById(R.id.fabBtn).performClick();
        return startCamera();
    }

    /** Starts the camera with the intent the app sent, and gives it its preview surface. */
    AndroidCamera startCamera() {
        // The intent the add button started; leave() also needs it to return the result to the
        // right screen.
        started = app.nextStarted();
        AndroidCamera camera = AppDriver.launch(AndroidCamera.class, started.intent).get();
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.camerapreview)).getHolder();
        // Fires the surface callbacks by hand, as a device does once the preview exists, with a
        // 480x800 size.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        return camera;
    }

    /** Back on the camera, and its result handed to the screen that started it. */
    void leave(AndroidCamera camera) {
        camera.onBackPressed();
        app.returnResult(started, camera);
    }

    /** Waits for the save task's onPostExecute. */
    static void settle(AndroidCamera camera) throws InterruptedException {
        // Polls for up to 30 seconds, idling the main looper each round so onPostExecute can run
        // and clear processing.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (camera.processing && System.currentTimeMillis() < end);
        // Fails the test if the save is still running at the deadline.
        assertFalse(camera.processing);
    }

    /** The shutter button, the camera's focus ending, the shot, the save. */
    static void shoot(AndroidCamera camera, Bitmap scene) throws InterruptedException {
        DeviceCamera.frame = jpeg(scene);
        // The tap starts focusing; reporting success through the focus callback lets the shot go
        // ahead.
        camera.findViewById(R.id.capture).performClick();
        ((ShadowCamera) shadowOf(camera.camera)).invokeAutoFocusCallback(true, camera.camera);
        settle(camera);
    }

    File page(String folder, long ts) {
        // Path of one page's file in the given folder of the current document.
        return AppDriver.page(store.docName, folder, ts);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int resId(ImageView view) {
        // The resource the drawable was created from, used to check which flash icon is showing.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void captureStoresUprightPagesWithShortSide1920AndCountsThem() throws Exception {
        AndroidCamera camera = add(app.list().getView());
        // Adding from the list creates a new document with the first default name.
        assertEquals("New Document 00", store.docName);
        shoot(camera, halves(400, 300));
        // pageTimestamp is read after each shot to locate that page's files.
        long first = store.pageTimestamp;
        assertEquals("1", text(camera.getWindow().getDecorView(), R.id.count_of_images));
        shoot(camera, halves(300, 400));
        long second = store.pageTimestamp;
        assertEquals("2", text(camera.getWindow().getDecorView(), R.id.count_of_images));

        // The document's Edited folder holds exactly the two pages taken.
        assertEquals(2, page("Edited", first).getParentFile().list().length);
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertTrue(folder, page(folder, first).exists());
            assertTrue(folder, page(folder, second).exists());
        }
        // The landscape frame is turned a quarter clockwise: its left half (red) is now on top.
        Bitmap turned = BitmapFactory.decodeFile(page("Edited", first).getPath());
        // The 400x300 frame becomes portrait with a short side of 1920, which makes it 1920 wide
        // and 1920 * 4 / 3 = 2560 tall.
        assertEquals(1920, turned.getWidth());
        assertEquals(2560, turned.getHeight());
        // Samples near the top and bottom centre; the thresholds allow for JPEG loss.
        assertTrue(Color.red(turned.getPixel(960, 100)) > 200);
        assertTrue(Color.blue(turned.getPixel(960, 2460)) > 200);
        // A portrait frame keeps its orientation.
        Bitmap kept = BitmapFactory.decodeFile(page("Original", second).getPath());
        assertEquals(1920, kept.getWidth());
        // x = 100 lies in the red left half and x = 1820 in the blue right half of the 1920-wide
        // page.
        assertTrue(Color.red(kept.getPixel(100, 1280)) > 200);
        assertTrue(Color.blue(kept.getPixel(1820, 1280)) > 200);
    }

    @Test
    public void replaceOverwritesThePageItWasStartedFor() throws Exception {
        Bitmap green = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // An existing, all-green page of "Doc" at timestamp 1000.
        AppDriver.writePage("Doc", 1000, green, green);
        DocumentPreviewFragment document = app.openDocument("Doc");
        // Opening the page's menu and choosing Replace starts the camera for that page.
        app.tapPage(document, 0);
        app.select("Replace");
        AndroidCamera camera = startCamera();

        shoot(camera, halves(300, 400));

        // The replaced page keeps its timestamp rather than getting a new one.
        assertEquals(1000, store.pageTimestamp);
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            // Still one file per folder, so the old page was overwritten rather than added to.
            assertEquals(folder, 1, page(folder, 1000).getParentFile().list().length);
        }
        Bitmap edited = BitmapFactory.decodeFile(page("Edited", 1000).getPath());
        // Red from the new shot where the green used to be.
        assertTrue(Color.red(edited.getPixel(100, 1280)) > 200);
        assertTrue(Color.green(edited.getPixel(100, 1280)) < 60);
    }

    @Test
    public void flashCyclesAndIsRememberedForTheNextStart() {
        // Saved before the camera starts, so the first screen opens on auto.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putString("flash", "auto").commit();
        AndroidCamera camera = add(app.list().getView());
        ImageView flash = camera.findViewById(R.id.flash_option);
        assertEquals(R.drawable.flash_auto, resId(flash));
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.camera.getParameters().getFlashMode());
        // auto -> on -> off -> on (a torch while previewing)
        String[][] steps = {{"on", Camera.Parameters.FLASH_MODE_ON}, {"off", Camera.Parameters.FLASH_MODE_OFF},
                {"on", Camera.Parameters.FLASH_MODE_TORCH}};
        // Each tap moves to the next mode, stores it under "flash" and sets it on the camera; in
        // the third step "on" maps to torch.
        for (String[] step : steps) {
            flash.performClick();
            assertEquals(step[0], camera.getSharedPreferences("Settings", 0).getString("flash", null));
            assertEquals(step[1], camera.camera.getParameters().getFlashMode());
            assertEquals(step[0].equals("on") ? R.drawable.flash_on : R.drawable.flash_off, resId(flash));
        }
        leave(camera);

        AndroidCamera next = add(app.list().getView());
        // A new camera reads the mode stored last, which is on.
        assertEquals(R.drawable.flash_on, resId((ImageView) next.findViewById(R.id.flash_option)));
    }

    /** Taps the gallery button and returns the file as the picker does (request 6). */
    static void pick(AndroidCamera camera, String name, byte[] content) throws Exception {
        // The gallery result is expected under request code 6.
        camera.findViewById(R.id.ic_galary).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(6, pick.requestCode);
        // Written to the camera's cache folder and returned as a file Uri, the way a picker's
        // result arrives.
        File picked = new File(camera.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(content);
        }
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle(camera);
    }

    @Test
    public void galleryPickIsAddedAsAPageAndAFileThatIsNoImageAddsNothing() throws Exception {
        AndroidCamera camera = add(app.list().getView());
        View screen = camera.getWindow().getDecorView();

        pick(camera, "notes.txt", "not an image".getBytes());
        // Unreadable content gives a toast, adds no page and creates no document folder.
        assertEquals("failed to read file.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(screen, R.id.count_of_images));
        assertFalse(new File(DocumentStore.baseDir, store.docName).exists());

        pick(camera, "picked.jpg", jpeg(halves(600, 800)));
        // The 600x800 image is scaled to a short side of 1920, giving 1920x2560.
        assertEquals("1", text(screen, R.id.count_of_images));
        Bitmap page = BitmapFactory.decodeFile(page("Edited", store.pageTimestamp).getPath());
        assertEquals(1920, page.getWidth());
        assertEquals(2560, page.getHeight());
        assertTrue(page("Thumbnail", store.pageTimestamp).exists());
    }

    @Test
    public void aGalleryPickCanBeReviewed() throws Exception {
        AndroidCamera camera = add(app.list().getView());
        pick(camera, "picked.jpg", jpeg(halves(600, 800)));
        // The array receives the started review intent, which this test does not use further.
        ImagePreview preview = review(camera, new ShadowActivity.IntentForResult[1]);
        assertNotNull(((ImageView) preview.findViewById(R.id.actualimage)).getDrawable());
    }

    /** Taps the thumbnail and opens the review that the camera started (request 8). */
    static ImagePreview review(AndroidCamera camera, ShadowActivity.IntentForResult[] started) {
        // Tapping the thumbnail opens the review of the last page, under request code 8.
        camera.findViewById(R.id.img_sh).performClick();
        started[0] = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(8, started[0].requestCode);
        return AppDriver.launch(ImagePreview.class, started[0].intent).get();
    }

    static void select(ImagePreview preview, String title) {
        // Builds the options menu as the activity would, then selects the item with that title.
        RoboMenu menu = new RoboMenu(preview);
        preview.onCreateOptionsMenu(menu);
        preview.onOptionsItemSelected(menu.findMenuItem(title));
    }

    @Test
    public void reviewDeletesTheLastPageOrKeepsItWithDone() throws Exception {
        AndroidCamera camera = add(app.list().getView());
        View screen = camera.getWindow().getDecorView();
        shoot(camera, halves(300, 400));
        long kept = store.pageTimestamp;
        shoot(camera, halves(300, 400));
        long last = store.pageTimestamp;
        ShadowActivity.IntentForResult[] review = new ShadowActivity.IntentForResult[1];

        ImagePreview preview = review(camera, review);
        assertNotNull(((ImageView) preview.findViewById(R.id.actualimage)).getDrawable());
        // "delete" removes the page shown, the last one, from all three folders and finishes the
        // review.
        select(preview, "delete");
        assertTrue(preview.isFinishing());
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertFalse(folder, page(folder, last).exists());
            assertTrue(folder, page(folder, kept).exists());
        }
        // Hands the review's result back to the camera, which updates its page count.
        shadowOf(camera).receiveResult(review[0].intent, shadowOf(preview).getResultCode(), null);
        assertEquals("1", text(screen, R.id.count_of_images));
        // The deleted page can't be reviewed again.
        camera.findViewById(R.id.img_sh).performClick();
        assertNull(shadowOf(camera).getNextStartedActivityForResult());

        shoot(camera, halves(300, 400));
        long again = store.pageTimestamp;
        preview = review(camera, review);
        // "done" keeps the page, so the count rises to 2.
        select(preview, "done");
        assertTrue(preview.isFinishing());
        shadowOf(camera).receiveResult(review[0].intent, shadowOf(preview).getResultCode(), null);
        assertEquals("2", text(screen, R.id.count_of_images));
        assertTrue(page("Edited", again).exists());
    }

    @Test
    public void reviewFromOcrOffersNoDelete() {
        // As ExtractResult starts it.
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        ImagePreview preview = Robolectric.buildActivity(ImagePreview.class,
                new Intent(RuntimeEnvironment.getApplication(), ImagePreview.class).putExtra("isfromocr", true)).setup().get();
        // With isfromocr set, the menu is built without delete.
        preview.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("done", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void leavingReturnsToTheCallerWhichShowsTheNewPages() throws Exception {
        AndroidCamera camera = add(app.list().getView());
        shoot(camera, halves(300, 400));
        // Kept before leaving, so the release of the camera can be checked afterwards.
        Camera device = camera.camera;
        leave(camera);

        assertTrue(camera.isFinishing());
        assertTrue(((ShadowCamera) shadowOf(device)).isReleased());
        DocInboxFragment list = app.list();
        // The returned result makes the list reload, now showing the new document with one page.
        assertEquals(1, list.listView.getAdapter().getCount());
        View row = list.listView.getAdapter().getView(0, null, list.listView);
        assertEquals("New Document 00", text(row, R.id.docname));
        assertEquals("1 Page", text(row, R.id.no_of_pages));

        // The document's own add button: its page list shows the new page on return.
        DocumentPreviewFragment document = app.openDocument("New Document 00");
        camera = add(document.getView());
        shoot(camera, halves(300, 400));
        leave(camera);
        ListView pages = document.pageListView;
        // The document's page list reloads on return, with pages numbered from 1.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("2", text(pages.getAdapter().getView(1, null, pages), R.id.pageno));
    }

    @Test
    public void aSurfaceTheCameraRefusesLeavesTheScreenOpenWithoutACamera() {
        // setPreviewDisplay throws; the screen stays open with no camera and shows the exception's
        // message as a toast.
        DeviceCamera.refuseSurface = true;
        AndroidCamera camera = add(app.list().getView());
        assertNull(camera.camera);
        assertEquals("surface refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedFocusStillTakesThePicture() throws Exception {
        // autoFocus throws and no focus callback is invoked, yet the tap still saves a page.
        DeviceCamera.refuseFocus = true;
        AndroidCamera camera = add(app.list().getView());
        DeviceCamera.frame = jpeg(halves(300, 400));
        camera.findViewById(R.id.capture).performClick();
        settle(camera);
        assertEquals("1", text(camera.getWindow().getDecorView(), R.id.count_of_images));
    }
}
