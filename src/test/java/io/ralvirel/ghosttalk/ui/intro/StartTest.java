/*
 * Robolectric tests drive MainActivity through its startup flows. They cover a new user's sign-up
 * (SMS code, contacts permission, first profile and wallet PIN), the refusal of a short or wrong
 * code, wallet failures shown as alerts, a store link with no store app, and a returning user
 * going straight to the tabs. Private helpers walk the screens by fragment tag and wait on
 * dialogs, and a local HttpServer answers wallet requests. Every test reads shared state such as
 * FirebaseAuth's current user and ServerDatabase, so setUp resets it before each one.
 */
package io.ralvirel.ghosttalk.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.ServerDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.popup.DialogGooglePlay;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The sign-up test types the spaced form "+82 10-2222-3333" yet expects the server records
     * under this compact form.
     */
    private static final String PHONE = "+821022223333";

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /**
     * Builds the activity and asserts the intro fragment is present. It then waits for the
     * "phone_cert" screen, types the number and presses next, and returns once the "phone_auth"
     * fragment exists. Callers therefore start on the code-entry screen.
     */
    private MainActivity launchToPhoneAuth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("intro"));
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("phone_cert") != null);

        ((EditText) TestApp.find(activity, "phone_cert", R.id.edit_phone)).setText("+82 10-2222-3333");
        TestApp.find(activity, "phone_cert", R.id.btn_next).performClick();
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("phone_auth") != null);
        return activity;
    }

    /**
     * Waits until the latest dialog is showing and has inflated its sixth field before typing,
     * then puts one character in each field. For "123456", editText gets "1" and editText7 gets
     * "6". A pin shorter than six characters makes substring throw.
     */
    private void enterPin(String pin) {
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.editText7) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.editText, R.id.editText3, R.id.editText4, R.id.editText5, R.id.editText6, R.id.editText7};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void newUserSignsUpThroughCodePermissionsProfileAndWalletToTheTabs() {
        // READ_CONTACTS starts out denied. The test then waits for the "permission" screen and
        // grants the permission through its Allow button.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = launchToPhoneAuth();

        ((EditText) TestApp.find(activity, "phone_auth", R.id.edit_number)).setText(PhoneAuthProvider.lastSentCode(PHONE));
        // The code typed above is the one PhoneAuthProvider recorded as last sent to PHONE, so
        // this is the correct-code path.
        TestApp.find(activity, "phone_auth", R.id.btn_next).performClick();

        // permissions: Allow asks the system, which grants them
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("permission") != null);
        TestApp.find(activity, "permission", R.id.btn_allow).performClick();
        TestApp.grantPermissions();
        // No system dialog runs under Robolectric, so the result is passed to the activity
        // directly, with request code 1000 and a single grant.
        activity.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // first profile
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("profile_edit") != null);
        ((EditText) TestApp.find(activity, "profile_edit", R.id.edit_name)).setText("Jun");
        TestApp.find(activity, "profile_edit", R.id.btn_ok).performClick();

        // wallet sign-up: the PIN twice
        enterPin(TestApp.PIN);
        // The PIN is entered a second time, and enterPin waits again for a showing dialog before
        // typing.
        enterPin(TestApp.PIN);

        // After the tabs appear, the checks cover the server side: the search index maps PHONE to
        // the signed-in uid, and the user's meta holds the name and phone typed earlier.
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment") != null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("intro"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, ServerDatabase.get("/v1/searchIndex/" + PHONE + "/uid"));
        Map<?, ?> meta = (Map<?, ?>) ServerDatabase.get("/v1/users/" + uid + "/meta");
        assertEquals("Jun", meta.get("name"));
        assertEquals(PHONE, meta.get("phone"));
        assertEquals("0", activity.GetMySymbol(7));
        assertTrue(activity.GetToken().length() > 0);
    }

    @Test
    public void shortOrWrongSmsCodeIsRefused() {
        MainActivity activity = launchToPhoneAuth();
        EditText code = TestApp.find(activity, "phone_auth", R.id.edit_number);

        // Three digits is too short, so a toast with error_number_short is expected and the flow
        // goes no further.
        code.setText("123");
        TestApp.find(activity, "phone_auth", R.id.btn_next).performClick();
        assertEquals(activity.getString(R.string.error_number_short), ShadowToast.getTextOfLatestToast());

        String right = PhoneAuthProvider.lastSentCode(PHONE);
        // Picks a six-digit code that cannot match: if the sent code is "000000" it types
        // "111111", otherwise "000000".
        code.setText(right.equals("000000") ? "111111" : "000000");
        TestApp.find(activity, "phone_auth", R.id.btn_next).performClick();
        // After the wrong code the screen stays on "phone_auth" with a dialog shown. Nobody is
        // signed in, and no search index entry exists for PHONE.
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("phone_auth") != null
                && ShadowDialog.getLatestDialog() != null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(ServerDatabase.get("/v1/searchIndex/" + PHONE));
    }

    /** A registered user starts as a returning one (as TestApp.launchSignedIn, without waiting for the tabs). */
    private void launchReturningUser() {
        // Signs in and stores "app_init" as "false" before building the activity, so it starts as
        // a returning user. The activity is not kept, and the tests read the resulting alert
        // through the shadow dialogs.
        TestApp.signIn(PHONE);
        CommonUtil.setPrefereceData(RuntimeEnvironment.getApplication(), "app_init", "false");
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String alertMessage() {
        // Blocks until an AlertDialog is showing, then returns its message text.
        TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A wallet server of the test's own: each path gets its reply, any other a success without payload. */
    private static HttpServer startWallet(Map<String, String> replies) throws IOException {
        // Port 0 lets the OS pick a free port on the loopback address. The real port is read back
        // below for the URL.
        HttpServer wallet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wallet.createContext("/", exchange -> {
            // Paths missing from the map get the default success reply with an empty payload. In
            // the profile-update test, for example, only "/socialLogin/" and "/putMyInfo/" are
            // mapped.
            byte[] out = replies.getOrDefault(exchange.getRequestURI().getPath(), "{\"success\":\"true\",\"payload\":[]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        wallet.start();
        // The property is JVM-wide and is left set after the test; only the server itself is
        // stopped.
        System.setProperty("ghosttalk.wallet.url", "http://127.0.0.1:" + wallet.getAddress().getPort() + "/");
        return wallet;
    }

    @Test
    public void walletSignUpRefusalShowsItsReason() throws Exception {
        // a known user new to the wallet sets a PIN, and the wallet refuses the sign-up
        TestApp.createUser(PHONE, "Jun", 100);
        // Both sign-in and sign-up are refused with different messages. The alert must show the
        // sign-up message, which comes after the PIN is set twice.
        HttpServer wallet = startWallet(Map.of(
                "/socialLogin/", "{\"success\":\"false\",\"error\":{\"message\":\"가입된 회원이 아닙니다.\"}}",
                "/socialJoin/", "{\"success\":\"false\",\"error\":{\"message\":\"지금은 가입할 수 없습니다.\"}}"));
        try {
            launchReturningUser();
            enterPin(TestApp.PIN);
            enterPin(TestApp.PIN);
            assertEquals("지금은 가입할 수 없습니다.", alertMessage());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            wallet.stop(0);
        }
    }

    @Test
    public void walletFailureAlertHoldsNoSessionToken() throws Exception {
        // the wallet signs in but refuses the profile update
        TestApp.createUser(PHONE, "Jun", 100);
        // Sign-in succeeds with token "tok4242" but the profile update fails. The exact-match
        // check shows that the alert text carries no token.
        HttpServer wallet = startWallet(Map.of(
                "/socialLogin/", "{\"success\":\"true\",\"payload\":{\"token\":\"tok4242\"}}",
                "/putMyInfo/", "{\"success\":\"false\"}"));
        try {
            launchReturningUser();
            assertEquals("로그인 할수 없습니다.\n확인후 다시 시도해주세요", alertMessage());
        } finally {
            wallet.stop(0);
        }
    }

    @Test
    public void storeLinkWithoutAStoreAppDoesNotCrash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checkActivities on, starting an activity that nothing resolves throws. The click on
        // btn_ok thus exercises the no-store case, and the dialog must still be showing
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        DialogGooglePlay dialog = new DialogGooglePlay(activity);
        dialog.show();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void returningUserGoesStraightToTheTabs() {
        TestApp.createUser("+821011112222", "Mina", 100);

        MainActivity activity = TestApp.launchSignedIn("+821011112222");

        // Tab index 0 is the selected tab, and the friend list fragment is visible without the
        // phone certification screen ever being added.
        assertEquals(0, activity.g_iSelTab);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment").isVisible());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("phone_cert"));
        assertTrue(TestApp.visibleTexts(activity.getWindow().getDecorView()).contains("Mina"));

        // turning the phone keeps the same screen
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change goes through TestApp's stored controller. assertSame then
        // confirms the same activity instance remains, still showing "Mina".
        TestApp.launched.configurationChange(turned);
        assertSame(activity, TestApp.launched.get());
        assertTrue(TestApp.visibleTexts(activity.getWindow().getDecorView()).contains("Mina"));
    }
}
