/*
 * An AppCompatActivity with a name string and an enabled flag; its onCreate only calls the
 * superclass.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.os.Bundle;

public class ThemedActivity extends android.support.v7.app.AppCompatActivity {

    String name = "";
    boolean enabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
