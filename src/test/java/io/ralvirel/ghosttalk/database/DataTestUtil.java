package io.ralvirel.ghosttalk.database;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.data.UserData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared set-up for the data-layer tests (after TestApp.reset): users, a signed-in user "me" and a
 * room "t1" of me and "f1".
 */
public class DataTestUtil {

    public static void addUser(String uid, String name, String phone, long coin) {
        // The meta holds only name, phone and coin.
        ServerDatabase.set("/v1/users/" + uid + "/meta", map("name", name, "phone", phone, "coin", coin));
    }

    public static UserData signIn(String uid, String name, String phone, long coin) {
        addUser(uid, name, phone, coin);
        // The in-memory user is built by hand with the same name and coin as the server record.
        UserData me = new UserData(uid, phone, true);
        me.meta.name = name;
        me.meta.coin = coin;
        AppData.get().setUserData(me);
        return me;
    }

    public static void idle() {
        // Runs tasks that are due now without moving the clock, unlike TestApp.idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The 1:1 room t1 of me and f1, with a last message from f1. */
    public static void addRoom() {
        // The payload is itself a JSON string inside the message.
        ServerDatabase.set("/v1/threads/t1", map(
                "meta", map("creationDate", 1000L, "creatorID", "me", "group", false, "name", "", "contents", "",
                        "users", map("me", map("status", "owner"), "f1", map("status", "member"))),
                "lastMessage", map("date", 2000L, "type", "text", "payload", "{\"type\":\"text\",\"content\":\"hello\"}", "userID", "f1")));
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException. map("a", 1, "b", 2) keeps a before b.
     */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
