/*
 * Drives the friends tab of a Robolectric MainActivity against the fake ServerDatabase and asserts
 * both the rows on screen and the nodes written under /v1/users/<me>/friends. setUp creates three
 * users, makes two of them friends, launches signed in as ME and waits until both friend rows are
 * bound. Each test then clicks through the real views: the list, the add-friend pages, the option
 * menu, the settings and the user popup. The Contacts provider stands in for the phone book, and
 * its static rows are filled per test before a sync or the phone book page reads them. The small
 * helpers at the end find fragments by tag and rows by their tv_name text, and return null until
 * they exist so idleUntil can poll them.
 */
package io.ralvirel.ghosttalk.ui;

import static io.ralvirel.ghosttalk.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.ServerDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.main.MainFriendListFragment;
import io.ralvirel.ghosttalk.ui.popup.UserPopupFragment;

/**
 * The friends tab: my profile and friends, search, adding and inviting, contact sync, the friend
 * popup (profile, rename, hide, block) and releasing hidden and blocked friends.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
    /**
     * Phone numbers passed to TestApp.createUser; only the last digit differs, so a search for
     * "0003" matches ZED alone.
     */
    private static final String ME = "+821000000001";
    private static final String BUDDY = "+821000000002";
    private static final String ZED = "+821000000003";
    private static final String CAROL = "+821000000004";

    /**
     * Ids returned by TestApp.createUser, used to build database paths; these are not the phone
     * numbers above.
     */
    private String me;
    private String buddy;
    private String zed;
    private MainActivity activity;
    private MainFriendListFragment friendList;

    /** Device contacts as the contacts provider gives them: name, number. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric, not by the test; setUp
         * clears it so rows from one test never reach the next.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor takes the caller's projection, but each row is four positional values: an
            // id counting from 1, the name, the number and a long (1000, 1001, …). So the query
            // must ask for four columns in that order, since MatrixCursor rejects a row whose
            // length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                cursor.addRow(new Object[]{i + 1, rows.get(i)[0], rows.get(i)[1], 1000L + i});
            }
            return cursor;
        }

        /**
         * Only query carries data; the remaining methods return null or 0 because the tests never
         * write contacts.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        TestApp.reset();
        // Cleared before the provider is built and the activity launched, so an empty phone book
        // is what the app first sees.
        Contacts.rows.clear();
        // Registers Contacts under ContactsContract.AUTHORITY, so the app's contact queries
        // through the ContentResolver reach this class.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        me = TestApp.createUser(ME, "Me", 100);
        buddy = TestApp.createUser(BUDDY, "Buddy", 0);
        zed = TestApp.createUser(ZED, "Zed", 0);
        // The friend nodes are written before launch, so the first load of the list already has
        // them.
        ServerDatabase.set("/v1/users/" + me + "/friends/" + buddy + "/nick", "Buddy");
        ServerDatabase.set("/v1/users/" + me + "/friends/" + zed + "/nick", "Zed");
        activity = TestApp.launchSignedIn(ME);
        friendList = (MainFriendListFragment) activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment");
        // Every test starts from a list with both friend rows laid out; the helpers that look up
        // rows by name rely on this.
        idleUntil(() -> row("Buddy") != null && row("Zed") != null);
    }

    @Test
    public void listShowsMeAndFriendsAndFiltersBySearch() {
        // Expected order: the "My Profile" header, my own row, the "Friends" header, then the
        // friends.
        List<String> texts = TestApp.visibleTexts(friendList.getView().findViewById(R.id.view_recycler));
        assertEquals(List.of("My Profile", "Me", "Friends", "Buddy", "Zed"), texts);

        EditText search = friendList.getView().findViewById(R.id.edit_search);
        search.requestFocus();
        search.setText("Bud");
        // "Bud" filters out Zed, while my own row stays in the list.
        idleUntil(() -> row("Zed") == null);
        assertTrue(row("Buddy") != null);
        assertTrue(row("Me") != null);

        // a number matches too
        search.setText("0003");
        // "0003" is the tail of ZED's number and not of BUDDY's, so the two rows swap visibility.
        idleUntil(() -> row("Zed") != null && row("Buddy") == null);
    }

    @Test
    public void addsFriendsFromThePhoneBookAndByNumberAndInvitesAnUnknownNumberBySms() {
        String carol = TestApp.createUser(CAROL, "Carol", 0);
        String dave = TestApp.createUser("+821000000005", "Dave", 0);
        // The contact's number is in national form; with the "kr" SIM it reads as +821000000004,
        // which is CAROL.
        Contacts.rows.add(new String[]{"Carol from contacts", "010-0000-0004"});
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("kr");
        friendList.getView().findViewById(R.id.btn_add_friend).performClick();
        // The add-friend popup hosts its pages as child fragments, so child() polls until the
        // phone book page exists.
        idleUntil(() -> child("add_friend", "add_friend_phonebook_fragment") != null);

        // the phone book page lists the contacts; a tap adds a registered one
        RecyclerView contacts = child("add_friend", "add_friend_phonebook_fragment").getView().findViewById(R.id.view_recycler);
        idleUntil(() -> rowIn(contacts, "Carol from contacts") != null);
        rowIn(contacts, "Carol from contacts").performClick();
        idleUntil(() -> ServerDatabase.get("/v1/users/" + me + "/friends/" + carol) != null);
        // The nick stored is the registered name "Carol", not the contact's name "Carol from
        // contacts".
        assertEquals("Carol", ServerDatabase.get("/v1/users/" + me + "/friends/" + carol + "/nick"));

        TabLayout tabs = fragment("add_friend").getView().findViewById(R.id.tab_layout);
        // Tab index 1 is the page for adding by number.
        tabs.getTabAt(1).view.performClick();
        idleUntil(() -> child("add_friend", "add_friend_phonenumber_fragment") != null);
        View numberPage = child("add_friend", "add_friend_phonenumber_fragment").getView();

        // the number is read as a number of the picked country
        numberPage.findViewById(R.id.btn_select).performClick();
        ListView countries = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Scans the country dialog's items for the first one ending in " +82". The loop assumes
        // such an item exists, and getItem fails past the end.
        int korea = 0;
        while (!countries.getAdapter().getItem(korea).toString().endsWith(" +82")) {
            korea++;
        }
        countries.performItemClick(null, korea, korea);
        assertTrue(((TextView) numberPage.findViewById(R.id.spinner_country)).getText().toString().endsWith(" +82"));
        ((EditText) numberPage.findViewById(R.id.edit_phone)).setText("010-0000-0005");
        numberPage.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> ServerDatabase.get("/v1/users/" + me + "/friends/" + dave) != null);
        assertEquals("Dave", ServerDatabase.get("/v1/users/" + me + "/friends/" + dave + "/nick"));
        idleUntil(() -> "Friend added.".equals(ShadowToast.getTextOfLatestToast()));

        // a number nobody signed up with: an invitation by SMS
        ((EditText) numberPage.findViewById(R.id.edit_phone)).setText("+82 10-9999-0000");
        numberPage.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(TestApp.visibleTexts(alert.getWindow().getDecorView()).contains(activity.getString(R.string.invite_friend_sms)));
        alert.findViewById(R.id.btn_ok).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS address is the number in compact form, with spaces and dashes gone, followed by
        // ';'.
        assertEquals("sms:+821099990000;", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").startsWith(activity.getString(R.string.invite_sms_message)));

        // closing the popup shows the new friends in the list; the closed phone book page no longer
        // follows the invitee node
        activity.onBackPressed();
        idleUntil(() -> row("Carol") != null && row("Dave") != null);
        // A one-element array, because the anonymous observer can only change a captured variable
        // through a final reference.
        int[] rebuilds = {0};
        contacts.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rebuilds[0]++;
            }
        });
        // Writing the invitee node would rebuild the phone book list if the page still listened to
        // it.
        ServerDatabase.set("/v1/users/" + me + "/invitee/+821099990000/inviteTime", 1000L);
        // A condition that is already true just lets the main looper run the pending work once.
        idleUntil(() -> true);
        // Zero onChanged calls shows that the page closed by the back press stopped following the
        // invitee node.
        assertEquals(0, rebuilds[0]);
    }

    @Test
    public void syncsRegisteredContactsFromTheMenuAndTheSettingsToggle() {
        String carol = TestApp.createUser(CAROL, "Carol", 0);
        // One registered contact and one stranger; only the first may become a friend.
        Contacts.rows.add(new String[]{"Carol from contacts", "+82 10-0000-0004"});
        Contacts.rows.add(new String[]{"Stranger", "+82 10-9999-0000"});

        friendList.getView().findViewById(R.id.btn_option).performClick();
        // The option button opens a PopupWindow, which Robolectric records as the latest one on
        // the application.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_sync).performClick();
        idleUntil(() -> row("Carol from contacts") != null);
        // Three friends: Buddy and Zed from setUp plus Carol; the stranger adds nothing.
        assertEquals(3, ((Map<?, ?>) ServerDatabase.get("/v1/users/" + me + "/friends")).size());

        // a contact who signs up later is added when the settings switch is turned on
        String dave = TestApp.createUser("+821000000005", "Dave", 0);
        Contacts.rows.add(new String[]{"Dave", "+82 10-0000-0005"});
        friendList.getView().findViewById(R.id.btn_setting).performClick();
        idleUntil(() -> fragment("setting") != null);
        View settings = fragment("setting").getView();
        View toggle = settings.findViewById(R.id.toggle_add_friends);
        toggle.performClick();   // on by default: off
        toggle.performClick();   // on again: sync
        idleUntil(() -> ServerDatabase.get("/v1/users/" + me + "/friends/" + dave) != null);
        // The sync time text is filled once the sync triggered by the toggle has run.
        idleUntil(() -> ((TextView) settings.findViewById(R.id.tv_sync_time)).getText().length() > 0);
        // The unregistered contact leaves no searchIndex node for its number.
        assertNull(ServerDatabase.get("/v1/searchIndex/+821099990000"));
    }

    @Test
    public void renamesHidesAndBlocksAFriendThroughThePopup() {
        // A long press on a friend's row opens the popup with the friend actions.
        UserPopupFragment popup = openPopup(row("Buddy"), true);
        assertTrue(TestApp.visibleTexts(popup.getView()).contains("Buddy"));
        // btn_charge is hidden in a friend's popup.
        assertFalse(popup.getView().findViewById(R.id.btn_charge).isShown());
        popup.getView().findViewById(R.id.btn_rename).performClick();
        idleUntil(() -> fragment("nickname_edit_fragment") != null);
        View rename = fragment("nickname_edit_fragment").getView();
        ((EditText) rename.findViewById(R.id.edit_nick)).setText("Pal");
        rename.findViewById(R.id.btn_ok).performClick();
        // Waits both for the rename page to close and for the row to show the new nick.
        idleUntil(() -> fragment("nickname_edit_fragment") == null && row("Pal") != null);
        assertEquals("Pal", ServerDatabase.get("/v1/users/" + me + "/friends/" + buddy + "/nick"));

        openPopup(row("Pal"), true).getView().findViewById(R.id.btn_hide).performClick();
        idleUntil(() -> row("Pal") == null);
        // Hiding removes the row from the list and stores the status "hidden".
        assertEquals("hidden", ServerDatabase.get("/v1/users/" + me + "/friends/" + buddy + "/status"));

        openPopup(row("Zed"), true).getView().findViewById(R.id.btn_block).performClick();
        idleUntil(() -> row("Zed") == null);
        assertEquals("blocked", ServerDatabase.get("/v1/users/" + me + "/friends/" + zed + "/status"));
    }

    @Test
    public void releasesHiddenAndBlockedFriends() {
        // The statuses are set directly in the database, so the test needs only the release path
        // of the settings pages.
        ServerDatabase.set("/v1/users/" + me + "/friends/" + buddy + "/status", "hidden");
        ServerDatabase.set("/v1/users/" + me + "/friends/" + zed + "/status", "blocked");
        idleUntil(() -> row("Buddy") == null && row("Zed") == null);
        friendList.getView().findViewById(R.id.btn_setting).performClick();
        idleUntil(() -> fragment("setting") != null);

        fragment("setting").getView().findViewById(R.id.btn_hidden_friends).performClick();
        release("setting_hidden_friends_fragment", "Buddy");
        idleUntil(() -> "friend".equals(ServerDatabase.get("/v1/users/" + me + "/friends/" + buddy + "/status")));
        // Back closes the hidden-friends page and returns to the settings.
        activity.onBackPressed();

        fragment("setting").getView().findViewById(R.id.btn_block_friends).performClick();
        release("setting_block_friends_fragment", "Zed");
        idleUntil(() -> "friend".equals(ServerDatabase.get("/v1/users/" + me + "/friends/" + zed + "/status")));
        // The first back closes the blocked-friends page, and the second closes the settings,
        // returning to the list.
        activity.onBackPressed();
        activity.onBackPressed();
        idleUntil(() -> row("Buddy") != null && row("Zed") != null);
    }

    @Test
    public void editsMyProfile() throws Exception {
        // Kept to show afterwards that saving the profile replaced the picture URL.
        String oldPicture = (String) ServerDatabase.get("/v1/users/" + me + "/meta/pictureURL");
        // A plain click on my own row opens my popup, which has no hide button.
        UserPopupFragment popup = openPopup(row("Me"), false);
        assertFalse(popup.getView().findViewById(R.id.btn_hide).isShown());
        popup.getView().findViewById(R.id.btn_edit_profile).performClick();
        idleUntil(() -> fragment("profile_edit_fragment") != null);
        View edit = fragment("profile_edit_fragment").getView();
        assertEquals("Me", ((EditText) edit.findViewById(R.id.edit_name)).getText().toString());

        // a new picture from the gallery
        edit.findViewById(R.id.img_profile).performClick();
        // The gallery pick is started for a result, so its intent is taken from the shadow and
        // answered below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 64×64 PNG is written, so the app has an image to decode and store.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the same intent that was started, as the shadow requires
        // to route it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ((EditText) edit.findViewById(R.id.edit_name)).setText("Me Too");
        ((EditText) edit.findViewById(R.id.edit_status)).setText("Hello there");
        edit.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> fragment("profile_edit_fragment") == null);
        assertEquals("Me Too", ServerDatabase.get("/v1/users/" + me + "/meta/name"));
        assertEquals("Hello there", ServerDatabase.get("/v1/users/" + me + "/meta/statusMessage"));
        String newPicture = (String) ServerDatabase.get("/v1/users/" + me + "/meta/pictureURL");
        assertNotEquals(oldPicture, newPicture);
        // The new picture URL points to a local file that holds data.
        assertTrue(new File(Uri.parse(newPicture).getPath()).length() > 0);
        idleUntil(() -> row("Me Too") != null);
        assertTrue(TestApp.visibleTexts(row("Me Too")).contains("Hello there"));
    }

    /**
     * longPress selects a long click, used for friend rows, or a plain click, used for my own row.
     * Either way the method waits for the popup fragment in the list's child fragment manager and
     * then for its view.
     */
    private UserPopupFragment openPopup(View row, boolean longPress) {
        if (longPress) {
            row.performLongClick();
        }
        else {
            row.performClick();
        }
        idleUntil(() -> friendList.getChildFragmentManager().findFragmentByTag("user_popup_fragment") != null);
        UserPopupFragment popup = (UserPopupFragment) friendList.getChildFragmentManager().findFragmentByTag("user_popup_fragment");
        idleUntil(() -> popup.getView() != null);
        return popup;
    }

    /**
     * Waits for the named row on the page with the given tag, taps its release button, confirms
     * the newest AlertDialog and waits until the row leaves the list. The confirmation must be the
     * latest AlertDialog for this to hit the right OK button.
     */
    private void release(String tag, String name) {
        idleUntil(() -> fragment(tag) != null && rowIn(fragment(tag).getView().findViewById(R.id.view_recycler), name) != null);
        rowIn(fragment(tag).getView().findViewById(R.id.view_recycler), name).findViewById(R.id.btn_release).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> rowIn(fragment(tag).getView().findViewById(R.id.view_recycler), name) == null);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns null while the parent fragment is absent, so polling before the popup opens does not
     * throw.
     */
    private Fragment child(String parent, String tag) {
        Fragment fragment = fragment(parent);
        return fragment == null ? null : fragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    private View row(String name) {
        return rowIn(friendList.getView().findViewById(R.id.view_recycler), name);
    }

    /**
     * Scans only the children currently attached to the RecyclerView, so a row scrolled out of
     * view gives null. Rows without a tv_name, such as headers, are skipped, and the name must
     * match exactly.
     */
    private static View rowIn(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            TextView tvName = item.findViewById(R.id.tv_name);
            if (tvName != null && name.equals(tvName.getText().toString())) {
                return item;
            }
        }
        return null;
    }
}
