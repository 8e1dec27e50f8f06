package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.TouchImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the image given in "image-path" under a frame the user drags (TouchImage's corners). "done"
 * writes the part of the image inside the frame to a temporary file and returns its path in
 * "temppath"; back cancels.
 */
public class CropImageSimple extends BaseActivity {
    Bitmap image = null;
    TouchImage touchImage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image_simple);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_arrow_back).colorRes(R.color.black).actionBarSize());
        setTitle("Crop");
        image = BitmapFactory.decodeFile(getIntent().getStringExtra("image-path"));
        if (image == null) {
            finish();
            return;
        }
        touchImage = (TouchImage) findViewById(R.id.crop_image);
        touchImage.setImageBitmap(image);
        // once laid out, the frame starts on the edges of the shown image
        touchImage.post(new Runnable() {
            @Override
            public void run() {
                RectF shown = new RectF(0, 0, image.getWidth(), image.getHeight());
                touchImage.getImageMatrix().mapRect(shown);
                touchImage.topLeftPoint.x = touchImage.bottomLeftPoint.x = shown.left;
                touchImage.topRightPoint.x = touchImage.bottomRightPoint.x = shown.right;
                touchImage.topLeftPoint.y = touchImage.topRightPoint.y = shown.top;
                touchImage.bottomLeftPoint.y = touchImage.bottomRightPoint.y = shown.bottom;
                touchImage.updateMidPoints();
                touchImage.invalidate();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("done")
                .setIcon(new IconDrawable(this, MaterialIcons.md_check).colorRes(R.color.black).actionBarSize())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (item.getTitle().equals("done")) {
            // the frame's bounding box, from view to image pixels
            RectF frame = new RectF(
                    Math.min(touchImage.topLeftPoint.x, touchImage.bottomLeftPoint.x),
                    Math.min(touchImage.topLeftPoint.y, touchImage.topRightPoint.y),
                    Math.max(touchImage.topRightPoint.x, touchImage.bottomRightPoint.x),
                    Math.max(touchImage.bottomLeftPoint.y, touchImage.bottomRightPoint.y));
            Matrix toImage = new Matrix();
            touchImage.getImageMatrix().invert(toImage);
            toImage.mapRect(frame);
            Rect crop = new Rect();
            frame.round(crop);
            // a frame wholly beside the image crops nothing: stay
            if (!crop.intersect(0, 0, image.getWidth(), image.getHeight())) {
                return true;
            }
            Bitmap cropped = Bitmap.createBitmap(image, crop.left, crop.top, crop.width(), crop.height());
            try {
                File temp = File.createTempFile("crop", ".png", getCacheDir());
                try (OutputStream out = new FileOutputStream(temp)) {
                    cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                setResult(RESULT_OK, new Intent().putExtra("temppath", temp.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
