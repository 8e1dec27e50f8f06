package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * Shows the page's Original image, which the caller has put into the store under the page's
 * timestamp; "Apply" saves it as the page's Edited image (and thumbnail) and returns OK, back
 * cancels.
 */
public class Revert extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(DocumentStore.getInstance(this).getCurrentBitmap());
        setContentView(imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Apply").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().toString().equals("Apply")) {
            DocumentStore.instance.saveToFolder("Edited");
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
