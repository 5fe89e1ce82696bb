/*
 * Home screen that fills the mobile and PIN fields from the default shared preferences. When
 * Offers is pressed, it stores the trimmed values back and opens OffersActivity. The preferences
 * are the only link between the two screens, because the started intent carries no extras.
 */
package com.melreren.recharge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class HomeScreenActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into the base layout's content area, so super.onCreate must run first to set
        // linearContentLayout and txtHeader.
        LayoutInflater.from(this).inflate(R.layout.home, linearContentLayout);
        txtHeader.setText("Home");

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText edtMobile = (EditText) findViewById(R.id.edtMobile);
        final EditText edtPin = (EditText) findViewById(R.id.edtPin);
        // Both fields start empty when nothing has been saved yet.
        edtMobile.setText(sharedPrefs.getString(AppUtils.USER_NAME_EDIT_TEXT_PREFERENCE, ""));
        edtPin.setText(sharedPrefs.getString(AppUtils.PIN_EDIT_TEXT_PREFERENCE, ""));

        Button btnOffers = (Button) findViewById(R.id.btnOffers);
        btnOffers.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // commit() writes the values before startActivity runs, so the next screen reads
                // the credentials just typed.
                sharedPrefs.edit()
                        .putString(AppUtils.USER_NAME_EDIT_TEXT_PREFERENCE,
                                edtMobile.getText().toString().trim())
                        .putString(AppUtils.PIN_EDIT_TEXT_PREFERENCE, edtPin.getText().toString().trim())
                        .commit();
                startActivity(new Intent(HomeScreenActivity.this, OffersActivity.class));
            }
        });
    }
}
