/*
 * Holds one user's profile as LiveData and keeps it in step with /users/<uid>/meta. Created from a
 * uid, it looks the user up in the signed-in user's friends, then hiddenFriends, to get a nick,
 * then reads the profile meta and publishes it; created from ready data, it publishes at once.
 * After a non-null value is published, userEventListener loads each profile change into the
 * current object and re-publishes it.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.data.UserData;

public class UserLiveData extends MutableLiveData<UserData> {
    /**
     * Attached only once a non-null value exists, since it loads into getValue().
     */
    private ValueEventListener userEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                getValue().load(dataSnapshot.getValue(UserData.Meta.class));
                refreshData();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    public UserLiveData(UserData userData) {
        setValue(userData);
        completeLoad(userData);
    }

    public UserLiveData(String uid) {
        loadData(uid);
    }

    @Override
    protected void onActive() {
        super.onActive();

        // Before the load completes there is no id to listen on; completeLoad attaches the
        // listener later.
        if (getValue() == null) {
            return;
        }

        // Removing then adding keeps one registration when the LiveData becomes active after
        // completeLoad has already attached the listener.
        AppData.get().getDatabaseReference("/users/" + getValue().getID() + "/meta", true).removeEventListener(userEventListener);
        AppData.get().getDatabaseReference("/users/" + getValue().getID() + "/meta", true).addValueEventListener(userEventListener);
    }

    @Override
    protected void onInactive() {
        super.onInactive();

        if (getValue() == null) {
            return;
        }

        AppData.get().getDatabaseReference("/users/" + getValue().getID() + "/meta", true).removeEventListener(userEventListener);
    }

    public void loadData(String uid) {
        loadFriend(uid);
    }

    public void loadFriend(final String uid) {
        // A friend entry provides the nick; a missing or unreadable entry falls through to
        // hiddenFriends.
        DatabaseReference ref = AppData.get().getDatabaseReference("/users/" + AppData.get().getUserID() + "/friends/" + uid, true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    String nick = (String) dataSnapshot.child("nick").getValue();
                    loadUserData(uid, true, nick);
                    return;
                }

                loadHiddenFriend(uid);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                loadHiddenFriend(uid);
            }
        });
    }

    public void loadHiddenFriend(final String uid) {
        DatabaseReference ref = AppData.get().getDatabaseReference("/users/" + AppData.get().getUserID() + "/hiddenFriends/" + uid, true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    String nick = (String) dataSnapshot.child("nick").getValue();
                    // Hidden friends are treated as friends too and keep their nick.
                    loadUserData(uid, true, nick);
                    return;
                }

                // Neither list has the user, so the profile loads without a nick.
                loadUserData(uid, false, "");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                loadUserData(uid, false, "");
            }
        });
    }

    public void loadUserData(final String uid, final boolean isFriend, final String nick) {
        DatabaseReference ref = AppData.get().getDatabaseReference("/users/" + uid + "/meta", true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    UserData userData = new UserData();
                    userData.uid = uid;
                    if (isFriend) {
                        userData.setFriends(nick);
                    }
                    userData.load(dataSnapshot.getValue(UserData.Meta.class));
                    completeLoad(userData);
                    return;
                }

                // A missing or unreadable profile publishes null, which the thread loaders treat
                // as a member to skip.
                completeLoad(null);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                completeLoad(null);
            }
        });
    }

    private void completeLoad(UserData userData) {
        setValue(userData);

        if (userData != null) {
            // Only a loaded user gets the lasting meta listener.
            DatabaseReference ref = AppData.get().getDatabaseReference("/users/" + userData.getID() + "/meta", true);
            ref.addValueEventListener(userEventListener);
        }
    }

    private void refreshData() {
        setValue(getValue());
    }
}
