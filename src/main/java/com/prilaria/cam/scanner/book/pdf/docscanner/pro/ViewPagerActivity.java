/*
 * loadPages turns every file in the current document's Thumbnail folder into a PageFile, sorted by
 * the timestamp in each file name. The pager then shows one ImagePreviewFragment per entry, built
 * from that file's absolute path.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Pages through the thumbnails of the current document (DocumentStore docName), oldest
 * timestamp first.
 */
public class ViewPagerActivity extends BaseActivity {

    ArrayList<PageFile> pages = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.viwpager);
        // Must run before setAdapter, because getCount and getItem both read pages.
        loadPages();
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int index) {

                String path = pages.get(index).file.getAbsolutePath();
                // FragmentStatePagerAdapter can destroy off-screen pages and call getItem again,
                // so each call builds a new fragment.
                return new ImagePreviewFragment(path);
            }

            @Override
            public int getCount() {
                return pages.size();
            }


        });
    }

    public void loadPages() {
        DocumentStore store = DocumentStore.getInstance(this);
        File docfile = new File(DocumentStore.baseDir + "/" + store.docName + "/Thumbnail/");
        Log.e("", "docfile docfile.getAbsolutePath()" + docfile.getAbsolutePath());
        // A missing folder gives null, and the pager then shows no pages.
        File[] files = docfile.listFiles();

        pages = new ArrayList<PageFile>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile page = new PageFile(files[i]);
                pages.add(page);
            }
            // Sorts numerically by timestamp, so p_9.jpg comes before p_12.jpg, the reverse of a
            // plain name sort.
            Collections.sort(pages);
        }
    }


    class PageFile implements Comparable {
        public File file = null;
        public long timestamp = 0;
        public boolean selected = false;

        // File names end in "_<timestamp>.<extension>"
        public PageFile(File file) {
            this.file = file;
            String name = this.file.getName();
            int startIndex = name.lastIndexOf('_');
            int endIndex = name.lastIndexOf('.');
            // scan_1234.jpg gives 1234; a name with no '_' parses everything before the last '.',
            // and text that is not a number throws NumberFormatException out of loadPages.
            String timestr = name.substring(startIndex + 1, endIndex);
            timestamp = Long.parseLong(timestr);
        }


        public int compareTo(Object another) {
            long a = timestamp;
            long b = ((PageFile) another).timestamp;
            if (a < b) {
                return -1;
            } else if (a == b) {
                return 0;
            } else {
                return 1;
            }
        }

    }
}
