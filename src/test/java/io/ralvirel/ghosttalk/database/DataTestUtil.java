package io.ralvirel.ghosttalk.database;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.data.UserData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up for the data-layer tests: a fresh server, an empty user cache and a signed-in
 * user "me". (AppData and the list singletons can't be dropped; each test re-initialises the
 * lists it uses.)
 */
public class DataTestUtil {

    public static void reset() {
        ServerDatabase.reset();
        UserDatabase.get().dataMap.clear();
        EmoticonDatabase.get().dataMap.clear();
    }

    public static void addUser(String uid, String name, String phone, long coin) {
        ServerDatabase.set("/v1/users/" + uid + "/meta", map("name", name, "phone", phone, "coin", coin));
    }

    public static UserData signIn(String uid, String name, String phone, long coin) {
        addUser(uid, name, phone, coin);
        UserData me = new UserData(uid, phone, true);
        me.meta.name = name;
        me.meta.coin = coin;
        AppData.get().setUserData(me);
        return me;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // for work done off the main thread (functions): runs the main looper until the condition holds
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
