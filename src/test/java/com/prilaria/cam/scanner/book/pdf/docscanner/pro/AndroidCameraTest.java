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
import android.widget.ImageView;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidCameraTest.DeviceCamera.class, AndroidCameraTest.DeviceSurface.class})
public class AndroidCameraTest {

    /** The device's camera: the shot hands the JPEG callback the frame the lens "sees". */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static byte[] frame;
        @RealObject
        Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, null);
            jpeg.onPictureTaken(frame, real);
        }
    }

    /** The device's preview surface: a holder that has a surface. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return ReflectionHelpers.callConstructor(Surface.class);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    DocumentStore store;

    @Before
    public void setUp() {
        DocumentStore.instance = new DocumentStore();
        store = DocumentStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Left half red, right half blue. */
    static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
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

    /** As DocInboxFragment's add button: a new document name, a new page. */
    AndroidCamera startForNewDocument() {
        store.docName = "New Document 00";
        store.keepTimestamp = false;
        return start();
    }

    AndroidCamera start() {
        AndroidCamera camera = Robolectric.buildActivity(AndroidCamera.class,
                new Intent(RuntimeEnvironment.getApplication(), AndroidCamera.class)).setup().get();
        SurfaceView view = camera.findViewById(R.id.camerapreview);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        return camera;
    }

    /** Waits for the save task's onPostExecute. */
    static void settle(AndroidCamera camera) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (camera.processing && System.currentTimeMillis() < end);
        assertFalse(camera.processing);
    }

    /** The shutter button, the camera's focus ending, the shot, the save. */
    static void shoot(AndroidCamera camera, Bitmap scene) throws InterruptedException {
        DeviceCamera.frame = jpeg(scene);
        camera.findViewById(R.id.capture).performClick();
        ((ShadowCamera) shadowOf(camera.camera)).invokeAutoFocusCallback(true, camera.camera);
        settle(camera);
    }

    File page(String folder, long ts) {
        return new File(DocumentStore.baseDir + "/" + store.docName + "/" + folder + "/Page_" + ts + ".jpg");
    }

    static String count(AndroidCamera camera) {
        return ((TextView) camera.findViewById(R.id.count_of_images)).getText().toString();
    }

    static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void captureStoresUprightPagesWithShortSide1920AndCountsThem() throws Exception {
        AndroidCamera camera = startForNewDocument();
        shoot(camera, halves(400, 300));
        long first = store.pageTimestamp;
        assertEquals("1", count(camera));
        shoot(camera, halves(300, 400));
        long second = store.pageTimestamp;
        assertEquals("2", count(camera));

        assertEquals(2, page("Edited", first).getParentFile().list().length);
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertTrue(folder, page(folder, first).exists());
            assertTrue(folder, page(folder, second).exists());
        }
        // The landscape frame is turned a quarter clockwise: its left half (red) is now on top.
        Bitmap turned = BitmapFactory.decodeFile(page("Edited", first).getPath());
        assertEquals(1920, turned.getWidth());
        assertEquals(2560, turned.getHeight());
        assertTrue(Color.red(turned.getPixel(960, 100)) > 200);
        assertTrue(Color.blue(turned.getPixel(960, 2460)) > 200);
        // A portrait frame keeps its orientation.
        Bitmap kept = BitmapFactory.decodeFile(page("Original", second).getPath());
        assertEquals(1920, kept.getWidth());
        assertTrue(Color.red(kept.getPixel(100, 1280)) > 200);
        assertTrue(Color.blue(kept.getPixel(1820, 1280)) > 200);
    }

    @Test
    public void replaceOverwritesThePageItWasStartedFor() throws Exception {
        store.docName = "Doc";
        Bitmap green = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        store.setCurrentBitmap(green);
        store.saveToFolder("Original");
        store.saveToFolder("Edited");
        long ts = store.pageTimestamp;
        // As DocumentPreviewFragment's "Replace".
        store.keepTimestamp = true;
        store.setCurrentBitmap(BitmapFactory.decodeFile(page("Edited", ts).getPath()));
        AndroidCamera camera = start();

        shoot(camera, halves(300, 400));

        assertEquals(ts, store.pageTimestamp);
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertEquals(folder, 1, page(folder, ts).getParentFile().list().length);
        }
        Bitmap edited = BitmapFactory.decodeFile(page("Edited", ts).getPath());
        assertTrue(Color.red(edited.getPixel(100, 1280)) > 200);
        assertTrue(Color.green(edited.getPixel(100, 1280)) < 60);
    }

    @Test
    public void flashCyclesAndIsRememberedForTheNextStart() {
        AndroidCamera camera = startForNewDocument();
        ImageView flash = camera.findViewById(R.id.flash_option);
        assertEquals(R.drawable.flash_off, resId(flash));
        flash.performClick();
        assertEquals("on", camera.getSharedPreferences("Settings", 0).getString("flash", null));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, resId(flash));
        flash.performClick();
        assertEquals("off", camera.getSharedPreferences("Settings", 0).getString("flash", null));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.camera.getParameters().getFlashMode());
        flash.performClick();
        camera.onBackPressed();

        AndroidCamera next = start();
        assertEquals(R.drawable.flash_on, resId((ImageView) next.findViewById(R.id.flash_option)));
    }

    @Test
    public void flashAutoIsAppliedAtStartAndLeadsToOn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putString("flash", "auto").commit();
        AndroidCamera camera = startForNewDocument();
        ImageView flash = camera.findViewById(R.id.flash_option);
        assertEquals(R.drawable.flash_auto, resId(flash));
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.camera.getParameters().getFlashMode());
        assertEquals("on", camera.getSharedPreferences("Settings", 0).getString("flash", null));
    }

    @Test
    public void galleryPickIsAddedAsAPage() throws Exception {
        AndroidCamera camera = startForNewDocument();
        camera.findViewById(R.id.ic_galary).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(6, pick.requestCode);

        File picked = new File(camera.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(halves(600, 800)));
        }
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle(camera);

        assertEquals("1", count(camera));
        Bitmap page = BitmapFactory.decodeFile(page("Edited", store.pageTimestamp).getPath());
        assertEquals(1920, page.getWidth());
        assertEquals(2560, page.getHeight());
        assertTrue(page("Thumbnail", store.pageTimestamp).exists());
    }

    @Test
    public void galleryFileThatIsNoImageAddsNothing() throws Exception {
        AndroidCamera camera = startForNewDocument();
        camera.findViewById(R.id.ic_galary).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
        File picked = new File(camera.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("not an image".getBytes());
        }
        shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("failed to read file.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", count(camera));
        assertFalse(new File(DocumentStore.baseDir, store.docName).exists());
    }

    /** Taps the thumbnail and opens the review that the camera started (request 8). */
    static ImagePreview review(AndroidCamera camera, ShadowActivity.IntentForResult[] started) {
        camera.findViewById(R.id.img_sh).performClick();
        started[0] = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(ImagePreview.class.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(8, started[0].requestCode);
        return Robolectric.buildActivity(ImagePreview.class, started[0].intent).setup().get();
    }

    static void select(ImagePreview preview, String title) {
        RoboMenu menu = new RoboMenu(preview);
        preview.onCreateOptionsMenu(menu);
        preview.onOptionsItemSelected(menu.findMenuItem(title));
    }

    @Test
    public void reviewDeletesTheLastPageOrKeepsItWithDone() throws Exception {
        AndroidCamera camera = startForNewDocument();
        shoot(camera, halves(300, 400));
        long kept = store.pageTimestamp;
        shoot(camera, halves(300, 400));
        long last = store.pageTimestamp;
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];

        ImagePreview preview = review(camera, started);
        assertNotNull(((ImageView) preview.findViewById(R.id.actualimage)).getDrawable());
        select(preview, "delete");
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        for (String folder : new String[]{"Original", "Edited", "Thumbnail"}) {
            assertFalse(folder, page(folder, last).exists());
            assertTrue(folder, page(folder, kept).exists());
        }
        shadowOf(camera).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        assertEquals("1", count(camera));
        // The deleted page can't be reviewed again.
        camera.findViewById(R.id.img_sh).performClick();
        assertNull(shadowOf(camera).getNextStartedActivityForResult());

        shoot(camera, halves(300, 400));
        long again = store.pageTimestamp;
        preview = review(camera, started);
        select(preview, "done");
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        shadowOf(camera).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        assertEquals("2", count(camera));
        assertTrue(page("Edited", again).exists());
    }

    @Test
    public void reviewFromOcrOffersNoDelete() {
        RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
        ImagePreview preview = Robolectric.buildActivity(ImagePreview.class,
                new Intent(RuntimeEnvironment.getApplication(), ImagePreview.class).putExtra("isfromocr", true)).setup().get();
        preview.onCreateOptionsMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("done", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void leavingReturnsOkToTheCallerWithThePagesStored() throws Exception {
        AndroidCamera camera = startForNewDocument();
        shoot(camera, halves(300, 400));
        Camera device = camera.camera;

        camera.onBackPressed();

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(((ShadowCamera) shadowOf(device)).isReleased());
        assertEquals(1, new File(DocumentStore.baseDir, "New Document 00/Thumbnail").list().length);
    }
}
