/*
 * Rebuilds the document list from the folders under DocumentStore.baseDir and gives each new
 * document a free name before any page is saved. loadDocuments refills documents, a list the
 * adapter holds by reference, and records every folder name in DocumentStore.instance.pagePaths;
 * callers then call notifyDataSetChanged. A new document picks the first unused "New Document NN"
 * name against pagePaths and stores it as DocumentStore.instance.docName, and only then do the
 * camera, the gallery import or the shared-image import save pages. Every path that adds pages
 * ends by rescanning the folders, so the new document appears in the list.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import fileinfo.FileInfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists each document folder under DocumentStore.baseDir, and starts new documents from the
 * camera, the gallery picker or images shared to the app.
 */
public class DocInboxFragment extends android.support.v4.app.Fragment {
    /**
     * Inflated layout; every view lookup and the list's empty-state toggle go through it.
     */
    ViewGroup rootView = null;
    Context context = null;
    /**
     * The same list object the adapter shows; loadDocuments clears and refills it in place, so the
     * adapter never needs a new reference.
     */
    ArrayList<DocItem> documents = null;
    DocListAdapter adapter = null;
    ListView listView = null;
    /**
     * Request code for the camera activity; the gallery picker uses 2000, and onActivityResult
     * tells the two results apart by these values.
     */
    final int CAMERA_REQUEST = 1;
    ArrayList<DocItem> cachedDocs = null;
    ArrayList<DocItem> pendingDocs = null;
    /**
     * Uses a 12-hour clock with an AM/PM marker, and getView formats each row's modified time with
     * it.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
    /**
     * Null when no search is active; otherwise loadDocuments keeps only folders whose name
     * contains it, trimmed and case-insensitive.
     */
    String searchQuery = null;
    // The shared images' import, from when it is posted until it starts (ImportTask clears it).
    Handler importHandler = new Handler();
    ImportRunnable importRunnable = null;

    // Scales the bitmap so that its shorter side is 1920 px
    Bitmap resizeBitmap(Bitmap original) {
        Bitmap resized = null;
        // A portrait 1000x1500 image gives ratio 1.92 and becomes 1920x2880; images whose short
        // side is under 1920 are scaled up too.
        if (original.getWidth() < original.getHeight()) {
            int newWidth = 1920;
            double ratio = (double) newWidth / (double) original.getWidth();
            int newHeight = (int) (ratio * (double) original.getHeight());
            resized = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        } else {
            int newHeight = 1920;
            double ratio = (double) newHeight / (double) original.getHeight();
            int newWidth = (int) (ratio * (double) original.getWidth());
            resized = Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
        }
        return resized;
    }

    /**
     * Saves each picked gallery image as a page of one new document on a background thread, while
     * a dialog that cannot be cancelled counts the progress; the list refreshes once all images
     * are handled.
     */
    private void importImages(final ArrayList<com.darsh.multipleimageselect.c.b_2> images) {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = null;
            int progress = 0;

            protected Void importInBackground(Void... params) {
                String docNamePref = "New Document ";
                int count = 0;
                String name = docNamePref + "" + String.format("%02d", count);
                // Probes names against pagePaths, which loadDocuments filled: with 00 and 01
                // taken, the loop sets 00, 01 and then 02, and stops on New Document 02.
                while (DocumentStore.instance.pagePaths.contains(name)) {
                    name = docNamePref + "" + String.format("%02d", count);
                    ++count;
                }
                // Set before any page is saved, so every saveToFolder call below runs with this
                // name in the store.
                DocumentStore.instance.docName = name;
                DocumentStore.instance.keepTimestamp = false;

                for (int i = 0; i < images.size(); ++i) {
                    // progress is written here on the worker thread and read by onImportProgress
                    // on the UI thread after publishProgress.
                    progress = i + 1;
                    publishProgress();

                    Bitmap bitmap = BitmapFactory.decodeFile(images.get(i).c);
                    // A file BitmapFactory cannot decode gives null and is skipped, but it was
                    // already counted in the progress message.
                    if (bitmap != null) {
                        Bitmap resizedBitmap = resizeBitmap(bitmap);
                        DocumentStore store = DocumentStore.getInstance(getActivity());
                        // Each page becomes the store's current bitmap, then is saved to the
                        // Original folder and the Edited folder, in that order.
                        store.setCurrentBitmap(resizedBitmap);
                        DocumentStore.instance.saveToFolder("Original");
                        DocumentStore.instance.saveToFolder("Edited");
                    }
                }
                return null;
            }

            // Runs on the UI thread after the last image: it rescans the folders so the new
            // document shows, then closes the dialog; a failed dismiss is only logged.
            protected void onImportDone(Void result) {
                loadDocuments();
                adapter.notifyDataSetChanged();
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }

            protected void onImportProgress(Void... values) {
                // Shows (3/10) while the third of ten images is being processed.
                progressDialog.setMessage("Please Wait....(" + progress + "/" + images.size() + ")");
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPreExecute() {
                // Created before doInBackground starts, so onImportProgress always finds a dialog;
                // it cannot be closed by touching outside it or by pressing back.
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Saving");
                progressDialog.setMessage("Please Wait....");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }

            // These overrides only forward to the methods above, which hold the logic.
            @Override
            protected Void doInBackground(Void... params) {
                return importInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                onImportDone(result);
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                onImportProgress(values);
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.doc_box, null);
        // The adapter, the progress dialogs and ImportTask all use this context.
        context = rootView.getContext();
        // initViews needs rootView and context, so it runs after both are set.
        initViews();
        return rootView;
    }


    @Override
    public void onActivityResult(int req, int res, Intent data) {
        Log.e("", "on activity result of fragment docinbox called");
        // The result code is not checked: any return from the camera, even a cancelled one,
        // rescans the folders.
        if (req == CAMERA_REQUEST) {
            loadDocuments();
            adapter.notifyDataSetChanged();
        }

        // 2000 is the request code the Import from Gallery item starts the picker with; only an OK
        // result carrying data starts an import.
        if (req == 2000) {
            if (res == Activity.RESULT_OK && data != null) {
                ArrayList<com.darsh.multipleimageselect.c.b_2> images = data.getParcelableArrayListExtra("images");
                importImages(images);
            }

        }
        super.onActivityResult(req, res, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //code to handle received intents

        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A recreated list imports only what its predecessor had not started: the activity keeps
        // its intent, so a started import would otherwise run again.
        if ((savedInstanceState == null || savedInstanceState.getBoolean("importPending")) && action != null && (action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_SEND)) && type != null && type.startsWith("image/")) {
            // ACTION_SEND carries one Uri and ACTION_SEND_MULTIPLE a list; both end up as one
            // list, imported as a single document.
            ArrayList<Uri> images = null;
            if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                images = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            } else if (action.equals(Intent.ACTION_SEND)) {
                images = new ArrayList<Uri>();
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                images.add(imageUri);
            }

            if (images != null) {
                importRunnable = new ImportRunnable(this, images);
                // The import starts 4 s later through importHandler, and onDestroy can cancel it
                // before then.
                importHandler.postDelayed(importRunnable, 4000);
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // True only between posting the import and ImportTask.onPreExecute, which sets
        // importRunnable back to null.
        outState.putBoolean("importPending", importRunnable != null);
    }

    @Override
    public void onDestroy() {
        // An import not started yet is dropped here; the recreated list posts it again.
        importHandler.removeCallbacks(importRunnable);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search_sub).getActionView();

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
        }

        // Only a submitted query filters the list; onQueryTextChange returns false, so typing
        // alone leaves the list unchanged.
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("", "SEARCH:" + query);
                searchQuery = query;
                loadDocuments();
                adapter.notifyDataSetChanged();
                // The new-document button stays hidden while results are filtered, and the close
                // listener shows it again.
                rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        };

        SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                // With the query cleared, loadDocuments shows every folder and toggles the
                // empty-state view again.
                searchQuery = null;
                loadDocuments();
                adapter.notifyDataSetChanged();
                rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                return false;
            }

        };

        searchView.setOnQueryTextListener(textChangeListener);
        searchView.setOnCloseListener(closeListener);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All other items are matched by their title text, so renaming a title in menu_main stops
        // its action here.
        if (item.getItemId() == android.R.id.home) {
            MainActivity activity = (MainActivity) getActivity();
            activity.onHomePressed();
            return super.onOptionsItemSelected(item);
        }
        if (item.getTitle().toString().equals("Rate us")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.prilaria.cam.scanner.book.pdf.docscanner.pro"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(intent);
        }
        if (item.getTitle().toString().equals("Import from Gallery")) {
            // Tessdata is copied to storage before the picker opens; the picked images come back
            // to onActivityResult under request 2000.
            DocumentStore.instance.copyTessdataToStorage();
            Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
            intent.putExtra("limit", 1000);
            startActivityForResult(intent, 2000);
        }

        if (item.getTitle().toString().equals("Settings")) {
            Intent intent = new Intent(context, SettingsActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the action bar each time the list resumes: it clears any custom view, shows the
     * Documents title, and shows an up arrow that onOptionsItemSelected routes to
     * MainActivity.onHomePressed.
     */
    public void setupActionBar() {
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar ab = activity.getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setCustomView((View) null);
        ab.setTitle("Documents");
    }

    /**
     * Connects the list to the shared documents list and fills it once; the row click and the
     * new-document button both set DocumentStore docName before leaving, so the store holds the
     * document that was chosen or created.
     */
    public void initViews() {
        searchQuery = null;
        listView = (ListView) rootView.findViewById(R.id.listView1);
        adapter = new DocListAdapter(context);
        documents = new ArrayList<DocItem>();
        adapter.setDocuments(documents);
        listView.setAdapter(adapter);
        loadDocuments();
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads adapter.docs because getItem returns null; position indexes the filtered,
                // sorted list on screen.
                DocumentStore.getInstance(context).docName = adapter.docs.get(position).name;
                // commitAllowingStateLoss lets the swap go ahead even after state was saved, in
                // which case the transaction is not kept with that state.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DocumentPreviewFragment()).addToBackStack("pr").commitAllowingStateLoss();
            }

        });

        rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String docNamePref = "New Document ";
                int count = 0;
                String name = docNamePref + "" + String.format("%02d", count);
                // The same free-name search as the imports: with only 00 taken, the document
                // becomes New Document 01.
                while (DocumentStore.instance.pagePaths.contains(name)) {
                    name = docNamePref + "" + String.format("%02d", count);
                    ++count;
                }
                DocumentStore.instance.docName = name;
                DocumentStore.instance.keepTimestamp = false;
                Intent intent = new Intent(getActivity(), AndroidCamera.class);
                // The result returns to onActivityResult as CAMERA_REQUEST, which rescans the
                // folders.
                startActivityForResult(intent, CAMERA_REQUEST);
            }

        });
    }

    /**
     * Fills pagePaths with every folder even during a search, so new-name checks also see the
     * folders the filter hides; a missing base folder makes listFiles return null and leaves the
     * list empty.
     */
    public void loadDocuments() {
        DocumentStore.instance.pagePaths = new ArrayList<String>();
        documents.clear();

        File rootdir = new File(DocumentStore.baseDir + "/");
        File[] files = rootdir.listFiles();

        DocumentStore.getInstance(context);

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Plain files in the base folder are ignored; only folders count as documents.
                if (files[i].isDirectory()) {
                    DocItem doc = new DocItem(files[i]);
                    doc.name = files[i].getName();
                    DocumentStore.instance.pagePaths.add(doc.name);
                    if (searchQuery == null) {
                        documents.add(doc);
                    } else {
                        // A query of " Inv " matches a folder named Invoices.
                        if (doc.name.toLowerCase().contains(searchQuery.trim().toLowerCase())) {
                            documents.add(doc);
                        }
                    }
                }
            }

            // reverseOrder of DocItem.compareTo puts the most recently modified document first.
            Collections.sort(documents, Collections.reverseOrder());
        }

        // During a search the empty-state view is left as it was, so zero matches shows an empty
        // list rather than the no-items view.
        if (searchQuery == null) {
            if (documents.size() == 0) {
                listView.setVisibility(View.GONE);
                rootView.findViewById(R.id.no_items).setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.no_items).setVisibility(View.GONE);
            }
        }
    }

    /**
     * One document folder, with its name and a modified time read once when the item is built;
     * compareTo orders items by that time, oldest first.
     */
    class DocItem implements Comparable {
        File dir;
        String name;
        public long modified = 0;

        public DocItem(File dir) {
            this.dir = dir;
            this.modified = FileInfo.lastModified(dir);
        }


        /**
         * Returns -1, 0 or 1 from comparisons, so no long difference is ever cast to int.
         */
        public int compareTo(Object another) {
            long a = modified;
            long b = ((DocItem) another).modified;

            if (a < b) {
                return -1;
            } else if (a == b) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Holds a row's views in the row's tag, so recycled rows skip findViewById.
     */
    class DocViewHolder {
        TextView dateView;
        TextView nameView;
        TextView pagesView;
        ImageView thumbView;
    }

    class DocListAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        Context context = null;
        ArrayList<DocItem> docs = null;

        DocListAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Keeps the caller's list rather than a copy; changes to that list appear after
         * notifyDataSetChanged.
         */
        public void setDocuments(ArrayList<DocItem> docs) {
            this.docs = docs;
        }


        public int getCount() {
            return docs.size();
        }

        /**
         * Returns null here and 0 below; the list's click handler reads docs directly instead.
         */
        public Object getItem(int index) {
            return null;
        }

        public long getItemId(int index) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DocViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.inboxrow, null);
                holder = new DocViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.docname);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.pagesView = (TextView) convertView.findViewById(R.id.no_of_pages);
                holder.thumbView = (ImageView) convertView.findViewById(R.id.docimg);
                convertView.setTag(holder);
            } else {
                holder = (DocViewHolder) convertView.getTag();
            }

            holder.nameView.setText(docs.get(position).name);

            holder.dateView.setText(dateFormat.format(new Date(docs.get(position).modified)));

            // Page count from the thumbnails folder
            File dir = new File(docs.get(position).dir.getAbsolutePath() + "/Thumbnail/");
            // null when the Thumbnail folder is missing; files.length below then throws, the catch
            // absorbs it, and this row's page text stays empty.
            File[] files = dir.listFiles();
            // A recycled row must not keep the previous document's count and thumbnail.
            holder.pagesView.setText("");
            holder.thumbView.setImageBitmap(null);

            try {
                // One file shows "1 Page"; zero or several show "N Pages", so an empty folder
                // shows "0 Pages".
                if (files.length == 1) {
                    holder.pagesView.setText(String.format("%d Page", files.length));
                } else {
                    holder.pagesView.setText(String.format("%d Pages", files.length));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Thumbnail from the first or last page, whichever has the earlier timestamp
            try {
                // An empty or missing folder throws here, and the row shows no thumbnail.
                File firstFile = files[0];
                // When the folder holds a single page, lastFile is the same file as firstFile.
                File lastFile = files[files.length - 1];
                Long firstFileTs = 0L;
                Long lastFileTs = 0L;
                File selectedFile = null;

                File tempFile = firstFile;
                String fileName = tempFile.getName();
                int startIndex = fileName.lastIndexOf('_');
                int endIndex = fileName.lastIndexOf('.');
                // The timestamp is the text between the last '_' and the last '.': img_42.jpg
                // gives 42, while a name with no number there throws and the row gets no
                // thumbnail.
                String timeStamp = fileName.substring(startIndex + 1, endIndex);
                firstFileTs = Long.parseLong(timeStamp);

                tempFile = lastFile;
                fileName = tempFile.getName();
                startIndex = fileName.lastIndexOf('_');
                endIndex = fileName.lastIndexOf('.');
                timeStamp = fileName.substring(startIndex + 1, endIndex);
                lastFileTs = Long.parseLong(timeStamp);

                // On a tie the last file is used.
                if (firstFileTs >= lastFileTs) {
                    selectedFile = lastFile;
                } else {
                    selectedFile = firstFile;
                }

                // The whole thumbnail file is decoded, without sampling, each time the row is
                // bound.
                Bitmap thumbnail = BitmapFactory.decodeFile(selectedFile.getAbsolutePath());
                holder.thumbView.setImageBitmap(thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }


    @Override
    public void onResume() {
        // Runs on every resume, so the action bar is set up for this list again, and shown if it
        // was hidden.
        setupActionBar();
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar ab = activity.getSupportActionBar();
        if (!ab.isShowing()) {
            ab.show();
        }
        super.onResume();
    }
}
