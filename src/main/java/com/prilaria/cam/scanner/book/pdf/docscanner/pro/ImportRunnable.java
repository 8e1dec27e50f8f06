/*
 * Holds the fragment and the shared image Uris until the handler runs it, then starts an
 * ImportTask.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.net.Uri;

import java.util.ArrayList;

class ImportRunnable implements Runnable {

    final DocInboxFragment fragment;
    final ArrayList<Uri> images;

    ImportRunnable(DocInboxFragment fragment, ArrayList<Uri> images) {
        this.fragment = fragment;
        this.images = images;
    }

    public void run() {
        (new ImportTask(this)).execute();
    }
}
