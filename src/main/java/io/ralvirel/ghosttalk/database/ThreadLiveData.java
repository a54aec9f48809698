/*
 * Base LiveData for a chat thread whose subclasses supply the database path through getPath. A
 * thread with a uid is loaded from its meta node, after which completeMetaLoad lets a subclass
 * continue, and completeLoad publishes the value and starts a lasting meta listener; a thread
 * without a uid is published as given. Meta updates are mirrored into metaLiveData, and member
 * records under meta/users are tracked by a child listener that adds, updates and removes
 * ChatUserData entries, re-publishing the thread after each change.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import io.ralvirel.ghosttalk.data.ChatUserData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;

public class ThreadLiveData<T extends ThreadData> extends MutableLiveData<T> {
    /**
     * One shared instance, so the exact listener can be added and removed on the meta path; it
     * copies each new meta into the current value and into metaLiveData without re-publishing the
     * thread itself.
     */
    private ValueEventListener metaChangeListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot == null) {
                return;
            }

            T threadData = getValue();
            if (threadData == null) {
                return;
            }

            ThreadData.Meta threadMeta = dataSnapshot.getValue(ThreadData.Meta.class);
            if (threadMeta != null) {
                threadData.setMeta(threadMeta);
                metaLiveData.setValue(threadData.meta);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    /**
     * Shared by every member's UserLiveData; any member's profile change re-publishes the whole
     * thread.
     */
    protected Observer<UserData> userDataObserver = new Observer<UserData>() {
        @Override
        public void onChanged(@Nullable UserData userData) {
            refresh();
        }
    };

    /**
     * Null until addUserChangeObserver runs; subclasses reset it to null when they detach it.
     */
    protected ChildEventListener userChangeListener = null;

    /**
     * Receives the meta on first load and on each later change, so views can watch the meta alone.
     */
    public MutableLiveData<ThreadData.Meta> metaLiveData = new MutableLiveData<>();

    public ThreadLiveData(T threadData) {
        // With no uid there is no path to read, so the thread is published as it stands.
        if (!StringUtil.isEmpty(threadData.uid)) {
            loadData(threadData);
        }
        else
        {
            setValue(threadData);
        }
    }

    @Override
    protected void onActive() {
        super.onActive();
        // LiveData calls this when the first active observer arrives.
        addObserver();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        removeObserver();
    }

    public String getPath()
    {
        T threadData = getValue();
        if (threadData == null) {
            // Before a value is published there is no path.
            return "";
        }

        return getPath(threadData);
    }

    public String getPath(T threadData)
    {
        // Subclasses override this to give the thread's node; the base has no path of its own.
        return "";
    }

    protected void addObserver() {
        // Detaching first keeps a single registration of metaChangeListener when the LiveData
        // becomes active again.
        removeObserver();

        T threadData = getValue();
        if (threadData == null) {
            return;
        }

        String path = getPath(threadData);
        AppData.get().getDatabaseReference(path + "/meta", false).addValueEventListener(metaChangeListener);
    }

    protected void removeObserver() {
        T threadData = getValue();
        if (threadData == null) {
            return;
        }

        String path = getPath(threadData);
        AppData.get().getDatabaseReference(path + "/meta", false).removeEventListener(metaChangeListener);
    }

    public void loadData(T threadData) {
        loadMetaData(threadData);
    }

    protected void loadMetaData(T threadData) {
        DatabaseReference ref = AppData.get().getDatabaseReference(getPath(threadData) + "/meta", true);
        // A lasting listener rather than a single read: if the meta node is still empty it keeps
        // waiting, and it removes itself once a meta arrives.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    ThreadData.Meta meta = dataSnapshot.getValue(ThreadData.Meta.class);
                    if (meta != null) {
                        threadData.setMeta(meta);
                        metaLiveData.setValue(threadData.meta);
                        // Keep listening only until the meta data has arrived
                        ref.removeEventListener(this);
                    } else {
                        DebugLog.d("loadMetaData is null");
                    }
                } else {
                    DebugLog.d("loadMetaData is null");
                }

                // Runs on every delivery, both empty ones and the one that carries the meta, so a
                // subclass chain can start more than once if the meta appears late.
                completeMetaLoad(threadData);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read still lets the subclass finish loading with whatever it has.
                completeMetaLoad(threadData);
            }
        });
    }

    protected void completeMetaLoad(T threadData) {
    }

    protected void completeLoad(T threadData) {
        setValue(threadData);
        if (threadData != null) {
            // From here on metaChangeListener keeps the meta current.
            AppData.get().getDatabaseReference(getPath(threadData) + "/meta", true).addValueEventListener(metaChangeListener);
        }
    }

    protected void addChatUser(ThreadData threadData, ChatUserData chatUser, UserLiveData userLiveData) {
        // The member takes the current user value; later profile changes reach the thread through
        // userDataObserver calling refresh.
        chatUser.userData = userLiveData.getValue();
        threadData.users.put(chatUser.getID(), chatUser);
        userLiveData.observeForever(userDataObserver);
    }

    protected void removeChatUser(String uid) {
        T threadData = getValue();
        // Expects a published value; a uid that is not in the map is ignored.
        if (!threadData.users.containsKey(uid)) {
            return;
        }

        threadData.users.remove(uid);
        UserDatabase.get().getUserData(uid).removeObserver(userDataObserver);
    }

    protected void refresh() {
        // Setting the same object again notifies observers after in-place edits to the thread.
        setValue(getValue());
    }

    protected void addUserChangeObserver() {
        T threadData = getValue();
        if (threadData == null) {
            return;
        }

        // Only one child listener per LiveData; a subclass must null the field to allow a new one.
        if (userChangeListener != null) {
            return;
        }

        userChangeListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot == null) {
                    return;
                }

                T threadData = getValue();
                String uid = dataSnapshot.getKey();
                if (threadData.users.containsKey(uid)) {
                    return;
                }

                ChatUserData chatUserData = dataSnapshot.getValue(ChatUserData.class);
                chatUserData.uid = uid;
                UserLiveData userLiveData = UserDatabase.get().getUserData(uid);
                // If the profile is not loaded yet, the member is added only once its first value
                // arrives, and not at all if that value is null.
                if (userLiveData.getValue() == null) {
                    userLiveData.observeForever(new Observer<UserData>() {
                        @Override
                        public void onChanged(@Nullable UserData userData) {
                            userLiveData.removeObserver(this);

                            if (userData != null) {
                                addChatUser(threadData, chatUserData, userLiveData);
                                refresh();
                            }
                        }
                    });
                }
                else {
                    addChatUser(threadData, chatUserData, userLiveData);
                    refresh();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                T threadData = getValue();
                String uid = dataSnapshot.getKey();
                if (!threadData.users.containsKey(uid)) {
                    return;
                }

                // Only the status field is copied from a changed record; other fields keep their
                // loaded values.
                threadData.users.get(uid).status = (String) dataSnapshot.child("status").getValue();
                refresh();
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                T threadData = getValue();
                String uid = dataSnapshot.getKey();
                // removeChatUser also drops this thread's observer from that user.
                removeChatUser(uid);
                refresh();
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        String path = getPath(threadData);
        AppData.get().getDatabaseReference(path + "/meta/users", true).addChildEventListener(userChangeListener);
    }
}
