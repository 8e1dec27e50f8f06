/*
 * Builds a dialog body from the dialog_view layout around one content view, which is either
 * inflated from a layout resource on every createView call or an existing View passed to the
 * constructor. createView inflates the frame, applies the background stored earlier by
 * setBackgroundResId, forwards key events on the view container to the listener from
 * setOnKeyListener, attaches the content view, and caches the header and footer containers that
 * addHeader and addFooter later fill, so those two need createView to have run.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

public class CustomViewHolder implements EditedImageStore {

    private ViewGroup headerContainer, footerContainer;
    private View customView, headerView, footerView;
    /**
     * A layoutResId of -1 marks a View supplied directly; backgroundResId stays 0 unless it is set
     * before createView reads it.
     */
    private int backgroundResId, layoutResId;
    private View.OnKeyListener keyListener;

    public CustomViewHolder(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public CustomViewHolder(View customView) {
        this.layoutResId = -1;
        this.customView = customView;
    }

    private void attachCustomView(LayoutInflater inflater, ViewGroup parent, ViewGroup holderView) {
        // If the resId was set before, use it to generate the view,
        // or else, detach the existing custom view from its old parent
        if (layoutResId != -1) {
            customView = inflater.inflate(layoutResId, parent, false);
        } else {
            ViewGroup viewGroup = (ViewGroup) customView.getParent();
            if (viewGroup != null)
                viewGroup.removeView(customView);
        }
        // Detaching first matters because a View may have only one parent, and addView throws
        // IllegalStateException for a view that still has one, as when the same holder builds a
        // second dialog.
        holderView.addView(customView);
    }

    /**
     * 得到保存自定义界面的View
     */
    @Override
    public View getContentView() {
        return customView;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View dialogView = inflater.inflate(R.layout.dialog_view, parent, false);
        View outmostContainer = dialogView.findViewById(R.id.dialogplus_outmost_container);
        outmostContainer.setBackgroundResource(backgroundResId);

        ViewGroup viewContainer = dialogView.findViewById(R.id.dialogplus_view_container);
        // The listener is looked up on each key event, so setOnKeyListener may be called after
        // createView, but a key reaching the container before it is set throws.
        viewContainer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyListener == null) {
                    throw new NullPointerException("keyListener should not be null");
                }
                return keyListener.onKey(v, keyCode, event);
            }
        });


        attachCustomView(inflater, parent, viewContainer);

        headerContainer = dialogView.findViewById(R.id.dialogplus_header_container);
        footerContainer = dialogView.findViewById(R.id.dialogplus_footer_container);
        return dialogView;
    }

    @Override
    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public void addHeader(View view, boolean isInflated) {
        // isInflated is ignored: headers always go into the container. createView must have run
        // first.
        headerContainer.addView(view);
        // Each call replaces headerView, so getHeaderView returns only the latest header, although
        // every header stays in the container.
        headerView = view;
    }

    @Override
    public View getHeaderView() {
        return headerView;
    }

    @Override
    public void addFooter(View view, boolean isInflated) {
        // isInflated is ignored here too. Needs createView to have run first.
        footerContainer.addView(view);
        footerView = view;
    }

}
