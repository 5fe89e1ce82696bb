/*
 * Builds a BankAdapter over two BankBean entries inside a Robolectric activity. It checks that
 * both the closed spinner view and the drop-down row are TextViews showing the bank name at the
 * requested position.
 */
package com.melreren.recharge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankAdapterTest {

    @Test
    public void showsEachBankNameInTheSpinnerAndItsDropDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<BankBean> banks = new ArrayList<BankBean>();
        for (String name : new String[] {"State Bank of India", "Punjab National Bank"}) {
            BankBean bank = new BankBean();
            bank.setBankName(name);
            banks.add(bank);
        }
        BankAdapter adapter = new BankAdapter(activity, R.layout.spinnertitle, banks);
        FrameLayout parent = new FrameLayout(activity);

        // Position 1 shows that getView indexes the list rather than always showing the first
        // bank.
        assertEquals("Punjab National Bank", ((TextView) adapter.getView(1, null, parent)).getText().toString());
        TextView dropDown = (TextView) adapter.getDropDownView(0, null, parent);
        // The drop-down view is itself the TextView with id spinnerTargetttl, not a container
        // around it.
        assertEquals(R.id.spinnerTargetttl, dropDown.getId());
        assertEquals("State Bank of India", dropDown.getText().toString());
    }
}
