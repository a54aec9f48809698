/*
 * Drives the settings screen of a signed-in MainActivity, reached from the friends tab or from a
 * chat's control panel, against the fake ServerDatabase. The version tests write a latest version
 * under VERSION before opening the screen. They check the version texts, the upgrade button's
 * label and whether a click starts the store intent, with the installed version taken as 1.0.0.
 * The point-history test pushes entries with different dates and reads the order of the rows
 * shown. openSettings and fragment locate screens by fragment tag.
 */
package io.ralvirel.ghosttalk.ui;

import static io.ralvirel.ghosttalk.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ServerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

/**
 * The settings screen, opened from the friends tab and as a chat's control panel: the version line
 * with its upgrade link, and the point history.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String ME = "+821000000001";
    /**
     * Database path of the latest Android version shown on the settings screen.
     */
    private static final String VERSION = "/common/info/version/android";

    private String me;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        me = TestApp.createUser(ME, "Me", 100);
        activity = TestApp.launchSignedIn(ME);
    }

    @Test
    public void versionLineOffersTheUpgradeToANewerVersion() {
        // Set before the screen opens, so its first read already sees the newer version.
        ServerDatabase.set(VERSION, "1.0.1");
        View settings = openSettings();
        TextView latest = settings.findViewById(R.id.tv_latest_version);
        idleUntil(() -> latest.getText().toString().contains("v1.0.1"));
        assertEquals("v1.0.0", ((TextView) settings.findViewById(R.id.tv_current_version)).getText().toString().trim());
        TextView upgrade = settings.findViewById(R.id.btn_upgrade);
        assertEquals(activity.getString(R.string.setting_upgrade), upgrade.getText().toString());

        upgrade.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The upgrade click opens the store page for the app's package.
        assertEquals("market://details?id=io.ralvirel.ghosttalk", store.getData().toString());
    }

    @Test
    public void versionLineOffersNoUpgradeForAnOlderOrMissingVersion() {
        // installed 1.0.0: a lower second part must not count once the first part is higher
        ServerDatabase.set(VERSION, "0.9.5");
        View settings = openSettings();
        TextView latest = settings.findViewById(R.id.tv_latest_version);
        TextView upgrade = settings.findViewById(R.id.btn_upgrade);
        idleUntil(() -> latest.getText().toString().contains("v0.9.5"));
        // For a version that is not newer, the button shows the current-version text and a click
        // starts nothing.
        assertEquals(activity.getString(R.string.setting_current_version), upgrade.getText().toString());
        upgrade.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // no version on the server: the screen keeps the installed one
        ServerDatabase.set(VERSION, null);
        activity.onBackPressed();
        settings = openSettings();
        TextView latestAgain = settings.findViewById(R.id.tv_latest_version);
        // Nothing changes to wait for, so the main looper is run once before asserting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("v1.0.0", latestAgain.getText().toString().trim());
        assertEquals(activity.getString(R.string.setting_current_version),
                ((TextView) settings.findViewById(R.id.btn_upgrade)).getText().toString());
    }

    @Test
    public void pointHistoryListsEntriesNewestFirst() {
        long now = System.currentTimeMillis();
        // Dates relative to now: payout is newest (30 s ago), then reward (60 s), then invite (120
        // s).
        addPoint("reward", "Message", now - 60000, 10);
        addPoint("payout", "Theme", now - 30000, 50);
        addPoint("invite", "Invite", now - 120000, 500);

        openSettings().findViewById(R.id.btn_point_history).performClick();
        idleUntil(() -> fragment("setting_point_history_fragment") != null);
        View history = fragment("setting_point_history_fragment").getView().findViewById(R.id.view_recycler);
        idleUntil(() -> TestApp.visibleTexts(history).contains("Invite"));
        List<String> texts = TestApp.visibleTexts(history);
        // Each row shows four texts, and the third and fourth are the state and the signed points.
        // So indexes 2/3, 6/7 and 10/11 are rows one to three.
        List<String> states = List.of(texts.get(2), texts.get(3), texts.get(6), texts.get(7), texts.get(10), texts.get(11));
        // The payout is shown as "Pay out" with a minus sign, and the others with a plus, newest
        // row first.
        assertEquals(List.of("Pay out", "-50", "Reward", "+10", "Invite", "+500"), states);
    }

    @Test
    public void chatControlPanelOpensTheSettings() {
        String buddy = TestApp.createUser("+821000000002", "Buddy", 0);
        ServerDatabase.set("/v1/users/" + me + "/friends/" + buddy + "/nick", "Buddy");
        Fragment friendList = activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment");
        RecyclerView friends = friendList.getView().findViewById(R.id.view_recycler);
        idleUntil(() -> TestApp.visibleTexts(friends).contains("Buddy"));
        // Clicks the row whose texts include Buddy's nick, which opens the chat fragment.
        for (int i = 0; i < friends.getChildCount(); i++) {
            if (TestApp.visibleTexts(friends.getChildAt(i)).contains("Buddy")) {
                friends.getChildAt(i).performClick();
            }
        }
        idleUntil(() -> fragment("chat") != null && fragment("chat").getView() != null);

        fragment("chat").getView().findViewById(R.id.btn_control_panel).performClick();
        idleUntil(() -> fragment("setting_popup_fragment") != null);
        View panel = fragment("setting_popup_fragment").getView();
        assertEquals("v1.0.0", ((TextView) panel.findViewById(R.id.tv_current_version)).getText().toString().trim());
        assertTrue(TestApp.visibleTexts(panel).contains(activity.getString(R.string.setting_point_history_title)));
    }

    private void addPoint(String state, String desc, long date, long point) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("state", state);
        entry.put("desc", desc);
        entry.put("date", date);
        entry.put("point", point);
        // pushKey gives each entry its own key under pointHistory, so the three entries do not
        // overwrite one another.
        ServerDatabase.set("/v1/users/" + me + "/pointHistory/" + ServerDatabase.pushKey(), entry);
    }

    private View openSettings() {
        Fragment friendList = activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment");
        friendList.getView().findViewById(R.id.btn_setting).performClick();
        // Waits for the view as well as the fragment, because callers use the returned view at
        // once.
        idleUntil(() -> fragment("setting") != null && fragment("setting").getView() != null);
        return fragment("setting").getView();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
