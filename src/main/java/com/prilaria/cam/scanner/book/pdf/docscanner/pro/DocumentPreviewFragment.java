/*
 * Shows one scanned document, stored as timestamp-named JPEG pages in the Thumbnail, Edited and
 * Original folders under DocumentStore.baseDir/docName, and drives every action on it. The
 * document can appear as a reorderable page list, a full-width web preview or a swipeable
 * single-page pager. Option menu items are told apart by their titles. Each per-page action
 * derives the page timestamp from the current thumbnail's file name, loads a bitmap into
 * DocumentStore and opens an editing screen; the result comes back through onActivityResult and
 * ends in reloadEditedPages re-reading the folders. The thumbnails and editedPages lists are both
 * sorted by timestamp and are shared by the adapters, the pager and the export code, which treat
 * the same index as the same page. PdfExportTask writes the Edited pages into one PDF in the
 * background, then shares, opens, saves or emails it.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.Image;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog.OnHolderItemClickListener;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog.PlusDialog;
import com.joanzapata.iconify.widget.IconTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Fragment that casts its host to MainActivity on attach and detach, and to AppCompatActivity for
 * the action bar, so it only works inside such an activity.
 */
public class DocumentPreviewFragment extends android.support.v4.app.Fragment {

    /**
     * Callback that flips the support action bar between shown and hidden; onCreateView stores the
     * implementation in sActionBarToggle.
     */
    static interface ActionBarToggle {
        public void toggleActionBar();
    }
    /**
     * Static, so it outlives the view: it is replaced on each onCreateView and keeps a reference
     * to the fragment that created it, whose getActivity it calls. Null until the first view is
     * created.
     */
    public static ActionBarToggle sActionBarToggle = null;

    ViewGroup rootView = null;
    Context context = null;
    /**
     * Pages listed from the Thumbnail folder, sorted by timestamp; drives the page list, the pager
     * count, the drag reorder and the per-page actions that need the current page's name.
     */
    ArrayList<PageFile> thumbnails = null;
    /**
     * Pages listed from the Edited folder, sorted by timestamp; the pager images, the web preview,
     * the PDF and the shared or emailed files come from here. Index i is taken to be the same page
     * as thumbnails index i, which holds only while both folders contain the same timestamps.
     */
    ArrayList<PageFile> editedPages = null;
    DragSortListView pageListView = null;
    PageListAdapter pageListAdapter = null;
    ImagePagerAdapter pagerAdapter = null;
    MyWebView webView=null;

    /**
     * Index of the page open in the pager, valid for both thumbnails and editedPages; -1 until a
     * row is clicked or a page is swiped to. The per-page menu items that read it are offered only
     * while detailsLayout is visible.
     */
    int currentPage = -1;

    /**
     * Layout holding the single-page pager; its visibility chooses between the two option menus
     * and the two action bar titles, and the home and back keys hide it before leaving the
     * fragment.
     */
    View detailsLayout = null;

    /**
     * Request codes for the editing screens, routed in onActivityResult. Crop, rotate and effect
     * form a chain; camera and edit results just reload the pages.
     */
    final int cameraRequestCode = 1;
    final int cropRequestCode = 3;
    final int rotateRequestCode = 4;
    final int effectRequestCode = 5;
    final int editRequestCode = 6;
    /**
     * Result code an editing screen returns to skip its step; every branch of the chain treats it
     * the same as resultCanceledCode.
     */
    final int skipResultCode = 9;

    ViewPager viewPager = null;
    /**
     * Equals Activity.RESULT_CANCELED, which is 0.
     */
    final int resultCanceledCode = 0;
    final int defaultCode = 1;

    /**
     * 0 while the page list is shown, 1 while the web preview is; onCreateOptionsMenu offers the
     * item that switches to the other mode.
     */
    int viewMode = 0;

    /**
     * Set by the PDF and JPG radio buttons in the share sheet: true exports a PDF, false shares
     * the page images. Image mode is set back to true after one use.
     */
    boolean sharePdfMode = true;

    String[] names = null;
    String[] paths = null;
    HashMap<String, String> nameMap = null;
    HashMap<String, String> pathMap = null;
    public ArrayList<String> nameList = null;
    public ArrayList<String> pathList = null;

    /**
     * Inflates with a null parent, so the root's XML layout parameters are not applied. rootView
     * and context must be set before initViews, which finds every child view through rootView and
     * builds adapters with context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.preview, null);
        context = rootView.getContext();
        initViews();
        sActionBarToggle = new ActionBarToggle() {
            @Override
            public void toggleActionBar() {
                android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar.isShowing()) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        };
        return rootView;
    }

    /**
     * Accepting a crop opens Rotate, accepting a rotation opens EffectOnImage, and accepting an
     * effect reloads the pages. Skipping or cancelling rotate goes back to crop with the Original
     * image, and skipping or cancelling the effect goes back to rotate. The chain therefore ends
     * only on a skipped or cancelled crop or an accepted effect. Request 2000 is the gallery
     * import.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("","on activity result of fragment preview called");

        // A crop that was skipped or cancelled ends the chain without reloading.
        if (requestCode == cropRequestCode) {
            if (resultCode == skipResultCode) {
                return;
            }

            if (resultCode == resultCanceledCode) {
                return;
            }
            Intent intent = new Intent(context, Rotate.class);
            startActivityForResult(intent, rotateRequestCode);

        }
        else if (requestCode == rotateRequestCode) {
            if (resultCode == skipResultCode || resultCode == resultCanceledCode) {
                String nameString = thumbnails.get(currentPage).file.getName();
                int last = nameString.lastIndexOf('.');
                int lastNameSeparator = nameString.lastIndexOf('_');
                // Page names have the form prefix_timestamp.ext: for Page_42.jpg the text between
                // the last '_' and the last '.' is 42. keepTimestamp is set with it here and
                // before every per-page edit, and cleared before new captures and imports.
                DocumentStore.instance.pageTimestamp = Long.parseLong(nameString.substring(lastNameSeparator + 1, last));
                DocumentStore.instance.keepTimestamp = true;
                // Replacing Thumbnail with Original names the same page in the Original folder, so
                // .../Thumbnail/Page_42.jpg becomes .../Original/Page_42.jpg. String.replace
                // changes every occurrence, including any inside the document name.
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnails.get(currentPage).file.getAbsolutePath().replace("Thumbnail", "Original"));
                DocumentStore.getInstance(context).setCurrentBitmap(bitmap);

                Intent intent = new Intent(context, PerspectiveCrop.class);
                startActivityForResult(intent, cropRequestCode);
            } else {
                Intent intent = new Intent(context, EffectOnImage.class);
                startActivityForResult(intent, effectRequestCode);
            }
        }
        else if (requestCode == effectRequestCode) {
            if (resultCode == skipResultCode || resultCode == resultCanceledCode) {
                Intent intent = new Intent(context, Rotate.class);
                startActivityForResult(intent, rotateRequestCode);
            } else {
                reloadEditedPages();
            }
        }
        else if (requestCode == cameraRequestCode || requestCode == effectRequestCode || requestCode == editRequestCode) {
            reloadEditedPages();
            if (requestCode == cameraRequestCode)
                scrollToBottom();
        }

        // Gallery import started by the Import from Gallery item. This is a separate if, so it
        // runs for OK results with data regardless of the chain above.
        if(requestCode==2000) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Cleared, as the camera button does before a new capture, rather than set as
                    // the per-page edits do.
                    DocumentStore.instance.keepTimestamp = false;
                    // Selected entries come back as a parcelable list under the images extra.
                    final ArrayList<com.darsh.multipleimageselect.c.b_2> images = data.getParcelableArrayListExtra("images");
                    // Decoding, resizing and saving run off the main thread; the dialog cannot be
                    // cancelled and reports progress until onPostExecute.
                    new AsyncTask<Void,Void,Void>(){

                        ProgressDialog progressDialog=null;
                        int processed=0;

                        @Override
                        protected Void doInBackground(Void... params) {
                            for(int i=0;i<images.size();i++){
                                // processed is written on the worker thread and read by
                                // onProgressUpdate on the main thread. publishProgress runs before
                                // the image is decoded, so the count includes the image in
                                // progress.
                                processed=i+1;
                                publishProgress();
                                com.darsh.multipleimageselect.c.b_2 image=images.get(i);
                                Bitmap bitmap = BitmapFactory.decodeFile(image.c);
                                if (bitmap == null) {
                                    continue; // not a readable image: the others are still imported
                                }
                                // Scaled so the shorter side becomes 1920 px before saving.
                                bitmap=resizeToFit(bitmap);

                                // Each image becomes DocumentStore's current bitmap and is then
                                // saved into both the Original and the Edited folder, so Revert
                                // later has an unedited copy.
                                DocumentStore.getInstance(getActivity()).setCurrentBitmap(bitmap);
                                DocumentStore.instance.saveToFolder("Original");
                                DocumentStore.instance.saveToFolder("Edited");

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Runs on the main thread once all images are processed, so the list
                            // and pager pick up every import in one reload.
                            reloadEditedPages();

                            // Any exception from dismiss, for instance if the fragment's window is
                            // already gone, is logged instead of thrown.
                            try{
                                if(progressDialog!=null){
                                    progressDialog.dismiss();
                                }
                            }catch(Exception e){

                                e.printStackTrace();
                            }
                            super.onPostExecute(aVoid);
                        }

                        @Override
                        protected void onProgressUpdate(Void... values) {
                            // With 10 images, the third step shows Please Wait....(3/10).
                            // progressDialog is created in onPreExecute, before any progress can
                            // be published.
                            progressDialog.setMessage("Please Wait....("+ (processed)+"/"+images.size()+")");
                            super.onProgressUpdate(values);
                        }

                        @Override
                        protected void onPreExecute() {
                            // Neither back nor an outside touch can close the dialog, so the user
                            // waits for the whole import.
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setTitle("Saving");
                            progressDialog.setMessage("Please Wait....");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            super.onPreExecute();
                        }
                    }.execute();



                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
        /**
         * Scales so the shorter side is exactly 1920 px, up or down, keeping the aspect ratio.
         * Portrait 1000x2000: height = (1920/1000)*2000 = 3840, giving 1920x3840. Landscape
         * 3000x2000: width = (1920/2000)*3000 = 2880, giving 2880x1920. A square takes the else
         * branch and becomes 1920x1920. Dividing as double keeps the ratio's fraction, and the int
         * cast drops the fraction of the result.
         */
        private Bitmap resizeToFit(Bitmap bitmap) {
        Bitmap scaledBitmap = null;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            int scaledHeight = (int)((1920/(double)bitmap.getWidth())*bitmap.getHeight());
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,1920,scaledHeight,true);
        }
        else {
            int scaledWidth = (int)((1920/(double)bitmap.getHeight())*bitmap.getWidth());
            scaledBitmap = Bitmap.createScaledBitmap(bitmap,scaledWidth,1920,true);
        }
        return scaledBitmap;
    }



    /**
     * Asks MainActivity to show the home-as-up button and sets the fragment's own up indicator;
     * onDetach hides the button again.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        ((MainActivity)getActivity()).showHomeAsUp();
        android.support.v7.app.ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.my_fancy_up_indicator);
        }
    }

    /**
     * Copies the file into the system image gallery through MediaStore, titled with the file name
     * and with no description; a missing file is only logged.
     */
    public void saveToGallery(Context context, File file) {
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show menu items
        setHasOptionsMenu(true);
    }


    /**
     * Entry added to the single-page share chooser. It starts SaveToGalleryActivity in this app
     * with the file's absolute path under fileuri, with its own label and icon.
     */
    private LabeledIntent createGalleryShareIntent(Context context,File file) {
        Intent shareIntent = new Intent(context,SaveToGalleryActivity.class);
        shareIntent.putExtra("fileuri", file.getAbsolutePath());
        LabeledIntent labeledIntent =new LabeledIntent(shareIntent, "com.prilaria.cam.scanner.book.pdf.docscanner.pro", "Save to gallery",R.drawable.ic_action_saveto_gallery);
        return labeledIntent;
    }


    /**
     * Builds one of two menus, chosen by detailsLayout: document actions while the list or web
     * preview is shown, page actions while a single page is open. Handlers match on these titles,
     * so a title changed here must also change in onOptionsItemSelected. invalidateOptionsMenu is
     * called wherever detailsLayout or viewMode changes, so the menu is rebuilt.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        if (detailsLayout.getVisibility() == View.INVISIBLE) {
            // viewmode is offered in list mode and switches to the web preview; editmode goes back
            // to the list.
            if(viewMode==0)

                menu.add("viewmode").setIcon(R.drawable.ic_action_view)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            else
                menu.add("editmode").setIcon(R.drawable.ic_action_edit)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add("Share").setIcon(R.drawable.ic_action_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // The more submenu shows as an always-visible icon; its entries appear as text only.
            SubMenu subMenu = menu.addSubMenu("more");
            subMenu.add("OCR (All Pages)");
            subMenu.add("Rename");
            subMenu.add("Open PDF");
            subMenu.add("Save as PDF");
            subMenu.add("Delete");
            subMenu.add("Import from Gallery");

            MenuItem subMenuItem = subMenu.getItem();
            subMenuItem.setIcon(R.drawable.ic_action_navigation_more);
            subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            // Page menu: each entry acts on thumbnails[currentPage].
            menu.add("ReEdit").setIcon(R.drawable.ic_action_edit)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add("OCR").setIcon(R.drawable.ic_action_ocr_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            SubMenu subMenu = menu.addSubMenu("more");
            subMenu.add("SharePage");
            subMenu.add("Replace");
            subMenu.add("Revert");
            subMenu.add("Add Caption");
            subMenu.add("DeletePage");

            MenuItem subMenuItem = subMenu.getItem();
            subMenuItem.setIcon(R.drawable.ic_action_navigation_more);
            subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Configures the shared ImageLoader used by the pager. It must be initialised before
     * ImagePagerAdapter calls displayImage, which initViews arranges by calling this before
     * creating the adapter.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Loader threads run two steps below normal priority, so the main thread is favoured.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Only one decoded size of each image is kept in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 of the image URI.
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // LIFO: the most recently requested image, usually the page just swiped to, loads first.
        config.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize the image loader with this configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Handles home and the titled items. In the default branch each title test is a separate if,
     * but the titles are distinct, so one block runs and the method then defers to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home first closes the single-page view if it is open, restoring the camera button,
            // menu and title; only from the list does it pop this fragment off the back stack.
            case android.R.id.home:
                if(detailsLayout.getVisibility()==View.VISIBLE){

                    detailsLayout.setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                    getActivity().invalidateOptionsMenu();
                    updateActionBar();
                    return true;
                }
                else {
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;

                }

            default:
            {
                String menuItemTitle = item.getTitle().toString();


                // ReEdit loads the page's Edited image and reopens the effect screen; the result
                // arrives as editRequestCode and reloads the pages.
                if (item.getTitle().toString().equals("ReEdit")) {
                    // Timestamp parsed from the current thumbnail's name, the same way as in
                    // onActivityResult.
                    String nameString = thumbnails.get(currentPage).file.getName();
                    int last = nameString.lastIndexOf('.');
                    int lastNameSeparator = nameString.lastIndexOf('_');
                    DocumentStore.instance.pageTimestamp = Long.parseLong(nameString.substring(lastNameSeparator + 1, last));
                    DocumentStore.instance.keepTimestamp = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbnails.get(currentPage).file.getAbsolutePath().replace("Thumbnail", "Edited"));
                    DocumentStore.getInstance(context).setCurrentBitmap(bitmap);


                    Intent intent = new Intent(context, EffectOnImage.class);
                    startActivityForResult(intent, editRequestCode);
                }


                // Rename moves the document folder under DocumentStore.baseDir. Pages are found
                // through docName, so docName changes only after the folder move has succeeded.
                if (menuItemTitle.equals("Rename")) {
                    final EditText nameInput = new EditText(context);
                    // The input type is only the capitalise-words flag, with no text class.
                    nameInput.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    nameInput.setGravity(Gravity.TOP);
                    nameInput.setLines(1);
                    nameInput.setText(DocumentStore.instance.docName);
                    nameInput.setSelectAllOnFocus(true);
                    LinearLayout layout = new LinearLayout(context);
                    layout.addView(nameInput);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(20, 0, 20, 0);
                    nameInput.setLayoutParams(params);
                    AlertDialog renameDocDialog = new AlertDialog.Builder(context)
                            .setTitle("Rename")
                            .setView(layout)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newValue=nameInput.getText().toString().trim();

                                    // Blank or whitespace-only names are refused. The document
                                    // folder is renamed before docName changes, and a failed
                                    // rename (e.g. the name is taken) keeps the document as it was.
                                    if(!newValue.equals("")) {


                                        // File.renameTo reports failure by returning false, for
                                        // example when the target already exists, rather than by
                                        // throwing.
                                        boolean success=new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/").renameTo(new File(DocumentStore.baseDir + "/" + newValue + "/"));

                                        Log.e("","rename"+success);
                                        if (!success) {
                                            Toast.makeText(context, "rename failed", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        DocumentStore.instance.docName = newValue;
                                        // The reload re-lists the pages from the renamed folder;
                                        // the title is then shown in upper case.
                                        reloadEditedPages();

                                        pageListAdapter.notifyDataSetChanged();
                                        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(newValue.toUpperCase());

                                    }
                                    else
                                        Toast.makeText(context,"empty string not allowed",Toast.LENGTH_LONG).show();

                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }

                // Opens the multi-image picker with a cap of 1000 picks; onActivityResult handles
                // request code 2000.
                if (item.getTitle().toString().equals("Import from Gallery")) {
                    final Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
                    // limit on the number of images that can be selected
                    intent.putExtra("limit", 1000);
                    startActivityForResult(intent, 2000);
                }

                // "viewmode" shows the web view with viewMode 1, "editmode" the page list with
                // viewMode 0; other items leave the mode as it is.
                if (item.getTitle().toString().equals("viewmode")) {
                    showWebPreview();
                    viewMode = 1;
                    getActivity().invalidateOptionsMenu();
                } else if (item.getTitle().toString().equals("editmode")) {
                    showPageList();
                    viewMode = 0;
                    getActivity().invalidateOptionsMenu();
                }
                // OCR of every page happens in MultiExtractResult; no result is expected back.
                if(item.getTitle().toString().equals("OCR (All Pages)")){

                    Intent intent=new Intent(getActivity(),MultiExtractResult.class);

                    startActivity(intent);

                }
                // The item title is passed through as the export action that
                // PdfExportTask.onPostExecute matches: Open PDF opens the file, and Save as PDF
                // reports where it was saved.
                if (menuItemTitle.equals("Open PDF") || menuItemTitle.equals("Save as PDF")) {
                    new PdfExportTask(menuItemTitle).execute();

                }

                // Share opens a bottom sheet with Email, Save and Share rows and PDF/JPG radio
                // buttons; the row position and sharePdfMode decide what happens.
                if (menuItemTitle.equals("Share")) {
                    PlusDialog pdialog = PlusDialog.newDialog(getActivity())
                            .setAdapter(new DialogOptionAdapter(getActivity()))
                            .setOnItemClickListener(new OnHolderItemClickListener() {
                                @Override
                                public void onHolderItemClick(PlusDialog dialog, Object item, View view, int position) {
                                    dialog.dismiss();

                                    // PDF mode: positions 0, 1 and 2 of DialogOptionAdapter become
                                    // Email to Myself, Save as PDF and Share PDF; the fourth entry
                                    // repeats Share PDF, so position 3 also shares.
                                    if (sharePdfMode) {
                                        String actions[] = {"Email to Myself", "Save as PDF", "Share PDF", "Share PDF"};

                                        PdfExportTask task = new PdfExportTask(actions[position]);
                                        task.execute();
                                    }

                                    else {

                                        // Image mode lasts for one share: the flag is reset before
                                        // the chosen action runs.
                                        sharePdfMode = true;
                                        // Share sends every Edited page as a JPEG stream, each
                                        // through a FileProvider content URI, in one multi-item
                                        // intent.
                                        if (position == 2 || position == 3) {

                                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                            intent.setType("image/jpeg"); /* This example is sharing jpeg images. */
                                            ArrayList<Uri> files = new ArrayList<Uri>();

                                            for (PageFile page : editedPages) {

                                                Uri uri = FileProvider.getUriForFile(getActivity(),"com.prilaria.cam.scanner.book.pdf.docscanner.fileprovider",page.file);
                                                files.add(uri);

                                            }

                                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                                            startActivity(Intent.createChooser(intent, "Share via"));

                                        }
                                        // Save writes each Edited page as a PNG named
                                        // docName_index.png with a 1-based index, for example
                                        // MyDoc_1.png and MyDoc_2.png, then adds that file to the
                                        // gallery.
                                        if (position == 1) {
                                            int index = 0;
                                            for (PageFile page : editedPages) {
                                                index++;
                                                Bitmap bitmap = BitmapFactory.decodeFile(page.file.getAbsolutePath());
                                                String imageFilename = DocumentStore.instance.docName
                                                        + "_" + (index) + ".png";
                                                File imageFile = DocumentStore.instance.saveBitmap(bitmap, imageFilename);//imageFile is the final saved file

                                                saveToGallery(context, imageFile);
                                            }
                                            Toast.makeText(context, "images saved in gallery", Toast.LENGTH_LONG).show();

                                        }
                                        // Email asks for a delivery address only while the stored
                                        // preference still holds its placeholder default; a saved
                                        // address is used directly.
                                        if (position == 0) {
                                            final SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                                            String defaultMail = settings.getString("shareemail", "Enter or change your default delivery mailid here");
                                            if (defaultMail.startsWith("Enter or change")) {
                                                final EditText input = new EditText(context);
                                                input.setGravity(Gravity.TOP);
                                                input.setLines(1);

                                                LinearLayout layout = new LinearLayout(context);
                                                layout.addView(input);
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                       LinearLayout.LayoutParams.MATCH_PARENT);
                                                params.setMargins(20, 0, 20, 0);
                                                input.setLayoutParams(params);
                                                AlertDialog enterMailDialog = new AlertDialog.Builder(context)
                                                        .setTitle("Enter default delivery mailid")
                                                        .setView(layout).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        String newValue = input.getText().toString().trim();
                                                                        if (!newValue.equals("")) {
                                                                            // A non-blank address that fails isValidEmail closes
                                                                            // the dialog without saving or sending.
                                                                            if (isValidEmail(newValue) == true) {

                                                                                SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                                                                                SharedPreferences.Editor e = settings.edit();
                                                                                e.putString("shareemail", newValue);
                                                                                e.commit();
                                                                                Toast.makeText(context, "you can change this emailid in your settings", Toast.LENGTH_LONG).show();

                                                                                // Hides the soft keyboard left by the dialog input;
                                                                                // getCurrentFocus may return null, and any failure
                                                                                // is only logged.
                                                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                                if (imm != null) {

                                                                                    try {
                                                                                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                                                                    } catch (Exception e1) {
                                                                                        e1.printStackTrace();
                                                                                    }
                                                                                }

                                                                                // Emails the page images to the address just saved.
                                                                                sendEmail(newValue);
                                                                            }


                                                                        }
                                                                        else
                                                                            Toast.makeText(context,"empty string not allowed",Toast.LENGTH_LONG).show();


                                                                    }
                                                                }).

                                                                setNegativeButton("Cancel", null).show();
                                            } else {

                                                sendEmail(defaultMail);
                                            }

                                        }
                                    }



                                }
                            }).

                                    setHeader(R.layout.dialog_plus_headerv).

                                    setFooter(R.layout.dialog_plus_footerv).

                                    setGravity(Gravity.BOTTOM).

                                    create();

                    pdialog.show();

                    View view = pdialog.getHolderView();
                    // The PDF and JPG radio buttons are found in the dialog's holder view.
                    final RadioButton pdfButton = (RadioButton) view.findViewById(R.id.pdf_rbutton);
                    final RadioButton jpgButton = (RadioButton) view.findViewById(R.id.jpg_rbutton);

                    // The two buttons act as a pair: checking either unchecks the other. Only the
                    // JPG listener writes sharePdfMode, setting it to false when JPG becomes
                    // checked and to true when JPG is cleared.
                    pdfButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            jpgButton.setChecked(!isChecked);

                        }
                    });

                    jpgButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            pdfButton.setChecked(!isChecked);

                            sharePdfMode = !isChecked;


                        }
                    });


                }

                // Delete removes the whole document folder with all its page folders after a Yes,
                // then leaves the fragment.
                if (menuItemTitle.equals("Delete")) {
                    new AlertDialog.Builder(context)
                            .setMessage("Are you sure, want to delete this document?")

                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
                                    deleteRecursively(dir);
                                    getFragmentManager().popBackStack();
                                }
                            }).create().show();
                }


                // DeletePage derives the page's timestamp and removes Page_timestamp.jpg from
                // Edited, Original and Thumbnail; a copy that is already missing from a folder is
                // skipped.
                if (item.getTitle().toString().equals("DeletePage")) {
                    String nameString = thumbnails.get(currentPage).file.getName();
                    int last = nameString.lastIndexOf('.');
                    int lastNameSeparator = nameString.lastIndexOf('_');
                    DocumentStore.instance.pageTimestamp = Long.parseLong(nameString.substring(lastNameSeparator + 1, last));
                    DocumentStore.instance.keepTimestamp = true;
                    // The page's Edited image is loaded into the store before the files are
                    // removed and cleared from it afterwards.
                    Bitmap bitmap = BitmapFactory.decodeFile(thumbnails.get(currentPage).file.getAbsolutePath().replace("Thumbnail", "Edited"));
                    DocumentStore.getInstance(context).setCurrentBitmap(bitmap);
                    File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");

                    File pageFile = new File(dir, "Edited/Page_" + DocumentStore.instance.pageTimestamp + ".jpg");

                    if (pageFile.exists()) {
                        boolean status = pageFile.delete();
                        Log.e("", "DSC:Editedfiledelete" + status);
                    }
                    File pageFile1 = new File(dir, "Original/Page_" + DocumentStore.instance.pageTimestamp + ".jpg");

                    if (pageFile1.exists()) {
                        boolean status = pageFile1.delete();
                        Log.e("", "DSC:Originalfiledelete" + status);
                    }

                    File pageFile2 = new File(dir, "Thumbnail/Page_" + DocumentStore.instance.pageTimestamp + ".jpg");

                    if (pageFile2.exists()) {
                        boolean status = pageFile2.delete();
                        Log.e("", "DSC:Thumbnailfiledelete" + status);
                    }


                    DocumentStore.instance.setCurrentBitmap(null);
                    File dir1 = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/Edited/");

                    // The remaining Edited files decide the outcome: the view steps back one page
                    // and reloads, or, when none are left, the whole document is deleted and the
                    // fragment closed.
                    File[] files = dir1.listFiles();
                    if (files != null && files.length > 0) {

                        // Steps back unless on the first page. Deleting index 2 of 5 leaves
                        // currentPage at 1 and the title 2/4; deleting index 0 stays at 0 and
                        // shows the page that followed.
                        if ((currentPage - 1) >= 0) {
                            currentPage--;
                        }
                        reloadEditedPages();

                        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(((currentPage + 1) + "/" + editedPages.size()));

                    } else {

                        deleteRecursively(dir);
                        getFragmentManager().popBackStack();
                    }


                }

                // OCR passes the current page's Edited image path to ExtractResult; nothing comes
                // back to this fragment.
                if (item.getTitle().toString().equals("OCR")) {
                    String nameString = thumbnails.get(currentPage).file.getName();
                    int last = nameString.lastIndexOf('.');
                    int lastNameSeparator = nameString.lastIndexOf('_');
                    DocumentStore.instance.pageTimestamp = Long.parseLong(nameString.substring(lastNameSeparator + 1, last));
                    DocumentStore.instance.keepTimestamp = true;
                    String thumbnailPath = thumbnails.get(currentPage).file.getAbsolutePath();
                    Intent intent = new Intent(getActivity(), ExtractResult.class);
                    intent.putExtra("image-path", thumbnailPath.replace("Thumbnail", "Edited"));

                    startActivity(intent);
                }


                // Page edits share one preparation: the page's timestamp is fixed with
                // keepTimestamp, and its image becomes DocumentStore's current bitmap before the
                // screen opens. Results return as editRequestCode, except Replace, which uses
                // cameraRequestCode; both reload the pages.
                if (menuItemTitle.equals("Replace") || menuItemTitle.equals("Crop") || menuItemTitle.equals("Rotate") || menuItemTitle.equals("Enhance") || menuItemTitle.equals("Draw") || menuItemTitle.equals("Text Highlight") || menuItemTitle.equals("Add Caption") || menuItemTitle.equals("SharePage") || menuItemTitle.equals("Revert")) {


                    String nameString = thumbnails.get(currentPage).file.getName();
                    int last = nameString.lastIndexOf('.');
                    int lastNameSeparator = nameString.lastIndexOf('_');
                    DocumentStore.instance.pageTimestamp = Long.parseLong(nameString.substring(lastNameSeparator + 1, last));
                    DocumentStore.instance.keepTimestamp = true;
                    String thumbnailPath = thumbnails.get(currentPage).file.getAbsolutePath();
                    Bitmap bitmap;
                    // Revert starts from the Original image; every other action starts from the
                    // Edited one.
                    if (!menuItemTitle.equals("Revert"))
                        bitmap = BitmapFactory.decodeFile(thumbnailPath.replace("Thumbnail", "Edited"));
                    else
                        bitmap = BitmapFactory.decodeFile(thumbnailPath.replace("Thumbnail", "Original"));
                    DocumentStore.getInstance(context).setCurrentBitmap(bitmap);
                    // Replace retakes the page with the camera while keepTimestamp is set, unlike
                    // the camera button, which clears it.
                    if (item.getTitle().toString().equals("Replace")) {
                        DocumentStore.instance.keepTimestamp = true;
                        Intent intent = new Intent(getActivity(), AndroidCamera.class);
                        startActivityForResult(intent, cameraRequestCode);
                    }
                    // singleEdit is set only for Crop and Rotate started from here.
                    if (item.getTitle().toString().equals("Crop")) {
                        DocumentStore.instance.singleEdit = true;
                        Intent intent = new Intent(getActivity(), PerspectiveCrop.class);
                        startActivityForResult(intent, editRequestCode);
                    }
                    if (item.getTitle().toString().equals("Rotate")) {
                        DocumentStore.instance.singleEdit = true;
                        Intent intent = new Intent(getActivity(), Rotate.class);
                        startActivityForResult(intent, editRequestCode);
                    }
                    if (item.getTitle().toString().equals("Revert")) {
                        Intent intent = new Intent(getActivity(), Revert.class);

                        startActivityForResult(intent, editRequestCode);
                    }

                    if (item.getTitle().toString().equals("Enhance")) {
                        Intent intent = new Intent(getActivity(), EffectOnImage.class);
                        startActivityForResult(intent, editRequestCode);
                    }
                    // Draw and Text Highlight open the same painting screen on the Edited file's
                    // path; the option extra tells them apart.
                    if (item.getTitle().toString().equals("Draw")) {

                        Intent intent = new Intent(getActivity(), FingerPaint.class);

                        File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
                        File pageFile = new File(dir, "Edited/Page_" + DocumentStore.instance.pageTimestamp + ".jpg");
                        intent.putExtra("image-path", pageFile.getAbsolutePath());
                        intent.putExtra("option", "draw");
                        startActivityForResult(intent, editRequestCode);
                    }
                    if (item.getTitle().toString().equals("Text Highlight")) {

                        Intent intent = new Intent(getActivity(), FingerPaint.class);

                        File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
                        File pageFile = new File(dir, "Edited/Page_" + DocumentStore.instance.pageTimestamp + ".jpg");
                        intent.putExtra("image-path", pageFile.getAbsolutePath());
                        intent.putExtra("option", "highlight");
                        startActivityForResult(intent, editRequestCode);
                    }

                    if (item.getTitle().toString().equals("Add Caption")) {

                        Intent intent = new Intent(getActivity(), AddCaption.class);

                        File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
                        File pageFile = new File(dir, "Edited/Page_" + DocumentStore.instance.pageTimestamp + ".jpg");
                        intent.putExtra("image-path", pageFile.getAbsolutePath());
                        // Started through the activity, so the result goes to the host activity's
                        // onActivityResult rather than this fragment's; the pages are still
                        // re-read in onResume when the fragment comes back.
                        getActivity().startActivityForResult(intent, editRequestCode);
                    }
                    if (item.getTitle().toString().equals("SharePage")) {

                        File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
                        File pageFile = new File(dir, "Edited/Page_" + DocumentStore.instance.pageTimestamp + ".jpg");
                        // Shares the single Edited page through createShareChooser.
                        Intent intent = createShareChooser(context, pageFile);
                        startActivity(intent);
                    }
                }
                // Items handled above still fall through to super, which returns false for them.
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Deletes depth-first: files and subfolders first, then the folder itself. Failures of inner
     * deletes are ignored. The result reports only whether dir itself was removed, so a folder
     * left with an undeletable file returns false, and so does a missing dir.
     */
    public boolean deleteRecursively(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {

                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {

                        files[i].delete();
                    }
                }
            }
        }
        return (dir.delete());


    }


    /**
     * Re-reads Thumbnail and Edited from disk and rebinds everything to them: thumbnails through
     * loadThumbnails, the list adapter, a new pager adapter set to currentPage, and the list view
     * in place of the web preview. If Edited cannot be listed, editedPages stays empty and nothing
     * is rebound.
     */
    public void reloadEditedPages() {

        loadThumbnails();

        File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/Edited/");

        File[] files = dir.listFiles();
        editedPages = new ArrayList<PageFile>();
        if (files != null) {

            for (int i = 0; i < files.length; i++) {
                PageFile page = new PageFile(files[i]);
                editedPages.add(page);
            }
            Collections.sort(editedPages);
            // The list adapter reads thumbnails, which loadThumbnails has just replaced, so
            // notifying it is enough; pageListAdapter is created by showPageList.
            pageListAdapter.notifyDataSetChanged();

            // A new adapter rather than a notify, so every page view is rebuilt; the current item
            // is then set again. A currentPage still at -1 is clamped to the first page by
            // ViewPager.
            pagerAdapter = new ImagePagerAdapter(getActivity());

            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPage);

            webView.setVisibility(View.INVISIBLE);
            pageListView.setVisibility(View.VISIBLE);
            // the page list is shown, so the bar offers read mode again
            viewMode = 0;
            getActivity().invalidateOptionsMenu();
        }

    }


    /**
     * Like reloadEditedPages, but it creates a new list adapter and row click handler. It runs
     * from initViews before viewPager is found; the click handler needs viewPager only later.
     */
    public void showPageList() {

        loadThumbnails();

        File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/Edited/");

        File[] files = dir.listFiles();
        editedPages = new ArrayList<PageFile>();
        if (files != null) {


            for (int i = 0; i < files.length; i++) {
                PageFile page = new PageFile(files[i]);
                editedPages.add(page);
            }
            Collections.sort(editedPages);
            pageListAdapter = new PageListAdapter(context);
            pageListView.setAdapter(pageListAdapter);//set the adapter

            // Tapping a row opens that page in the pager without a scroll animation, hides the
            // camera button, and switches to the page menu and an n/total title.
            pageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    currentPage = position;
                    viewPager.setCurrentItem(currentPage, false);


                    rootView.findViewById(R.id.fabBtn).setVisibility(View.INVISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    getActivity().invalidateOptionsMenu();
                    updateActionBar();
                }
            });
            webView.setVisibility(View.INVISIBLE);
            pageListView.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Lists the document's Thumbnail folder into thumbnails, sorted by timestamp. Each file name
     * must have the prefix_number.ext form, because PageFile parses it.
     */
    public void loadThumbnails() {
        DocumentStore store = DocumentStore.getInstance(context);
        File docfile = new File(DocumentStore.baseDir + "/" + store.docName + "/Thumbnail/");
        Log.e("", "docfile docfile.getAbsolutePath()" + docfile.getAbsolutePath());
        File[] files = docfile.listFiles();
        thumbnails = new ArrayList<PageFile>();
        // When the folder cannot be listed, for example because it does not exist, the document
        // folder is deleted and the fragment popped. thumbnails stays empty, so the adapters count
        // 0.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile page = new PageFile(files[i]);
                thumbnails.add(page);
            }
            Collections.sort(thumbnails);
        } else {

            File dir = new File(DocumentStore.baseDir + "/" + DocumentStore.instance.docName + "/");
            deleteRecursively(dir);
            getFragmentManager().popBackStack();
        }
    }

    public void showWebPreview() {
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        DocumentStore store = DocumentStore.getInstance(context);
        File dir1 = new File(DocumentStore.baseDir + "/" + store.docName + "/Edited/");

        File[] files = dir1.listFiles();
        editedPages = new ArrayList<PageFile>();


        for (int i = 0; i < files.length; i++) {
            PageFile page = new PageFile(files[i]);
            editedPages.add(page);
        }
        Collections.sort(editedPages);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Images are sized to the default display's width in pixels, minus 4.
        int displayWidth = wm.getDefaultDisplay().getWidth();

        // CSS sizes go through dpToPx, so borders, padding and fonts scale with the screen.
        String style = "<html><head><style type='text/css'><style>table,th,td{border:" + dpToPx(1) + "px solid black;border-collapse:collapse;}th,td{hspace=\"2\"}th{text-align:left;padding-top:" + dpToPx(10) + "px;padding-right:" + dpToPx(10) + "px;padding-left:" + dpToPx(10) + "px;padding-bottom:" + dpToPx(9) + "px;Margin-left:" + dpToPx(2) + "px;Margin-right:" + dpToPx(2) + "px;Margin-top:" + dpToPx(2) + "px;font-family:verdana;color:black;font-size:" + dpToPx(20) + "px;}thh{text-align:left;font-family:verdana;color:black;font-size:" + dpToPx(8) + "px;margin:\"" + dpToPx(10) + "px\";}p{background-color:gray;}p.padding{padding-top:" + dpToPx(10) + "px;padding-right:" + dpToPx(4) + "px;padding-left:" + dpToPx(4) + "px;padding-bottom:" + dpToPx(10) + "px;color:black;font-size:" + dpToPx(16) + "px;font-style:italic;Margin-left:" + dpToPx(2) + "px;Margin-right:" + dpToPx(2) + "px;Margin-top:" + dpToPx(2) + "px;}</style></head><body style=\"margin: 0; padding: 0  width:100%; height: 100%; \">";

        String html = style + "<table>";
        Random rand = new Random();
        // random query suffix so the web view does not show cached images
        String cacheKey = "?cachekey=" + (rand.nextInt(8000000 - 1000000) + 1000000);
        for (int i = 0; i < editedPages.size(); i++) {

            // Each page adds a header row with a two-digit number, 01 for the first page, and an
            // image row. Spaces in the path become %20 because the src value is unquoted.
            html += "<tr><th bgcolor=lightgray>" + String.format("%02d", i + 1) + "</th></tr>" + "<tr><td><img  border=\"0\" margin:\"0\" padding:\"0\" src=file://" + editedPages.get(i).file.getPath().replaceAll(" ", "%20") + cacheKey + " alt=\"File not available\" width=\"" + (displayWidth - 4) + "px\" ></td></tr>";

        }
        html += "</table></body></html>";


        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        webView.setVisibility(View.VISIBLE);
        pageListView.setVisibility(View.INVISIBLE);
    }

    /**
     * The title is the document name while the list is shown, and position/count from the pager
     * while a page is open, for example 1/3 on the first of three pages.
     */
    public void updateActionBar() {
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(null);
        if(detailsLayout.getVisibility()==View.INVISIBLE)
            actionBar.setTitle(DocumentStore.instance.docName);
        else {
            actionBar.setTitle("");
            int currentIndex = viewPager.getCurrentItem();
            actionBar.setTitle((currentIndex + 1) + "/" + editedPages.size());
        }
    }

    /**
     * Builds the chooser for one page: one labelled intent for each activity that accepts an
     * image/jpeg ACTION_SEND, each bound to its own component, plus this app's Save to gallery
     * entry. The first entry becomes the chooser's target and the rest go into
     * EXTRA_INITIAL_INTENTS. The gallery entry is always added, so the list is never empty when
     * remove(0) runs.
     */
    public Intent createShareChooser(Context context, File file) {

        PackageManager pm = context.getPackageManager();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // This intent is used only to query matching activities; each copy below gets its own
        // extras.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),"com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider",file));
        shareIntent.setType("image/jpeg");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent.setPackage(packageName);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),"com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider",file));
            intent.setType("image/jpeg");
            // Each target keeps its own label and icon in the chooser.
            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.getIconResource()));
        }
        intentList.add(createGalleryShareIntent(context,file));

        Intent openInChooser = Intent.createChooser(intentList.remove(0), "Share");
        // convert the remaining intents to an array
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        return openInChooser;
    }

    /**
     * Finds the views and wires their listeners; called once from onCreateView. webView and
     * pageListView must be found before showPageList uses them, and the loader must be configured
     * before the pager adapter is created.
     */
    public void initViews()

    {

        webView = (MyWebView) rootView.findViewById(R.id.WebView);
        pageListView = (DragSortListView) rootView.findViewById(R.id.page_list_edit);

        showPageList();
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        initImageLoader(getActivity());
        pagerAdapter = new ImagePagerAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Swiping updates currentPage, so the page menu acts on the page in view, and
                // shows that page's position in the title.
                currentPage = position;
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle((position + 1) + "/" + editedPages.size());

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

                Log.e("", "onscrolled" + arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Reorder by drag: DocumentStore.swapPageNames is called for each neighbouring pair
        // between from and to, then everything is reloaded from disk.
        pageListView.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(final int from, final int to) {

                // A drop on the same row changes nothing.
                if (from == to)
                    return;


                new AsyncTask<Void,Void,Void>(){

                    ProgressDialog progressDialog = null;



                    // Moving down from 1 to 3 swaps the names at positions (1,2) and then (2,3);
                    // moving up from 3 to 1 swaps (3,2) and then (2,1). thumbnails is not reloaded
                    // between calls, so each pair is taken from the order before the drop. The
                    // swaps run here on the main thread; doInBackground does nothing.
                    @Override
                    protected void onPreExecute() {

                        // move the page step by step by swapping neighbouring page names
                        if(from<to){
                            for(int i=from;(i+1)<=(to);i++){

                                String currentName=thumbnails.get(i).file.getName();
                                String nextName=thumbnails.get(i+1).file.getName();

                                DocumentStore.instance.swapPageNames(currentName,nextName);



                            }
                        }else if(from>to){
                            for(int i=from;(i-1)>=(to);i--){

                                String currentName=thumbnails.get(i).file.getName();
                                String nextName=thumbnails.get(i-1).file.getName();

                                DocumentStore.instance.swapPageNames(currentName,nextName);



                            }


                        }
                        super.onPreExecute();
                    }


                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {


                        // reloadEditedPages re-lists the renamed files, so the list shows the new
                        // order.
                        reloadEditedPages();


                        pageListAdapter.notifyDataSetChanged();
                        super.onPostExecute(result);
                    }

                }.execute();


            }
        });
        // The camera button adds a new page: keepTimestamp is cleared first, and the result
        // reloads the pages and scrolls to the end.
        rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DocumentStore.instance.keepTimestamp = false;
                Intent intent = new Intent(getActivity(), AndroidCamera.class);
                startActivityForResult(intent, cameraRequestCode);
            }
        });

        // Found last; onCreateOptionsMenu and the row click read it only after the view exists.
        detailsLayout = rootView.findViewById(R.id.details_layout);


    }


    /**
     * Pager of full page images. The count comes from thumbnails but the images from editedPages
     * at the same index, so both folders must list the same pages. restoreState and saveState keep
     * nothing; reloadEditedPages replaces the adapter instead.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;


        ImagePagerAdapter(Context context) {

            inflater = LayoutInflater.from(context);
            // Images are shown unscaled as RGB_565, two bytes per pixel instead of four, with EXIF
            // orientation applied, no disk copy, the view cleared before each load, and a 300 ms
            // fade-in.
            displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(false).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).build();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }

        @Override
        public int getCount() {

            return thumbnails.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {

            final View imageLayout = inflater.inflate(
                    R.layout.item_pager_image,
                    view,
                    false);
            assert imageLayout != null;

            final ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.docimg);

            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.spin);

            // Uri.decode turns the percent-escapes that fromFile added back into plain characters
            // before the loader receives the URI.
            ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(editedPages.get(position).file).toString()), imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    spinner.setVisibility(View.VISIBLE);
                }

                // Runs on the main thread, so the direct decode below blocks it; every fail reason
                // then hides the spinner.
                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    // fall back to decoding the file directly
                    imageView.setImageBitmap(BitmapFactory.decodeFile(editedPages.get(position).file.getAbsolutePath()));

                    switch (failReason.getType()) {
                        default:
                            spinner.setVisibility(View.GONE);
                            break;
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    spinner.setVisibility(View.GONE);
                }
            });



            // Added at index 0 of the container; the inflated layout itself is the key object that
            // isViewFromObject compares.
            view.addView(imageLayout, 0);
            return imageLayout;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {

            return null;
        }
    }


    /**
     * Writes the document's Edited pages into one PDF on a worker thread, then acts on it on the
     * main thread according to exportAction: Share PDF, Open PDF, Save as PDF or Email to Myself.
     * Any other action only builds the file. An AsyncTask instance runs once, so each export needs
     * a new task.
     */
    public class PdfExportTask extends AsyncTask<Void,Void,Void>{

        ProgressDialog progressDialog = null;


        /**
         * pdfPath is set in doInBackground and read in onPostExecute and emailPdf.
         */
        File pdfFile=null;
        String pdfPath=null;
        String exportAction=null;
        /**
         * Set when anything in doInBackground throws; onPostExecute then only closes the dialog.
         */
        boolean failed=false;
        FileOutputStream pdfOut=null;
        PdfExportTask(String title){
            exportAction=title;
        }

        @Override
        protected void onPreExecute() {


            // Indeterminate dialog without a title, shown until onPostExecute.
            progressDialog = ProgressDialog.show(context, "", "Loading...", true);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{

                // Re-reads Edited from disk first, so the PDF holds the pages as they are saved
                // now.
                collectEditedPages();
               /* get document name and create pdf in the app folder*/
                DocumentStore store=DocumentStore.instance;

                // Output goes to a fixed folder at the root of external storage; mkdir's result is
                // ignored, and it is false when the folder already exists.
                File appDir = new File(Environment.getExternalStorageDirectory(), "SmartScan");
                appDir.mkdir();
                // Named after the document, so a later export of the same document writes over the
                // earlier file.
                pdfFile =new File(appDir, store.docName + ".pdf");

                pdfPath=pdfFile.getAbsolutePath();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Page size comes from the default shared preferences under pdfpagesize, A4 if
                // unset; any value not matched below keeps A4. width and height are the page size
                // in points and drive the scaling, since all margins are 0.
                String pdfPageSize=prefs.getString("pdfpagesize","A4");

                com.itextpdf.text.Document document=new com.itextpdf.text.Document(PageSize.A4,0f,0f,0f,0f);
                float width=PageSize.A4.getWidth();
                float height=PageSize.A4.getHeight();
                if(pdfPageSize.equals("A5")) {
                    document = new com.itextpdf.text.Document(PageSize.A5, 0f, 0f, 0f, 0f);
                     width = PageSize.A5.getWidth();
                     height = PageSize.A5.getHeight();
                }
                if(pdfPageSize.equals("Letter")){document = new com.itextpdf.text.Document(PageSize.LETTER, 0f, 0f, 0f, 0f);
                     width = PageSize.LETTER.getWidth();
                     height=PageSize.LETTER.getHeight(); }
                if(pdfPageSize.equals("Legel")) {document = new com.itextpdf.text.Document(PageSize.LEGAL, 0f, 0f, 0f, 0f);
                     width = PageSize.LEGAL.getWidth();
                     height = PageSize.LEGAL.getHeight(); }
                if(pdfPageSize.equals("Tabloid")){document = new com.itextpdf.text.Document(PageSize.TABLOID, 0f, 0f, 0f, 0f);
                     width = PageSize.TABLOID.getWidth();
                     height = PageSize.TABLOID.getHeight();  }
                if(pdfPageSize.equals("Postcard")){document = new com.itextpdf.text.Document(PageSize.POSTCARD, 0f, 0f, 0f, 0f);
                     width = PageSize.POSTCARD.getWidth();
                     height = PageSize.POSTCARD.getHeight();   }

                // The stream is kept in a field so the catch block can close it if the document
                // never gets closed.
                pdfOut=new FileOutputStream(pdfPath);
                PdfWriter.getInstance(document, pdfOut);
                document.open();
                for(int i=0;i<editedPages.size();i++)
                {

                    // Each Edited page becomes one image, scaled to fit the page and centred.
                    Image png = Image.getInstance(editedPages.get(i).file.getAbsolutePath());

                    // fit the page width, or the page height if the image would be too tall
                    float imageHeight = width/png.getWidth() * png.getHeight();
                    float imageWidth;

                    // On A4, 595 x 842 points, a 1000x2000 image gives height 595/1000*2000 =
                    // 1190, too tall, so it becomes 842 high and 842/2000*1000 = 421 wide. A
                    // 2000x1000 image gives 297.5 high and takes the full 595 width.
                    if(imageHeight>height){

                        imageWidth = height/png.getHeight()*png.getWidth();
                        imageHeight = height;


                    }else
                        imageWidth = width;

                    png.scaleAbsoluteWidth(imageWidth);
                    png.scaleAbsoluteHeight(imageHeight);

                    png.setAlignment(Image.ALIGN_CENTER);

                    png.setBorderWidth(8.0f);
                    document.add(png);
                }

                // Closing the document finishes the PDF and closes pdfOut with it.
                document.close();

            }catch(Exception e){
                e.printStackTrace();
                failed=true;
                // the document was not closed, so its file is closed here
                if(pdfOut!=null){
                    try{ pdfOut.close(); }catch(Exception closeError){ }
                }
            }
            return null;
        }

        /**
         * Replaces the fragment's editedPages with a fresh sorted listing of Edited. It is called
         * from doInBackground, so the list shared with the pager and preview is swapped from the
         * worker thread.
         */
        public void collectEditedPages() {

            DocumentStore store=DocumentStore.getInstance(context);

            File pages= new File(DocumentStore.baseDir+"/" + store.docName+"/Edited/");


            File[] array=pages.listFiles();
            editedPages = new ArrayList<PageFile>();

            for (int i = 0; i < array.length; i++) {
                PageFile page = new PageFile(array[i]);
                editedPages.add(page);
            }


            Collections.sort(editedPages);


        }

        /**
         * Emails the written PDF to one address as a single attachment, with the document name as
         * subject and empty text; the intent is sent only if the file exists and can be read.
         */
        public void emailPdf(String mailId){
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailId});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, DocumentStore.instance.docName);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            // prefer the Gmail app if it is installed
            final PackageManager pm = getActivity().getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(
                    emailIntent, 0);
            ResolveInfo best = null;
            // The last matching app found wins; with no match the intent stays implicit and the
            // system picks the handler.
            for (final ResolveInfo info : matches)
                if (info.activityInfo.packageName.endsWith(".gm")
                        || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                emailIntent.setClassName(best.activityInfo.packageName,
                                         best.activityInfo.name);

            File file = new File(pdfPath);
            if (file.exists() && file.canRead()) {

                Uri uri = FileProvider.getUriForFile(getActivity(),"com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider",file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                DocumentPreviewFragment.this.startActivity(emailIntent);
            }

        }

        /**
         * The dialog is dismissed first, so it also closes on failure.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            // a PDF that could not be written is not shared, opened or reported as saved
            if(failed){
                return;
            }

            // Share PDF offers a chooser for a content URI of the file, typed application/pdf.
            if(exportAction.equals("Share PDF")){
                Intent intent=new Intent(Intent.ACTION_SEND);

                intent.setType("application/pdf");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                Uri uri = FileProvider.getUriForFile(getActivity(),"com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider",new File(pdfPath));
                intent.putExtra(Intent.EXTRA_STREAM,uri);
                DocumentPreviewFragment.this.startActivity(Intent.createChooser(intent, "Share via"));


            }
            else if(exportAction.equals("Open PDF")){


                if (Build.VERSION.SDK_INT >= 24) {
                    File file=new File(pdfPath);
                    Uri photoURI = FileProvider.getUriForFile(context,"com.prilaria.cam.scanner.book.pdf.docscanner.pro.fileprovider",file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(photoURI);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    DocumentPreviewFragment.this.startActivity(intent);


                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(pdfPath)), "application/pdf");

                    intent = Intent.createChooser(intent, "Open File");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DocumentPreviewFragment.this.startActivity(intent);
                }


            }


            else if(exportAction.equals("Save as PDF")){
                // Save as PDF only reports the path; the file is already written.
                Toast.makeText(context, "saved as "+pdfPath, Toast.LENGTH_LONG).show();
            }
            else if(exportAction.equals("Email to Myself")){

                // Same address prompt as the image email in the share sheet, but it ends in
                // emailPdf instead of sendEmail.
                final SharedPreferences settings = context.getSharedPreferences("Settings",Context.MODE_PRIVATE);
                String defaultMail=settings.getString("shareemail","Enter or change your default delivery mailid here");

                if(defaultMail.startsWith("Enter or change")){

                    final EditText input = new EditText(context);
                    input.setGravity(Gravity.TOP);
                    input.setLines(1);

                    LinearLayout layout = new LinearLayout(context);
                    layout.addView(input);
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(20, 0, 20, 0);
                    input.setLayoutParams(params);
                    new AlertDialog.Builder(context)
                            .setTitle("Enter default delivery mailid")
                            .setView(layout)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newValue=input.getText().toString().trim();
                                    if(!newValue.equals("")) {
                                        if(isValidEmail(newValue)==true) {

                                            SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor e = settings.edit();
                                            e.putString("shareemail", newValue);
                                            e.commit();
                                            Toast.makeText(context, "you can change this emailid in your settings",Toast.LENGTH_LONG).show();

                                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {

                                                try {
                                                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                            emailPdf(newValue);

                                        }
                                    }
                                    else
                                        Toast.makeText(context,"empty string not allowed",Toast.LENGTH_LONG).show();


                                }
                            })
                            .setNegativeButton("Cancel",null).show();


                } else {

                    emailPdf(defaultMail);
                }
            }


            super.onPostExecute(aVoid);
        }
    }
    /**
     * Emails every Edited page as a separate attachment in one multi-item intent to the given
     * address, with the document name as subject; the mail app is chosen as in emailPdf.
     * editedPages must already be loaded.
     */
    public void sendEmail(String defaultMail) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { defaultMail });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,DocumentStore.instance.docName);
        emailIntent.putExtra(Intent.EXTRA_TEXT,"");



        // prefer the Gmail app if it is installed
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        for (ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName,
                                     best.activityInfo.name);



        ArrayList<Uri> files1=new ArrayList<Uri>();
        for (PageFile page : editedPages) {

            Uri uri = FileProvider.getUriForFile(getActivity(),"com.prilaria.cam.scanner.book.pdf.docscanner.fileprovider",page.file);

            files1.add(uri);

        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files1);
        startActivity(emailIntent);
    }

    /**
     * Converts with the screen's physical horizontal dpi over 160, not the display density: at
     * xdpi 320, dpToPx(10) = round(10 * 2.0) = 20.
     */
    public int dpToPx(int dp) {
        float xdpi = getResources().getDisplayMetrics().xdpi;
        int px = Math.round(dp * (xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
    /**
     * Selection is posted to the list's queue, so it runs after pending updates; with 6 pages it
     * selects row 5.
     */
    public void scrollToBottom() {
        pageListView.clearFocus();
        pageListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                pageListView.setSelection(pageListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Hides the home-as-up button shown in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity)getActivity()).hideHomeAsUp();
    }

    /**
     * Each return to this fragment re-reads the pages from disk, because editing screens change
     * the files, and refreshes the title.
     */
    @Override
    public void onResume() {
        Log.e("", "onresume of fragment called");
        reloadEditedPages();
        updateActionBar();
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        // The root view must be focusable and focused to receive key events. The listener closes
        // an open page on back; otherwise back acts normally.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // back key leaves the single page view
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (detailsLayout.getVisibility() == View.VISIBLE) {
                        detailsLayout.setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                        getActivity().invalidateOptionsMenu();
                        updateActionBar();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        super.onResume();
    }

    public boolean isValidEmail(String email)
    {
        String s = "^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,})$";
        return Pattern.compile(s).matcher(email).matches();
    }


    /**
     * A page file with the timestamp parsed from its name; ordering by that timestamp is the page
     * order everywhere in this fragment.
     */
    class PageFile implements Comparable
    {
        public File file = null;
        public long timestamp = 0;
        public boolean selected = false;

        public PageFile(File file)
        {
            this.file = file;
            String nameString = file.getName();
            int last = nameString.lastIndexOf('.');
            int lastNameSeparator = nameString.lastIndexOf('_');
            // Takes the text between the last '_' and the last '.', so Page_42.jpg gives 42. A
            // name without '_' is parsed from its start; a name without '.', or with a non-numeric
            // part, throws.
            timestamp = Long.parseLong(nameString.substring(lastNameSeparator + 1, last));
        }

        /**
         * Ascending by timestamp, comparing rather than subtracting, so large differences cannot
         * overflow into the wrong sign. Equal timestamps give 0, and the stable sort keeps them in
         * listing order.
         */
        @Override
        public int compareTo(Object pageOther)
        {
            long otherTimestamp = ((PageFile) pageOther).timestamp;
            if (this.timestamp < otherTimestamp)
            {
                return -1;
            }
            if (this.timestamp == otherTimestamp)
            {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Rows of the draggable page list: a 1-based number and a thumbnail for each entry of
     * thumbnails. getItem and getItemId return placeholders; only the position is used.
     */
    class PageListAdapter extends BaseAdapter
    {
        LayoutInflater inflater = null;
        Context context = null;

        PageListAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return thumbnails.size();
        }

        @Override
        public Object getItem(int index)
        {
            return null;
        }

        @Override
        public long getItemId(int index)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            PageRowHolder holder = null;
            if (view == null)
            {
                view = inflater.inflate(R.layout.pagerow, null);
                holder = new PageRowHolder();
                holder.pageNumberView = (TextView)view.findViewById(R.id.pageno);
                holder.thumbnailView = (ImageView) view.findViewById(R.id.docimg);
                holder.dragHandleView = (ImageView)view.findViewById(R.id.drag_handle);
                view.setTag(holder);
            }
            else
            {
                holder = (PageRowHolder) view.getTag();
            }
            holder.pageNumberView.setText("" + (position + 1));
            // Decodes the whole thumbnail file each time a row is bound; nothing is cached between
            // binds.
            holder.thumbnailView.setImageBitmap(BitmapFactory.decodeFile(thumbnails.get(position).file.getPath()));
            return view;
        }
    }

    /**
     * Holds the row's child views in the view tag, so recycled rows skip findViewById.
     */
    class PageRowHolder
    {
        TextView pageNumberView;
        ImageView thumbnailView;
        ImageView dragHandleView;
    }

    /**
     * Rows of the share sheet. Labels and icon codes are paired by index, and the share click
     * handler switches on positions 0 Email, 1 Save and 2 Share. The icon strings use the brace
     * syntax that IconTextView renders as icons.
     */
    class DialogOptionAdapter extends BaseAdapter {
        LayoutInflater  inflater = null;
        Context         context = null;
        ArrayList<String> labels = null;
        ArrayList<String> iconNames = null;
        DialogOptionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            labels = new ArrayList<String>();
            labels.add("Email myself");
            labels.add("Save");
            labels.add("Share");
            iconNames = new ArrayList<String>();
            iconNames.add("{md-mail}");
            iconNames.add("{md-save}");
            iconNames.add("{md-share}");
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DialogRowHolder holder = null;
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.dialog_plus_row, null);
                holder = new DialogRowHolder();
                holder.rowTextView = (IconTextView) view.findViewById(R.id.row_text);
                holder.rowIconView = (IconTextView) view.findViewById(R.id.row_txt_img);
                view.setTag(holder);
            } else {
                holder = (DialogRowHolder) view.getTag();
            }
            holder.rowTextView.setText(labels.get(position));
            holder.rowIconView.setText(iconNames.get(position));
            return view;
        }
    }

    /**
     * Cached views of one share-sheet row.
     */
    class DialogRowHolder {
        IconTextView rowTextView;
        IconTextView rowIconView;
    }

}
