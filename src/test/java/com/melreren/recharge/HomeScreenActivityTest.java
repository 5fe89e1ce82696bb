/*
 * Drives HomeScreenActivity under Robolectric from end to end. Saved credentials fill the two
 * fields, and edited values are stored back when Offers is pressed. The captured intent, replayed
 * into OffersActivity against a running PortalStub, then yields the three active offers.
 */
package com.melreren.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @Test
    public void showsTheSavedAccountAndOpensTheOffersWithTheOneTyped() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() stores the account before setup() runs onCreate, which reads it into the
        // fields.
        prefs.edit().putString(AppUtils.USER_NAME_EDIT_TEXT_PREFERENCE, "9000000001")
                .putString(AppUtils.PIN_EDIT_TEXT_PREFERENCE, "1111").commit();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        EditText mobile = (EditText) home.findViewById(R.id.edtMobile);
        EditText pin = (EditText) home.findViewById(R.id.edtPin);
        assertEquals("9000000001", mobile.getText().toString());
        assertEquals("1111", pin.getText().toString());

        mobile.setText("9876543210");
        pin.setText("1234");
        // The click handler commits synchronously, so the preference checks below need no waiting.
        home.findViewById(R.id.btnOffers).performClick();
        assertEquals("9876543210", prefs.getString(AppUtils.USER_NAME_EDIT_TEXT_PREFERENCE, ""));
        assertEquals("1234", prefs.getString(AppUtils.PIN_EDIT_TEXT_PREFERENCE, ""));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OffersActivity.class.getName(), next.getComponent().getClassName());

        // Started only after the home screen checks, since the home screen makes no request of its
        // own; finally stops its servers even when an assertion fails.
        PortalStub portal = PortalStub.start();
        try {
            // openOffers waits until the list has rows or a toast appeared, so the count is
            // checked after loading ended.
            OffersActivity offers = OffersActivityTest.openOffers(next);
            assertEquals(3, ((ListView) offers.findViewById(R.id.lvoffer)).getAdapter().getCount());
        } finally {
            portal.stop();
        }
    }
}
