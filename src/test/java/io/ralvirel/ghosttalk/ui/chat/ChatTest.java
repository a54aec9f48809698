/*
 * Exercises the chat features of a Robolectric MainActivity signed in as ME against the fake
 * ServerDatabase and the fake Backend of callable functions. setUp creates four users and makes
 * the other three my friends, with 1000 coins for me. Each test seeds the database where needed,
 * launches and clicks through the room list, a room and its pickers. It then asserts the nodes
 * under /v1/threads and /v1/users, the coin balance, the pushes sent or the intents started.
 * Gallery and Documents are content providers that tests register under their own authorities,
 * with streams supplied through the ContentResolver shadow, to stand for picked images and files.
 * The helpers at the end read rows by text, walk view trees, and turn database values into maps,
 * with absent nodes becoming empty maps.
 */
package io.ralvirel.ghosttalk.ui.chat;

import static io.ralvirel.ghosttalk.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.ServerDatabase;
import com.google.firebase.functions.Backend;
import com.google.firebase.functions.FirebaseFunctions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.data.EmoticonData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.ThemeData;
import io.ralvirel.ghosttalk.push.MessagingService;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.activity.fileviewer.TextViewerActivity;

/**
 * The chats: room list, a 1:1 room with its partner, group rooms, emoticons, a photo, theme and
 * hide time, translation and a push opening its room.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Phone numbers for TestApp.createUser; the fields below hold the ids it returns.
     */
    private static final String ME = "+821000000021";
    private static final String BUDDY = "+821000000022";
    private static final String CAROL = "+821000000023";
    private static final String DAVE = "+821000000024";

    private String me;
    private String buddy;
    private String carol;
    private String dave;
    private MainActivity activity;

    /** The gallery's provider: its pictures are PNGs. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Gives no rows; a Gallery item is known only by its mime type and the stream a test
            // registers for its URI.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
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

    /** The file picker's provider: its documents are text files named notes.txt. */
    public static class Documents extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor ignores the projection and always has one DISPLAY_NAME column with one
            // row, so any file picked through it is named notes.txt.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"notes.txt"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }
    }

    @Before
    public void setUp() {
        TestApp.reset();
        // Cleared so that getLatestAlertDialog cannot return a dialog left from an earlier test.
        ShadowAlertDialog.reset();
        // The starting balance of 1000 coins is what the coin checks count from, for example 1000
        // − 10 = 990 after an emoticon.
        me = TestApp.createUser(ME, "Me", 1000);
        buddy = TestApp.createUser(BUDDY, "Buddy", 0);
        carol = TestApp.createUser(CAROL, "Carol", 0);
        dave = TestApp.createUser(DAVE, "Dave", 0);
        for (String[] friend : new String[][]{{buddy, "Buddy"}, {carol, "Carol"}, {dave, "Dave"}}) {
            ServerDatabase.set("/v1/users/" + me + "/friends/" + friend[0] + "/nick", friend[1]);
        }
    }

    @Test
    public void roomListShowsNewestFirstWithUnreadBadge() {
        // Room t1 has its last message at 2000 with 0 unread, and t2 at 3000 with 2 unread; newest
        // first puts Carol's room on top.
        seedRoom("t1", buddy, 2000L, 0);
        seedRoom("t2", carol, 3000L, 2);
        launch();
        activity.findViewById(R.id.btn_tab_chat).performClick();
        idleUntil(() -> roomTitles().equals(List.of("Carol", "Buddy")));
        assertEquals("2", badge("Carol").getText().toString());
        assertEquals(View.VISIBLE, badge("Carol").getVisibility());
        // With no unread messages the badge is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge("Buddy").getVisibility());

        // Buddy writes again: his room moves up and counts one unread message
        ServerDatabase.set("/v1/threads/t1/lastMessage", message(buddy, "again", 4000L));
        ServerDatabase.set("/v1/users/" + me + "/threads/t1/unreadCount", 1L);
        idleUntil(() -> roomTitles().equals(List.of("Buddy", "Carol")) && badge("Buddy").getVisibility() == View.VISIBLE);
        assertEquals("1", badge("Buddy").getText().toString());
    }

    @Test
    public void textReachesThePartnerWithUnreadCountAndReadReceipt() {
        launch();
        RecyclerView friends = fragment("friend_list_fragment").getView().findViewById(R.id.view_recycler);
        idleUntil(() -> rowWithText(friends, R.id.tv_name, "Buddy") != null);
        rowWithText(friends, R.id.tv_name, "Buddy").performClick();
        idleUntil(() -> chatView() != null);
        assertEquals("Buddy", ((TextView) chatView().findViewById(R.id.tv_top_title)).getText().toString());

        send("hello");
        // The room is created when the first message is sent, so it exists only after send.
        idleUntil(() -> ServerDatabase.get("/v1/users/" + me + "/threads") != null);
        // Only one room exists in this test, so the only key is the new one.
        String room = onlyKey("/v1/users/" + me + "/threads");
        assertEquals(me, ServerDatabase.get("/v1/users/" + buddy + "/threads/" + room + "/talkWith"));
        idleUntil(() -> messageKey(room, "hello") != null);
        String hello = messageKey(room, "hello");
        String messagePath = "/v1/threads/" + room + "/messages/" + hello;
        // the partner's side: the message counts as unread for him and he is pushed
        idleUntil(() -> Long.valueOf(1).equals(ServerDatabase.get("/v1/users/" + buddy + "/threads/" + room + "/unreadCount")));
        assertEquals(1L, ServerDatabase.get(messagePath + "/unreadCount"));
        assertEquals(false, ServerDatabase.get("/v1/counts/unreadCount/" + hello + "/" + buddy));
        assertTrue(Backend.sentPushes().stream().anyMatch(push -> push.recipient.equals(buddy)
                && room.equals(push.message.getData().get("ghosttalk_thread_entity_id"))));
        assertTrue(((String) ServerDatabase.get("/v1/threads/" + room + "/lastMessage/payload")).contains("hello"));
        // Sending a text moves my balance from 1000 to 1001.
        idleUntil(() -> ((Number) ServerDatabase.get("/v1/users/" + me + "/meta/coin")).longValue() == 1001L);
        idleUntil(() -> messageRow("hello") != null);
        assertEquals("1", ((TextView) messageRow("hello").findViewById(R.id.tv_unread)).getText().toString());

        // Buddy reads it (his client's transactions): my row shows it read
        ServerDatabase.set("/v1/counts/unreadCount/" + hello + "/" + buddy, true);
        ServerDatabase.set(messagePath + "/unreadCount", 0L);
        idleUntil(() -> messageRow("hello").findViewById(R.id.tv_unread).getVisibility() == View.GONE);

        // Buddy answers: I see it and my reading counts it read
        String reply = ServerDatabase.pushKey();
        Map<String, Object> answer = message(buddy, "hi there", System.currentTimeMillis());
        answer.put("unreadCount", 1L);
        answer.put("blocked", false);
        // The count node is written before the message, so it already exists when my client shows
        // the reply and marks it read.
        ServerDatabase.set("/v1/counts/unreadCount/" + reply, Map.of(me, false));
        ServerDatabase.set("/v1/threads/" + room + "/messages/" + reply, answer);
        idleUntil(() -> messageRow("hi there") != null);
        idleUntil(() -> Long.valueOf(0).equals(ServerDatabase.get("/v1/threads/" + room + "/messages/" + reply + "/unreadCount")));
        assertEquals(true, ServerDatabase.get("/v1/counts/unreadCount/" + reply + "/" + me));
        // My reading brings my room's unread counter back to 0.
        assertEquals(0L, ServerDatabase.get("/v1/users/" + me + "/threads/" + room + "/unreadCount"));
    }

    @Test
    public void textMadeAsTextContentShowsItsText() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");
        // Built with empty text, then the payload is replaced by a TextContent JSON whose content
        // is the text the row must show.
        Map<String, Object> text = message(buddy, "", System.currentTimeMillis());
        text.put("payload", new MessageData.TextContent("text", "made as content").toJson().toString());
        text.put("blocked", false);
        ServerDatabase.set("/v1/threads/t1/messages/" + ServerDatabase.pushKey(), text);
        idleUntil(() -> messageRow("made as content") != null);
    }

    @Test
    public void groupRoomWithPickedFriendsInvitesOneMoreAndIsLeft() {
        // an older group of mine (no talkWith): a new group must not join it
        ServerDatabase.set("/v1/threads/g0/meta", map("creationDate", 1000L, "creatorID", dave, "group", true, "name", "", "contents", "",
                "users", map(me, map("status", "member"), dave, map("status", "owner"))));
        ServerDatabase.set("/v1/users/" + me + "/threads/g0", map("invitedBy", dave, "joinTime", 1000L, "group", true));
        launch();
        activity.findViewById(R.id.btn_tab_chat).performClick();
        fragment("chat_list_fragment").getView().findViewById(R.id.btn_invite_friend).performClick();
        pickFriends("Buddy", "Carol");
        idleUntil(() -> chatView() != null);
        // The room is opened with the group title before any message is sent.
        assertEquals("Group 3", ((TextView) chatView().findViewById(R.id.tv_top_title)).getText().toString());

        send("hi all");
        // Two rooms: g0 and the new group, which appears once "hi all" is sent.
        idleUntil(() -> map(ServerDatabase.get("/v1/users/" + me + "/threads")).size() == 2);
        String room = map(ServerDatabase.get("/v1/users/" + me + "/threads")).keySet().stream().filter(k -> !k.equals("g0")).findFirst().get();
        // Both sides are sorted, because map key order is not fixed.
        assertEquals(Arrays.asList(buddy, carol, me).stream().sorted().toList(),
                map(ServerDatabase.get("/v1/threads/" + room + "/meta/users")).keySet().stream().sorted().toList());
        assertEquals(me, ServerDatabase.get("/v1/users/" + carol + "/threads/" + room + "/invitedBy"));
        idleUntil(() -> messageKey(room, "hi all") != null);
        // The first invite notice names the two picked friends.
        assertEquals(2, invitees(room).get(0).size());
        // The message went into the new room, and nothing was added to g0.
        assertNull(ServerDatabase.get("/v1/threads/g0/messages"));

        // one more: Dave
        chatView().findViewById(R.id.btn_invite).performClick();
        pickFriends("Dave");
        // Inviting Dave adds a second invite notice, naming only him.
        idleUntil(() -> invitees(room).size() == 2);
        assertEquals(List.of(dave), invitees(room).get(1));
        assertEquals(me, ServerDatabase.get("/v1/users/" + dave + "/threads/" + room + "/invitedBy"));
        assertEquals("member", ServerDatabase.get("/v1/threads/" + room + "/meta/users/" + dave + "/status"));

        // leaving: a leave notice, and the room is no longer mine
        chatView().findViewById(R.id.btn_quit_chat).performClick();
        // The leave button asks for confirmation first; OK is on the newest AlertDialog.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> fragment("chat") == null);
        assertNull(ServerDatabase.get("/v1/users/" + me + "/threads/" + room));
        assertNull(ServerDatabase.get("/v1/threads/" + room + "/meta/users/" + me));
        assertTrue(map(ServerDatabase.get("/v1/threads/" + room + "/messages")).values().stream()
                .anyMatch(m -> "leave".equals(map(m).get("type")) && me.equals(map(m).get("userID"))));
    }

    @Test
    public void emoticonIsSentForCoinsAndRefusedWithout() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");
        chatView().findViewById(R.id.btn_emoticon).performClick();
        // Picker cells carry their EmoticonData as view tag, which is how pickFromGrid finds a
        // cell.
        View sticker = pickFromGrid("emoticon_fragment", tag -> tag instanceof EmoticonData && ((EmoticonData) tag).name.equals("default_02"));
        sticker.performClick();
        idleUntil(() -> fragment("emoticon_fragment") == null);
        // Picking puts the emoticon in a preview; only btn_send sends it.
        assertEquals(View.VISIBLE, chatView().findViewById(R.id.view_preview).getVisibility());
        chatView().findViewById(R.id.btn_send).performClick();

        idleUntil(() -> ServerDatabase.get("/v1/threads/t1/messages") != null);
        Map<String, Object> sent = map(map(ServerDatabase.get("/v1/threads/t1/messages")).values().iterator().next());
        // The payload is a JSON string, so its type and name are read after parsing.
        JSONObject payload = json((String) sent.get("payload"));
        assertEquals("emoticon", payload.optString("type"));
        assertEquals("default_02", payload.optString("name"));
        idleUntil(() -> ServerDatabase.get("/common/emoticons/best/default_02/sendCount") != null
                && ServerDatabase.get("/v1/users/" + me + "/emoticons/default_02/url") != null);
        // the emoticon price (10) is charged
        idleUntil(() -> ((Number) ServerDatabase.get("/v1/users/" + me + "/meta/coin")).longValue() == 990L);

        // without coins the picker refuses and nothing is picked
        ServerDatabase.set("/v1/users/" + me + "/meta/coin", 0L);
        // Waits until the app's user data sees the zero balance, so the picker checks against it.
        idleUntil(() -> AppData.get().getUserData().meta.coin == 0L);
        chatView().findViewById(R.id.btn_emoticon).performClick();
        pickFromGrid("emoticon_fragment", tag -> tag instanceof EmoticonData).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        // The positive button closes the refusal, and no preview is left.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> fragment("emoticon_fragment") == null);
        assertEquals(View.GONE, chatView().findViewById(R.id.view_preview).getVisibility());
    }

    @Test
    public void emoticonTabsShowTheirOwnListAndLeaveNoObservers() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");
        chatView().findViewById(R.id.btn_emoticon).performClick();
        pickFromGrid("emoticon_fragment", tag -> tag instanceof EmoticonData);
        Fragment picker = fragment("emoticon_fragment");
        // The baseline count taken after the first tab has loaded its list.
        int observers = ((LifecycleRegistry) picker.getLifecycle()).getObserverCount();
        // Visits tabs 2, 3 and 4, then 2 again, running the looper after each click so each tab
        // loads.
        for (int tab : new int[]{R.id.tab_item_2, R.id.tab_item_3, R.id.tab_item_4, R.id.tab_item_2}) {
            picker.getView().findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // best_01 appears in the grid of the tab shown last.
        pickFromGrid("emoticon_fragment", tag -> tag instanceof EmoticonData && ((EmoticonData) tag).name.equals("best_01"));
        // only the shown tab's list is still observed
        assertEquals(observers, ((LifecycleRegistry) picker.getLifecycle()).getObserverCount());
    }

    @Test
    @Config(qualifiers = "w731dp-h240dp")
    public void emoticonPickerFitsAShortWindow() {
        // a phone in landscape split screen: the pager is lower than one cell
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");
        chatView().findViewById(R.id.btn_emoticon).performClick();
        // The test passes if a default_01 cell can be laid out and found at all in this height.
        pickFromGrid("emoticon_fragment", tag -> tag instanceof EmoticonData && ((EmoticonData) tag).name.equals("default_01"));
    }

    @Test
    public void reboundEmoticonCellKeepsItsOwnItem() {
        // my emoticons: one whose image is gone from storage, so it never finishes loading
        ServerDatabase.set("/v1/users/" + me + "/emoticons", map(
                "default_01", map("type", "png", "url", "file:///android_asset/seed/default_01.png", "date", 1000L),
                "gone_01", map("type", "png", "url", "file:///android_asset/seed/gone_01.png", "date", 2000L)));
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");
        chatView().findViewById(R.id.btn_emoticon).performClick();
        View cell = pickFromGrid("emoticon_fragment", tag -> tag instanceof EmoticonData && ((EmoticonData) tag).name.equals("default_01"));
        // The cell's parent is the grid RecyclerView of the current page.
        RecyclerView page = (RecyclerView) cell.getParent();
        RecyclerView.ViewHolder holder = page.getChildViewHolder(cell);
        int own = holder.getAdapterPosition();
        // Waits until the cell's drawable is wider than 16 pixels before rebinding.
        idleUntil(() -> ((ImageView) cell.findViewById(R.id.img_emoticon)).getDrawable().getIntrinsicWidth() > 16);
        // the cell is bound to the other emoticon and back to its own
        page.getAdapter().bindViewHolder(holder, 1 - own);
        page.getAdapter().bindViewHolder(holder, own);
        // Runs pending work, so any image load started for the other item finishes before the
        // check.
        idleUntil(() -> true);
        // The cell's tag is still default_01 after the rebinding.
        assertEquals("default_01", ((EmoticonData) cell.getTag()).name);
    }

    @Test
    public void photoIsUploadedAndOpened() {
        // A 40×30 bitmap, so the payload's width of 40 can be checked.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://chat.test.gallery/photo.png");
        // Registering Gallery under the URI's authority gives the picked item the mime type
        // image/png.
        Robolectric.buildContentProvider(Gallery.class).create("chat.test.gallery");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");

        chatView().findViewById(R.id.btn_attach).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_attach_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The pick result is delivered against the started intent, carrying the content URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        idleUntil(() -> ServerDatabase.get("/v1/threads/t1/messages") != null);
        JSONObject photo = json((String) map(map(ServerDatabase.get("/v1/threads/t1/messages")).values().iterator().next()).get("payload"));
        assertEquals("photo", photo.optString("type"));
        assertEquals(40, photo.optInt("width"));
        // The stored name is built from my id, "_chat_attach_", a number and "_image.jpg".
        assertTrue(photo.optString("name").matches(me + "_chat_attach_\\d+_image\\.jpg"));
        String url = photo.optString("url");
        // The URL points to a local file holding the uploaded bytes.
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);

        // tapping the photo opens it in the viewer
        idleUntil(() -> findView(chatView().findViewById(R.id.view_recycler), v -> v.getId() == R.id.img_message) != null);
        findView(chatView().findViewById(R.id.view_recycler), v -> v.getId() == R.id.img_message).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(url, viewer.getStringExtra("url"));
        // The viewer is built from the started intent, to check that it loads the photo's URL and
        // shows its name as the title.
        TextViewerActivity opened = Robolectric.buildActivity(TextViewerActivity.class, viewer).setup().get();
        assertEquals(url, shadowOf((WebView) opened.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(photo.optString("name"), ((TextView) opened.findViewById(R.id.tv_top_title)).getText().toString());
    }

    @Test
    public void galleryItemWithoutMimeTypeIsNotSent() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");

        chatView().findViewById(R.id.btn_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_attach_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // no provider answers for this item, so it has no mime type
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://chat.test.nomime/item")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chatView() != null);
        // The room stays open, and no message node is written.
        assertNull(ServerDatabase.get("/v1/threads/t1/messages"));
    }

    @Test
    public void cameraPhotoIsSentFromWhereTheCameraPutIt() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The camera hands back a content URI of the Gallery provider, carrying image/png and the
        // registered PNG bytes.
        Uri taken = Uri.parse("content://chat.test.gallery/camera.png");
        Robolectric.buildContentProvider(Gallery.class).create("chat.test.gallery");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(taken, () -> new ByteArrayInputStream(png.toByteArray()));
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");

        chatView().findViewById(R.id.btn_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_attach_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app saved the photo in its own place and says where
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(taken));

        idleUntil(() -> ServerDatabase.get("/v1/threads/t1/messages") != null);
        JSONObject photo = json((String) map(map(ServerDatabase.get("/v1/threads/t1/messages")).values().iterator().next()).get("payload"));
        assertEquals("photo", photo.optString("type"));
        assertTrue(new File(Uri.parse(photo.optString("url")).getPath()).length() > 0);
    }

    @Test
    public void fileOfAnyTypeIsPickedAndSent() {
        Uri picked = Uri.parse("content://chat.test.documents/doc1");
        // Documents names the file notes.txt and types it text/plain.
        Robolectric.buildContentProvider(Documents.class).create("chat.test.documents");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream("hello file".getBytes()));
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");

        chatView().findViewById(R.id.btn_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_attach_file).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // a picker matches its files against the asked type: any file
        assertEquals("*/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        idleUntil(() -> ServerDatabase.get("/v1/threads/t1/messages") != null);
        JSONObject file = json((String) map(map(ServerDatabase.get("/v1/threads/t1/messages")).values().iterator().next()).get("payload"));
        assertEquals("file", file.optString("type"));
        assertEquals("notes.txt", file.optString("name"));
        File stored = new File(Uri.parse(file.optString("url")).getPath());
        assertEquals(10, stored.length());

        // a file manager hands back a plain file, named as the first: both are kept
        File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (java.io.FileWriter writer = new java.io.FileWriter(other)) {
            writer.write("other notes");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        chatView().findViewById(R.id.btn_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_attach_file).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        // Waits for the second file message.
        idleUntil(() -> map(ServerDatabase.get("/v1/threads/t1/messages")).size() == 2);
        // The first stored copy still holds 10 bytes, so the second file did not overwrite it.
        assertEquals(10, stored.length());
    }

    @Test
    public void themeAndHideTimeAreChanged() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");

        chatView().findViewById(R.id.btn_theme).performClick();
        // Theme cells carry ThemeData as their tag, as emoticon cells carry EmoticonData.
        pickFromGrid("theme_fragment", tag -> tag instanceof ThemeData && ((ThemeData) tag).name.equals("theme_02")).performClick();
        idleUntil(() -> "theme_02".equals(ServerDatabase.get("/v1/users/" + me + "/threads/t1/themeID")));
        // the theme price (50) is charged
        idleUntil(() -> ((Number) ServerDatabase.get("/v1/users/" + me + "/meta/coin")).longValue() == 950L);

        chatView().findViewById(R.id.btn_navi_time).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.radio_time_1).performClick();
        // radio_time_1 sets AppData.RemoveTime to 15.
        idleUntil(() -> AppData.RemoveTime == 15);
        // the hide time is charged the emoticon price (10)
        idleUntil(() -> ((Number) ServerDatabase.get("/v1/users/" + me + "/meta/coin")).longValue() == 940L);

        send("short lived");
        idleUntil(() -> messageKey("t1", "short lived") != null);
        // A message sent afterwards stores lifeTime 15.
        assertEquals(15L, ServerDatabase.get("/v1/threads/t1/messages/" + messageKey("t1", "short lived") + "/lifeTime"));
    }

    @Test
    public void themeCellsShowTheirWholeImage() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");
        chatView().findViewById(R.id.btn_theme).performClick();
        View cell = pickFromGrid("theme_fragment", tag -> tag instanceof ThemeData && ((ThemeData) tag).name.equals("theme_02"));
        RecyclerView grid = (RecyclerView) cell.getParent();
        // Waits until no layout is pending, so the widths and bottoms read below are final.
        idleUntil(() -> !grid.isLayoutRequested());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            View image = item.findViewById(R.id.img_emoticon);
            // Each image fills its cell's width, and each cell ends inside the grid's padded
            // height.
            assertEquals(image.getWidth(), item.getWidth());
            assertTrue(item.getBottom() <= grid.getHeight() - grid.getPaddingBottom());
        }
    }

    @Test
    public void typedTextIsTranslatedInTheChosenLanguage() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();
        openRoom("Buddy");
        EditText input = chatView().findViewById(R.id.edit_input);

        // the translator made at start: Korean to English
        input.setText("안녕하세요");
        chatView().findViewById(R.id.btn_send3).performClick();
        // The expected text is the original, a newline, a dashed line, and then "[EN] " followed
        // by the text as the translator returns it.
        idleUntil(() -> input.getText().toString().equals("안녕하세요\n-----------------------------\n[EN] 안녕하세요"));

        // with no text the button opens the language list: Japanese
        input.setText("");
        chatView().findViewById(R.id.btn_send3).performClick();
        PopupWindow languages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // btn_attach_item is the item in the language list that sets g_Languge to "JPN".
        languages.getContentView().findViewById(R.id.btn_attach_item).performClick();
        idleUntil(() -> "JPN".equals(activity.g_Languge));
        input.setText("안녕하세요");
        chatView().findViewById(R.id.btn_send3).performClick();
        // Once the language is changed, the added line starts with "[JA]".
        idleUntil(() -> input.getText().toString().endsWith("\n[JA] 안녕하세요"));
    }

    @Test
    public void receivedPushOpensItsRoom() {
        seedRoom("t1", buddy, 2000L, 0);
        launch();

        // Buddy's device asks the server to push his new message to me
        Map<String, Object> params = new HashMap<>();
        // The parameters of the sendPush call, as the sender's device passes them; the recipient
        // list names only me.
        params.put("verNo", "v1");
        params.put("userID", buddy);
        params.put("lifeTime", 30);
        params.put("recipients", List.of(me));
        params.put("threadID", "t1");
        params.put("messageID", "m1");
        com.google.android.gms.tasks.Task<?> call = FirebaseFunctions.getInstance().getHttpsCallable("sendPush").call(params);
        // Polls until the callable's Task completes, then requires success.
        idleUntil(call::isComplete);
        assertTrue(call.isSuccessful());
        // The push recorded by the Backend for me carries the thread id in its data.
        Backend.Push push = Backend.sentPushes().stream().filter(p -> p.recipient.equals(me)).findFirst().get();

        // the host hands it to the messaging service, which starts MainActivity for the room
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(push.message);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("t1", started.getStringExtra("ghosttalk_thread_entity_id"));
        // The intent is delivered to the running activity as a new intent, which makes it open the
        // room.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, started);

        idleUntil(() -> chatView() != null);
        assertEquals("Buddy", ((TextView) chatView().findViewById(R.id.tv_top_title)).getText().toString());
        // The opened chat is for room t1.
        assertEquals("t1", ((ChatFragment) fragment("chat")).getThreadData().uid);
    }

    @Test
    public void receivedPushShowsANotificationThatOpensItsRoom() {
        // as the phone delivers a push: the broadcast to the app, not to a class
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("ghosttalk_thread_entity_id", "t1")
                .putExtra("gcm.notification.title", "Buddy").putExtra("gcm.notification.body", "New message");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // Runs the main looper so the receiver can post its notification.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Buddy", shadowOf(notification).getContentTitle().toString());
        // The notification's PendingIntent wraps an intent for MainActivity that carries t1.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("t1", open.getStringExtra("ghosttalk_thread_entity_id"));
    }

    @Test
    public void newPushTokenReachesMyRecord() {
        launch();

        Robolectric.buildService(MessagingService.class).create().get().onNewToken("token-2");
        // The new token is written under my meta/pushToken.
        idleUntil(() -> "token-2".equals(com.google.firebase.database.ServerDatabase.get("/v1/users/" + me + "/meta/pushToken")));
    }

    // ---------------------------------------------------------------------------------------

    private void launch() {
        activity = TestApp.launchSignedIn(ME);
    }

    /** A 1:1 room of mine with friend, its last message at date, with unread messages for me. */
    private void seedRoom(String room, String friend, long date, long unread) {
        // Writes the room's meta, with me as owner and the friend as member, and its last message.
        // It also writes both users' room entries; only mine carries the unread count.
        ServerDatabase.set("/v1/threads/" + room, map(
                "meta", map("creationDate", 1000L, "creatorID", me, "group", false, "name", "", "contents", "",
                        "users", map(me, map("status", "owner"), friend, map("status", "member"))),
                "lastMessage", message(friend, "old news", date)));
        ServerDatabase.set("/v1/users/" + me + "/threads/" + room, map("talkWith", friend, "joinTime", 1000L, "group", false, "unreadCount", unread));
        ServerDatabase.set("/v1/users/" + friend + "/threads/" + room, map("talkWith", me, "joinTime", 1000L, "group", false));
    }

    private static Map<String, Object> message(String from, String text, long date) {
        // The text is put into the payload JSON unescaped, so callers pass plain text without
        // quotes or backslashes. The message is 30 long, with 0 unread.
        return map("date", date, "type", "", "payload", "{\"type\":\"text\",\"content\":\"" + text + "\"}", "userID", from,
                "lifeTime", 30L, "unreadCount", 0L);
    }

    private void openRoom(String title) {
        activity.findViewById(R.id.btn_tab_chat).performClick();
        // Waits for the room row on the chat tab, then for the chat view.
        idleUntil(() -> roomRow(title) != null);
        roomRow(title).performClick();
        idleUntil(() -> chatView() != null);
    }

    private void send(String text) {
        ((EditText) chatView().findViewById(R.id.edit_input)).setText(text);
        chatView().findViewById(R.id.btn_send).performClick();
    }

    /** Ticks friends by name in the invite list and confirms. */
    private void pickFriends(String... names) {
        // The invite list's rows are toggled by a click on the name, and OK closes the list.
        idleUntil(() -> fragment("invite_friend") != null && fragment("invite_friend").getView() != null);
        RecyclerView list = fragment("invite_friend").getView().findViewById(R.id.view_recycler);
        for (String name : names) {
            idleUntil(() -> rowWithText(list, R.id.tv_name, name) != null);
            rowWithText(list, R.id.tv_name, name).performClick();
        }
        fragment("invite_friend").getView().findViewById(R.id.btn_ok).performClick();
        idleUntil(() -> fragment("invite_friend") == null);
    }

    /** Waits for the picker (emoticons, themes) to lay out its grid, then gives the item whose tag matches. */
    private View pickFromGrid(String tag, Predicate<Object> item) {
        // The wait only gives a boolean, so the view is found again once the wait ends.
        idleUntil(() -> fragment(tag) != null && fragment(tag).getView() != null
                && findView(fragment(tag).getView(), v -> item.test(v.getTag())) != null);
        return findView(fragment(tag).getView(), v -> item.test(v.getTag()));
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View chatView() {
        Fragment chat = fragment("chat");
        // Returns null while the chat fragment is absent or not visible, so a wait on chatView
        // covers both.
        return chat == null || !chat.isVisible() ? null : chat.getView();
    }

    private View roomRow(String title) {
        return rowWithText(fragment("chat_list_fragment").getView().findViewById(R.id.view_recycler), R.id.tv_users, title);
    }

    private TextView badge(String title) {
        return roomRow(title).findViewById(R.id.tv_read);
    }

    private List<String> roomTitles() {
        RecyclerView list = fragment("chat_list_fragment").getView().findViewById(R.id.view_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without tv_users are skipped, so only room rows give titles.
            TextView users = list.getChildAt(i).findViewById(R.id.tv_users);
            if (users != null) titles.add(users.getText().toString());
        }
        return titles;
    }

    /** The row of the chat holding a text message. */
    private View messageRow(String text) {
        View chat = chatView();
        // Null while no chat is visible, so it can be polled before the room opens.
        return chat == null ? null : rowWithText(chat.findViewById(R.id.view_recycler), R.id.tv_message, text);
    }

    private static View rowWithText(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // Returns the first attached row whose view with the given id shows exactly that text.
            if (view != null && text.equals(view.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static View findView(View view, Predicate<View> test) {
        // Depth-first search: the view itself is tested first, then each child in order, with the
        // first match returned.
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String onlyKey(String path) {
        // Used only when exactly one key is expected; an empty node would throw
        // NoSuchElementException.
        return map(ServerDatabase.get(path)).keySet().iterator().next();
    }

    /** The key of the room's text message with that text, or null. */
    private static String messageKey(String room, String text) {
        // A missing messages node becomes an empty map, so the result is null. Payloads that are
        // not strings are skipped.
        for (Map.Entry<String, Object> entry : map(ServerDatabase.get("/v1/threads/" + room + "/messages")).entrySet()) {
            Object payload = map(entry.getValue()).get("payload");
            if (payload instanceof String && text.equals(json((String) payload).optString("content"))) return entry.getKey();
        }
        return null;
    }

    /** Who each invite notice of the room names, oldest first. */
    private static List<List<Object>> invitees(String room) {
        List<List<Object>> notices = new ArrayList<>();
        // Messages are sorted by key, and only "invite" messages count. Invitee may be a list or a
        // map, and either way its values become a list.
        map(ServerDatabase.get("/v1/threads/" + room + "/messages")).entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(e -> map(e.getValue())).filter(m -> "invite".equals(m.get("type")))
                .forEach(m -> notices.add(m.get("invitee") instanceof List ? new ArrayList<>((List<?>) m.get("invitee"))
                        : new ArrayList<>(map(m.get("invitee")).values())));
        return notices;
    }

    private static JSONObject json(String text) {
        try {
            // The checked JSONException is rethrown unchecked, so lambdas and streams can call
            // this.
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // A null or a non-map value gives a new empty map, so chained reads of missing paths do
        // not throw. With one argument, Java picks this overload over the varargs one.
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments come in key/value pairs and keys must be strings; an odd count fails on the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
