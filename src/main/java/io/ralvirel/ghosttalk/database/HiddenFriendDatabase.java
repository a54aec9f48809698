/*
 * Loads /users/<uid>/hiddenFriends much like the friend list, but reads only the entry keys. Each
 * key is resolved to its UserLiveData from UserDatabase, and the id-to-LiveData map is published
 * through liveData. getHiddenFriendList starts a single-value read on its first call. completeLoad
 * publishes the map and then attaches a child listener that adds, renames and removes entries
 * afterwards. Every stored LiveData is watched by userDataObserver, so profile changes republish
 * the whole map. Unlike the friend list, there is no loaded flag and no status.
 */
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
import io.ralvirel.ghosttalk.data.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiddenFriendDatabase extends CommonDatabase {
    /**
     * get() creates this lazily without locking, so it is meant to be called on the main thread.
     */
    private static HiddenFriendDatabase instance;
    public MutableLiveData<Map<String, UserLiveData>> liveData;
    /**
     * Maps a hidden user's id (UserData.getID()) to the shared UserLiveData; addData keeps the
     * first entry for each id.
     */
    public Map<String, UserLiveData> dataMap;
    public Map<String, ValueEventListener> listenerMap;

    @MainThread
    public static HiddenFriendDatabase get(){
        if( instance == null ){
            instance = new HiddenFriendDatabase();
        }
        return instance;
    }

    // 데이터 읽을 수 있도록 리스너 등록
    public LiveData<Map<String, UserLiveData>> getHiddenFriendList(){
        // The first call creates the containers and starts the read. Later calls return the same
        // LiveData without reloading, so no value appears until completeLoad has run.
        if( liveData == null ){
            liveData = new MutableLiveData<>();
            dataMap = new HashMap<>();
            listenerMap = new HashMap<>();

            loadData();
        }

        return liveData;
    }

    private void loadData(){
        // An empty node or a failed read publishes the empty map at once; otherwise the keys go to
        // the list loader.
        AppData.get().getDatabaseReference( "/users/" + AppData.get().getUserData().uid + "/hiddenFriends", true ).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( @NonNull DataSnapshot dataSnapshot) {
                // 등록된 친구 정보가 아무것도 없는 경우
                // 친구 리스트를 반환
                if( dataSnapshot.getValue() == null ){
                    completeLoad();
                }
                else{
                    // Only the keys are kept, so on this first load any nick stored under a hidden
                    // entry is not applied; only onChildChanged reads it.
                    List<String> initList = new ArrayList<>();
                    for(DataSnapshot item : dataSnapshot.getChildren())
                        initList.add(item.getKey());
                    loadData(initList);
                }
            }

            @Override
            public void onCancelled( @NonNull DatabaseError databaseError ) {
                // 읽기 실패했어도 리스트를 반환함
                completeLoad();
            }
        });
    }

    private void loadData(List<String> initList){
        // LoadingTask receives the ids and this listener; its completeLoad callback forwards to
        // the outer completeLoad.
        new LoadingTask<>(
                initList,
                new LoadingTask.LoadingTaskListener<String>(){
                    @Override
                    public void loadData(String target, final LoadingTask.LoadingCompleteListener<String> listener) {
                        final String uid = target;

                        final UserLiveData userLiveData = UserDatabase.get().getUserData(uid);
                        // A user that already has a value is added and reported at once. Otherwise
                        // a one-shot observer removes itself on the first value, adds the user
                        // only when that value is non-null, and reports the id in both cases.
                        if( userLiveData.getValue() != null ){
                            addData(userLiveData);
                            listener.completeLoad(target);
                        }
                        else{
                            userLiveData.observeForever(new Observer<UserData>() {
                                @Override
                                public void onChanged(@Nullable UserData data) {
                                    userLiveData.removeObserver(this);
                                    if( data != null )
                                        addData(userLiveData);
                                    listener.completeLoad(target);
                                }
                            });
                        }
                    }

                    @Override
                    public void completeLoad() {
                        HiddenFriendDatabase.this.completeLoad();
                    }
                }
        ).excute();
    }

    private void completeLoad(){
        // Publishes the map, then attaches the child listener. Its replay of existing children
        // returns early in onChildAdded because those ids are already mapped.
        liveData.setValue( dataMap );

        AppData.get().getDatabaseReference( "/users/" + AppData.get().getUserData().uid + "/hiddenFriends", true ).addChildEventListener( listChangeListener );
    }

    private void refresh(){
        liveData.setValue( dataMap );
    }

    /**
     * Only the nickname is updated, in place on the shared UserData, and posting it wakes
     * userDataObserver, which republishes the map. Unknown ids are ignored.
     */
    private void refreshData(String id, String nickname){
        if( !dataMap.containsKey(id) )
            return;

        UserLiveData item = dataMap.get(id);
        final UserData data = item.getValue();
        data.setFriends(nickname);
        item.postValue( data );
    }

    /**
     * Unlike the friend list, nothing is written into the UserData here; the LiveData is stored
     * and observed only when its id is new.
     */
    private void addData(UserLiveData userLiveData){
        final UserData data = userLiveData.getValue();

        if( data == null )
            return;

        if( dataMap.containsKey(data.getID()) )
            return;

        dataMap.put(data.getID(), userLiveData);
        userLiveData.observeForever( userDataObserver );
        DebugLog.d("add friend : " + data.getName() + ", " + data.getDisplayName());
    }

    /**
     * Clears the nickname, posts it so other observers see it, then detaches userDataObserver and
     * drops the id.
     */
    private void removeData(String id){
        if( !dataMap.containsKey(id) )
            return;

        final UserLiveData item = dataMap.get(id);
        final UserData data = item.getValue();
        data.setFriends( null );
        item.postValue( data );
        item.removeObserver( userDataObserver );
        dataMap.remove(id);
    }


    private ChildEventListener listChangeListener = new ChildEventListener() {
        @Override
        public void onChildAdded( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            final String uid = dataSnapshot.getKey();
            // Known ids return without republishing, and that includes the replay of existing
            // children after completeLoad.
            if( dataMap.containsKey(uid) )
                return;

            final UserLiveData userLiveData = UserDatabase.get().getUserData(uid);
            // A user with no value yet is added after its first non-null value; a null first value
            // drops it without a republish.
            if( userLiveData.getValue() == null ){
                userLiveData.observeForever(new Observer<UserData>() {
                    @Override
                    public void onChanged(@Nullable UserData data) {
                        userLiveData.removeObserver(this);
                        if( data != null ){
                            addData(userLiveData);
                            refresh();
                        }
                    }
                });
            }
            else{
                addData(userLiveData);
                refresh();
            }
        }

        @Override
        public void onChildChanged( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            String uid = dataSnapshot.getKey();
            // A missing nick becomes an empty string, as in FriendDatabase, so the user stays
            // marked as a friend.
            String nickname = "";
            if( dataSnapshot.hasChild("nick") )
                nickname = (String) dataSnapshot.child("nick").getValue();

            refreshData(uid, nickname);
            refresh();
        }

        @Override
        public void onChildRemoved( @NonNull DataSnapshot dataSnapshot) {
            // Unlinks the removed user and republishes the map.
            String uid = dataSnapshot.getKey();

            removeData(uid);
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
     * This single instance is registered on every stored user, which lets removeData detach it by
     * reference.
     */
    private Observer<UserData> userDataObserver = new Observer<UserData>() {
        @Override
        public void onChanged(@Nullable UserData data) {
            refresh();
        }
    };
}
