/*
 * Base screen that shows the base layout and exposes its header TextView and content container;
 * subclasses such as HomeScreenActivity call onCreate first and then inflate their own layout into
 * linearContentLayout.
 */
package com.melreren.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BaseActivity extends Activity {
    protected TextView txtHeader;
    protected LinearLayout linearContentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        linearContentLayout = (LinearLayout) findViewById(R.id.linearContentLayout);
    }
}
