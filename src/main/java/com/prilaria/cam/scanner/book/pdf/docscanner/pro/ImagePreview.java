/*
 * Shows the current page's edited image, read from Edited/Page_<pageTimestamp>.jpg under
 * DocumentStore.baseDir and the document name. When the screen is not opened from the OCR screen,
 * a delete action removes that page's Edited, Original and Thumbnail files, clears the store's
 * current bitmap and returns RESULT_OK; other actions just close.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;

//display image
public class ImagePreview extends BaseActivity {
    /**
     * Read from the "isfromocr" extra in onCreate, before the menu is built, and hides delete when
     * true.
     */
    boolean isFromOcr = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        File imageFile = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
        String imageFileName = "Edited/" + "Page_" + DocumentStore.instance.pageTimestamp + ".jpg";
        imageFile = new File(imageFile, imageFileName);
        // Any failure while loading the image closes the screen.
        try{
        ((ImageView) findViewById(R.id.actualimage)).setImageBitmap(DocumentStore.loadOrientedBitmap(imageFile.getAbsolutePath()));}
        catch (Exception e){
            e.printStackTrace();
            finish();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isFromOcr = extras.getBoolean("isfromocr");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isFromOcr)
            menu.add("delete").setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("done").setIcon(R.drawable.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including done, closes without setting a result.
        if (item.getTitle().toString().equals("delete")) {
            File docDir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
            String imageFileName = "Edited/" + "Page_" + DocumentStore.instance.pageTimestamp + ".jpg";
            File imageFile = new File(docDir, imageFileName);
            // Each of the three files is deleted only if present, and each result is logged.
            if (imageFile.exists()) {
                Log.e("", "DSC:Editedfiledelete" + imageFile.delete());
            }

            imageFileName = "Original/" + "Page_" + DocumentStore.instance.pageTimestamp + ".jpg";
            imageFile = new File(docDir, imageFileName);
            if (imageFile.exists()) {
                Log.e("", "DSC:Originalfiledelete" + imageFile.delete());
            }

            imageFileName = "Thumbnail/" + "Page_" + DocumentStore.instance.pageTimestamp + ".jpg";
            imageFile = new File(docDir, imageFileName);
            if (imageFile.exists()) {
                Log.e("", "DSC:Thumbnailfiledelete" + imageFile.delete());
            }
            // Clears the bitmap held in DocumentStore once the files are gone.
            DocumentStore.instance.setCurrentBitmap(null);

            setResult(RESULT_OK);
            finish();
        } else
            finish();

        return super.onOptionsItemSelected(item);
    }
}
