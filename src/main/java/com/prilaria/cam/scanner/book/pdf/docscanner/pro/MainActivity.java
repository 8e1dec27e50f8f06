package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.billing.AdRemover;
import com.prilaria.cam.scanner.book.pdf.docscanner.pro.pinview.PinViewActivity;

/**
 * The start: shows the document list in R.id.content_frame, after asking for the PIN when one is kept.
 */
public class MainActivity extends BaseActivity {
    /** The app's storage folder (external files dir, ending in "/"); documents live in its Documents/. */
    public static String storageDirectory;
    /** The "Remove Ad" purchase of the free edition's screens (billing stand-in: answers unpaid). */
    public static AdRemover adRemover = new AdRemover();
    static final int PIN_REQUEST = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The {md-...} glyphs of the document screen's dialogs.
        Iconify.with(new MaterialModule());
        DocumentStore.getInstance(this);
        storageDirectory = getExternalFilesDir(null).getAbsolutePath() + "/";
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getString("pin", "").equals("")) {
                showDocuments();
            } else {
                Intent intent = new Intent(this, PinViewActivity.class);
                intent.putExtra("type", 4);
                startActivityForResult(intent, PIN_REQUEST);
            }
        }
    }

    void showDocuments() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new DocInboxFragment()).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                showDocuments();
            } else {
                finish();
            }
        }
    }

    /** The list's home button: back to the screen before. */
    public void onHomePressed() {
        getSupportFragmentManager().popBackStack();
    }

    /** Shows the action bar's home-as-up button (DocumentPreviewFragment, when it attaches). */
    public void showHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** Hides it again (DocumentPreviewFragment, when it detaches). */
    public void hideHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }
}
