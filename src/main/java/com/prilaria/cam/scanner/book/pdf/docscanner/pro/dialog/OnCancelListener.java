package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

/**
 * Callback fired when the dialog is cancelled, receiving that dialog.
 */
public interface OnCancelListener {
    /**
     * Called when the dialog is cancelled.
     *
     * @param plusDialog the dialog which has been cancelled.
     */
    void onCancel(PlusDialog plusDialog);
}
