/*
 * Collects a four-character PIN and acts on it according to the "type" extra in the launching
 * intent: mode 0 saves a new PIN after a matching confirmation, mode 1 clears the stored PIN once
 * it is entered correctly, and mode 4 only checks the entry against it. The stored PIN lives in
 * default SharedPreferences under the key "pin". Success ends the activity with RESULT_OK, while
 * back or the up arrow ends it with RESULT_CANCELED.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.pinview;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.R;

public class PinViewActivity extends AppCompatActivity {

    // 0 = set a new pin, 1 = remove the stored pin, 4 = verify the stored pin
    int pinMode = 0;
    /**
     * Holds the first entry in mode 0; while it is empty the next entry counts as the first step,
     * otherwise as the confirmation.
     */
    String firstPin = "";
    TextView instructionText = null;

    @Override
    public void onBackPressed() {
        // The cancel result lets the caller tell backing out apart from a successful PIN action.
        setResult(RESULT_CANCELED);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_view);
        instructionText = (TextView) findViewById(R.id.text_inst);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0.0f);
        setTitle("");

        // With no extras, pinMode stays 0. A value other than 0, 1 or 4 matches no branch below,
        // so every entry is ignored.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pinMode = extras.getInt("type",0);
        }



        final PinEntryEditText pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        if (pinEntry!=null) {
            pinEntry.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                    public void onPinEntered(final CharSequence str) {
                        // Each branch acts only on entries of exactly four characters.
                        if (pinMode == 0 && firstPin.equals("") && str.toString().length() == 4) {
                            firstPin = str.toString();
                            pinEntry.setText(null);
                            instructionText.setText("Confirm your password");
                        } else if (pinMode == 0 && !firstPin.equals("") && str.toString().length() == 4) {
                            if (firstPin.equals(str.toString())) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PinViewActivity.this);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("pin", firstPin);
                                // commit writes synchronously before finish, so a caller reading
                                // "pin" after RESULT_OK sees the new value.
                                editor.commit();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                firstPin = "";
                                pinEntry.setText(null);
                                instructionText.setText("Input your password");
                            }
                        } else if (pinMode == 1 && str.toString().length() == 4) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PinViewActivity.this);
                            String pin = prefs.getString("pin", "");
                            if (pin.equals(str.toString())) {
                                SharedPreferences.Editor editor = prefs.edit();
                                // The PIN is cleared by writing an empty string, which no
                                // four-character entry can equal in modes 1 or 4.
                                editor.putString("pin", "");
                                editor.commit();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                pinEntry.setText(null);
                                instructionText.setText("Sorry, try again");
                            }
                        } else if (pinMode == 4 && str.toString().length() == 4) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PinViewActivity.this);
                            String pin = prefs.getString("pin", "");
                            if (pin.equals(str.toString())) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                pinEntry.setText(null);
                                instructionText.setText("Sorry, try again");
                            }
                        }
                        if (str.toString().equals("1234")) {

                        }
                    }

            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id =item.getItemId();

        // Any menu item finishes the activity, but only the home item sets RESULT_CANCELED here.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }


}
