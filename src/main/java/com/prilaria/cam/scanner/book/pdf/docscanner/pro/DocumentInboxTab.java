/*
 * Lists each document folder found under the store's base directory as a row, newest first, and
 * opens the chosen one in a preview pane by replacing the fragment in content_frame2.
 * loadDocListActual rebuilds both the row list and the store's pagePaths from disk; loadDocList
 * and loadDocsAndNotifyChanges wrap it, refresh the adapter and click the first row. An action-bar
 * search sets searchstr and reloads with a name filter, and closing it clears the filter. The
 * floating button picks an unused folder name, records it in the store and starts the camera
 * activity, and a reload follows when that activity returns.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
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

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class DocumentInboxTab extends Fragment {

    /**
     * Set in onCreateView; every view lookup and listener in this fragment goes through it, so
     * createView must not run before it is assigned.
     */
    ViewGroup rootView = null;
    Context mContext = null;

    /**
     * The same list object is handed to the adapter in createView, so it is cleared and refilled
     * in place rather than replaced; a new list here would leave the adapter showing stale rows.
     */
    ArrayList<DocumentBox> doclist = null;
    DocumentAdaptor docAdaptor = null;
    ListView doclistview = null;

    /**
     * Request code matched in onActivityResult to trigger a reload after the camera activity
     * returns.
     */
    final int CAMERA_REQUEST = 1;
    ArrayList<DocumentBox> searchresultfiles = null;
    ArrayList<DocumentBox> allfiles = null;
    /**
     * Null means no filter; otherwise only folders whose name contains it (trimmed,
     * case-insensitive) are listed.
     */
    String searchstr = null;
    /**
     * Renders a row's modification time as day, short month name, year and 12-hour clock with an
     * AM/PM marker.
     */
    SimpleDateFormat dfDate = new SimpleDateFormat("dd MMM yyyy hh:mm a");
    /**
     * Cleared by hideSearch and set by showSearch; onCreateOptionsMenu adds the search item only
     * while it is true.
     */
    boolean showsearch = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the list, the no_items view and the floating button that the rest of
        // this fragment looks up.
        rootView = (ViewGroup) inflater.inflate(R.layout.doc_box_tab, null);
        mContext = rootView.getContext();
        createView();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host would never call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The search menu appears only when there is at least one listed document.
        // loadDocListActual invalidates the menu whenever it runs without a filter, so this check
        // is evaluated again after each unfiltered reload.
        if (showsearch && doclist != null && doclist.size() > 0) {

            getActivity().getMenuInflater().inflate(R.menu.menu_main_tab, menu);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search_sub).getActionView();
            if (null != searchView) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setIconifiedByDefault(true);
            }
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                public boolean onQueryTextChange(String newText) {
                    return false;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.e("", "SEARCH:" + query);

                    // The filter is read by loadDocListActual, which matches it against every
                    // folder name on disk.
                    searchstr = query;
                    loadDocList();
                    // loadDocList skips the notify while a search is active.
                    docAdaptor.notifyDataSetChanged();

                    // this is the floating action button
                    rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);

                    return true;
                }
            };
            SearchView.OnCloseListener searchclose = new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Clearing the filter makes the reload take the unfiltered path, which
                    // notifies the adapter and clicks the first row.
                    searchstr = null;
                    loadDocList();
                    rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                    return false;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setOnCloseListener(searchclose);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Invalidating the menu makes the host call onCreateOptionsMenu again, which then skips the
     * search item.
     */
    public void hideSearch() {
        showsearch = false;
        getActivity().invalidateOptionsMenu();
    }

    public void showSearch() {
        showsearch = true;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Same reload as loadDocList, except the click on the first row happens only when performclick
     * is true and the row is not marked as checked. Nothing is refreshed when loadDocListActual
     * returns false, that is, during a search or when no documents exist.
     */
    public void loadDocsAndNotifyChanges(boolean performclick) {
        if (loadDocListActual()) {
            docAdaptor.notifyDataSetChanged();
            if (performclick)
                doclistview.performItemClick(doclistview.getAdapter().getView(0, null, null), 0,
                        doclistview.getItemIdAtPosition(3));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item goes straight to the superclass; the remaining items are matched by their
        // displayed title text, so renaming a title in the menu resource stops its branch from
        // running.
        if (item.getItemId() == android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getTitle().toString().equals("Remove Ad")) {
            MainActivity.adRemover.removeAd();
        }

        if (item.getTitle().toString().equals("Buy pro")) {
            String appPackageName = "com.prilaria.cam.scanner.book.pdf.docscanner.pro";
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName));
            // The two flags are separate bits, so adding them gives the same value as OR-ing them.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY +
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(marketIntent);
        }

        if (item.getTitle().toString().equals("评分")) {
            String appPackageName = "com.prilaria.cam.scanner.book.pdf.docscanner";
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY +
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(marketIntent);
        }

        if (item.getTitle().toString().equals("设置")) {
            Intent st = new Intent(mContext, SettingsActivity.class);
            startActivity(st);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the filter, connects the adapter to the shared list, installs the row click and
     * button handlers, and performs the first load.
     */
    public void createView() {
        searchstr = null;
        doclistview = (ListView) rootView.findViewById(R.id.listView1);
        docAdaptor = new DocumentAdaptor(mContext);
        doclist = new ArrayList<DocumentBox>();
        docAdaptor.setDocList(doclist);
        doclistview.setAdapter(docAdaptor);

        doclistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
                // getInstance is called here before the store's fields are used.
                DocumentStore store = DocumentStore.getInstance(mContext);
                // docName must be set before PreviewTab is created, because the preview works
                // on that folder.
                store.docName = docAdaptor.doclist.get(position).docname;

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // commitAllowingStateLoss lets the preview swap go through even if it happens
                // after the activity's state was saved, at the cost of losing it on restore.
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame2, new PreviewTab())
                        .commitAllowingStateLoss();

            }
        });

        loadDocList();

        rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries names from Doc_00 upward until one is not in pagePaths. With Doc_00 and
                // Doc_01 present, the loop checks Doc_00, Doc_00 again, then Doc_01, and stops at
                // Doc_02.
                int i = 0;
                String doccname = "Doc_00";
                // pagePaths holds every folder name from the last load, including those hidden by
                // a search, so a filtered view cannot cause a name clash.
                while (DocumentStore.instance.pagePaths.contains(doccname)) {
                    doccname = "Doc_" + String.format("%02d", i);
                    i++;
                }
                DocumentStore.instance.docName = doccname;
                DocumentStore.instance.keepTimestamp = false;
                Intent addnew = new Intent(getActivity(), AndroidCamera.class);
                // Started through the fragment so that the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(addnew, CAMERA_REQUEST);
            }
        });

    }

    /**
     * After a successful unfiltered load, the first row, which is the newest document, is clicked
     * so the preview opens on it, and is then marked as checked.
     */
    public void loadDocList() {
        if (loadDocListActual()) {
            docAdaptor.notifyDataSetChanged();

            doclistview.performItemClick(doclistview.getAdapter().getView(0, null, null), 0,
                    doclistview.getItemIdAtPosition(0));

            // Highlight the first item
            doclistview.setItemChecked(0, true);
        }
    }

    /**
     * Returns true only when no filter is active and at least one document folder exists; callers
     * use this to decide whether to refresh and click the first row.
     */
    public boolean loadDocListActual() {
        boolean toreturn = false;

        // Rebuilt from scratch on each load so that deleted folders do not remain reserved as
        // names.
        DocumentStore.instance.pagePaths = new ArrayList<String>();
        doclist.clear();
        File docdir = new File(DocumentStore.baseDir + "/");
        // listFiles returns null when the base directory is missing or unreadable; the list then
        // stays empty and the empty-state views are shown.
        File[] doclistfiles = docdir.listFiles();
        DocumentStore.getInstance(mContext);
        if (doclistfiles != null) {
            for (int i = 0; i < doclistfiles.length; i++) {
                // Only directories count as documents; plain files in the base directory are
                // ignored.
                if (doclistfiles[i].isDirectory()) {

                    DocumentBox db = new DocumentBox(doclistfiles[i]);
                    String filename = doclistfiles[i].getName();
                    db.docname = filename;
                    DocumentStore.instance.pagePaths.add(db.docname);
                    if (searchstr == null) {
                        doclist.add(db);
                    } else if (filename.toLowerCase().contains(searchstr.trim().toLowerCase())) {
                        doclist.add(db);
                    }
                }
            }
            // DocumentBox orders by lastModified ascending, so the reversed order puts the newest
            // folder first: timestamps 200 and 100 are listed as 200, then 100.
            Collections.sort(doclist, Collections.reverseOrder());
        }
        // Visibility and the menu are only updated without a filter, so an empty search result
        // leaves the list visible but empty instead of showing no_items.
        if (searchstr == null) {
            if (doclist.size() == 0) {
                doclistview.setVisibility(View.GONE);
                rootView.findViewById(R.id.no_items).setVisibility(View.VISIBLE);
                // With no documents the preview container is hidden as well, since there is
                // nothing to preview.
                getActivity().findViewById(R.id.content_frame2).setVisibility(View.GONE);
                getActivity().invalidateOptionsMenu();
            } else {
                doclistview.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.no_items).setVisibility(View.GONE);
                getActivity().findViewById(R.id.content_frame2).setVisibility(View.VISIBLE);
                toreturn = true;
                getActivity().invalidateOptionsMenu();
            }
        }

        return toreturn;
    }

    /**
     * Draws the source bitmap at the origin of a new ARGB_8888 bitmap of the same size, using a
     * paint with a black shadow layer of radius 5.5 offset by 4 pixels right and down. Returns
     * null for null input.
     */
    private static Bitmap getDropShadow1(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int think = 12;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int i = w - think;
        int i1 = h - think;
        Paint mShadow = new Paint();
        mShadow.setAntiAlias(true);
        mShadow.setShadowLayer(5.50f, 4.0f, 4.0f, Color.BLACK);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a
        // MUTABLE bitmap
        Canvas c = new Canvas(bmp);
        c.drawBitmap(bitmap, 0, 0, mShadow);
        return bmp;
    }

    /**
     * Scales the image into the top-left area, 12 pixels smaller on each axis, and fills the freed
     * right and bottom bands with gray gradients. For a 100x100 input the image becomes 88x88, the
     * right band covers x 88..100 over y 12..88, the bottom band covers y 88..100 over x 12..88,
     * and the corner square 88..100 is flat light gray.
     */
    private Bitmap getDropShadow3(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int think = 12;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int newW = w - think;
        int newH = h - think;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a
        // MUTABLE bitmap

        Bitmap sbmp = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas c = new Canvas(bmp);

        // The gradient runs from x = w back to newW, so it is darker at the outer edge and lighter
        // next to the image.
        Shader rshader = new LinearGradient(w, 0, newW, 0, Color.GRAY,
                Color.LTGRAY, TileMode.CLAMP);
        paint.setShader(rshader);
        c.drawRect(newW, think, w, newH, paint);

        Shader bshader = new LinearGradient(0, h, 0, newH, Color.GRAY,
                Color.LTGRAY, TileMode.CLAMP);
        paint.setShader(bshader);
        c.drawRect(think, newH, newW, h, paint);

        Shader cchader = new LinearGradient(0, newH, 0, h, Color.LTGRAY,
                Color.LTGRAY, TileMode.CLAMP);
        paint.setShader(cchader);
        c.drawRect(newW, newH, w, h, paint);
        c.drawBitmap(sbmp, 0, 0, null);
        return bmp;
    }

    /**
     * Frames a shrunken copy of the image with gradient bands on the left, right and bottom. With
     * a 100x120 input, leftRightThk 10, bottomThk 8 and padTop 4: the image is scaled to 80x108
     * and drawn at x 10, leftMargin is (10+7)/2 = 8, the side bands span y 4..108, and the bottom
     * band covers y 108..120 over x 5..91.
     */
    public Bitmap drawShadow(Bitmap bitmap, int leftRightThk, int bottomThk, int padTop) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int newW = w - (leftRightThk * 2);
        int newH = h - (bottomThk + padTop);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a
        // MUTABLE bitmap

        Bitmap sbmp = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas c = new Canvas(bmp);

        int leftMargin = (leftRightThk + 7) / 2;
        // left
        Shader lshader = new LinearGradient(0, 0, leftMargin, 0, Color.GRAY,
                Color.LTGRAY, TileMode.CLAMP);
        paint.setShader(lshader);
        c.drawRect(0, padTop, leftMargin, newH, paint);

        // right
        Shader rshader = new LinearGradient(w - leftMargin, 0, w, 0, Color.GRAY,
                Color.LTGRAY, TileMode.CLAMP);
        paint.setShader(rshader);
        // The right band starts at newW, but the scaled image drawn afterwards at x = leftRightThk
        // covers its inner part, so only the outer strip stays visible.
        c.drawRect(newW, padTop, w, newH, paint);

        // bottom
        Shader bshader = new LinearGradient(0, newH, 0, bitmap.getHeight(), Color.GRAY,
                Color.LTGRAY, TileMode.CLAMP);
        paint.setShader(bshader);
        c.drawRect(leftMargin - 3, newH, newW + leftMargin + 3, bitmap.getHeight(), paint);

        // center
        c.drawBitmap(sbmp, leftRightThk, 0, null);
        return bmp;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Dips are converted with the display density and truncated by the cast; for example, 3
        // dips at density 1.5 gives 4.5, stored as 4 pixels.
        int borderSizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, borderDips,
                context.getResources().getDisplayMetrics());
        int cornerSizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, cornerDips,
                context.getResources().getDisplayMetrics());

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // prepare canvas for transfer
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        // Clears the new bitmap to fully transparent so that only the rounded rectangle drawn next
        // is opaque.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        // draw bitmap
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // draw border
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSizePx);
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

        return output;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("", "on activity result of fragment docinbox called");
        if (requestCode == CAMERA_REQUEST) {
            // Reloads whatever the result code is, so a cancelled capture still refreshes the list
            // and clicks the first row.
            loadDocList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears any custom view and the up arrow left behind by other screens and sets a fixed title
     * string.
     */
    public void setActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(null);
        actionBar.setTitle("文档");
    }

    @Override
    public void onResume() {
        // Runs on every resume so that the bar is reset after returning from another screen that
        // changed it.
        setActionBar();
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (!actionbar.isShowing()) {
            actionbar.show();
        }
        super.onResume();
    }

    /**
     * Builds each row from the shared list: the folder name, its modification time, the number of
     * files in its Thumbnail subfolder and one of those thumbnails as the image.
     */
    class DocumentAdaptor extends BaseAdapter {

        LayoutInflater minflater = null;
        Context context = null;
        ArrayList<DocumentBox> doclist = null;

        DocumentAdaptor(Context mcontext) {
            minflater = LayoutInflater.from(mcontext);
            context = mcontext;
        }

        public void setDocList(ArrayList<DocumentBox> doclistIn) {
            doclist = doclistIn;
        }

        @Override
        public int getCount() {
            return doclist.size();
        }

        @Override
        public Object getItem(int position) {
            // Neither getItem nor getItemId provides real data; row clicks read the list directly
            // by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // New rows are inflated only when there is no recycled view to reuse; the holder
                // caches the four child lookups on the row's tag.
                convertView = minflater.inflate(R.layout.inboxrow, null);
                holder = new ViewHolder();
                holder.docname = (TextView) convertView.findViewById(R.id.docname);
                holder.modifieddate = (TextView) convertView.findViewById(R.id.date);
                holder.noofPages = (TextView) convertView.findViewById(R.id.no_of_pages);
                holder.docimg = (ImageView) convertView.findViewById(R.id.docimg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.docname.setText(doclist.get(position).docname);

            // Epoch milliseconds from File.lastModified, which is 0 for a folder that no
            // longer exists.
            holder.modifieddate.setText(dfDate.format(new Date(doclist.get(position).lastModified)));

            // listFiles returns null when the Thumbnail folder is missing. The resulting exception
            // is caught and the page count stays empty.
            File[] page_imgs = new File(doclist.get(position).dir.getAbsolutePath() + "/Thumbnail/").listFiles();
            // A recycled row must not keep the previous document's count and thumbnail.
            holder.noofPages.setText("");
            holder.docimg.setImageBitmap(null);
            try {
                holder.noofPages.setText(String.format("%d", page_imgs.length));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // Use the older of the first and last thumbnails as the doc image,
                // judged by the timestamp after the last '_' in the file name
                File f1 = page_imgs[0];
                String filename1 = f1.getName();
                int lastdot1 = filename1.lastIndexOf('.');
                // The timestamp is the text between the last '_' and the last '.', so a name such
                // as p_120.jpg yields 120. An empty Thumbnail folder makes page_imgs[0] throw, and
                // a name without a numeric part fails in parseLong; either case is caught and
                // leaves the image empty.
                Long t1 = Long.parseLong(filename1.substring(filename1.lastIndexOf('_') + 1, lastdot1));

                File f2 = page_imgs[page_imgs.length - 1];
                String filename2 = f2.getName();
                int lastdot2 = filename2.lastIndexOf('.');
                Long t2 = Long.parseLong(filename2.substring(filename2.lastIndexOf('_') + 1, lastdot2));

                // When the two timestamps are equal, the last file is chosen.
                File file = t1 < t2 ? f1 : f2;

                holder.docimg.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Caches the four child views of a row so that recycled rows can skip findViewById.
     */
    class ViewHolder {
        TextView docname;
        TextView modifieddate;
        TextView noofPages;
        ImageView docimg;
    }

    /**
     * Holds a document folder and the modification time read once when it is constructed; that
     * value drives both the sort order and the date shown in the row.
     */
    class DocumentBox implements Comparable {
        public File dir;
        public long lastModified;
        String docname;

        public DocumentBox(File file) {
            dir = file;
            lastModified = file.lastModified();
        }
        public int compareTo(Object o) {
            long other = ((DocumentBox) o).lastModified;
            // The explicit three-way comparison avoids the int overflow that subtracting two long
            // timestamps and casting the result could cause.
            return lastModified < other ? -1 : lastModified == other ? 0 : 1;
        }
    }
}
