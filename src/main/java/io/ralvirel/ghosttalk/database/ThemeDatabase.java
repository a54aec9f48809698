/*
 * Keeps one process-wide map of themes by id, filled through addData or loadData and read through
 * getData. loadData registers a theme and hands it back in a LiveData that already holds it, so
 * observers get it as soon as they subscribe.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.MainThread;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.ThemeData;

import java.util.HashMap;
import java.util.Map;

public class ThemeDatabase extends CommonDatabase {
    /**
     * Created lazily on first get(), which is marked for the main thread and has no locking.
     */
    private static ThemeDatabase instance = null;

    public Map<String, ThemeData> dataMap = new HashMap<>();
    public Map<String, ValueEventListener> listenerMap = new HashMap<>();

    @MainThread
    public static ThemeDatabase get() {
        if (instance == null) {
            instance = new ThemeDatabase();
        }

        return instance;
    }

    /**
     * Returns null both for an empty id and for an id never added.
     */
    public ThemeData getData(String id) {
        if (StringUtil.isEmpty(id)) {
            return null;
        }

        if (dataMap.containsKey(id)) {
            return dataMap.get(id);
        }

        return null;
    }

    public void addData(ThemeData data) {
        // The first theme stored under an id wins; later ones with the same id are ignored.
        if (dataMap.containsKey(data.getID())) {
            return;
        }

        dataMap.put(data.getID(), data);
    }

    public MutableLiveData<ThemeData> loadData(ThemeData data) {
        // setValue runs synchronously, so the returned LiveData already holds the theme when the
        // caller gets it.
        MutableLiveData<ThemeData> mld = new MutableLiveData<ThemeData>();


        DebugLog.d("ThemeDatabase::getDownloadUrl onSuccess : " + data.name + ", " + data.url);
        addData(data);
        mld.setValue(data);

        return mld;
    }
}
