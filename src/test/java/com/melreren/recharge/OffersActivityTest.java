/*
 * Exercises OffersActivity against a PortalStub started fresh for each test. The tests cover
 * listing, error toasts, image download and reuse, the details and registration dialogs, booking,
 * and going back. Results that arrive asynchronously are checked through waitFor. Credentials
 * reach the activity only through the default shared preferences.
 */
package com.melreren.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {
    /**
     * Recreated before and stopped after each test, so recorded orders never carry over and a
     * test's first booking is Order 1001 (1000 plus one order).
     */
    private PortalStub portal;

    @Before
    public void startPortal() throws Exception {
        portal = PortalStub.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopPortal() throws Exception {
        portal.stop();
    }

    /**
     * Tries at most 400 rounds of 25 ms, about 10 seconds. Each round first idles the main looper
     * so posted work such as onPostExecute runs, then checks the condition; the test fails on
     * timeout.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static OffersActivity openOffers(Intent intent) throws Exception {
        OffersActivity activity = Robolectric.buildActivity(OffersActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lvoffer);
        // Returns once the list has rows or any toast exists; the error cases finish through the
        // toast.
        waitFor(() -> list.getChildCount() > 0 || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /**
     * The intent carries no extras, so the account reaches the activity only through these
     * preferences.
     */
    private OffersActivity openOffers(String mobile, String pin) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppUtils.USER_NAME_EDIT_TEXT_PREFERENCE, mobile)
                .putString(AppUtils.PIN_EDIT_TEXT_PREFERENCE, pin).commit();
        return openOffers(new Intent());
    }

    private static View row(OffersActivity activity, int position) {
        return ((ListView) activity.findViewById(R.id.lvoffer)).getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Requires the id inside the dialog, so an earlier dialog of the same test is not taken for
     * the one just opened.
     */
    private static Dialog latestDialogWith(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsEachActiveOfferOfThePortal() throws Exception {
        OffersActivity activity = openOffers("9876543210", "1234");

        assertEquals("HP Offers", text(activity.getWindow().getDecorView(), R.id.txtHeader));
        // Three rows: the OFFERLIST reply holds only offers marked active in
        // stubs/portal/portal.tsv.
        assertEquals(3, ((ListView) activity.findViewById(R.id.lvoffer)).getAdapter().getCount());
        assertEquals("Gas Stove 2 Burner", text(row(activity, 0), R.id.textname));
        assertEquals("Toughened glass top, brass burners", text(row(activity, 0), R.id.textdisc));
        assertEquals("Rs. 2450", text(row(activity, 0), R.id.textprice));
        assertEquals("LPG Hose Pipe", text(row(activity, 2), R.id.textname));
    }

    @Test
    public void offerListErrorsAreToasted() throws Exception {
        // A wrong PIN gets a plain-text reply instead of JSON, and the activity toasts the same
        // message as when the servers are stopped.
        openOffers("9876543210", "9999");
        assertEquals("Error to connect server.", ShadowToast.getTextOfLatestToast());

        portal.stop();
        openOffers("9876543210", "1234");
        assertEquals("Error to connect server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowImageIsDownloadedKeptAndThenReadFromStorage() throws Exception {
        final ImageView image = (ImageView) row(openOffers("9876543210", "1234"), 0)
                .findViewById(R.id.imageitem);
        assertEquals(AppUtils.OFFER_IMAGE_URL + "/OfferImages/stove.png", image.getTag());
        final File kept = new File(Environment.getExternalStorageDirectory(),
                "RechargeApp/DownloadImages/stove.png");
        // DownloadImageTask saves the file before returning the bitmap, so once the drawable is
        // set the file is complete.
        waitFor(() -> image.getDrawable() != null && kept.length() > 0);
        // Equal lengths show that the raw downloaded bytes were kept, not a re-encoded bitmap.
        assertEquals(new File("stubs/portal/OfferImages/stove.png").length(), kept.length());

        ImageView again = (ImageView) row(openOffers("9876543210", "1234"), 0).findViewById(R.id.imageitem);
        // On a second launch the row gets a drawable while its tag stays null, so no download URL
        // was set.
        assertNull(again.getTag());
        assertNotNull(again.getDrawable());
    }

    @Test
    public void imageAndWebButtonOpenTheDetailsWhoseBookOpensTheRegistration() throws Exception {
        OffersActivity activity = openOffers("9876543210", "1234");

        // The row image opens the details dialog for that offer, and its book button opens
        // registration under the same item name.
        row(activity, 0).findViewById(R.id.imageitem).performClick();
        Dialog details = latestDialogWith(R.id.textname22);
        assertEquals("Gas Stove 2 Burner", text(details.getWindow().getDecorView(), R.id.textname22));
        assertEquals("Toughened glass top, brass burners",
                text(details.getWindow().getDecorView(), R.id.textdisc22));
        assertEquals("Rs. 2450", text(details.getWindow().getDecorView(), R.id.textprice22));
        final ImageView image = (ImageView) details.findViewById(R.id.imageitem22);
        waitFor(() -> image.getDrawable() != null);

        details.findViewById(R.id.btnbook22).performClick();
        Dialog registration = latestDialogWith(R.id.txtHeaderitem);
        assertEquals("Gas Stove 2 Burner", text(registration.getWindow().getDecorView(), R.id.txtHeaderitem));

        row(activity, 1).findViewById(R.id.btnweb).performClick();
        details = latestDialogWith(R.id.textname22);
        assertEquals("Pressure Cooker 5L", text(details.getWindow().getDecorView(), R.id.textname22));
        details.findViewById(R.id.btnbook22).performClick();
        registration = latestDialogWith(R.id.txtHeaderitem);
        assertEquals("Pressure Cooker 5L", text(registration.getWindow().getDecorView(), R.id.txtHeaderitem));
    }

    @Test
    public void bookingChecksTheQuantityPostsTheOrderAndShowsTheAnswer() throws Exception {
        OffersActivity activity = openOffers("9876543210", "1234");

        row(activity, 2).findViewById(R.id.btnbook).performClick();
        Dialog registration = latestDialogWith(R.id.txtHeaderitem);
        View form = registration.getWindow().getDecorView();
        assertEquals("LPG Hose Pipe", text(form, R.id.txtHeaderitem));
        // Worked case for LPG Hose Pipe: price 190 and MinQty 2, so the quantity starts at the
        // minimum and the total is 2 x 190 = 380, shown as "Rs. 380.0".
        assertEquals("190", text(form, R.id.txtPrice));
        assertEquals("Min Quantity : 2", text(form, R.id.textqtymin));
        assertEquals("2", text(form, R.id.edtQty));
        assertEquals("Rs. 380.0", text(form, R.id.txtTotalPrice));

        EditText quantity = (EditText) form.findViewById(R.id.edtQty);
        // An empty field and 1 are both below the minimum of 2; each gives the toast and keeps the
        // dialog open.
        for (String tooFew : new String[] {"", "1"}) {
            quantity.setText(tooFew);
            form.findViewById(R.id.btnBookOrder).performClick();
            assertEquals("Quantity must be grater or equal Minimum Quantity.",
                    ShadowToast.getTextOfLatestToast());
            assertTrue(registration.isShowing());
        }

        quantity.setText("3");
        // The total follows the quantity as it is edited: 3 x 190 = 570.
        assertEquals("Rs. 570.0", text(form, R.id.txtTotalPrice));
        form.findViewById(R.id.btnBookOrder).performClick();
        // A valid booking closes the form and shows the portal's reply in an Info dialog, which OK
        // dismisses.
        assertFalse(registration.isShowing());
        Dialog info = latestDialogWith(R.id.textViewtitle1);
        assertEquals("Info", text(info.getWindow().getDecorView(), R.id.textViewtitle1));
        assertEquals("Order 1001 booked: LPG Hose Pipe x 3, Rs. 570.00",
                text(info.getWindow().getDecorView(), R.id.textViewmsg1));
        info.findViewById(R.id.BTN_OK1).performClick();
        assertFalse(info.isShowing());
        // No API command reached the plain HTTP server, so both the offer list and the booking
        // went over HTTPS.
        assertEquals(Collections.emptyList(), portal.cleartext);

        portal.stop();
        // Booking with the prefilled quantity while the portal is down yields an Error dialog,
        // which Cancel dismisses.
        row(activity, 0).findViewById(R.id.btnbook).performClick();
        latestDialogWith(R.id.txtHeaderitem).findViewById(R.id.btnBookOrder).performClick();
        info = latestDialogWith(R.id.textViewtitle1);
        assertEquals("Error", text(info.getWindow().getDecorView(), R.id.textViewmsg1));
        info.findViewById(R.id.BTN_CANCEL1).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void backReturnsHomeWithTheSlides() throws Exception {
        OffersActivity activity = openOffers("9876543210", "1234");

        // BACK is handled by the activity itself: onKeyDown returns true, finishes the activity,
        // starts HomeScreenActivity and sets the slide transitions.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(HomeScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.anim.slide_in_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}
