/*
 * Extends the holder contract with a list adapter and an item-click listener.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.widget.BaseAdapter;

public interface ListContract extends EditedImageStore{
    void setAdapter(BaseAdapter adapter);
    void setOnItemClickListener(OnListItemClickListener listener);
}
