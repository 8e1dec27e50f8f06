/*
 * Runs a document-capture screen that shows a live camera preview, focuses on tap, takes pictures
 * or imports one from the gallery, and hands each page bitmap to DocumentStore. The SurfaceHolder
 * callbacks drive the camera's lifecycle: surfaceCreated opens it, surfaceChanged attaches the
 * preview, applies the stored flash setting and the chosen sizes, then starts the preview, and
 * surfaceDestroyed releases it. Capturing sets captureRequested on the shared focus callback, so
 * the shot fires once focusing ends, or at once when autofocus is unsupported. Each camera or
 * gallery bitmap is scaled and stored, then ImageSaveTask saves it in the background with the
 * controls disabled, restores them and raises the page count.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AndroidCamera extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Static, so the count survives across instances; it grows by one for each onCreate run in
     * landscape orientation.
     */
    public static int landscapeCount = 0;
    private ImageView focusIndicator;
    Camera camera;
    boolean previewRunning = false;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * True once preview and picture sizes are chosen; startPreview does nothing until then. It is
     * reset before the gallery or review screen is opened, so the next surfaceChanged picks the
     * sizes again.
     */
    private boolean sizesConfigured = false;
    private View.OnClickListener captureListener = null;
    final int galleryRequestCode = 6;
    /**
     * Holds 0 (idle), 1 or 2 (focusing), 3 (focused) or 4 (failed); updateFocusIndicator turns
     * these into drawables.
     */
    private int focusState = 0;
    PointF focusPoint = new PointF();
    final int statusIdle = 0;
    final int statusActive = 1;
    final int statusDone = 2;

    int rotation = 0;
    float zoomValue = 0.0f;
    int captureMode = 2;

    Camera.Size previewSize = null;
    Camera.Size pictureSize = null;

    Camera.PictureCallback rawCallback = null;
    Camera.PictureCallback jpegCallback = null;
    Camera.ShutterCallback shutterCallback = null;
    View.OnClickListener previewClickListener = null;
    Context activityContext = null;
    /**
     * Pages saved in this session: finishTask adds one, and a RESULT_OK from the review screen
     * removes one.
     */
    int imageCount = 0;
    LinearLayout progressLayout = null;
    /**
     * Set once a bitmap has been passed to DocumentStore; the thumbnail only opens the review
     * screen while this is true.
     */
    boolean imageAdded = false;

    CaptureFocusCallback autoFocusCallback = new CaptureFocusCallback();
    /**
     * True while ImageSaveTask runs, from onPreExecute to finishTask; it blocks opening the review
     * screen mid-save.
     */
    boolean processing = false;

    /**
     * The one autofocus callback, used for plain focus taps and for captures; captureRequested
     * tells the two apart.
     */
    class CaptureFocusCallback implements Camera.AutoFocusCallback {
        boolean captureRequested = false;

        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            // The picture is taken whether or not focusing succeeded, and the flag is cleared so
            // later focus-only taps do not capture.
            if (captureRequested && (camera != null)) {
                camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                captureRequested = false;
            }
            if (success) {
                focusState = 3;
            } else {
                focusState = 4;
            }
            updateFocusIndicator();
        }
    }


    /**
     * Upscales as well as downscales. Example: 3000x4000 is narrower than tall, so the width
     * becomes 1920 and the height (1920/3000)*4000 = 2560; 4000x3000 gives 2560x1920.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        // Scale the bitmap so that its shorter side is 1920 pixels.
        Bitmap scaledBitmap;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1920,
                    (int) ((1920 / (double) bitmap.getWidth()) * bitmap.getHeight()), true);
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) ((1920 / (double) bitmap.getHeight()) * bitmap.getWidth()), 1920, true);
        }
        return scaledBitmap;
    }

    /**
     * The width and height arguments are not read; sizes come from chooseSize and the screen
     * metrics instead.
     */
    private void configurePreview(int width, int height) {
        if (camera != null && surfaceHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Throwable t) {
                Log.e("llback", "Exception in setPreviewDisplay()", t);
                Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
                // Releasing and nulling the camera makes the following startPreview skip its work,
                // and later handlers that check for null.
                camera.release();
                camera = null;
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0) {
                // The stored flash choice defaults to "off"; the toggle icon is synced here to
                // match it each time the surface changes.
                String option = getSharedPreferences("Settings", 0).getString("flash", "off");
                String flashMode = null;
                ImageView toggle = (ImageView) findViewById(R.id.flash_option);
                if (option.equals("auto")) {
                    flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                    toggle.setImageResource(R.drawable.flash_auto);
                } else if (option.equals("on")) {
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                    toggle.setImageResource(R.drawable.flash_on);
                } else if (option.equals("off")) {
                    flashMode = Camera.Parameters.FLASH_MODE_OFF;
                    toggle.setImageResource(R.drawable.flash_off);
                }
                // flashMode stays null for an unknown setting. contains(null) is then false, so no
                // flash mode is applied.
                if (parameters.getSupportedFlashModes().contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                    applyParameters(parameters);
                }
            } else {
                // When the camera reports no flash modes, the toptabs view is hidden.
                findViewById(R.id.toptabs).setVisibility(View.GONE);
            }

            // Sizes are chosen only once per sizesConfigured cycle and only on API level 8 or
            // later; on older levels sizesConfigured stays false, so startPreview never starts the
            // preview.
            if (!sizesConfigured &&
                    Build.VERSION.SDK_INT >= 8) {
                previewSize = chooseSize(parameters.getSupportedPreviewSizes());
                pictureSize = chooseSize(parameters.getSupportedPictureSizes());

                // chooseSize returns null for an empty size list, in which case the camera keeps
                // its current size.
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }
                if (pictureSize != null) {
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                }
                // A single setParameters call applies both sizes, plus the flash mode already set
                // on the same object.
                applyParameters(parameters);
                sizesConfigured = true;
            }
        }
    }

    /**
     * setParameters throws a RuntimeException for values the camera rejects; it is caught here, so
     * a rejected change is logged and the camera keeps its previous settings.
     */
    private void applyParameters(Camera.Parameters parameters) {
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFocusIndicator() {
        if (focusIndicator != null) {
            if (focusState == 1 || focusState == 2) {
                focusIndicator.setImageResource(R.drawable.focus_focusing);
            } else if (focusState == 3) {
                focusIndicator.setImageResource(R.drawable.focus_focused);
            } else if (focusState == 4) {
                focusIndicator.setImageResource(R.drawable.focus_focus_failed);
            } else {
                focusIndicator.setImageResource(R.drawable.focus_focusing);
            }
        }
    }

    private void startPreview() {
        try {
            // The preview starts only after configurePreview has chosen sizes and the camera is
            // open.
            if (sizesConfigured && camera != null) {
                camera.startPreview();
                previewRunning = true;
            }

        } catch (RuntimeException e) {
            // A RuntimeException here means the camera cannot preview, so the screen is closed.
            Toast.makeText(getApplicationContext(), "Document scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device..", Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetFocusState() {
        focusState = 0;
        updateFocusIndicator();
    }

    /*
     * Picks the size whose aspect ratio is within 0.2 of the screen's and whose
     * height is closest to the screen height. If none matches the ratio, the
     * size with the closest height is taken.
     */
    public Camera.Size chooseSize(List<Camera.Size> supportedSizes) {
        // Example: a 1920x1080 screen gives a target of 1.778. Sizes 1920x1080 (ratio 1.778,
        // height gap 0) and 1280x720 (1.778, gap 360) both pass, 640x480 (1.333) is skipped, and
        // 1920x1080 wins.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) screenWidth / screenHeight;
        double minDiff = Double.MAX_VALUE;
        Camera.Size optimalSize = null;
        for (Camera.Size size : supportedSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // The comparison is strict, so between sizes with equal height gaps the earlier one in
            // the list is kept.
            if (Math.abs(size.height - screenHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - screenHeight);
            }
        }

        // Fallback when no size is within the ratio tolerance; an empty list still returns null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedSizes) {
                if (Math.abs(size.height - screenHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - screenHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Marks focusing and starts autofocus when FOCUS_MODE_AUTO is supported; the callback then
     * takes the picture if one was requested. The cast below requires a CaptureFocusCallback,
     * which is what the calls here pass.
     */
    public void focusAndCapture(Camera.AutoFocusCallback callback) {
        if (camera != null) {
            focusState = 1;
            updateFocusIndicator();
            Camera.Parameters params = camera.getParameters();
            List<String> fmodes = params.getSupportedFocusModes();
            // Without auto-focus support the indicator stays at state 1 and any requested capture
            // is taken at once.
            if (fmodes != null && fmodes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                try {
                    camera.autoFocus(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Focusing has ended without success, so a requested capture still happens.
                    callback.onAutoFocus(false, camera);
                }
            } else if (((CaptureFocusCallback) callback).captureRequested) {
                camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                ((CaptureFocusCallback) callback).captureRequested = false;
            }
        }
    }

    /**
     * Called from ImageSaveTask's worker thread; it writes the current document into both the
     * "Original" and "Edited" folders.
     */
    public void savePage() {
        DocumentStore.instance.saveToFolder("Original");
        DocumentStore.instance.saveToFolder("Edited");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are passed straight to the superclass with no local
        // handling.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == galleryRequestCode) {
                if (data == null) {
                    return;
                }
                InputStream inputStream = null;
                Bitmap bitmap = null;
                try {
                    // A failed read is caught and leaves bitmap null, which leads to the "failed
                    // to read file." message below.
                    inputStream = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;
                    // The picked image is written to temp.png and decoded again from that file
                    // before scaling and storing.
                    String imagepath = DocumentStore.getInstance(getApplicationContext()).saveBitmap(bitmap, "temp.png").getAbsolutePath();
                    Bitmap decodedBitmap = null;
                    Bitmap scaledPreviewBitmap = null;
                    try {
                        decodedBitmap = BitmapFactory.decodeFile(imagepath);
                        scaledPreviewBitmap = scaleBitmap(decodedBitmap);
                        DocumentStore.getInstance(getApplicationContext()).setCurrentBitmap(scaledPreviewBitmap);
                        imageAdded = true;
                        ImageView preview = (ImageView) findViewById(R.id.img_sh);
                        preview.setImageBitmap(scaledPreviewBitmap);
                        Toast.makeText(this, "Image added from gallary", Toast.LENGTH_SHORT).show();
                        // Gallery images are scaled but not rotated, unlike camera captures.
                        new ImageSaveTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(this, "failed to read file.", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 8) {
                if (resultCode == Activity.RESULT_OK) {
                    imageCount--;
                    ImageView preview = (ImageView) findViewById(R.id.img_sh);
                    preview.setImageBitmap(null);
                    ((TextView) findViewById(R.id.count_of_images)).setText("" + imageCount);
                    imageAdded = false;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back acts as the cancel button: it releases the camera and finishes with RESULT_OK.
        findViewById(R.id.cancel_camera).performClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cameraview);
        ImageView flashOption = (ImageView) findViewById(R.id.flash_option);
        // Cycles the stored setting: "auto" and "off" both become "on", and "on" becomes "off".
        // Commit writes the setting synchronously. It acts only while the camera is open.
        flashOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    SharedPreferences settings = getSharedPreferences("Settings", 0);
                    String flash = settings.getString("flash", "off");
                    SharedPreferences.Editor editor = settings.edit();
                    if (flash.equals("auto")) {
                        ((ImageView) view).setImageResource(R.drawable.flash_on);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        applyParameters(params);
                        editor.putString("flash", "on");
                        editor.commit();
                    } else if (flash.equals("on")) {
                        ((ImageView) view).setImageResource(R.drawable.flash_off);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        applyParameters(params);
                        editor.putString("flash", "off");
                        editor.commit();
                    } else if (flash.equals("off")) {
                        ((ImageView) view).setImageResource(R.drawable.flash_on);
                        // The "on" setting is shown as a torch in the preview; the capture
                        // listener switches it to FLASH_MODE_ON for the shot.
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        applyParameters(params);
                        editor.putString("flash", "on");
                        editor.commit();
                    }
                }
            }
        });
        progressLayout = (LinearLayout) findViewById(R.id.effectsdialog);
        findViewById(R.id.cancel_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and releases the camera before finishing, so surfaceDestroyed then finds
                // it null and does nothing.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                previewRunning = false;
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // Opens the review only after a page was added and while no save is running; clearing
        // sizesConfigured makes the sizes be chosen again when the preview surface returns.
        findViewById(R.id.img_sh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageAdded && !processing) {
                    Intent reviewIntent = new Intent(AndroidCamera.this, ImagePreview.class);
                    sizesConfigured = false;
                    startActivityForResult(reviewIntent, 8);
                }
            }
        });

        activityContext = this;
        focusIndicator = (ImageView) findViewById(R.id.focus_rectangle);
        updateFocusIndicator();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeCount += 1;
        }

        surfaceView = (SurfaceView) findViewById(R.id.camerapreview);
        // A preview tap focuses without capturing, since captureRequested is only set by the
        // capture button.
        previewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusAndCapture(autoFocusCallback);
            }
        };
        surfaceView.setOnClickListener(previewClickListener);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // API level 10 and below need push buffers for a camera preview surface.
        if (Build.VERSION.SDK_INT <= 10) {
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        ((ImageView) findViewById(R.id.capture)).setAlpha(160);

        // The shutter and raw callbacks are empty; only the JPEG callback uses the picture.
        shutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        };

        rawCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };

        // Receives the JPEG after takePicture; the thumbnail shows the decoded image before
        // rotation, while the stored copy is rotated and scaled.
        jpegCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    SharedPreferences settings = getSharedPreferences("Settings", 0);
                    String flash = settings.getString("flash", "off");
                    if (flash.equals("on")) {
                        // The outer field is named explicitly because the parameter camera hides
                        // it; this turns the torch back on after the capture used FLASH_MODE_ON.
                        Camera.Parameters params = AndroidCamera.this.camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        applyParameters(params);
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    Bitmap modifiedBmp = null;
                    ImageView preview = (ImageView) findViewById(R.id.img_sh);
                    preview.setImageBitmap(bitmap);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    modifiedBmp = bitmap;
                    // Only images wider than tall are rotated 90 degrees. Example: 4000x3000
                    // becomes 3000x4000, then scaleBitmap gives 1920x2560.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        modifiedBmp = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                    Bitmap scaledBitmap = scaleBitmap(modifiedBmp);
                    DocumentStore.getInstance(getApplicationContext()).setCurrentBitmap(scaledBitmap);
                    imageAdded = true;
                    // Saving runs in the background; finishTask later restarts the preview, which
                    // stops after takePicture.
                    new ImageSaveTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Works only while the preview runs. It detaches the preview-tap and capture listeners so
        // no second capture can start; finishTask reattaches both.
        captureListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (previewRunning) {
                    if (surfaceView != null) {
                        surfaceView.setOnClickListener(null);
                    }
                    SharedPreferences settings = getSharedPreferences("Settings", 0);
                    String flash = settings.getString("flash", "off");
                    // The "on" setting is switched from torch to FLASH_MODE_ON for the shot; the
                    // JPEG callback restores torch.
                    if (flash.equals("on")) {
                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        applyParameters(params);
                    }
                    findViewById(R.id.capture).setOnClickListener(null);
                    autoFocusCallback.captureRequested = true;
                    focusAndCapture(autoFocusCallback);
                }

            }
        };
        findViewById(R.id.capture).setOnClickListener(captureListener);
        // Opens a picker for any image type; its result comes back in onActivityResult under
        // galleryRequestCode.
        findViewById(R.id.ic_galary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent =
                        new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("image/*");
                sizesConfigured = false;
                startActivityForResult(photoPickerIntent, galleryRequestCode);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Clears previewRunning first, so the capture button does nothing until startPreview
        // succeeds again.
        previewRunning = false;
        configurePreview(width, height);
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A RuntimeException from open means the camera is unavailable or in use, and the
            // screen is closed.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Documenet scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device..", Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera whenever the surface goes away, and resets the focus indicator to
        // idle.
        if (camera != null) {
            camera.stopPreview();
            resetFocusState();
            camera.release();
            camera = null;
            previewRunning = false;
        }
    }

    /**
     * onPreExecute and finishTask run on the UI thread and bracket the save, which runs on a
     * worker thread.
     */
    public class ImageSaveTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Controls and preview taps are disabled so no capture, gallery pick or cancel can
            // happen mid-save.
            processing = true;
            progressLayout.setVisibility(View.VISIBLE);
            focusIndicator.setVisibility(View.GONE);
            findViewById(R.id.capture).setEnabled(false);
            findViewById(R.id.cancel_camera).setEnabled(false);
            findViewById(R.id.ic_galary).setEnabled(false);
            if (surfaceView != null) {
                surfaceView.setOnClickListener(null);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishTask(result);
        }

        protected Void saveInBackground(Void... params) {
            savePage();
            return null;
        }

        /**
         * Stopping then starting the preview resumes the live view that takePicture ended.
         */
        protected void finishTask(Void result) {
            if (camera != null) {
                previewRunning = false;
                camera.stopPreview();
                camera.startPreview();
                previewRunning = true;
            }
            progressLayout.setVisibility(View.GONE);
            focusIndicator.setVisibility(View.VISIBLE);
            // The page count rises here, after the save, not when the picture was taken.
            imageCount++;
            ((TextView) findViewById(R.id.count_of_images)).setText("" + imageCount);
            findViewById(R.id.capture).setEnabled(true);
            findViewById(R.id.ic_galary).setEnabled(true);
            findViewById(R.id.cancel_camera).setEnabled(true);
            if (surfaceView != null) {
                surfaceView.setOnClickListener(previewClickListener);
            }
            // Reattaches the capture listener that the capture click removed, so the next page can
            // be taken.
            findViewById(R.id.capture).setOnClickListener(captureListener);
            processing = false;
            super.onPostExecute(result);
        }
    }

}
