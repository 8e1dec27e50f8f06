package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * What PlusDialog shows: a holder creates the dialog's view and takes its header and footer
 * (ListHolder, CustomViewHolder).
 */
public interface EditedImageStore {
    View getContentView();

    View createView(LayoutInflater inflater, ViewGroup parent);

    void setBackgroundResId(int backgroundResId);

    void setOnKeyListener(View.OnKeyListener keyListener);

    void addHeader(View view, boolean isInflated);

    View getHeaderView();

    void addFooter(View view, boolean isInflated);
}
