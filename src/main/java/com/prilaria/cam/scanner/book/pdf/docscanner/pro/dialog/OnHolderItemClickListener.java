package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.view.View;

/**
 * Item click callback that also passes the dialog and the object bound to the clicked item.
 */
public interface OnHolderItemClickListener {
    /**
     * A callback for item view clicks within the dialog
     *
     * @param plusDialog the dialog containing the item
     * @param item     the object belonging to the clicked item
     * @param view     the item view you clicked
     * @param position the position of the item
     */
    void onHolderItemClick( PlusDialog plusDialog, Object item, View view, int position);
}
