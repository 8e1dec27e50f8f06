/*
 * Watches its own text and reports it to the listener whenever an edit leaves exactly four
 * characters; the text is not cleared afterwards.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.pinview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for a four-character PIN: each time its text reaches four characters it hands the entry
 * to its OnPinEnteredListener.
 */
public class PinEntryEditText extends EditText {

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence str);
    }

    /**
     * Stays null until set, and edits made before then are not reported.
     */
    OnPinEnteredListener listener = null;

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves the length at 4, so deleting the fifth of five
                // characters reports the first four again.
                if (listener != null && s.length() == 4) {
                    listener.onPinEntered(s.toString());
                }
            }
        });
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        this.listener = listener;
    }
}
