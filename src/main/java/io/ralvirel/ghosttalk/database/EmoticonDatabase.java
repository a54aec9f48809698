/*
 * Caches emoticons in memory by id and records each use in Firebase. checkMy writes the emoticon
 * into the current user's own list with a server timestamp. checkBest reads the shared best entry,
 * then sends a missing entry to pushBest and an existing one to addBest. addBest increments
 * sendCount in a transaction and copies the committed count back into the EmoticonData. Every
 * write is asynchronous, and only addBest acts on its completion.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.EmoticonData;

import java.util.HashMap;
import java.util.Map;

public class EmoticonDatabase extends CommonDatabase {

    /**
     * This static field hides the one in CommonDatabase, so get() here returns an object separate
     * from CommonDatabase.get().
     */
    private static EmoticonDatabase instance;

    @MainThread
    public static EmoticonDatabase get() {
        if (instance == null) {
            instance = new EmoticonDatabase();
        }

        return instance;
    }

    /**
     * Keyed by EmoticonData.getID(); public, so other classes read and add entries directly.
     */
    public Map<String, EmoticonData> dataMap;

    public EmoticonDatabase() {
        dataMap = new HashMap<>();
    }

    /**
     * Null or empty keys return null without a lookup, and so does an id that is not cached.
     */
    public EmoticonData getData(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        if (dataMap.containsKey(key)) {
            return dataMap.get(key);
        }
        else {
            return null;
        }
    }

    /**
     * The first instance cached for an id wins and later ones are dropped, so callers keep sharing
     * one object per id; data must be non-null.
     */
    public void addData(EmoticonData data) {
        if (dataMap.containsKey(data.getID())) {
            return;
        }
        dataMap.put(data.getID(), data);
    }

    public void checkMy(EmoticonData data) {
        Map<String, Object> map = new HashMap<>();

        map.put("type", data.type);
        // The server replaces TIMESTAMP with its own clock at write time, and EmoticonListDatabase
        // orders the user's list by this "date" child.
        map.put("date", ServerValue.TIMESTAMP);
        map.put("url", data.url);

        // The path is keyed by data.name, so sending the same emoticon again rewrites its entry
        // and refreshes its date.
        AppData.get().setValue("users/" + AppData.get().getUserID() + "/emoticons/" + data.name, map, true, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
            }
        });
    }

    /**
     * Creates the best entry when it is missing; either way the count is incremented. The check
     * and the create are two separate steps, so two first sends can both take the create path,
     * which is why the create writes no count.
     */
    public void checkBest(EmoticonData data) {
        AppData.get().getDatabaseReference(Define.DATA_COMMON, "/emoticons/best/" + data.name, true)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A null snapshot or a null value both mean the entry does not exist yet.
                        if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                            pushBest(data);
                        }
                        else {
                            addBest(data);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Writes the best entry's type and url, leaving any sendCount stored there, and counts this
     * send through addBest.
     */
    public void pushBest(EmoticonData data) {
        Map<String, Object> map = new HashMap<>();

        map.put("type", data.type);
        map.put("url", data.url);

        AppData.get().getDatabaseReference(Define.DATA_COMMON, "/emoticons/best/" + data.name, true).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
            }
        });
        addBest(data);
    }

    public void addBest(EmoticonData data) {
        AppData.get().getDatabaseReference(Define.DATA_COMMON, "/emoticons/best/" + data.name + "/sendCount", true)
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        // A missing count starts at 0, so the first committed transaction stores
                        // 1.
                        long sendCount = 0;

                        if (mutableData != null && mutableData.getValue() != null) {
                            sendCount = mutableData.getValue(Long.TYPE);
                        }

                        // Firebase reruns doTransaction with the server's current value when it
                        // changed underneath, so concurrent sends each add one.
                        mutableData.setValue(sendCount + 1);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                        // On error the EmoticonData keeps its previous sendCount.
                        if (databaseError == null) {
                            long sendCount = 0;

                            if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                sendCount = dataSnapshot.getValue(Long.TYPE);
                            }
                            // Narrowed to int: a stored count above Integer.MAX_VALUE wraps to a
                            // negative number.
                            data.sendCount = (int) sendCount;
                        }

                    }
                });
    }

}
