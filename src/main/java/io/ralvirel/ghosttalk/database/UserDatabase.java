/*
 * Process-wide cache that hands out one UserLiveData per user id. getUserData creates the entry on
 * first request, which starts that user's load, and returns the same instance afterwards, so every
 * thread shares one live object per user.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.MainThread;

import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.UserData;

import java.util.HashMap;
import java.util.Map;

public class UserDatabase extends CommonDatabase {
    /**
     * Created lazily in get(), which is marked for the main thread and has no locking.
     */
    private static UserDatabase instance = null;

    public Map<String, UserLiveData> dataMap = new HashMap<>();
    public Map<String, ValueEventListener> listenerMap = new HashMap<>();

    @MainThread
    public static UserDatabase get() {
        if (instance == null) {
            instance = new UserDatabase();
        }

        return instance;
    }

    public UserLiveData getUserData(String uid) {
        // An empty id gets null rather than an entry, so callers must check before observing.
        if (StringUtil.isEmpty(uid)) {
            return null;
        }

        if (dataMap.containsKey(uid)) {
            return dataMap.get(uid);
        }

        // The new LiveData starts its friend and profile reads in its constructor and holds null
        // until they finish.
        UserLiveData userLiveData = new UserLiveData(uid);
        dataMap.put(uid, userLiveData);
        return userLiveData;
    }

    public boolean hasUser(String uid) {
        return dataMap.containsKey(uid);
    }

    public void addData(UserData userData) {
        // An existing entry is kept; the given data is dropped when the id is already cached.
        if (dataMap.containsKey(userData.getID())) {
            return;
        }

        UserLiveData userLiveData = new UserLiveData(userData);
        dataMap.put(userData.getID(), userLiveData);
    }
}
