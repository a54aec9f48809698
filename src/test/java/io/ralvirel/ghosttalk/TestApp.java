/*
 * Brings each Robolectric test to a known starting state and builds the app states that tests
 * need. reset must run first. It clears the server database, resets the wallet server (starting it
 * only on the first call), signs out, nulls the static self-typed fields of the listed app classes
 * and grants permissions. createUser then registers a user in three places: the auth sign-in, the
 * database profile and the wallet account. launchSignedIn signs that user in again and builds
 * MainActivity. Every wait goes through idleUntil, which runs the main looper and advances its
 * clock until a condition holds or 15 seconds of real time pass.
 */
package io.ralvirel.ghosttalk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.ServerDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import walletserver.WalletServer;

/**
 * Test support: fresh stand-ins and app state, registered users, and MainActivity launched as the
 * launcher does.
 */
public final class TestApp {
    /**
     * The wallet PIN for every user made by createUser; tests that enter a PIN must use this
     * value.
     */
    public static final String PIN = "123456";

    /**
     * These classes are looked up by name, and any class that is not on the classpath is skipped
     * in reset.
     */
    private static final String[] SINGLETONS = {
            "io.ralvirel.ghosttalk.AppData",
            "io.ralvirel.ghosttalk.database.CommonDatabase",
            "io.ralvirel.ghosttalk.database.EmoticonDatabase",
            "io.ralvirel.ghosttalk.database.FriendDatabase",
            "io.ralvirel.ghosttalk.database.HiddenFriendDatabase",
            "io.ralvirel.ghosttalk.database.IssueDatabase",
            "io.ralvirel.ghosttalk.database.PrivateThreadDatabase",
            "io.ralvirel.ghosttalk.database.ThemeDatabase",
            "io.ralvirel.ghosttalk.database.UserDatabase",
            "io.ralvirel.ghosttalk.billing.BillingManager",
            "io.ralvirel.ghosttalk.push.FirebasePushHandler",
            "io.ralvirel.ghosttalk.push.TokenChangeConnector",
    };

    /**
     * Null until the first reset. Later resets reuse this URL and do not start a second server.
     */
    private static String walletUrl;

    private TestApp() {
    }

    /** Call first in each test: empty stand-ins (seeded database, wallet server), no signed-in user, permissions granted. */
    public static void reset() {
        ServerDatabase.reset();
        if (walletUrl == null) {
            walletUrl = WalletServer.start(0);
        }
        WalletServer.reset();
        // Set on every reset, not only when the server first starts.
        System.setProperty("ghosttalk.wallet.url", walletUrl);
        FirebaseAuth.getInstance().signOut();
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    // Only fields that are static, non-final and declared with exactly the class's
                    // own type are cleared. For example, a static AppData field inside AppData is
                    // nulled, but a static final one, or one of another type, is left as it is.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        // The receiver is null because the field is static.
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in the build (yet)
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        grantPermissions();
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants these five permissions to the Robolectric application, so the app's runtime
        // permission checks succeed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
    }

    /** Signs the phone (E.164) in through the auth stand-in's SMS code; returns its uid. */
    public static String signIn(String phone) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but still needs to hand back the id.
        final String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        // A failed verification fails the test at once, instead of leaving
                        // idleUntil to run out its 15 seconds.
                        throw new AssertionError(e);
                    }
                });
        idleUntil(() -> verificationId[0] != null);
        FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], PhoneAuthProvider.lastSentCode(phone)));
        idleUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * A user as a finished sign-up leaves them: phone index, profile with coins, wallet account with
     * {@link #PIN}. Signs out again; returns the uid.
     */
    public static String createUser(String phone, String name, long coin) {
        // Signing in creates the account and yields its uid. Signing out right away leaves the
        // caller with no signed-in user, as reset does.
        String uid = signIn(phone);
        FirebaseAuth.getInstance().signOut();
        // The index is keyed by the raw phone string, plus sign included.
        ServerDatabase.set("/v1/searchIndex/" + phone + "/uid", uid);
        Map<String, Object> meta = new HashMap<>();
        meta.put("name", name);
        meta.put("phone", phone);
        meta.put("statusMessage", "");
        meta.put("pictureURL", "file:///android_asset/seed/profile_01.png");
        meta.put("pushToken", "");
        meta.put("coin", coin);
        ServerDatabase.set("/v1/users/" + uid + "/meta", meta);
        // The wallet account is keyed by the social id, not the uid.
        walletJoin(socialId(phone), name);
        return uid;
    }

    /** The wallet's social_id of a phone number, as IntroFragment forms it. */
    public static String socialId(String phone) {
        // For example, "+821012345678" becomes "821012345678". Numbers without the +82 prefix are
        // returned unchanged, plus sign included.
        return phone.startsWith("+82") ? phone.replace("+", "") : phone;
    }

    private static void walletJoin(String socialId, String name) {
        FormBody body = new FormBody.Builder().add("social_id", socialId).add("social_name", "mobile").add("mobile", socialId)
                .add("email", "test@test.com").add("name", name).add("pin", PIN).add("uuid", "1234").add("os", "android")
                .add("fcm_tokenid", "1234").build();
        // The URL is walletUrl with "socialJoin/" appended. Try-with-resources closes the response
        // whether or not the join succeeds.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(walletUrl + "socialJoin/").post(body).build()).execute()) {
            // Success is recognised only by the substring "success":"true" in the body; any other
            // body throws.
            if (!response.body().string().contains("\"success\":\"true\"")) {
                throw new IllegalStateException("wallet join failed for " + socialId);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller of the last launchSignedIn, to end the activity as the system does. */
    public static ActivityController<MainActivity> launched;

    /** Launches MainActivity as a returning user of phone (created before) would, up to the main tabs. */
    public static MainActivity launchSignedIn(String phone) {
        // Sign-in happens before the activity is built, so a user is already current when
        // MainActivity starts.
        signIn(phone);
        CommonUtil.setPrefereceData(RuntimeEnvironment.getApplication(), "app_init", "false");
        // setup() takes the activity through create, start, post-create, resume and visible.
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("intro") == null
                && activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment") != null);
        return activity;
    }

    /**
     * Runs the main looper, the clock moving 100 ms a round, until the condition holds (background
     * work such as HTTP calls may take a while).
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round moves the Robolectric clock forward 100 ms and runs the main-looper tasks
            // that are due by then. The check comes after this, so a condition that is already
            // true still costs one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting");
            }
            try {
                // The short real sleep gives background threads, such as HTTP calls, time to
                // progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The view with that id inside the fragment with that tag (screens stack up, so ids repeat). */
    public static <T extends View> T find(MainActivity activity, String tag, int id) {
        // This throws NullPointerException if no fragment has the tag or the fragment has no view
        // yet.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    /** The texts on screen, in view order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Subclasses of TextView, such as buttons and edit fields, count too; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first pre-order, so a parent's text comes before its children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
