package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

/**
 * Notified when the dialog is shown, with the dialog passed in.
 */
public interface OnShowListener {
    /**
     * A showListener for dialog
     *
     * @param dialog the dialog being shown
     */
    void onShow(PlusDialog dialog);
}
