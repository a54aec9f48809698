package io.ralvirel.ghosttalk.database;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.PrivateThreadData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that keeps the signed-in user's chat rooms at /users/{uid}/threads as a map from
 * thread ID to PrivateThreadLiveData. The published map holds only rooms that have finished
 * loading, and it is published again whenever the list or any room changes.
 */
public class PrivateThreadDatabase extends CommonDatabase {
    /**
     * One shared instance, created lazily without locking, so get is called only on the main
     * thread.
     */
    private static PrivateThreadDatabase instance;
    public MutableLiveData<Boolean> isLoaded;
    public MutableLiveData<Map<String, ThreadLiveData>> liveData;
    public Map<String, ThreadLiveData> dataMap;

    @MainThread
    public static PrivateThreadDatabase get(){
        if( instance == null ){
            instance = new PrivateThreadDatabase();
        }
        return instance;
    }

    // Reads the room list from the start; the list's change listener is added once loading ends.
    public MutableLiveData<Boolean> initThreadList(){
        // Each call replaces isLoaded, liveData and dataMap, so observers of the earlier LiveData
        // objects get no further values.
        isLoaded = new MutableLiveData<>();
        isLoaded.setValue(false);
        liveData = new MutableLiveData<>();
        dataMap = new HashMap<>();

        loadData();

        return isLoaded;
    }

    // The list loads by itself on first use.
    public LiveData<Map<String, ThreadLiveData>> getThreadList(){
        // A null liveData means initThreadList has not run yet.
        if( liveData == null ){
            initThreadList();
        }

        return liveData;
    }

    /**
     * Returns the room already known for threadData.uid, or starts following a new one.
     */
    public ThreadLiveData addThread(PrivateThreadData threadData){
        // Makes sure dataMap exists before the lookup. A known thread ID returns the same object,
        // so each room has one ThreadLiveData.
        getThreadList();

        if( dataMap.containsKey(threadData.uid) ){
            return dataMap.get(threadData.uid);
        }

        PrivateThreadLiveData threadLiveData = new PrivateThreadLiveData(threadData);
        addData(threadData.uid, threadLiveData);
        return threadLiveData;
    }

    private String getPath(){
        // Needs a signed-in user, because the uid is read from the user data.
        return "/users/" + AppData.get().getUserData().uid + "/threads";
    }

    private void loadData(){
        AppData.get().getDatabaseReference( getPath(), true ).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( @NonNull DataSnapshot dataSnapshot) {
                // A user with no rooms finishes at once with an empty map.
                if( dataSnapshot.getValue() == null ){
                    completeLoad();
                }
                else{
                    List<DataSnapshot> initList = new ArrayList<>();
                    for(DataSnapshot item : dataSnapshot.getChildren())
                        initList.add(item);
                    loadData(initList);
                }
            }

            @Override
            public void onCancelled( @NonNull DatabaseError databaseError ) {
                // A failed read still ends loading, so whoever waits on isLoaded is not left
                // waiting, and the change listener is still attached.
                completeLoad();
            }
        });
    }

    // Each room is followed and waited for until its first value, one after another.
    private void loadData(List<DataSnapshot> initList){
        new LoadingTask<>(
                initList,
                new LoadingTask.LoadingTaskListener<DataSnapshot>(){
                    @Override
                    public void loadData(DataSnapshot target, final LoadingTask.LoadingCompleteListener<DataSnapshot> listener) {
                        // The room is registered, with threadObserver, before its value arrives;
                        // refresh leaves it out until then.
                        final ThreadLiveData threadLiveData = addThread(makeThreadData(target));
                        if( threadLiveData.getValue() != null ){
                            listener.completeLoad(target);
                        }
                        else{
                            threadLiveData.observeForever(new Observer<PrivateThreadData>() {
                                @Override
                                public void onChanged(@Nullable PrivateThreadData data) {
                                    // One-shot: it is removed on the first value, so later changes
                                    // to the room do not complete it again.
                                    threadLiveData.removeObserver(this);
                                    listener.completeLoad(target);
                                }
                            });
                        }
                    }

                    @Override
                    public void completeLoad() {
                        // Runs once every room has had its first value.
                        PrivateThreadDatabase.this.completeLoad();
                    }
                }
        ).excute();
    }

    private void completeLoad(){
        // The map is published before isLoaded turns true, so code reacting to isLoaded finds the
        // rooms already there.
        refresh();
        isLoaded.setValue( true );

        // Removing first keeps a second initThreadList from leaving two listeners.
        AppData.get().getDatabaseReference( getPath(), true ).removeEventListener( listChangeListener );
        AppData.get().getDatabaseReference( getPath(), true ).addChildEventListener( listChangeListener );
    }

    // The user's own entry of a room: the thread ID is the key.
    private PrivateThreadData makeThreadData(DataSnapshot dataSnapshot){
        PrivateThreadData threadData = dataSnapshot.getValue(PrivateThreadData.class);
        // The key wins over any uid stored in the value.
        threadData.uid = dataSnapshot.getKey();
        return threadData;
    }

    // Publishes the rooms that have a value.
    private void refresh(){
        Map<String, ThreadLiveData> map = new HashMap<>();
        for( Map.Entry<String, ThreadLiveData> entry : dataMap.entrySet() ){
            // Rooms still waiting for their first value are left out.
            if( entry.getValue().getValue() != null )
                map.put(entry.getKey(), entry.getValue());
        }
        // A copy is published, so later changes to dataMap do not show in a map that observers
        // already hold.
        liveData.setValue( map );
    }

    private void addData(String id, ThreadLiveData threadLiveData){
        // Callers check containsKey first. Putting an id that is already present would leave the
        // old room's observer attached.
        dataMap.put(id, threadLiveData);
        // Any change of the room (meta, last message, members) republishes the list.
        threadLiveData.observeForever( threadObserver );
    }

    private void removeData(String id){
        if( !dataMap.containsKey(id) )
            return;

        // The observer is detached before the entry is dropped, so the removed room no longer
        // republishes the list.
        dataMap.get(id).removeObserver( threadObserver );
        dataMap.remove(id);
    }

    // The user's own fields of a room (unread count, status, theme, ...) are copied onto the room.
    private void refreshData(DataSnapshot dataSnapshot){
        ThreadLiveData threadLiveData = dataMap.get(dataSnapshot.getKey());
        // Unknown rooms and rooms still loading are skipped; their first value carries these
        // fields anyway.
        if( threadLiveData == null || threadLiveData.getValue() == null )
            return;

        // Rooms in dataMap are created by addThread as PrivateThreadLiveData.
        PrivateThreadData data = (PrivateThreadData) threadLiveData.getValue();
        PrivateThreadData changed = makeThreadData(dataSnapshot);
        data.unreadCount = changed.unreadCount;
        data.status = changed.status;
        data.blocked = changed.blocked;
        data.joinTime = changed.joinTime;
        data.talkWith = changed.talkWith;
        data.invitedBy = changed.invitedBy;
        data.themeID = changed.themeID;
        // setValue reaches threadObserver, which republishes the list.
        threadLiveData.setValue( data );
    }

    private ChildEventListener listChangeListener = new ChildEventListener() {
        @Override
        public void onChildAdded( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            // Rooms already loaded are replayed here first; only their own fields are refreshed.
            if( dataMap.containsKey(dataSnapshot.getKey()) ){
                refreshData(dataSnapshot);
                return;
            }

            DebugLog.d("add thread : " + dataSnapshot.getKey());
            addThread(makeThreadData(dataSnapshot));
        }

        @Override
        public void onChildChanged( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            refreshData(dataSnapshot);
        }

        @Override
        public void onChildRemoved( @NonNull DataSnapshot dataSnapshot) {
            // Dropping the room also drops its observer, so the list is republished here.
            removeData(dataSnapshot.getKey());
            refresh();
        }

        @Override
        public void onChildMoved( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        }

        @Override
        public void onCancelled( @NonNull DatabaseError databaseError) {

        }
    };

    /**
     * A single shared instance, so removeObserver in removeData finds the same object.
     */
    private Observer<PrivateThreadData> threadObserver = new Observer<PrivateThreadData>() {
        @Override
        public void onChanged(@Nullable PrivateThreadData data) {
            refresh();
        }
    };
}
