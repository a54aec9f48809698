/*
 * Drives coin buying from two entry points, the payment screen reached through the user's own
 * friend card and the wallet's charge page, and checks that no purchase ever changes the balance.
 * Each test starts from a reset app with no queued purchase and a user holding 300 coins, so every
 * path ends in the purchase-failed alert. Product data is read from /common/info/purchase/inapp
 * and formatted the same way the screens format it, and purchase attempts are confirmed through
 * the app's debug log under the GhostTalk tag.
 */
package io.ralvirel.ghosttalk.ui.payment;

import static io.ralvirel.ghosttalk.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.database.ServerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.main.MainSccWalletFragment;

/**
 * Buying coins (payment screen and the wallet's charge button) against the billing stand-in, which
 * takes no payment: nothing is ever credited.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String ME = "+821000000001";
    /**
     * Starting balance; every test expects it unchanged at the end.
     */
    private static final long COINS = 300;

    private MainActivity activity;
    private String uid;

    @Before
    public void setUp() {
        TestApp.reset();
        // Clears any purchase queued by an earlier test, so a buy is answered without a completed
        // purchase unless a test queues one.
        BillingClient.testSetNextPurchase(null);
        uid = TestApp.createUser(ME, "Me", COINS);
        activity = TestApp.launchSignedIn(ME);
    }

    @Test
    public void paymentScreenListsTheCoinProducts() {
        ViewGroup list = openPayment();

        Set<String> expected = new HashSet<>();
        for (Object product : products().values()) {
            Map<?, ?> item = (Map<?, ?>) product;
            // The price is taken from the digits of the product's android id: an id whose digits
            // read 1200 gives ₩1,200. An id with no digits would make parseLong throw.
            long won = Long.parseLong(((String) item.get("android")).replaceAll("\\D", ""));
            expected.add(coins(item) + " for ₩" + new DecimalFormat("#,##0").format(won));
        }
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(text(row, R.id.tv_point) + " for " + text(row, R.id.tv_price));
        }
        assertEquals(expected, shown);
        // Set equality alone would hide a product shown twice, so the row count must match as
        // well.
        assertEquals(expected.size(), list.getChildCount());
    }

    @Test
    public void purchaseIsAnsweredUnpaidAndCreditsNothing() {
        ViewGroup list = openPayment();

        // With no purchase queued, buying any product ends in the failure alert.
        buy(list.getChildAt(0));

        assertAlert(R.string.purchase_failed);
        assertNothingCredited();
    }

    @Test
    public void purchaseSetAsMadeIsRefusedBySignatureCheck() throws Exception {
        ShadowLog.clear();
        ViewGroup list = openPayment();
        Map<?, ?> first = (Map<?, ?>) products().get("1");
        // Queues a purchase in PURCHASED state for product "1" with token-1, which the app must
        // refuse on its signature check.
        BillingClient.testSetNextPurchase(new Purchase("{\"productId\":\"" + first.get("android")
                + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}", "c2lnbmVkIGJ5IG5vYm9keQ=="));

        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches rows by the coin count shown, formatted as coins does; every matching row is
            // bought.
            if (text(list.getChildAt(i), R.id.tv_point).equals(coins(first))) {
                buy(list.getChildAt(i));
            }
        }

        assertAlert(R.string.purchase_failed);
        // The debug log shows the purchase arrived, so the failure comes from the refusal and not
        // from the purchase never reaching the app.
        assertTrue("refused by the signature check", logged("Got a purchase: ", "token-1"));
        assertNothingCredited();
    }

    @Test
    public void walletChargeBuysTheMatchingProductUnpaid() {
        ShadowLog.clear();
        activity.findViewById(R.id.btn_tab_wallet).performClick();
        MainSccWalletFragment wallet = activity.getTabFragment(MainSccWalletFragment.class, "scc_wallet_fragment");
        // The TabLayout's first child holds the tab views; child 2 is the third tab, whose page is
        // tagged scc_tap3_fragemnt.
        ViewGroup strip = (ViewGroup) ((ViewGroup) wallet.getView().findViewById(R.id.tab_layout)).getChildAt(0);
        strip.getChildAt(2).performClick();
        idleUntil(() -> {
            Fragment page = wallet.getChildFragmentManager().findFragmentByTag("scc_tap3_fragemnt");
            return page != null && page.isVisible();
        });
        View charge = wallet.getChildFragmentManager().findFragmentByTag("scc_tap3_fragemnt").getView();
        ((Spinner) charge.findViewById(R.id.spinner)).setSelection(2);  // 5,000: store "3"
        // Lets the spinner selection take effect before the charge button is pressed.
        idleUntil(() -> true);

        charge.findViewById(R.id.button5).performClick();

        assertAlert(R.string.purchase_failed);
        String sku = (String) ((Map<?, ?>) products().get("3")).get("android");
        // The launch log names the product chosen through the spinner, matched as "{" + sku + ",".
        assertTrue("purchase of " + sku + " launched", logged("purchase : ", "{" + sku + ","));
        // Checked on the server only, since the payment screen is not open on this path.
        assertEquals(COINS, ((Number) ServerDatabase.get("/v1/users/" + uid + "/meta/coin")).longValue());
    }

    // ---- driving the screens

    /** Friends tab: my own row opens my card, whose charge button opens the payment screen; returns its product list. */
    private ViewGroup openPayment() {
        // Waits for the row whose name reads "Me", the name given in setUp, then opens the card
        // popup inside the friend list fragment.
        RecyclerView friends = activity.findViewById(R.id.view_recycler);
        idleUntil(() -> myRow(friends) != null);
        myRow(friends).performClick();
        Fragment friendList = activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment");
        idleUntil(() -> friendList.getChildFragmentManager().findFragmentByTag("user_popup_fragment") != null
                && friendList.getChildFragmentManager().findFragmentByTag("user_popup_fragment").getView() != null);
        friendList.getChildFragmentManager().findFragmentByTag("user_popup_fragment").getView().findViewById(R.id.btn_charge).performClick();
        // Waits until the payment screen has built at least one product row.
        idleUntil(() -> payment() != null && payment().getView() != null
                && ((ViewGroup) payment().getView().findViewById(R.id.view_list)).getChildCount() > 0);
        return payment().getView().findViewById(R.id.view_list);
    }

    private View myRow(RecyclerView friends) {
        for (int i = 0; i < friends.getChildCount(); i++) {
            View name = friends.getChildAt(i).findViewById(R.id.tv_name);
            if (name != null && "Me".equals(((TextView) name).getText().toString())) {
                return friends.getChildAt(i);
            }
        }
        return null;
    }

    private Fragment payment() {
        return activity.getSupportFragmentManager().findFragmentByTag("payment_fragment");
    }

    /** Taps the product, then OK in its summary alert. */
    private void buy(View row) {
        row.performClick();
        // The summary is taken as the most recent dialog right after the tap.
        Dialog summary = ShadowDialog.getLatestDialog();
        summary.findViewById(R.id.btn_ok).performClick();
    }

    private void assertAlert(int message) {
        String expected = activity.getString(message);
        // Waits for the most recent dialog to be showing with the expected message text in
        // tv_message.
        idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_message) != null
                    && expected.equals(((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        });
    }

    private void assertNothingCredited() {
        assertEquals(COINS, ((Number) ServerDatabase.get("/v1/users/" + uid + "/meta/coin")).longValue());
        // The payment screen's own balance still reads 300 as well.
        assertEquals(String.valueOf(COINS), text(payment().getView(), R.id.tv_point));
    }

    /** The app logged a line starting with prefix and holding part. */
    private static boolean logged(String prefix, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GhostTalk")) {
            // Only DEBUG lines count, and both the prefix and the part must match the same
            // message.
            if (item.type == Log.DEBUG && item.msg.startsWith(prefix) && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static Map<?, ?> products() {
        return (Map<?, ?>) ServerDatabase.get("/common/info/purchase/inapp");
    }

    private static String coins(Map<?, ?> item) {
        // Grouped coin count as the screens show it: 10000 becomes "10,000", 300 stays "300".
        return new DecimalFormat("###,###,##0").format(((Number) item.get("coin")).longValue());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
