package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Recognizes every Edited page of the current document in page order, one after another through
 * ExtractResult's recognizeText, and shows all their texts with ExtractResult's copy and share.
 */
public class MultiExtractResult extends ExtractResult {
    ArrayList<File> pages = new ArrayList<File>();
    StringBuilder allText = new StringBuilder();

    // recognizeText ends by putting the page's text in the field: keep it and go on with the next page
    TextWatcher pageDone = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            allText.append(recognizedText).append("\n");
            nextPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] files = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/Edited").listFiles();
        if (files != null)
            pages.addAll(Arrays.asList(files));
        // pages sort by the timestamp in Page_<timestamp>.jpg
        Collections.sort(pages, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(timestamp(a), timestamp(b));
            }
        });
        resultEditText.addTextChangedListener(pageDone);
        nextPage();
    }

    static long timestamp(File page) {
        String name = page.getName();
        return Long.parseLong(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')));
    }

    void nextPage() {
        if (pages.isEmpty()) {
            resultEditText.removeTextChangedListener(pageDone);
            recognizedText = allText.toString();
            resultEditText.setText(recognizedText);
            return;
        }
        sourceImage = BitmapFactory.decodeFile(pages.remove(0).getAbsolutePath());
        recognizeText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        // "image" shows one page; here there are all
        menu.getItem(2).setVisible(false);
        return shown;
    }
}
