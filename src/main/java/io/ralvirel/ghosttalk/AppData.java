/*
 * Holds app-wide state as a lazily created singleton: the signed-in user, the message lifetime,
 * and point prices that start at built-in defaults and are replaced once a single read of the
 * shared price node returns. Every database path goes through normalize, so callers can pass paths
 * with or without leading, trailing or doubled slashes. The setValue and updateChildren helpers
 * build a reference the same way and then write through it. Functions and storage are handed out
 * directly from their Firebase singletons.
 */
package io.ralvirel.ghosttalk;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.PreferencesUtil;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.UserDatabase;

import java.util.Map;

/**
 * App-wide state: the signed-in user, the message lifetime, the point prices, and the entry to
 * the database (versioned data under "/DATA_VER/", shared data under "/DATA_COMMON/"), functions
 * and storage. The boolean passed with a path only asks to keep that location synced; it never
 * changes where the path points.
 */
public class AppData {
    /**
     * Created on the first get() call and then shared by every caller for the rest of the process.
     */
    private static AppData instance;

    // message lifetime and fade-out time, in seconds
    public static int RemoveTime = 30;
    public static int RemoveAnimationTime = 2;

    private UserData userData;

    // point prices, kept in DATA_COMMON /info/price
    private int emoticonPrice = 10;
    private int themePrice = 50;
    private int issueRoomPrice = 500;
    private int accusationPrice = 100;

    /**
     * The first call runs the constructor, which reads the saved lifetime and starts the price
     * read.
     */
    public static AppData get() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    private AppData() {
        // Null when get() runs before GhostTalkApplication.onCreate has set the instance;
        // RemoveTime then keeps its built-in 30.
        GhostTalkApplication application = GhostTalkApplication.getInstance();
        if (application != null) {
            RemoveTime = PreferencesUtil.getData(application, "message_delete_time", RemoveTime);
        }
        // The read is asynchronous, so the price getters return the defaults until its callback
        // has run.
        loadPrice();
    }

    private void loadPrice() {
        // The normalized path is "common/info/price"; a cancelled read leaves every price at its
        // default.
        getDatabaseReference(Define.DATA_COMMON, "/info/price", true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each key falls back to the price held now, so a missing or non-numeric child
                // changes nothing.
                emoticonPrice = getPrice(dataSnapshot, "emoticon", emoticonPrice);
                themePrice = getPrice(dataSnapshot, "theme", themePrice);
                issueRoomPrice = getPrice(dataSnapshot, "issueRoom", issueRoomPrice);
                accusationPrice = getPrice(dataSnapshot, "accusation", accusationPrice);
                DebugLog.d("loadPrice : " + emoticonPrice + ", " + themePrice + ", " + issueRoomPrice + ", " + accusationPrice);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private int getPrice(DataSnapshot dataSnapshot, String key, int defaultPrice) {
        Object value = dataSnapshot.child(key).getValue();
        // Firebase gives numbers as Long or Double: a Long 20 gives 20, a Double 12.7 gives 12
        // through intValue, and a String "20" gives the default.
        return (value instanceof Number) ? ((Number) value).intValue() : defaultPrice;
    }

    // "/a//b/" -> "a/b"
    private static String normalize(String path) {
        // Empty segments from leading, trailing or repeated slashes are skipped. For example, "v1"
        // + "/" + "/users/abc/" is "v1//users/abc/", which splits to "v1", "", "users", "abc" and
        // joins to "v1/users/abc".
        StringBuilder builder = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(segment);
        }
        return builder.toString();
    }

    public DatabaseReference getDatabaseReference(String path, boolean keepSynced) {
        // Paths without an area go under the versioned root, Define.DATA_VER.
        return getDatabaseReference(Define.DATA_VER, path, keepSynced);
    }

    public DatabaseReference getDatabaseReference(String area, String path, boolean keepSynced) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(normalize(area + "/" + path));
        // The flag is set on every call, false as well as true.
        ref.keepSynced(keepSynced);
        return ref;
    }

    public void setValue(String path, Object value, boolean keepSynced, DatabaseReference.CompletionListener listener) {
        setValue(getDatabaseReference(path, keepSynced), value, keepSynced, listener);
    }

    public void setValue(String area, String path, Object value, boolean keepSynced, DatabaseReference.CompletionListener listener) {
        setValue(getDatabaseReference(area, path, keepSynced), value, keepSynced, listener);
    }

    public void setValue(DatabaseReference ref, Object value, boolean keepSynced, DatabaseReference.CompletionListener listener) {
        // Set again here because the reference may have been built elsewhere without the flag.
        ref.keepSynced(keepSynced);
        ref.setValue(value, listener);
    }

    /**
     * Merges values into the node at path. Returns true: the write is issued and listener will be
     * called with its result.
     */
    public boolean updateChildren(String path, Map<String, Object> values, boolean isCreate, DatabaseReference.CompletionListener listener) {
        // isCreate is used as the keepSynced flag. updateChildren changes only the keys in values
        // and leaves the node's other children as they are.
        getDatabaseReference(path, isCreate).updateChildren(values, listener);
        return true;
    }

    public FirebaseFunctions getFunctions() {
        return FirebaseFunctions.getInstance();
    }

    public StorageReference getStorage() {
        return FirebaseStorage.getInstance().getReference();
    }

    public UserData getUserData() {
        return userData;
    }

    /**
     * Also registers the signed-in user in UserDatabase, so its UserLiveData is the one marked as
     * me.
     */
    public void setUserData(UserData userData) {
        this.userData = userData;
        // A null user clears the field only; nothing is removed from UserDatabase.
        if (userData != null) {
            UserDatabase.get().addData(userData);
        }
    }

    public String getUserID() {
        return (userData == null) ? null : userData.uid;
    }

    public int getDeleteTime() {
        return RemoveTime;
    }

    public void setDeleteTime(int time) {
        // Changes the value in memory only; the constructor reads "message_delete_time" from
        // preferences again on the next process start.
        RemoveTime = time;
    }

    public int getEmoticonPrice() {
        return emoticonPrice;
    }

    public int getThemePrice() {
        return themePrice;
    }

    public int getIssueRoomPrice() {
        return issueRoomPrice;
    }

    public int getAccusationPrice() {
        return accusationPrice;
    }
}
