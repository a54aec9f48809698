/*
 * Drives the wallet tab of a signed-in MainActivity under Robolectric, clicking through its
 * sub-pages and popups and checking what they show and what they change on the wallet server
 * reached over HTTP at the ghosttalk.wallet.url system property. setUp resets TestApp, creates two
 * accounts (the friend with a nick), credits the first with 10000 SPAY, records that account's
 * server balances in mine and opens the wallet tab. The tests reach each screen through small
 * helpers that click sub-tabs, rows and PIN boxes and wait on the main looper with idleUntil.
 * Results are checked in the views and again on the server through server and post, which log in
 * on their own.
 */
package io.ralvirel.ghosttalk.ui.scc;

import static io.ralvirel.ghosttalk.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.ServerDatabase;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.ui.activity.AnyOrientationCaptureActivity;
import io.ralvirel.ghosttalk.ui.activity.CustomWebviewActivity;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.main.MainSccWalletFragment;
import io.ralvirel.ghosttalk.ui.popup.DialogExchange;
import io.ralvirel.ghosttalk.ui.popup.DialogPin;
import io.ralvirel.ghosttalk.ui.popup.DialogRecv;
import io.ralvirel.ghosttalk.ui.popup.DialogSend;
import io.ralvirel.ghosttalk.ui.popup.DialogSendDeposit;
import io.ralvirel.ghosttalk.ui.popup.DialogSendResult;
import io.ralvirel.ghosttalk.ui.popup.DialogSendUserList;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import walletserver.WalletServer;

/**
 * The wallet tab against the wallet server stand-in: pay, receive, send, deposit, exchange, history.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Phone numbers of the two accounts; TestApp.socialId turns each into the social id that
     * server and post log in with.
     */
    private static final String ME = "+821000000001";
    private static final String FRIEND = "+821000000002";

    private MainActivity activity;
    private MainSccWalletFragment wallet;
    /**
     * ME's server entries keyed by coin symbol, read in setUp after the 10000 SPAY credit; tests
     * take addresses and usernos from it, not current balances.
     */
    private Map<String, JSONObject> mine;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        String me = TestApp.createUser(ME, "Me", 0);
        String friend = TestApp.createUser(FRIEND, "Friend", 0);
        // The friend's nick for ME; the send result title is expected to show "Buddy", while
        // history rows show the account name "Friend".
        ServerDatabase.set("/v1/users/" + me + "/friends/" + friend + "/nick", "Buddy");
        // The only starting funds: the pay tab shows "10,000 PAY", each send or exchange is
        // checked against 10000 minus its amount, and history lists this credit as a deposit row.
        WalletServer.credit(TestApp.socialId(ME), "SPAY", 10000);
        // Read before launchSignedIn because server logs in as ME on its own, which is only done
        // before the app logs in or once its requests are done.
        mine = server(ME);
        activity = TestApp.launchSignedIn(ME);
        activity.findViewById(R.id.btn_tab_wallet).performClick();
        wallet = activity.getTabFragment(MainSccWalletFragment.class, "scc_wallet_fragment");
    }

    @Test
    public void payTabShowsMyAddressAsQrAndBarcode() throws Exception {
        View pay = page("scc_tap1_fragemnt");
        String spay = mine.get("SPAY").getString("address");
        // The address arrives with the app's getBalance/ reply, so the test waits for it before
        // checking the balance and codes.
        idleUntil(() -> text(pay, R.id.textView2).equals(spay));
        assertEquals("10,000 PAY", text(pay, R.id.textView5));
        // view holds the QR code and view2 the barcode; both must decode to the same PAY address
        // shown in textView2.
        assertEquals(spay, decode((ImageView) pay.findViewById(R.id.view)));
        assertEquals(spay, decode((ImageView) pay.findViewById(R.id.view2)));

        // POINT shows (and copies) the SMP address
        pay.findViewById(R.id.imageView2).performClick();
        String smp = mine.get("SMP").getString("address");
        assertEquals(smp, text(pay, R.id.textView2));
        assertEquals(smp, decode((ImageView) pay.findViewById(R.id.view)));
        // button7 copies the shown address, so the clipboard must hold the SMP address, not the
        // PAY one.
        pay.findViewById(R.id.button7).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(smp, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back keeps the wallet's page (the tab is not blanked)
        activity.onBackPressed();
        idleUntil(() -> true);
        // The first sub-page fragment must still be attached to the wallet after Back.
        assertNotNull(wallet.getChildFragmentManager().findFragmentByTag("scc_tap1_fragemnt"));
    }

    @Test
    public void scanningAnAddressPaysIt() throws Exception {
        String friendSpay = server(FRIEND).get("SPAY").getString("address");
        page("scc_tap1_fragemnt").findViewById(R.id.imageButton).performClick();
        // The scan button starts AnyOrientationCaptureActivity for a result rather than scanning
        // in place.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the scanner reads the friend's PAY address
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, friendSpay));
        Dialog send = ShadowDialog.getLatestDialog();
        assertTrue(send instanceof DialogSend);
        assertEquals(friendSpay, ((TextView) send.findViewById(R.id.sendt_title2)).getText().toString());
        ((EditText) send.findViewById(R.id.send_cnt)).setText("1000");
        send.findViewById(R.id.btn_ok).performClick();
        enterPin(TestApp.PIN);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogSendResult);
        // The friend started with nothing, so 1000 arrives whole and ME drops from 10000 to 9000.
        assertEquals("1000", server(FRIEND).get("SPAY").getString("balance"));
        assertEquals("9000", server(ME).get("SPAY").getString("balance"));
    }

    @Test
    public void webPaymentOpensAndReturnsToTheWallet() throws Exception {
        // Sub-tab 2 is the third strip entry and shows the page tagged scc_tap3_fragemnt.
        subTab(2);
        page("scc_tap3_fragemnt").findViewById(R.id.button9).performClick();
        // g_bPay is set while the outside payment page is open and must be cleared once its result
        // comes back.
        assertTrue(activity.g_bPay);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The payment page is started for result code 1001 with code "36" and ME's SPAY userno as
        // extras.
        assertEquals(1001, started.requestCode);
        assertEquals("36", started.intent.getStringExtra("code"));
        assertEquals(mine.get("SPAY").getString("userno"), started.intent.getStringExtra("userno"));

        // the outside payment page can't be reached here: it opens and is closed
        CustomWebviewActivity web = Robolectric.buildActivity(CustomWebviewActivity.class, started.intent).setup().get();
        web.findViewById(R.id.btn_close).performClick();
        assertTrue(web.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(web).getResultCode(), null);
        assertEquals("결제창에서 복귀", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the return the wallet shows the second sub-page, which the next line waits for.
        assertFalse(activity.g_bPay);
        page("scc_tap2_fragemnt");
    }

    @Test
    public void receiveShowsMyAddress() throws Exception {
        subTab(1);
        // Each row of the coin list has its own buttons; button11 is the receive button of the
        // SPAY row.
        rowButton(page("scc_tap2_fragemnt"), "SPAY", R.id.button11).performClick();
        Dialog recv = ShadowDialog.getLatestDialog();
        assertTrue(recv instanceof DialogRecv);
        String spay = mine.get("SPAY").getString("address");
        assertEquals(spay, ((TextView) recv.findViewById(R.id.textView17)).getText().toString());
        assertEquals(spay, decode((ImageView) recv.findViewById(R.id.imageView3)));
    }

    @Test
    public void sendToFriendWithPinMovesTheAmount() throws Exception {
        // a wrong PIN is refused
        openSendToFriend("2500");
        // A six-digit PIN that differs from TestApp.PIN; the server refusal shows as an alert with
        // this message.
        enterPin("000000");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("PIN번호가 일치하지 않습니다.\n확인후 다시 시도해주세요.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed so the refusal doesn't cover the second attempt, which reopens the user list
        // and send dialog from the start.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        openSendToFriend("2500");
        enterPin(TestApp.PIN);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogSendResult);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("Buddy", ((TextView) result.findViewById(R.id.sendt_title)).getText().toString());
        // sendt1 shows ME's balance after the send (10000 - 2500 = 7,500) and sendt2 the amount
        // sent, both grouped with commas.
        assertEquals("7,500 PAY", ((TextView) result.findViewById(R.id.sendt1)).getText().toString());
        assertEquals("2,500 PAY", ((TextView) result.findViewById(R.id.sendt2)).getText().toString());
        assertEquals("2500", server(FRIEND).get("SPAY").getString("balance"));
        assertEquals("7500", server(ME).get("SPAY").getString("balance"));
    }

    @Test
    public void pinWithTheLastBoxTypedFirstIsSentOnceComplete() throws Exception {
        openSendToFriend("1000");
        Dialog pin = ShadowDialog.getLatestDialog();
        // editText7 is the sixth PIN box; it is filled before the other five.
        EditText last = pin.findViewById(R.id.editText7);
        last.setText("6");
        enterPin(TestApp.PIN.substring(0, 5));
        // Every box now holds a digit, yet the dialog is expected to stay open until the last box
        // is edited again.
        assertTrue(pin.isShowing());
        // the last digit typed again over the one there
        last.getText().append("6");
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DialogSendResult);
        // Waits two more seconds so a second transfer, if one were sent, would show in the
        // balances: one 1000 transfer leaves 9000.
        settle();
        assertEquals("1000", server(FRIEND).get("SPAY").getString("balance"));
        assertEquals("9000", server(ME).get("SPAY").getString("balance"));
    }

    @Test
    public void depositRequest() throws Exception {
        subTab(2);
        page("scc_tap3_fragemnt").findViewById(R.id.button).performClick();
        Dialog deposit = ShadowDialog.getLatestDialog();
        assertTrue(deposit instanceof DialogSendDeposit);
        // The deposit dialog starts with 1,000 as the amount.
        assertEquals("1,000", ((TextView) deposit.findViewById(R.id.payText)).getText().toString());
        ((EditText) deposit.findViewById(R.id.editText)).setText("Hong Gildong");
        deposit.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("입금신청 완료.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the operator confirms the bank transfer: 1,000 KRW becomes 1,000 SPAY
        assertEquals(1, WalletServer.confirmDeposits(TestApp.socialId(ME)));
        assertEquals("11000", server(ME).get("SPAY").getString("balance"));
    }

    @Test
    public void exchangeSpayToSmpChangesBothBalances() throws Exception {
        subTab(2);
        page("scc_tap3_fragemnt").findViewById(R.id.button10).performClick();
        Dialog exchange = ShadowDialog.getLatestDialog();
        assertTrue(exchange instanceof DialogExchange);
        // textView21 names the coin given and textView24 the coin received.
        assertEquals("SPAY", ((TextView) exchange.findViewById(R.id.textView21)).getText().toString());
        assertEquals("SMP", ((TextView) exchange.findViewById(R.id.textView24)).getText().toString());
        ((EditText) exchange.findViewById(R.id.editText2)).setText("3000");

        // a first try the server refuses (stale session) can be tried again
        String token = activity.GetToken();
        // A token the server won't accept makes the first try fail with an alert titled "error".
        activity.SetToken("stale");
        exchange.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Clears Robolectric's record of alerts, so the next wait for getLatestAlertDialog() !=
        // null only ends on a new alert.
        ShadowAlertDialog.reset();
        activity.SetToken(token);

        exchange.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("교환하기 완료.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // g_PayNo and (g_PayNo + 1) % 2 pick the two coin slots (0 and 1 swap); SPAY drops 10000 -
        // 3000 = 7000 and SMP gains 3000 in the app's own copy.
        assertEquals("7000", activity.GetMySymbol(activity.g_PayNo, 7));
        assertEquals("3000", activity.GetMySymbol((activity.g_PayNo + 1) % 2, 7));
        Map<String, JSONObject> balances = server(ME);
        assertEquals("7000", balances.get("SPAY").getString("balance"));
        assertEquals("3000", balances.get("SMP").getString("balance"));
    }

    @Test
    public void historyListsTheTransfers() throws Exception {
        // The friend gets a server session of its own, so the transfer below happens on the server
        // without the app's involvement.
        JSONObject friend = post("socialLogin/", "social_id", TestApp.socialId(FRIEND), "social_name", "mobile");
        String friendToken = friend.getJSONObject("payload").getString("token");
        WalletServer.credit(TestApp.socialId(FRIEND), "SMP", 500);
        // Of the friend's 500 SMP, 200 go to ME's SMP address, giving ME a second history entry
        // besides the setUp credit.
        post("send/", "token", friendToken, "symbol", "SMP", "receiver_address", mine.get("SMP").getString("address"),
                "pin", TestApp.PIN, "msg", "", "amount", "200");

        subTab(3);
        View history = page("scc_tap4_fragemnt");
        ListView list = history.findViewById(R.id.listview11);
        // Waits for both the adapter count and the drawn rows, since the rows are read by view
        // below.
        idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals(View.GONE, history.findViewById(R.id.textView10).getVisibility());
        View received = list.getChildAt(0);
        // The later transfer comes first: the 200 SMP receipt is row 0 and the 10000 SPAY credit
        // row 1.
        assertEquals("받기", text(received, R.id.textView12));
        // The row names the sender and receiver by account name, not by the nick "Buddy".
        assertEquals("보내는사람:Friend / 받는사람:Me", text(received, R.id.textView9));
        assertEquals("200 SMP", text(received, R.id.textView25));
        assertEquals("입금", text(list.getChildAt(1), R.id.textView12));
        assertEquals("10,000 SPAY", text(list.getChildAt(1), R.id.textView25));

        // back to the list twice before it has loaded: each row once
        subTab(2);
        subTab(3);
        subTab(2);
        subTab(3);
        settle();
        assertEquals(2, list.getAdapter().getCount());

        // leaving while the list and the balances load
        subTab(2);
        subTab(3);
        subTab(1);
        activity.onBackPressed();
        TestApp.launched.pause().stop().destroy();
        settle();
    }

    // ---- driving the screens

    private void subTab(int index) {
        // The tab layout's first child holds the tab views; index 0 opens scc_tap1_fragemnt, 1
        // scc_tap2_fragemnt, 2 scc_tap3_fragemnt and 3 scc_tap4_fragemnt.
        ViewGroup strip = (ViewGroup) ((ViewGroup) wallet.getView().findViewById(R.id.tab_layout)).getChildAt(0);
        strip.getChildAt(index).performClick();
    }

    /** The wallet sub-page with this tag once it is shown (tabs 0 and 1 wait for getBalance/). */
    private View page(String tag) {
        // Waits until the tagged fragment exists and is visible, since the pages are added after
        // the tab's own replies.
        idleUntil(() -> {
            Fragment page = wallet.getChildFragmentManager().findFragmentByTag(tag);
            return page != null && page.isVisible();
        });
        return wallet.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private View rowButton(View page, String symbol, int buttonId) {
        ListView list = page.findViewById(R.id.listview1);
        // Two rows are expected, one for SPAY and one for SMP; the wanted row is found by the
        // symbol in its textView9.
        idleUntil(() -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.textView9).equals(symbol)) {
                return list.getChildAt(i).findViewById(buttonId);
            }
        }
        // No row with that symbol fails the test with its name in the message.
        throw new AssertionError("no row " + symbol);
    }

    private void openSendToFriend(String amount) {
        subTab(1);
        rowButton(page("scc_tap2_fragemnt"), "SPAY", R.id.button13).performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        assertTrue(users instanceof DialogSendUserList);
        ListView list = users.findViewById(R.id.view_recycler);
        // The user list must hold exactly the one friend, picked by clicking position 0.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Dialog send = ShadowDialog.getLatestDialog();
        assertTrue(send instanceof DialogSend);
        // The send dialog shows the picked friend's phone number as the receiver.
        assertEquals(FRIEND, ((TextView) send.findViewById(R.id.sendt_title2)).getText().toString());
        ((EditText) send.findViewById(R.id.send_cnt)).setText(amount);
        send.findViewById(R.id.btn_ok).performClick();
    }

    /** Types pin into the PIN boxes from the first on (a shorter pin leaves the last boxes as they are). */
    private void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogPin);
        // The six PIN boxes in their on-screen order; digit i of pin goes into boxes[i].
        int[] boxes = {R.id.editText, R.id.editText3, R.id.editText4, R.id.editText5, R.id.editText6, R.id.editText7};
        for (int i = 0; i < pin.length(); i++) {
            ((EditText) dialog.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    /** Runs the main looper for two seconds, so replies still on their way arrive. */
    private static void settle() {
        // Measured on the wall clock, so it lasts two real seconds however fast idleUntil's looper
        // runs.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The app draws bare codes; read them as such (the default reader misses about 1 QR in 150 of these). */
    private static String decode(ImageView view) throws Exception {
        // The image must be set as a BitmapDrawable; any other drawable fails the cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // PURE_BARCODE reads the whole image as one unrotated code; MultiFormatReader then covers
        // both the QR and the barcode views, and throws when neither is found.
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
    }

    // ---- the server's side (a login of its own, so for me only before the app logs in or once it is done)

    /** symbol -> that coin's getBalance/ entry on the server (address, balance, userno, ...). */
    private static Map<String, JSONObject> server(String phone) throws Exception {
        JSONObject login = post("socialLogin/", "social_id", TestApp.socialId(phone), "social_name", "mobile");
        // The login reply's payload.token authorises getBalance/, whose payload is an array of one
        // object per coin.
        JSONArray coins = post("getBalance/", "token", login.getJSONObject("payload").getString("token")).getJSONArray("payload");
        Map<String, JSONObject> values = new HashMap<>();
        for (int i = 0; i < coins.length(); i++) {
            // Keyed by each entry's symbol field; a repeated symbol would keep the later entry.
            values.put(coins.getJSONObject(i).getString("symbol"), coins.getJSONObject(i));
        }
        return values;
    }

    private static JSONObject post(String endpoint, String... keyValues) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // keyValues are name, value pairs in order; an odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            body.add(keyValues[i], keyValues[i + 1]);
        }
        // The endpoint is appended as is, so the property must end with the slash between the base
        // URL and "socialLogin/" or "getBalance/".
        Request request = new Request.Builder().url(System.getProperty("ghosttalk.wallet.url") + endpoint).post(body.build()).build();
        // The response is closed after its body is read; a body that isn't a JSON object throws
        // JSONException.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
