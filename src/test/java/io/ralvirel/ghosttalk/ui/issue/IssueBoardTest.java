/*
 * Drives the issue tab of the signed-in main screen end to end against the test server, checking
 * both what the screens show and what ends up in the database. Each test seeds issues and threads
 * through the issue helper, then launches the app as ME through openIssueTab, so the seeded data
 * is in place when the tab first loads. Helpers share the activity and issueTab fields: titles
 * selects a sub-tab and reads its rows, tapRoom and openRoom use titles to reach a room fragment
 * tagged "issue", and screen waits for any tagged fragment's view. Coin balances start at 5000 for
 * both users, so each cost shows up as a plain difference.
 */
package io.ralvirel.ghosttalk.ui.issue;

import static io.ralvirel.ghosttalk.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.ServerDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.data.ThemeData;
import io.ralvirel.ghosttalk.database.IssueLiveData;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.main.MainIssueCategoryFragment;

/**
 * The issue tab: the four lists, creating a room, and a room's view count, chat, theme and votes.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueBoardTest {
    private static final String ME = "+821000000001";
    private static final String OTHER = "+821000000002";
    /**
     * Child fragment tags of the four sub-tabs, indexed by tab position (0 new, 1 hot, 2 wow, 3
     * paid); list looks pages up by these exact strings.
     */
    private static final String[] TABS = {"issue_list_new_fragemnt", "issue_list_hot_fragemnt", "issue_list_wow_fragemnt", "issue_list_paid_fragemnt"};

    private String me;
    private String other;
    private MainActivity activity;
    private MainIssueCategoryFragment issueTab;

    @Before
    public void setUp() {
        // Clears the server and app state so each test starts from two fresh users and no issues.
        TestApp.reset();
        me = TestApp.createUser(ME, "Me", 5000);
        other = TestApp.createUser(OTHER, "Other", 5000);
    }

    @Test
    public void listsOrderNewHotWowAndPaid() {
        // The seeded values make each list's order distinct: dates 1000/2000/3000, views 5/1/3 and
        // likes 1/9/4 for Old, Middle and Recent.
        issue("issues", "Old", other, 1000, 5, 1);
        issue("issues", "Middle", other, 2000, 1, 9);
        issue("issues", "Recent", other, 3000, 3, 4);
        issue("paidIssues", "Paid old", other, 1500, 0, 0);
        issue("paidIssues", "Paid recent", other, 2500, 0, 0);
        openIssueTab();

        // New sorts by creation date, newest first: 3000, 2000, 1000.
        assertEquals(Arrays.asList("Recent", "Middle", "Old"), titles(0));
        // Hot sorts by view count, highest first: Old 5, Recent 3, Middle 1.
        assertEquals(Arrays.asList("Old", "Recent", "Middle"), titles(1));
        // Wow sorts by like count, highest first: Middle 9, Recent 4, Old 1.
        assertEquals(Arrays.asList("Middle", "Recent", "Old"), titles(2));
        // Paid lists only the paidIssues area, newest first: 2500 before 1500.
        assertEquals(Arrays.asList("Paid recent", "Paid old"), titles(3));

        // Back keeps the sub-tab's list (the tab is not blanked)
        activity.onBackPressed();
        // A condition that is true from the start, used here only to let the work queued by the
        // back press run before the list is read again.
        idleUntil(() -> true);
        assertEquals(Arrays.asList("Paid recent", "Paid old"), titles(3));
    }

    @Test
    public void createFreeRoomShowsInNew() throws Exception {
        openIssueTab();
        // Loads the new list before creating, so the later wait sees the new title arrive in a
        // list that is already showing.
        titles(0);
        activity.findViewById(R.id.btn_create_issue).performClick();
        View option = screen("issue_option");
        ((EditText) option.findViewById(R.id.edit_title)).setText("Parking fees");
        option.findViewById(R.id.btn_ok).performClick();
        View edit = screen("issue_edit");
        ((EditText) edit.findViewById(R.id.edit_contents)).setText("Too high\nsince May");
        edit.findViewById(R.id.btn_ok).performClick();
        // Sending from the editor closes it; the next assert checks that the option screen under
        // it is closed too.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("issue_edit") == null);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("issue_option"));

        idleUntil(() -> titles(0).contains("Parking fees"));
        // Exactly one issue exists under /v1/issues; its push key is the only map key.
        Map<String, Object> issues = map(ServerDatabase.get("/v1/issues"));
        assertEquals(1, issues.size());
        String id = issues.keySet().iterator().next();
        Map<String, Object> issue = map(issues.get(id));
        assertEquals(me, issue.get("creatorID"));
        assertEquals("Too high\nsince May", issue.get("previewText"));
        // Thread contents are stored as a JSON array string; the first entry is the text block.
        JSONObject text = new JSONArray((String) ServerDatabase.get("/v1/issueThreads/" + id + "/meta/contents")).getJSONObject(0);
        // The line break is stored as <br> in the thread body, while previewText keeps the raw
        // newline.
        assertEquals("Too high<br>since May", text.getString("content"));
        // A free room costs nothing: the balance stays at the starting 5000.
        assertEquals(5000, count("/v1/users/" + me + "/meta/coin"));
    }

    @Test
    public void createPaidRoomPaysTheRoomPrice() {
        openIssueTab();
        activity.findViewById(R.id.btn_create_issue).performClick();
        View option = screen("issue_option");
        ((EditText) option.findViewById(R.id.edit_title)).setText("Members only");
        // Switching to a paid room makes OK raise a confirm dialog before the editor opens.
        option.findViewById(R.id.btn_paid_room).performClick();
        option.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // the confirm alert: index 1 is OK
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        View edit = screen("issue_edit");
        ((EditText) edit.findViewById(R.id.edit_contents)).setText("For paying members");
        edit.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("issue_edit") == null);

        // The paid room costs 500: 5000 − 500 = 4500, on the server and in the local user data
        // alike.
        assertEquals(4500, count("/v1/users/" + me + "/meta/coin"));
        assertEquals(4500L, AppData.get().getUserData().meta.coin);
        // A paid room writes nothing to the free area, so that node stays absent.
        assertEquals(null, ServerDatabase.get("/v1/issues"));
        idleUntil(() -> titles(3).contains("Members only"));
    }

    @Test
    public void joiningCountsAViewAndChatGoesBothWays() throws Exception {
        String id = issue("issues", "Bus lanes", other, 1000, 0, 0);
        // Adds a video block after the text so the room also has to render a video thumbnail.
        ServerDatabase.set("/v1/issueThreads/" + id + "/meta/contents", "[{\"type\":\"text\",\"content\":\"About Bus lanes\"},"
                + "{\"type\":\"video\",\"content\":\"file:///android_asset/seed/lanes.mp4\",\"thumbnail\":\"file:///android_asset/seed/profile_01.png\",\"width\":320,\"height\":180}]");
        // the server refuses the view count of this one: the tap opens nothing and the loading closes
        String refused = issue("issues", "Refused", other, 500, 0, 0);
        // Clears the seeded count; the trigger below throws for any value set at that path, so the
        // server refuses the app's count update.
        ServerDatabase.set("/v1/issues/" + refused + "/viewCount", null);
        ServerDatabase.addTrigger("/v1/issues/" + refused + "/viewCount", (path, value) -> {
            throw new IllegalStateException("Permission denied");
        });
        openIssueTab();
        tapRoom(0, "Refused");
        // Waits for the loading dialog to have appeared and closed again; no room fragment may
        // have been added.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("issue"));

        IssueFragment room = openRoom(0, "Bus lanes");
        // Joining raised the count from the seeded 0 to 1.
        assertEquals(1, count("/v1/issues/" + id + "/viewCount"));
        idleUntil(() -> TestApp.visibleTexts(room.getView()).contains("About Bus lanes"));
        // the video shows its thumbnail
        idleUntil(() -> ((ImageView) room.getView().findViewById(R.id.issue_video_content)).getDrawable() instanceof TransitionDrawable);

        ((EditText) room.getView().findViewById(R.id.edit_input)).setText("Agreed");
        room.getView().findViewById(R.id.btn_send).performClick();
        // The sent text has to reach the server's message list first, then appear in the room.
        idleUntil(() -> payloads(id).contains("Agreed"));
        idleUntil(() -> TestApp.visibleTexts(room.getView()).contains("Agreed"));

        Map<String, Object> reply = new HashMap<>();
        // Dated one second ahead so the reply sorts after the message just sent.
        reply.put("date", System.currentTimeMillis() + 1000);
        reply.put("type", "message");
        reply.put("payload", "{\"type\":\"text\",\"content\":\"Thanks\"}");
        reply.put("userID", other);
        reply.put("lifeTime", 30);
        // Written under a fresh push key, as a new message from the other user; the room must pick
        // it up live.
        ServerDatabase.set("/v1/issueThreads/" + id + "/messages/" + ServerDatabase.pushKey(), reply);
        idleUntil(() -> TestApp.visibleTexts(room.getView()).contains("Thanks"));
    }

    @Test
    public void roomTextWithAPercentSignShows() {
        // The percent sign in the title carries into the thread text, which must still show word
        // for word.
        issue("issues", "Fees up 50% since May", other, 1000, 0, 0);
        openIssueTab();
        IssueFragment room = openRoom(0, "Fees up 50% since May");
        idleUntil(() -> TestApp.visibleTexts(room.getView()).contains("About Fees up 50% since May"));
    }

    @Test
    public void ownerChangesTheRoomTheme() {
        String id = issue("issues", "My room", me, 1000, 0, 0);
        openIssueTab();
        IssueFragment room = openRoom(0, "My room");
        // The creator opening their own room sees this button visible; it opens the theme picker.
        View btnTheme = room.getView().findViewById(R.id.btn_theme);
        assertEquals(View.VISIBLE, btnTheme.getVisibility());
        btnTheme.performClick();
        View themes = screen("theme_fragment");
        // Waits until a theme row is bound, then picks the first one found depth-first.
        idleUntil(() -> findTagged(themes, ThemeData.class) != null);
        View item = findTagged(themes, ThemeData.class);
        String name = ((ThemeData) item.getTag()).name;
        item.performClick();

        // The chosen theme's name becomes the issue's themeID on the server.
        idleUntil(() -> name.equals(ServerDatabase.get("/v1/issues/" + id + "/themeID")));
        // Changing the theme costs 50: 5000 − 50 = 4950.
        assertEquals(4950, count("/v1/users/" + me + "/meta/coin"));
        // The open room's own issue data picked up the new theme too.
        assertEquals(name, room.getIssueData().meta.themeID);
    }

    @Test
    public void likeAndDislikeLandInTheirCountsAndOnlyOnce() {
        String liked = issue("issues", "Liked", other, 1000, 0, 0);
        String disliked = issue("issues", "Disliked", other, 2000, 0, 0);
        openIssueTab();

        IssueFragment room = openRoom(0, "Liked");
        vote(room, R.id.view_like);
        // Only likeCount moves, from 0 to 1, and dislikeCount stays 0 in the room's data.
        idleUntil(() -> count("/v1/issues/" + liked + "/likeCount") == 1);
        assertEquals(1, room.getIssueData().meta.likeCount);
        assertEquals(0, room.getIssueData().meta.dislikeCount);
        // The vote also posts a message whose payload names the like emoticon.
        idleUntil(() -> payloads(liked).contains("icon_like_emoticon"));
        back();

        // Disliked has the later date (2000 vs 1000), so it sits first in the new list.
        room = openRoom(0, "Disliked");
        vote(room, R.id.view_dislike);
        idleUntil(() -> count("/v1/issues/" + disliked + "/dislikeCount") == 1);
        // count reads an absent or non-numeric value as 0, so this holds whether or not the node
        // exists.
        assertEquals(0, count("/v1/issues/" + disliked + "/likeCount"));
        assertEquals(0, room.getIssueData().meta.likeCount);
        assertEquals(1, room.getIssueData().meta.dislikeCount);
        // The user's vote is recorded per issue, which is what a later visit looks up.
        assertEquals("dislike", ServerDatabase.get("/v1/users/" + me + "/issueVotes/" + disliked));
        back();

        // a second visit finds the vote: no rating button any more
        room = openRoom(0, "Liked");
        // The button is hidden once the vote is found, and the count is not raised again.
        assertEquals(View.GONE, room.getView().findViewById(R.id.btn_theme).getVisibility());
        assertEquals(1, count("/v1/issues/" + liked + "/likeCount"));
    }

    /**
     * Casts a vote through the rating screen; row is the id of the like or dislike choice. The
     * rating button shares the btn_theme view with the owner's theme button.
     */
    private void vote(IssueFragment room, int row) {
        View btnRate = room.getView().findViewById(R.id.btn_theme);
        assertEquals(View.VISIBLE, btnRate.getVisibility());
        btnRate.performClick();
        View rating = screen("issue_rating");
        rating.findViewById(row).performClick();
        rating.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("issue_rating") == null);
        // After voting the button hides in the same room, without reopening it.
        assertEquals(View.GONE, btnRate.getVisibility());
    }

    private void back() {
        activity.onBackPressed();
        // Waits until the room fragment is gone, so the next openRoom does not find the old one.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("issue") == null);
    }

    /** An issue with its thread, as the editor writes them; returns its id. */
    private String issue(String area, String title, String creator, long date, int views, int likes) {
        String id = ServerDatabase.pushKey();
        Map<String, Object> meta = new HashMap<>();
        meta.put("creationDate", date);
        meta.put("creatorID", creator);
        meta.put("title", title);
        meta.put("previewText", "About " + title);
        meta.put("viewCount", views);
        meta.put("likeCount", likes);
        ServerDatabase.set("/v1/" + area + "/" + id, meta);
        Map<String, Object> thread = new HashMap<>();
        thread.put("creationDate", date);
        thread.put("creatorID", creator);
        thread.put("name", title);
        thread.put("group", true);
        thread.put("contents", "[{\"type\":\"text\",\"content\":\"About " + title + "\"}]");
        ServerDatabase.set("/v1/issueThreads/" + id + "/meta", thread);
        return id;
    }

    private void openIssueTab() {
        // Launches the main screen signed in as ME, then switches to the issue tab and keeps its
        // fragment for the other helpers.
        activity = TestApp.launchSignedIn(ME);
        activity.findViewById(R.id.btn_tab_issue).performClick();
        issueTab = activity.getTabFragment(MainIssueCategoryFragment.class, "issue_category_fragment");
    }

    /** The titles the given sub-tab lists, top to bottom (after selecting that tab). */
    private List<String> titles(int tab) {
        TabLayout tabs = issueTab.getView().findViewById(R.id.tab_layout);
        if (tabs.getSelectedTabPosition() != tab) {
            tabs.getTabAt(tab).view.performClick();
        }
        idleUntil(() -> list(tab) != null);
        RecyclerView recycler = list(tab).findViewById(R.id.view_recycler);
        idleUntil(() -> recycler.getAdapter().getItemCount() > 0 && !recycler.isLayoutRequested());
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder != null) titles.add(((IssueLiveData) holder.itemView.getTag()).getValue().meta.title);
        }
        return titles;
    }

    private View list(int tab) {
        Fragment list = issueTab.getChildFragmentManager().findFragmentByTag(TABS[tab]);
        // Returns null unless the page exists, has a view and that view is shown, so titles waits
        // for the selected page rather than a hidden one.
        return list == null || list.getView() == null || !list.getView().isShown() ? null : list.getView();
    }

    private IssueFragment openRoom(int tab, String title) {
        tapRoom(tab, title);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("issue") != null);
        // Taken after the wait, then waited on again until its view is attached and visible.
        IssueFragment room = (IssueFragment) activity.getSupportFragmentManager().findFragmentByTag("issue");
        idleUntil(() -> room.getView() != null && room.getView().isShown());
        return room;
    }

    private void tapRoom(int tab, String title) {
        // Selects and loads the tab first. Only laid-out child rows are searched; if several
        // match, the last one wins, and none fails with the title as the message.
        titles(tab);
        RecyclerView recycler = list(tab).findViewById(R.id.view_recycler);
        View row = null;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            Object tag = recycler.getChildAt(i).getTag();
            if (tag instanceof IssueLiveData && ((IssueLiveData) tag).getValue().meta.title.equals(title)) row = recycler.getChildAt(i);
        }
        assertNotNull(title, row);
        row.performClick();
    }

    private View screen(String tag) {
        // Waits for the fragment to be added, then for its view to be created, since findViewById
        // on a null view would throw.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        idleUntil(() -> fragment.getView() != null);
        return fragment.getView();
    }

    private static long count(String path) {
        Object value = ServerDatabase.get(path);
        // Missing or non-numeric values count as 0, so a counter that was never written compares
        // as 0.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private String payloads(String id) {
        // The whole messages node turned into a string, so contains matches text anywhere in it,
        // payloads included.
        return String.valueOf(ServerDatabase.get("/v1/issueThreads/" + id + "/messages"));
    }

    private static View findTagged(View view, Class<?> type) {
        // Depth-first: the view itself is checked before its children, and the first match found
        // is returned.
        if (type.isInstance(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // Fails with the value itself as the message when the node is not a map, such as when it
        // is null.
        assertTrue(String.valueOf(value), value instanceof Map);
        return (Map<String, Object>) value;
    }
}
