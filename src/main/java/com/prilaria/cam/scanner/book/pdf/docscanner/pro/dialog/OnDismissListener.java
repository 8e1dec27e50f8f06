package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

/**
 * Callback fired after the dialog is dismissed, receiving that dialog.
 */
public interface OnDismissListener {
    /**
     * Called when the dialog has been dismissed.
     *
     * @param dialog the dialog which has been dismissed.
     */
    void onDismiss(PlusDialog dialog);
}
