/*
 * Takes an image path from the launching intent, sends it to CropImageSimple first, and runs OCR
 * on the cropped bitmap that comes back, showing the text in an editable field. Recognition runs
 * on a background task. It uses Google Vision's TextRecognizer for languages in the latin language
 * array on API 16 and up when the recognizer is operational, and Tesseract otherwise. Vision
 * blocks are reordered top to bottom through findTopBlock, which reports the chosen block's key
 * through the shared topBlockKey field. The text is kept in recognizedText, which the copy and
 * share menu actions read, so they only carry text once the task has finished.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtractResult extends BaseActivity {
    Bitmap sourceImage = null;
    /**
     * Key of the block last picked by findTopBlock; the OCR loop reads it right after each call to
     * remove that block, so the two must stay paired.
     */
    int topBlockKey = -1;
    EditText resultEditText = null;
    /**
     * Request code for the crop screen launched in onCreate; onActivityResult only acts on this
     * code.
     */
    final int cropRequest = 4;
    /**
     * Empty until OCR finishes; written on the background thread and read afterwards on the UI
     * thread.
     */
    String recognizedText = "";
    String imagePath = "";

    //get the uppermost text block from the list of blocks recognized using GOOGLE VISION
    private TextBlock findTopBlock(SparseArray<TextBlock> items) {
        // Requires a non-empty array; the OCR loop only calls this while items.size() > 0. The
        // first entry seeds the search.
        TextBlock topBlock = items.get(items.keyAt(0));
        int smallestY = items.get(items.keyAt(0)).getBoundingBox().top;//get topmost point
        int smallestX = items.get(items.keyAt(0)).getBoundingBox().left;
        topBlockKey = items.keyAt(0);
        for (int i = 1; i < items.size(); i++) {
            Rect r = items.get(items.keyAt(i)).getBoundingBox();
            // Only the top edge decides, and the strict comparison keeps the earliest entry among
            // equal tops, e.g. tops 120, 40, 40 pick the entry at index 1.
            if (r.top < smallestY) {

                topBlock = items.get(items.keyAt(i));
                topBlockKey = items.keyAt(i);
                smallestY = r.top;
                smallestX = r.left;

            }
        }

        return topBlock;
    }

    /**
     * Returns true only when the copy and the toast complete without an exception; any failure is
     * swallowed and gives false.
     */
    public boolean copyToClipboard(String text) {
        boolean status = false;
        try {
            // Below API 11 only the android.text clipboard exists, so the plain setText form is
            // used there.
            if (Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        this.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("hh", text);
                clipboard.setPrimaryClip(clip);
            }
            android.widget.Toast.makeText(getApplicationContext(), "copied recognized text in clipboard", Toast.LENGTH_LONG).show();
            status = true;

        } catch (Exception e) {
        }
        return status;
    }
    //perform ocr using Google Vision for latin based languages when available, else tesseract
    public void recognizeText() {
        // Runs in order: onPreExecute shows a blocking dialog on the UI thread, doInBackground
        // recognizes, onPostExecute fills the field; each call to recognizeText starts a new task.
        AsyncTask<Void, Void, Void> ocrTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog nDialog = null;

            @Override
            protected Void doInBackground(Void... params) {
                // The OCR language comes from the "settings" preferences, defaulting to "eng"; the
                // same code is passed to Tesseract as its language.
                String lang = getSharedPreferences("settings", MODE_PRIVATE).getString("lang", "eng");
                //mark all latin based languages
                String[] langCodes = getResources().getStringArray(R.array.latinlangcode);
                List<String> langList = new ArrayList<String>(Arrays.asList(langCodes));

                // Vision is used only when both hold: the code is in the latin list and the device
                // is on API 16 or later; either failing goes to the Tesseract branch below.
                if (langList.contains(lang) && Build.VERSION.SDK_INT >= 16) {

                    Context context = ExtractResult.this;

                    TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();

                    // When isOperational reports false, Tesseract runs instead with the same
                    // settings as the non-latin branch.
                    if (textRecognizer.isOperational()) {
                        Frame frame = new Frame.Builder().setBitmap(sourceImage).build();
                        SparseArray<TextBlock> items = textRecognizer.detect(frame);
                        ArrayList<TextBlock> blocks = new ArrayList<>();
                        // Repeatedly takes the topmost remaining block and removes it by the key
                        // findTopBlock left in topBlockKey, a selection sort by top edge; tops
                        // 300, 50, 180 come out as 50, 180, 300. Without the remove the loop would
                        // never end.
                        while (items.size() > 0) {
                            TextBlock topBlock = findTopBlock(items);

                            blocks.add(topBlock);
                            items.remove(topBlockKey);
                        }

                        // Each block's text is followed by a newline, so the result ends with one
                        // even for a single block.
                        StringBuilder strBuilder = new StringBuilder();
                        for (int i = 0; i < blocks.size(); i++) {
                            strBuilder.append(blocks.get(i).getValue());
                            strBuilder.append("\n");
                        }
                        // Released after detection, so each run builds a fresh recognizer.
                        textRecognizer.release();
                        recognizedText = strBuilder.toString();
                        Log.e("", "API USED:GOOGLE");
                    } else {
                        TessBaseAPI tessBaseAPI = new TessBaseAPI();
                        // The language data is looked up under MainActivity.storageDirectory;
                        // end() below releases the engine once the text is read.
                        tessBaseAPI.init(MainActivity.storageDirectory, lang, 3);
                        tessBaseAPI.setPageSegMode(3);
                        tessBaseAPI.setImage(sourceImage);
                        recognizedText = tessBaseAPI.getUTF8Text();
                        tessBaseAPI.end();
                        Log.e("", "API USED:TESSERACT");
                    }
                } else {
                    //non-latin languages or older devices use tesseract
                    TessBaseAPI tessBaseAPI = new TessBaseAPI();
                    tessBaseAPI.init(MainActivity.storageDirectory, lang, 3);
                    tessBaseAPI.setPageSegMode(3);
                    tessBaseAPI.setImage(sourceImage);
                    recognizedText = tessBaseAPI.getUTF8Text();
                    tessBaseAPI.end();
                    Log.e("", "API USED:TESSERACT");

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                try {
                    // The dialog is created in onPreExecute, so it is normally set here; the null
                    // check guards the dismiss anyway.
                    if (nDialog != null)
                        nDialog.dismiss();


                    // Errors from dismissing the dialog or filling the field are printed rather
                    // than thrown.
                    resultEditText.setText(recognizedText);
                } catch (Exception ex) {
                    ex.printStackTrace();

                }
                super.onPostExecute(result);

            }

            @Override
            protected void onPreExecute() {
                nDialog = new ProgressDialog(ExtractResult.this);
                nDialog.setMessage("please wait");
                nDialog.setCancelable(false);
                nDialog.show();
                super.onPreExecute();
            }


        };
        ocrTask.execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only the crop result is handled; any other request code is ignored.
            case cropRequest:
                // A cancelled or failed crop closes this screen as well, since there is no image
                // to recognize.
                if (resultCode == RESULT_OK) {
                    Bundle pathBundle = data.getExtras();
                    if (pathBundle != null) {

                        // The cropped file path comes back under "temppath" and replaces the
                        // bitmap decoded in onCreate, so OCR runs on the crop. If the extras are
                        // null nothing is recognized.
                        sourceImage = BitmapFactory.decodeFile(pathBundle.getString("temppath"));//load the cropped image as source
                        recognizeText();
                    }

                } else

                    finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_result);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_arrow_back).colorRes(R.color.black).actionBarSize());
        setTitle("Extracted Text");
        resultEditText = (EditText) findViewById(R.id.extracted_texts);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            imagePath = extras.getString("image-path");
            // Decoded here as an initial source, but onActivityResult replaces it with the cropped
            // image before OCR starts; without extras no crop or OCR is started and the field
            // stays empty.
            sourceImage = BitmapFactory.decodeFile(imagePath);
            Intent intent = new Intent(this, CropImageSimple.class);
            intent.putExtra("image-path",imagePath);
            startActivityForResult(intent,cropRequest);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items are told apart by their titles, so these strings must match the checks in
        // onOptionsItemSelected.
        menu.add("copy")
                .setIcon(new IconDrawable(this, MaterialIcons.md_content_copy).colorRes(R.color.black).sizeDp(21))
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add("share")
                .setIcon(new IconDrawable(this, MaterialIcons.md_share).colorRes(R.color.black).actionBarSize())
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add("image")
                .setIcon(new IconDrawable(this, MaterialIcons.md_image).colorRes(R.color.black).actionBarSize())
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean status = true;
        // The up arrow cancels and returns true without passing the event to the superclass.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (item.getTitle().equals("copy")) {
                // Copies recognizedText as set by the OCR task; edits typed into the field are not
                // included, and the same holds for share.
                copyToClipboard(recognizedText);
            }
            else if (item.getTitle().equals("share")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Doc Scanner");
                sendIntent.putExtra(Intent.EXTRA_TEXT, recognizedText);
                startActivity(Intent.createChooser(sendIntent,"Share via"));


            }
            else if (item.getTitle().equals("image")) {
                // isfromocr set to true makes ImagePreview leave out its delete action.
                Intent previewAct = new Intent(this,ImagePreview.class);
                previewAct.putExtra("isfromocr",true);
                startActivity(previewAct);

            }
            // For copy, share and image the returned status is whatever the superclass reports.
            status = super.onOptionsItemSelected(item);
        }

        return status;
    }

}
