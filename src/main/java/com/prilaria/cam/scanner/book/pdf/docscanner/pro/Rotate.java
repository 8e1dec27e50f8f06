package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Turns the store's current bitmap a quarter left or right. "OK" puts the turned bitmap back in
 * the store and returns RESULT_OK; started for a single edit (DocumentStore.singleEdit) it first
 * saves it to Edited and clears the flag. Home returns 9 (skip), back RESULT_CANCELED.
 */
public class Rotate extends BaseActivity {

    Bitmap bitmap = null;
    ImageView imageView = null;
    LinearLayout progressLayout = null;
    TextView statusText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rotate);
        setTitle("Rotate");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressLayout = (LinearLayout) findViewById(R.id.effectsdialog);
        progressLayout.setVisibility(View.GONE);
        statusText = (TextView) findViewById(R.id.effecttext);
        imageView = (ImageView) findViewById(R.id.rotate_image);

        bitmap = DocumentStore.instance.getCurrentBitmap();
        imageView.setImageBitmap(bitmap);

        findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn(270);
            }
        });
        findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turn(90);
            }
        });
    }

    void turn(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("OK").setIcon(R.drawable.action_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(9);
            finish();
            return true;
        }
        if (item.getTitle().toString().equals("OK")) {
            DocumentStore.instance.setCurrentBitmap(bitmap);
            if (DocumentStore.instance.singleEdit == false) {
                setResult(RESULT_OK);
                finish();
            } else {
                DocumentStore.instance.singleEdit = false;
                new SaveEditedTask().execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public class SaveEditedTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... k) {
            DocumentStore.instance.saveToFolder("Edited");
            return null;
        }

        @Override
        protected void onPostExecute(Void k) {
            progressLayout.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(k);
        }

        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
            statusText.setText("Please wait..");
            super.onPreExecute();
        }
    }
}
