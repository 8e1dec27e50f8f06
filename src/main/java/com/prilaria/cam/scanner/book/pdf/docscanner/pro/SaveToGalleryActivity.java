package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The "Save to gallery" entry of a page's share chooser: adds the image at the "fileuri" path to
 * the gallery and finishes.
 */
public class SaveToGalleryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("fileuri");
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), path, new File(path).getName(), null);
            Toast.makeText(this, "image saved in gallery", Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }
}
