/*
 * Keeps the signed-in user's friend list from /users/<uid>/friends as a map from friend id to the
 * UserLiveData that UserDatabase returns, and publishes that map through liveData. Loading is a
 * single-value read. Each entry is resolved through UserDatabase, waiting on a one-shot observer
 * when the user has no value yet, and then completeLoad publishes the map, sets isLoaded to true
 * and attaches a child listener for later adds, changes and removals. Every stored UserLiveData is
 * watched by userDataObserver, so any profile change republishes the whole map. initFriendList or
 * getFriendList creates the shared fields and starts the load, and the callbacks and listeners
 * rely on those fields existing.
 */
package io.ralvirel.ghosttalk.database;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FriendDatabase extends CommonDatabase {
    /**
     * get() creates this on its first call without any locking, so it is meant to be called on the
     * main thread, as the annotation says.
     */
    private static FriendDatabase instance;
    /**
     * initFriendList sets this to false first, and completeLoad sets it to true after an empty
     * result, a full load or a failed read alike.
     */
    public MutableLiveData<Boolean> isLoaded;
    /**
     * Every publish sends the same dataMap object, so observers receive the live map and not a
     * copy.
     */
    public MutableLiveData<Map<String, UserLiveData>> liveData;
    /**
     * Maps a friend id (UserData.getID()) to its UserLiveData. addData skips ids that are already
     * present, so each friend is stored once.
     */
    public Map<String, UserLiveData> dataMap;
    public Map<String, ValueEventListener> listenerMap;

    // FriendDatabase.get()를 이용하여 자신의 인스턴스를 제공 받는다.
    @MainThread
    public static FriendDatabase get(){
        if( instance == null ){
            instance = new FriendDatabase();
        }
        return instance;
    }

    // 친구 데이터베이스 정보를 최초로 읽어온다.
    // 읽기가 끝나면 친구 목록 변화를 수신하기 위한 리스너도 등록한다.
    public MutableLiveData<Boolean> initFriendList(){
        // Replaces every field with a new object, so observers of LiveData from an earlier call
        // get no further updates. isLoaded starts at false so callers can wait for the true value
        // that completeLoad sets.
        isLoaded = new MutableLiveData<>();
        isLoaded.setValue(false);
        liveData = new MutableLiveData<>();
        dataMap = new HashMap<>();
        listenerMap = new HashMap<>();

        loadData();

        return isLoaded;
    }

    // 데이터 읽을 수 있도록 리스너 등록
    public LiveData<Map<String, UserLiveData>> getFriendList(){
        // The lazy path creates isLoaded too, as completeLoad sets it when loading finishes.
        if( liveData == null ){
            isLoaded = new MutableLiveData<>();
            liveData = new MutableLiveData<>();
            dataMap = new HashMap<>();
            listenerMap = new HashMap<>();

            loadData();
        }

        // Later calls return the same LiveData without reloading. After the first call it holds no
        // value until completeLoad runs.
        return liveData;
    }

    /**
     * Collects the non-empty phone numbers of friends whose UserData currently has a value, in
     * HashMap order and without removing duplicates. Before any load has created dataMap, it
     * returns an empty list.
     */
    public List<String> getFriendsPhoneNumberList(){
        List<String> list = new ArrayList<>();
        if( dataMap == null )
            return list;
        Iterator<String> it = dataMap.keySet().iterator();
        while( it.hasNext() ){
            UserData data = dataMap.get(it.next()).getValue();
            if( data == null )
                continue;
            String phoneNumber = data.getPhoneNumber();
            if( TextUtils.isEmpty(phoneNumber) )
                continue;

            list.add(phoneNumber);
        }

        return list;
    }

    // 저장된 친구 데이터베이스를 읽는다.
    private void loadData(){
        // Reads the friends node once. An empty node (getValue() null) or a failed read goes
        // straight to completeLoad with an empty map; otherwise each child snapshot, one per
        // friend id, goes to the list loader.
        AppData.get().getDatabaseReference( "/users/" + AppData.get().getUserData().uid + "/friends", true ).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( @NonNull DataSnapshot dataSnapshot) {
                // 등록된 친구 정보가 아무것도 없는 경우
                // 친구 리스트를 반환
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
                // 읽기 실패했어도 리스트를 반환함
                completeLoad();
            }
        });
    }

    // 친구를 읽은 후, 리스트에 등록시킨다.
    private void loadData(List<DataSnapshot> initList){
        // LoadingTask receives the snapshots and this listener; its completeLoad callback forwards
        // to the outer completeLoad, which publishes the map.
        new LoadingTask<>(
                initList,
                new LoadingTask.LoadingTaskListener<DataSnapshot>(){
                    @Override
                    public void loadData(DataSnapshot target, final LoadingTask.LoadingCompleteListener<DataSnapshot> listener) {
                        // The entry key is the friend's user id. A missing nick becomes "" and a
                        // missing status becomes "friend", so an entry holding only nick "Bo"
                        // yields nick "Bo" and status "friend".
                        String uid = target.getKey();
                        final String status;
                        final String nick;

                        if( target.hasChild("nick") )
                            nick = (String) target.child("nick").getValue();
                        else
                            nick = "";

                        if( target.hasChild("status") )
                            status = (String) target.child("status").getValue();
                        else
                            status = "friend";

                        final UserLiveData userLiveData = UserDatabase.get().getUserData(uid);
                        // When UserDatabase already has the user, the entry is added and reported
                        // at once. Otherwise a one-shot observer waits for the first value, adds
                        // the user only if that value is non-null, and reports the item in both
                        // cases.
                        if( userLiveData.getValue() != null ){
                            addData(userLiveData, nick, status);
                            listener.completeLoad(target);
                        }
                        else{
                            userLiveData.observeForever(new Observer<UserData>() {
                                @Override
                                public void onChanged(@Nullable UserData data) {
                                    // Removing itself first stops this observer from running again
                                    // on later updates to the same user; once addData has
                                    // registered userDataObserver, that observer handles those
                                    // updates.
                                    userLiveData.removeObserver(this);
                                    if( data != null )
                                        addData(userLiveData, nick, status);
                                    listener.completeLoad(target);
                                }
                            });
                        }
                    }

                    @Override
                    public void completeLoad() {
                        FriendDatabase.this.completeLoad();
                    }
                }
        ).excute();
    }

    // 리스트를 전부 불러온 이후에 최신 리스트를 반환하고 이벤트 리스너를 추가한다.
    private void completeLoad(){
        // Publishes the map and sets isLoaded only after the initial read, then attaches
        // listChangeListener to the same path. Attaching replays the existing children as
        // onChildAdded calls, and those calls reach the dataMap.containsKey branch, which only
        // refreshes nick and status.
        liveData.setValue( dataMap );
        isLoaded.setValue( true );

        AppData.get().getDatabaseReference( "/users/" + AppData.get().getUserData().uid + "/friends", true ).addChildEventListener( listChangeListener );
    }

    // 현재 친구 목록을 다시 알린다.
    private void refresh(){
        // setValue notifies observers even though the map reference has not changed, which is how
        // in-place edits to dataMap reach the UI.
        liveData.setValue( dataMap );
    }

    /**
     * Edits nick and status in place on the shared UserData and posts it, so every observer of
     * that user sees the change, including userDataObserver, which republishes the map. Ids that
     * are not in the map are ignored.
     */
    private void refreshData(String id, String nickname, String status){
        if( !dataMap.containsKey(id) )
            return;

        UserLiveData item = dataMap.get(id);
        final UserData data = item.getValue();
        data.setFriends( nickname );
        data.status = status;
        item.postValue( data );
    }

    /**
     * Writes nick and status into the UserData even when the id is already present, so a repeated
     * add acts as an update. Only the first add stores the LiveData and registers
     * userDataObserver, which keeps one observer per friend.
     */
    private void addData(UserLiveData userLiveData, String nickname, String status){
        final UserData data = userLiveData.getValue();

        if( data == null )
            return;
        
        data.setFriends( nickname );
        data.status = status;
        if( dataMap.containsKey(data.getID()) ){
            return;
        }
        dataMap.put(data.getID(), userLiveData);
        userLiveData.observeForever( userDataObserver );
        DebugLog.d("add friend : " + data.getName() + ", " + data.getDisplayName());
    }

    /**
     * Clears the nickname through setFriends(null) and posts the change so other observers of that
     * user see it, then detaches userDataObserver before dropping the id.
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

    /*  친구 목록의 추가 / 변경 / 삭제를 수신한다. */
    private ChildEventListener listChangeListener = new ChildEventListener() {
        @Override
        public void onChildAdded( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            final String uid = dataSnapshot.getKey();
            String nickname;
            String status;

            if( dataSnapshot.hasChild("nick") )
                nickname = (String) dataSnapshot.child("nick").getValue();
            else
                nickname = "";

            if( dataSnapshot.hasChild("status") )
                status = (String) dataSnapshot.child("status").getValue();
            else
                status = "friend";

            // 새로 추가된 값이 이전에 불러온 리스트에 존재하는 경우 정보만 갱신한다.
            if( dataMap.containsKey(uid) ){
                refreshData(uid, nickname, status);
                return;
            }

            // These are copied into final variables because the anonymous observer below captures
            // them.
            final String nick = nickname;
            final String st = status;
            final UserLiveData userLiveData = UserDatabase.get().getUserData(uid);
            // Unlike the initial load, a user whose first value is null is dropped here without
            // republishing the map.
            if( userLiveData.getValue() == null ){
                userLiveData.observeForever(new Observer<UserData>() {
                    @Override
                    public void onChanged(@Nullable UserData data) {
                        userLiveData.removeObserver(this);
                        if( data != null ){
                            addData(userLiveData, nick, st);
                            refresh();
                        }
                    }
                });
            }
            else{
                addData(userLiveData, nick, st);
                refresh();
            }
        }

        @Override
        public void onChildChanged( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            // Only friends already in the map are updated; a change for an unknown id is ignored,
            // but the map is still republished.
            String uid = dataSnapshot.getKey();
            String nickname = "";
            String status;

            if( dataSnapshot.hasChild("nick") )
                nickname = (String) dataSnapshot.child("nick").getValue();

            if( dataSnapshot.hasChild("status") )
                status = (String) dataSnapshot.child("status").getValue();
            else
                status = "friend";

            refreshData(uid, nickname, status);
            refresh();
        }

        @Override
        public void onChildRemoved( @NonNull DataSnapshot dataSnapshot) {
            // Unlinks the removed friend and republishes the smaller map.
            String uid = dataSnapshot.getKey();

            removeData(uid);
            refresh();
        }

        // Order is not tracked, because the map is keyed by id.
        @Override
        public void onChildMoved( @NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        }

        @Override
        public void onCancelled( @NonNull DatabaseError databaseError) {

        }
    };

    // 친구의 사용자 정보가 변경되면 목록을 다시 알린다.
    private Observer<UserData> userDataObserver = new Observer<UserData>() {
        @Override
        public void onChanged(@Nullable UserData data) {
            refresh();
        }
    };

    /*
     * 해당 친구의 friends/status 정보를 변경해서 차단 / 차단해제 등의 상태를 바꾼다.
     * 성공하면 전달한 상태를 반영한 userData 를 돌려준다.
     */
    public void changeState(final UserData userData, final String state, final DatabaseManager.DatabaseTaskListener listener ){
        // Writes only the status child of this friend's entry through updateChildren, leaving nick
        // untouched. On success it sets userData.status before calling the listener, and
        // listChangeListener also receives the change and updates the stored copy. The listener
        // may be null.
        AppData.get().getDatabaseReference( "/users/" + AppData.get().getUserData().uid + "/friends/" + userData.uid, true )
                .updateChildren(StringUtil.toMap("status", state),
                        new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete( @Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                if( databaseError != null ){
                                    if( listener != null ){
                                        listener.onError(databaseError.getMessage());
                                    }
                                }
                                else{
                                    userData.status = state;
                                    if( listener != null ){
                                        listener.onComplete(userData);
                                    }
                                }
                            }
                        });
    }
}
