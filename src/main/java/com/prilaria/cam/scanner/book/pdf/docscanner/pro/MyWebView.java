package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The read-mode web view: a single tap (one that is not part of a double tap) runs the preview
 * screen's hook, DocumentPreviewFragment.sActionBarToggle, which shows or hides the action bar.
 */
public class MyWebView extends WebView {

    private final GestureDetector gestureDetector;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (DocumentPreviewFragment.sActionBarToggle != null) {
                    DocumentPreviewFragment.sActionBarToggle.toggleActionBar();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
