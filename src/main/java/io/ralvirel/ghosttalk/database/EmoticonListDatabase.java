/*
 * Loads one category of emoticons from Firebase and publishes it as LiveData. load() picks a node
 * by category and reads it once, reusing cached EmoticonData from EmoticonDatabase or creating and
 * caching new objects, then reverses the order. The default, new, best and action categories are
 * filtered and reordered by name lists held on MainActivity. completeLoad publishes listData and
 * sets isLoaded to true on success, on an empty result and on cancellation. For the user's own
 * list, an empty result runs copyData, which seeds the list from the default set and loads it
 * again.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.EmoticonData;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The published value is the listData list object itself.
 */
public class EmoticonListDatabase extends MutableLiveData<List<EmoticonData>> {

    /**
     * Category keys accepted by load(); any other string starts no query.
     */
    public static final String MY = "my";
    public static final String NEW = "new";
    public static final String BEST = "best";
    public static final String ACTION = "action";
    public static final String DEFAULT = "default";

    /**
     * The category of the latest load; the read callback checks this field, not its parameter, to
     * choose the filter.
     */
    public String mcategory = "";

    /**
     * listData is the filtered, ordered list that gets published; listDataT collects the raw
     * results in reversed query order.
     */
    public List<EmoticonData> listData = new ArrayList<>();
    public List<EmoticonData> listDataT = new ArrayList<>();

    /**
     * Starts false and becomes true in completeLoad.
     */
    public MutableLiveData<Boolean> isLoaded;

    /**
     * Supplies the name lists (mDefault, mFree, mBest2, mAction) that pick and order each
     * category.
     */
    MainActivity maa;



    public EmoticonListDatabase() {
        isLoaded = new MutableLiveData<>();
        isLoaded.setValue(false);
    }

    /**
     * Starts the read and returns the flag to observe, since the data arrives asynchronously.
     */
    public MutableLiveData<Boolean> initLoad(String category,MainActivity maa) {
        load(category,maa);

        return isLoaded;
    }
    /**
     * A category that matches no branch starts no query, so isLoaded stays false.
     */
    public void load(String category,MainActivity maa) {

        if (MY.equals(category)) {
            DatabaseReference ref = AppData.get().getDatabaseReference("users/" + AppData.get().getUserID() + "/emoticons", true);
            // Ordering by date and keeping the last 200 returns the newest 200, delivered oldest
            // first; the later reverse puts the newest first.
            Query queryT = ref.orderByChild("date").limitToLast(200);
            // Only the user's own list passes isAdd true, enabling the seed from defaults.
            load(queryT, category,maa, true);
        }
        else if (BEST.equals(category)) {
            DatabaseReference ref2 = AppData.get().getDatabaseReference(Define.DATA_COMMON,"emoticons/best2", true);

            Query queryT = ref2.orderByChild("date").limitToLast(200);

            load(queryT, category,maa, false);
        }
        else if (NEW.equals(category)) {
            DatabaseReference ref = AppData.get().getDatabaseReference(Define.DATA_COMMON,"emoticons/free", true);
            Query queryT = ref.orderByChild("date").limitToLast(200);
            load(queryT, category,maa, false);
        }
        else if (ACTION.equals(category)) {
            DatabaseReference ref = AppData.get().getDatabaseReference(Define.DATA_COMMON,"emoticons/action", true);
            Query queryT = ref.orderByChild("date").limitToLast(200);
            load(queryT, category,maa, false);
        }
        else if (DEFAULT.equals(category)) {
            DatabaseReference ref = AppData.get().getDatabaseReference(Define.DATA_COMMON,"emoticons/default", true);
            // No ordering or limit, so every default entry comes back in key order.
            Query query = ref;
            load(query, category,maa, false);
        }
    }

    // isAdd: when nothing is found, seed the user's list from the default emoticons
    private void load(Query query, String mcategory, MainActivity maa, boolean isAdd) {
        // Stored on the instance and read in the callback, so a second load before this one
        // answers changes the filter this one applies.
        this.mcategory = mcategory;
        this.maa = maa;

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An empty node seeds the user's list when isAdd is set; otherwise the current
                // listData is published as it is.
                if (dataSnapshot.getValue() == null) {
                    if (isAdd) {
                        copyData();
                    }
                    else {
                        completeLoad();
                    }
                }
                else {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        // A cached object is reused so an id shares one object across lists; only
                        // its url is refreshed from the snapshot.
                        EmoticonData ed = EmoticonDatabase.get().getData(data.getKey());

                        if (ed == null) {
                            // The key is not part of the value, so name is set from the key after
                            // mapping.
                            ed = data.getValue(EmoticonData.class);
                            ed.name = data.getKey();
                            EmoticonDatabase.get().addData(ed);
                        }
                        else {
                            if (data.hasChild("url")) {
                                ed.url = (String) data.child("url").getValue();
                            }
                        }

                        if (ed == null) continue;
                        if (  ACTION.equals(EmoticonListDatabase.this.mcategory) ) {
                            // Action entries need a stepcount child: a missing one throws
                            // NullPointerException, and a non-numeric one throws
                            // NumberFormatException.
                            ed.stepcount = Integer.parseInt(data.child("stepcount").getValue().toString());
                        }
                        DebugLog.d("Emoticion : " + ed.name + ", " + ed.url);

                        EmoticonDatabase.get().addData(ed);
                        listDataT.add(ed);
                    }

                    // E.g. results a, b, c in ascending date become c, b, a.
                    Collections.reverse(listDataT);
                    if (DEFAULT.equals(EmoticonListDatabase.this.mcategory)) {
                        // Keeps only the names listed in mDefault, in mDefault's order; each entry
                        // is split on ':' and its first part is the name. E.g. mDefault ["x:1",
                        // "y:2"] with listDataT [y, z, x] gives [x, y]; unmatched names are
                        // skipped and a repeated name is added twice.
                        for (int i=0;i<EmoticonListDatabase.this.maa.mDefault.size();i++) {
                            String s = EmoticonListDatabase.this.maa.mDefault.get(i);
                            String[] split = s.split(":");
                            String name = split[0];
                            for(int y=0;y<listDataT.size();y++){
                                if(name.equals(listDataT.get(y).name)){
                                    listData.add(listDataT.get(y));
                                    break;
                                }
                            }
                        }
                    }
                    else if (NEW.equals(EmoticonListDatabase.this.mcategory)) {
                        // Same selection as the default case, driven by mFree.
                        for (int i=0;i<EmoticonListDatabase.this.maa.mFree.size();i++) {
                            String s = EmoticonListDatabase.this.maa.mFree.get(i);
                            String[] split = s.split(":");
                            String name = split[0];
                            for(int y=0;y<listDataT.size();y++){
                                if(name.equals(listDataT.get(y).name)){
                                    listData.add(listDataT.get(y));
                                    break;
                                }
                            }
                        }
                    }
                    else if (BEST.equals(EmoticonListDatabase.this.mcategory)) {
                        // Same selection, driven by mBest2.
                        for (int i=0;i<EmoticonListDatabase.this.maa.mBest2.size();i++) {
                            String s = EmoticonListDatabase.this.maa.mBest2.get(i);
                            String[] split = s.split(":");
                            String name = split[0];
                            for(int y=0;y<listDataT.size();y++){
                                if(name.equals(listDataT.get(y).name)){
                                    listData.add(listDataT.get(y));
                                    break;
                                }
                            }
                        }
                    }
                    else if (ACTION.equals(EmoticonListDatabase.this.mcategory)) {
                        // Same selection, driven by mAction.
                        for (int i=0;i<EmoticonListDatabase.this.maa.mAction.size();i++) {
                            String s = EmoticonListDatabase.this.maa.mAction.get(i);
                            String[] split = s.split(":");
                            String name = split[0];
                            for(int y=0;y<listDataT.size();y++){
                                if(name.equals(listDataT.get(y).name)){
                                    listData.add(listDataT.get(y));
                                    break;
                                }
                            }
                        }
                    }

                    else {
                        // The user's own list keeps every result in reversed order.
                        for (int i=0;i<listDataT.size();i++) {
                            listData.add(listDataT.get(i));
                        }
                    }

                    completeLoad();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read still publishes listData, so observers are not left waiting.
                completeLoad();
            }
        });
    }

    // Copies the default emoticons into the user's own list, then reloads it
    private void copyData() {
        // Reads every default emoticon and builds one type, date and url entry per key.
        AppData.get().getDatabaseReference(Define.DATA_COMMON,"emoticons/default", true).orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    completeLoad();
                }
                else {
                    Map<String, Object> emoticons = new HashMap<>();
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("type", data.child("type").getValue());
                        // Every copied entry gets the server's write time, so they share about the
                        // same date.
                        map.put("date", ServerValue.TIMESTAMP);
                        map.put("url", data.child("url").getValue());
                        emoticons.put(data.getKey(), map);
                    }

                    // Writes all copied entries in one call; an error publishes the current list.
                    AppData.get().setValue("users/" + AppData.get().getUserID() + "/emoticons", emoticons, true, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            if (databaseError != null) {
                                completeLoad();
                            }
                            else {
                                // Reloads the user's list, which now holds the copied entries; if
                                // it still reads empty, copyData runs again.
                                load(MY,maa);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                completeLoad();
            }
        });
    }

    private void completeLoad() {
        // LiveData.setValue must run on the main thread, where Firebase delivers these callbacks
        // by default.
        setValue(listData);
        isLoaded.setValue(true);
    }

}
