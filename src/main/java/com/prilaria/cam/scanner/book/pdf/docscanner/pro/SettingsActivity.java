package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.pinview.PinViewActivity;

import java.util.Arrays;

/**
 * The settings the other screens read: the PDF page size ("pdfpagesize", default preferences), the
 * default delivery address ("shareemail" in the preferences named "Settings") and the PIN lock.
 */
public class SettingsActivity extends BaseActivity {
    Button pinButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle("Settings");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String[] sizes = getResources().getStringArray(R.array.start_pdf_page_sizes);
        Spinner sizeSpinner = findViewById(R.id.pdfpagesize);
        sizeSpinner.setSelection(Math.max(0, Arrays.asList(sizes).indexOf(prefs.getString("pdfpagesize", "A4"))));
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putString("pdfpagesize", sizes[position]).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        final EditText emailText = findViewById(R.id.shareemail);
        String mail = settings.getString("shareemail", "Enter or change your default delivery mailid here");
        if (!mail.startsWith("Enter or change")) {
            emailText.setText(mail);
        }
        findViewById(R.id.save_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = emailText.getText().toString().trim();
                if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    settings.edit().putString("shareemail", value).commit();
                    Toast.makeText(SettingsActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingsActivity.this, "Enter a valid mailid", Toast.LENGTH_SHORT).show();
                }
            }
        });

        pinButton = findViewById(R.id.pin_button);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PinViewActivity.class);
                // 0 sets a new PIN, 1 removes the kept one after the right PIN.
                intent.putExtra("type", pinKept() ? 1 : 0);
                startActivity(intent);
            }
        });
    }

    boolean pinKept() {
        return !PreferenceManager.getDefaultSharedPreferences(this).getString("pin", "").equals("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        pinButton.setText(pinKept() ? "Remove PIN" : "Set PIN");
    }
}
