package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.view.View;

/**
 * Receives clicks on views inside the dialog, together with the dialog.
 */
public interface OnViewClickListener {
    /**
     * Callback for the view clicks within the dialog.
     *
     * @param clickedView the clicked view
     */
    void onViewClick(PlusDialog dialog, View clickedView);
}
