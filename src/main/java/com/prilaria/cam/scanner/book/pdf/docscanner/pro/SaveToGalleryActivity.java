package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * The "Save to gallery" entry of a page's share chooser: adds the image at the "fileuri" path to
 * the gallery and finishes.
 */
public class SaveToGalleryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, getIntent().getStringExtra("fileuri"));
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Toast.makeText(this, "image saved in gallery", Toast.LENGTH_LONG).show();
        finish();
    }
}
