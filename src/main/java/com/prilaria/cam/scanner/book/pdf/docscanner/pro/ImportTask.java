/*
 * Runs the delayed import of shared images: it picks a free New Document name against
 * DocumentStore.instance.pagePaths, decodes each Uri through the activity's content resolver,
 * resizes the bitmap with the fragment's resizeBitmap, and saves it to Original and Edited. A
 * dialog that cannot be cancelled shows (i/n) progress, and on completion the fragment rescans its
 * folders and refreshes its adapter. onPreExecute first clears the fragment's importRunnable,
 * which marks the import as started for onSaveInstanceState.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;

class ImportTask extends AsyncTask<Void, Void, Void> {

    final ImportRunnable runnable;
    ProgressDialog progressDialog;
    int progress;

    ImportTask(ImportRunnable runnable) {
        super();
        progressDialog = null;
        progress = 0;
        this.runnable = runnable;
    }

    protected Void importInBackground(Void params[]) {
        String docNamePref = "New Document ";
        int count = 0;
        String name = docNamePref + String.format("%02d", count);
        // With 00 taken, count rises to 1 and the name becomes New Document 01; the loop stops at
        // the first name not in pagePaths.
        for (; DocumentStore.instance.pagePaths.contains(name); name = docNamePref + String.format("%02d", count)) { ++count; }

        DocumentStore.instance.docName = name;
        DocumentStore.instance.keepTimestamp = false;
        for (int i = 0; i < runnable.images.size(); i++) {
            progress = i + 1;
            publishProgress(new Void[0]);
            Bitmap bitmap = null;
            try {
                // A Uri that cannot be opened throws into the outer catch, so bitmap stays null
                // and the page is skipped.
                InputStream inputStream = runnable.fragment.getActivity().getContentResolver().openInputStream(runnable.images.get(i));
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (OutOfMemoryError e) {
                    try {
                        // The first decode has consumed part of the stream, so the retry reads it anew.
                        inputStream.close();
                        inputStream = runnable.fragment.getActivity().getContentResolver().openInputStream(runnable.images.get(i));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 2 halves the width and the height, leaving a quarter of the
                        // pixels: 4000x3000 decodes as 2000x1500.
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (Exception | OutOfMemoryError exception2) {
                        exception2.printStackTrace();
                        bitmap = null;
                    }
                }
                inputStream.close();
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }
            if (bitmap != null) {
                // Scaled so that the shorter side is 1920 px, as in the gallery import.
                Bitmap resizedBitmap = runnable.fragment.resizeBitmap(bitmap);
                DocumentStore.getInstance(runnable.fragment.getActivity()).setCurrentBitmap(resizedBitmap);
                DocumentStore.instance.saveToFolder("Original");
                DocumentStore.instance.saveToFolder("Edited");
            }
        }

        return null;
    }

    protected void onImportDone(Void result) {
        runnable.fragment.loadDocuments();
        runnable.fragment.adapter.notifyDataSetChanged();
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.onPostExecute(result);
    }

    protected void onImportProgress(Void values[]) {
        // progress was set on the worker thread before publishProgress, giving (2/5) for the
        // second of five images.
        progressDialog.setMessage("Please Wait....(" + progress + "/" + runnable.images.size() + ")");
        super.onProgressUpdate(values);
    }

    protected Void doInBackground(Void params[]) {
        return importInBackground(params);
    }

    protected void onPostExecute(Void result) {
        onImportDone(result);
    }

    protected void onPreExecute() {
        // Started: a recreated list must not import these images again.
        runnable.fragment.importRunnable = null;
        // The dialog uses the fragment's context, which its onCreateView assigns.
        progressDialog = new ProgressDialog(runnable.fragment.context);
        progressDialog.setTitle("Saving");
        progressDialog.setMessage("Please Wait....");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }

    protected void onProgressUpdate(Void values[]) {
        onImportProgress(values);
    }
}
