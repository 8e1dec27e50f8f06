/*
 * Loads the image at "image-path" into a mutable copy, lets the user draw straight segments on it
 * with a finger, then saves the result through DocumentStore. The "option" extra picks the mode:
 * "draw" gives a thin opaque brush, anything else a thicker brush drawn at reduced alpha. Touch
 * positions are mapped from view coordinates into bitmap pixels through the inverse of the
 * ImageView's image matrix, and consecutive move events are joined with lines on drawCanvas. The
 * brush color is kept in default preferences under "color_3", shared by the paint and the color
 * picker. Apply hands drawBitmap to DocumentStore and saves it to the "Edited" folder on a
 * background task before returning RESULT_OK.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import afzkl.development.colorpickerview.a.a_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FingerPaint extends BaseActivity implements View.OnTouchListener {

    /**
     * Always wraps drawBitmap; both are replaced together when the drawing is cleared.
     */
    Canvas drawCanvas;
    Bitmap drawBitmap;
    /**
     * Unmodified source image; clearing copies from it again.
     */
    Bitmap originalBitmap;
    Paint brushPaint;
    int[] colorValues = new int[]{0xff000000, 0xff0000ff,
            0xff00ff00, 0xff888888, 0xffff00ff, 0xffff0000, 0xffffffff,
            0xffffff00};
    String[] colorNames = new String[]{"BLACK", "BLUE", "GREEN",
            "GRAY", "MAGENTA", "RED", "WHITE",
            "YELLOW"};
    Matrix drawMatrix;
    ImageView drawView;
    LinearLayout progressLayout = null;
    TextView progressText = null;

    /**
     * In unscaled units; loadBitmap overwrites it per mode and scaleBrushSize turns it into a
     * stroke width for the bitmap's size.
     */
    int brushSize = 6;
    /**
     * lastX and lastY hold the previous move point in view coordinates; 0 in lastX means no stroke
     * is in progress.
     */
    float downX = 0, downY = 0, lastX = 0, lastY = 0;
    /**
     * Set in onCreate before loadBitmap runs, since dpToPx depends on it.
     */
    float density = 1;
    String mode = "draw";

    private Bitmap loadBitmap(String filePath) {
        Uri uri = Uri.fromFile(new File(filePath));
        Bitmap bitmap = null;
        ContentResolver contResolver = getContentResolver();
        InputStream bitmapStream;
        try {
            bitmapStream = contResolver.openInputStream(uri);
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // This first pass decodes only the bounds into bfo; the stream is consumed by it, so
            // it is reopened below for the full decode.
            bfo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bitmapStream, null, bfo);
            bitmapStream.close();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.heightPixels - dpToPx(50);
            int screenHeight = metrics.widthPixels;
            if (mode.equals("draw")) {
                // Side effect: chooses the base brush size per mode, which onCreate reads when it
                // sets the stroke width.
                brushSize = 4;
            } else brushSize = 18;
            bitmapStream = contResolver.openInputStream(uri);
            // A null decode, or a missing file caught below, makes the method return null, and
            // onCreate then cancels.
            bitmap = BitmapFactory.decodeStream(bitmapStream);
            bitmapStream.close();

        } catch (FileNotFoundException fne) {
            Log.e("FingerPaint",
                    "file " + filePath + " not found");
        } catch (IOException ioe) {
            Log.e("FingerPaint",
                    "file " + filePath + " not found");
        }
        return bitmap;
    }

   public int dpToPx(int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 25 dp at density 1.5 gives
        // 37.5 + 0.5 = 38.
        return (int) (dp * density + 0.5f);
    }

    public String getRealPathFromUri(Uri uri) {
        String result = null;
        String[] proj = {Media.DATA};
        // Reads the file path column for the URI; returns null when the query gives no cursor.
        Cursor cursor = managedQuery(uri, proj, null, null, null);

        if (cursor != null) {

            int column_index =
                    cursor.getColumnIndexOrThrow(Media.DATA);
            cursor.moveToFirst();

            result = cursor.getString(column_index);

        }

        return result;
    }

    final float[] toImageCoords(ImageView v, int x, int y) {

        float[] points = new float[2];
        points[0] = x;
        points[1] = y;

        Matrix imageViewMatrix = new Matrix();
        // Inverting the view's image matrix maps view points back to bitmap pixels; if the image
        // is shown at half size, view point (100, 40) maps to (200, 80). The scroll offset is then
        // added.
        v.getImageMatrix().invert(imageViewMatrix);
        imageViewMatrix.postTranslate(v.getScrollX(), v.getScrollY()
        );
        imageViewMatrix.mapPoints(points);

        return points;
    }

    final float[] eventToImageCoords(ImageView v, MotionEvent e) {

        // Uses the pointer the event's action refers to, unlike toImageCoords, which takes an
        // explicit point.
        int idx = e.getActionIndex();
        float[] points = new float[2];
        points[0] = e.getX(idx);
        points[1] = e.getY(idx);

        Matrix imageViewMatrix = new Matrix();
        v.getImageMatrix().invert(imageViewMatrix);
        imageViewMatrix.postTranslate(v.getScrollX(), v.getScrollY()
        );
        imageViewMatrix.mapPoints(points);

        return points;
    }

    float scaleBrushSize(int brushsize) {
        // Integer arithmetic truncates before the float conversion: width 1200 with size 4 gives
        // 10, width 1000 gives 8 rather than 8.33. Strokes grow with bitmap width relative to 480
        // pixels.
        return drawBitmap.getWidth() * brushsize / 480;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {

            Uri imageUri = intent.getData();
            String realPath = null;
            String uriPath = imageUri.getPath();

            // The media store path is preferred; only when it is null is the URI's own path used.
            String realPathFromUri = getRealPathFromUri(imageUri);
            if (realPathFromUri != null) {
                realPath = realPathFromUri;
                Log.d("FingerPaint", realPath);
            }

            if (realPath == null) {
                Log.d("FingerPaint", uriPath);
                // When the path contains "//", everything from the last occurrence on is kept.
                if (uriPath.contains("//"))
                    realPath = uriPath.substring(uriPath.lastIndexOf("//"));
                else
                    realPath = uriPath;

            }
            if (realPath.length() > 0) {

            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finger_paint);
        progressLayout = (LinearLayout) findViewById(R.id.effectsdialog);
        progressLayout.setVisibility(View.GONE);
        progressText = (TextView) findViewById(R.id.effecttext);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        density = metrics.density;
        drawView = (ImageView) findViewById(R.id.drawimg);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getString("option");
            // loadBitmap also sets brushSize from mode, so mode must be assigned first.
            originalBitmap = loadBitmap(extras.getString("image-path"));
        }
        // Without a readable image the screen returns RESULT_CANCELED immediately.
        if (originalBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Same size and config as the source, and the source is drawn with an identity matrix, so
        // bitmap coordinates from the touch mapping line up with the image.
        drawBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
        drawCanvas = new Canvas(drawBitmap);

        brushPaint = new Paint();
        brushPaint.setColor(0xff0000ff);
        // The saved color overrides the blue set just above; the default applies when nothing is
        // saved.
        int savedcolor = PreferenceManager.getDefaultSharedPreferences(this).getInt("color_3", 0xff449def);
        brushPaint.setColor(savedcolor);
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        // Fixed at creation from the size loadBitmap chose; a 960-pixel-wide image in draw mode
        // gets 960 * 4 / 480 = 8.
        brushPaint.setStrokeWidth(scaleBrushSize(brushSize));
        drawMatrix = new Matrix();
        //draw image
        drawCanvas.drawBitmap(originalBitmap, drawMatrix, brushPaint);
        drawView.setImageBitmap(drawBitmap);
        drawView.setOnTouchListener(this);

        findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawBitmap != null) {
                    // Same steps as the Apply menu item: the bitmap is handed to DocumentStore
                    // before ApplyTask saves.
                    DocumentStore.instance.setCurrentBitmap(drawBitmap);
                    new ApplyTask().execute();
                }


            }
        });
        findViewById(R.id.clear_draw).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starting over from originalBitmap discards every stroke; drawCanvas is replaced
                // too so later touches draw on the new bitmap.
                drawBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
                drawCanvas = new Canvas(drawBitmap);

                drawMatrix = new Matrix();
                //draw image
                drawCanvas.drawBitmap(originalBitmap, drawMatrix, brushPaint);
                drawView.setImageBitmap(drawBitmap);


            }
        });
        findViewById(R.id.cancel_draw).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //discard the changes and exit
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        //update color view to display current selection and add functionality
        //to choose a new color
        findViewById(R.id.draw_color).setBackgroundColor(savedcolor);
        findViewById(R.id.draw_color).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // The dialog opens with the saved color; when its listener's two-argument method
                // is called, the color is saved, shown on the swatch and applied to the brush
                // right away.
                a_2 colorDialog = a_2.a(6, null,
                        null, PreferenceManager.getDefaultSharedPreferences(FingerPaint.this).getInt("color_3", 0xff449def), true);
                colorDialog.a(getSupportFragmentManager(), "Select Color");
                colorDialog.a(new a_2.a_3() {

                    @Override
                    public void a(int dialogId) {

                    }

                    @Override
                    public void a(int dialogId, int color) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FingerPaint.this).edit();
                        editor.putInt("color_3", color);
                        // commit writes synchronously, so the next dialog and the next launch see
                        // the new color.
                        editor.commit();
                        view.setBackgroundColor(color);
                        brushPaint.setColor(color);


                    }
                });
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Apply").setIcon(
                R.drawable.action_done).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().toString().equals("Apply")) {

            if (drawBitmap != null) {
                DocumentStore.instance.setCurrentBitmap(drawBitmap);
                new ApplyTask().execute();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start point is stored but drawing begins only from the first move, since
                // lastX is still 0 here.
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                drawView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                drawView.invalidate();
                // Resetting to 0 ends the stroke so the next one does not join onto this one's
                // end; a previous point exactly at x = 0 is treated the same way.
                lastX = 0;
                lastY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastX != 0) {
                    if(!mode.equals("draw")){
                        // Outside draw mode the segment is drawn at alpha 80 and the alpha is
                        // restored afterwards; onTouch runs on the UI thread, where runOnUiThread
                        // runs the draw immediately, so it falls between the two alpha changes.
                        brushPaint.setAlpha(80);
                    }
                    final float[] coord = eventToImageCoords(drawView, motionEvent);
                    // The previous point is remapped from stored view coordinates, so both ends
                    // use the current image matrix.
                    final float[] pCoord = toImageCoords(drawView, (int) lastX, (int) lastY);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //draw on the canvas
                            drawCanvas.drawLine(coord[0], coord[1], pCoord[0], pCoord[1], brushPaint);

                        }
                    });
                    if(!mode.equals("draw")){
                        brushPaint.setAlpha(255);
                    }


                }
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                // Invalidation makes the ImageView redraw drawBitmap with the new segment.
                drawView.invalidate();
                break;
            default:
                break;

        }


        // Returning true keeps the gesture's later move and up events coming to this listener.
        return true;
    }

    public class ApplyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; DocumentStore was given drawBitmap just before execute.
            DocumentStore.instance.saveToFolder("Edited");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            // The result is set only after saving finishes, then the screen closes.
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            // The progress overlay stays visible until onPostExecute hides it.
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setText("Please wait..");
            super.onPreExecute();
        }

    }

}
