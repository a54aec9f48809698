/*
 * Keeps a private chat thread at /threads/<uid> live, adding its last message and member list to
 * the base meta loading. Loading is a chain of one-shot reads: once the meta arrives,
 * completeMetaLoad reads lastMessage, then the member ids under meta/users, then each member's
 * UserLiveData one at a time, and completeLoad then publishes the value and attaches the lasting
 * listeners. A failed or empty read at any step still moves the chain on. While active, listeners
 * on lastMessage and meta/users and an observer on each member push updates, and they are detached
 * when it goes inactive.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.ChatUserData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.PrivateThreadData;
import io.ralvirel.ghosttalk.data.UserData;

import java.util.ArrayList;
import java.util.List;

public class PrivateThreadLiveData extends ThreadLiveData<PrivateThreadData> {
    /**
     * Held so the same listener can be detached in removeObserver; null means none is attached,
     * which also lets addLastMessageObserver attach one.
     */
    private ValueEventListener lastMessageChangeListener = null;

    public PrivateThreadLiveData(PrivateThreadData threadData) {
        super(threadData);
    }

    @Override
    public String getPath(PrivateThreadData threadData) {
        return "/threads/" + threadData.uid;
    }

    @Override
    protected void addObserver() {
        // The base class attaches the meta listener first; the steps below add what a private
        // thread needs on top.
        super.addObserver();

        PrivateThreadData threadData = getValue();
        if (threadData == null) {
            return;
        }

        // Both calls return early when their listener already exists, so repeated activation does
        // not stack Firebase listeners.
        addLastMessageObserver();
        addUserChangeObserver();

        for(ChatUserData chatUser : threadData.users.values()) {
            UserLiveData userLiveData = UserDatabase.get().getUserData(chatUser.getID());
            // Removing before adding keeps a single registration of the shared observer for each
            // member.
            userLiveData.removeObserver(userDataObserver);
            userLiveData.observeForever(userDataObserver);
        }
    }

    @Override
    protected void removeObserver() {
        super.removeObserver();

        PrivateThreadData threadData = getValue();
        if (threadData == null) {
            return;
        }

        // Listeners are removed through the same paths they were added on, and the fields are
        // reset to null so the next activation can attach fresh ones.
        String path = getPath(threadData);
        if (lastMessageChangeListener != null) {
            AppData.get().getDatabaseReference(path + "/lastMessage", false).removeEventListener(lastMessageChangeListener);
            lastMessageChangeListener = null;
        }

        if (userChangeListener != null) {
            AppData.get().getDatabaseReference(path + "/meta/users", false).removeEventListener(userChangeListener);
            userChangeListener = null;
        }

        // Only members currently in the map are detached here; removeChatUser detaches members as
        // they leave.
        for(ChatUserData chatUser : threadData.users.values()) {
            UserDatabase.get().getUserData(chatUser.getID()).removeObserver(userDataObserver);
        }

    }

    @Override
    protected void completeMetaLoad(PrivateThreadData threadData) {
        // The meta load is the first link; from here the chain continues with the last message.
        loadLastMessage(threadData);
    }

    private void loadLastMessage(PrivateThreadData threadData) {
        DatabaseReference ref = AppData.get().getDatabaseReference(getPath(threadData) + "/lastMessage", true);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // An empty snapshot leaves lastMessage as it was and moves straight on to the
                // members.
                if (snapshot == null || snapshot.getValue() == null) {
                    loadUserData(threadData);
                    return;
                }

                // Only the meta part of the message is read and stored here.
                threadData.lastMessage = new MessageData("", snapshot.getValue(MessageData.Meta.class));
                loadUserData(threadData);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                loadUserData(threadData);
            }
        });
    }

    private void loadUserData(PrivateThreadData threadData) {
        DatabaseReference ref = AppData.get().getDatabaseReference(getPath(threadData) + "/meta/users", true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The map is refilled from the member records, with each record's key copied into
                // its uid.
                threadData.users.clear();

                List<ChatUserData> list = new ArrayList<>();
                for(DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
                    String uid = userSnapshot.getKey();
                    ChatUserData chatUser = userSnapshot.getValue(ChatUserData.class);
                    chatUser.uid = uid;
                    list.add(chatUser);

                    if (threadData.users.size() > 4) {
                        break;
                    }
                }

                // Members are resolved one at a time in loadUserDatas before the load completes.
                loadUserDatas(threadData, list);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A failed read still finishes the load, without the members.
                completeLoad(threadData);
            }
        });
    }

    // Loads the users one after another, then completes the thread load
    private void loadUserDatas(PrivateThreadData threadData, List<ChatUserData> list) {
        // The list is consumed from the front; an empty list, including one with no members at
        // all, ends the chain in completeLoad.
        if (list.size() == 0) {
            completeLoad(threadData);
            return;
        }

        ChatUserData chatUserData = list.get(0);
        list.remove(0);

        // Example with two members where only the first is cached: the first is added and the
        // method recurses at once; for the second it waits for that UserLiveData's first value,
        // then recurses to the empty list and completes.
        UserLiveData userLiveData = UserDatabase.get().getUserData(chatUserData.uid);
        if (userLiveData.getValue() == null) {
            // The one-shot observer fires when UserLiveData publishes its load result; a null
            // result skips the member but still continues the chain.
            userLiveData.observeForever(new Observer<UserData>() {
                @Override
                public void onChanged(@Nullable UserData userData) {
                    if (userData != null) {
                        addChatUser(threadData, chatUserData, userLiveData);
                    }
                    // Removing itself before recursing keeps this waiter from running again on
                    // later user updates.
                    userLiveData.removeObserver(this);
                    loadUserDatas(threadData, list);
                }
            });
        }
        else {
            addChatUser(threadData, chatUserData, userLiveData);
            loadUserDatas(threadData, list);
        }
    }

    @Override
    protected void completeLoad(PrivateThreadData threadData) {
        // super publishes the value and attaches the base meta listener; the listeners below start
        // only after members are filled, so their updates land on a complete thread.
        super.completeLoad(threadData);

        if (threadData != null) {
            addLastMessageObserver();
            addUserChangeObserver();
        }
    }

    private void addLastMessageObserver() {
        PrivateThreadData threadData = getValue();
        if (threadData == null) {
            return;
        }

        // Guards against a second registration, since addObserver and completeLoad both call this.
        if (lastMessageChangeListener != null) {
            return;
        }

        lastMessageChangeListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot == null) {
                    return;
                }

                PrivateThreadData threadData = getValue();
                if (dataSnapshot.getValue() == null) {
                    return;
                }

                MessageData lastMessage = new MessageData("", dataSnapshot.getValue(MessageData.Meta.class));
                // A change is recognised by the message date alone: with a stored time of 1000 and
                // an incoming 1000 nothing is published, while 1500 replaces lastMessage and
                // notifies observers. A different payload at the same time is not published.
                if (threadData.lastMessage == null || threadData.lastMessage.getDate().getTime() != lastMessage.getDate().getTime()) {
                    if (threadData.lastMessage != null) {
                        DebugLog.d("Thread changed : " + this + ", " + threadData.lastMessage.getDate().getTime() + ", " + lastMessage.getDate().getTime() + ", " + threadData.lastMessage.meta.payload + ", " + lastMessage.meta.payload);
                    }
                    threadData.lastMessage = lastMessage;
                    setValue(threadData);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        AppData.get().getDatabaseReference(getPath(threadData) + "/lastMessage", true).addValueEventListener(lastMessageChangeListener);
    }
}
