package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.data.IssueData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;

/**
 * LiveData for one issue at "<path><uid>" ("/issues/" or "/paidIssues/"): follows its meta while
 * observed, keeps its creator's user data, counts views and reads the signed-in user's vote at
 * "/users/<me>/issueVotes/<uid>".
 */
public class IssueLiveData extends MutableLiveData<IssueData> {
    /**
     * Must end with "/", as the uid is appended directly.
     */
    private String path;

    public UserLiveData userLiveData;

    private ValueEventListener issueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // Without a current value there is nothing to merge into, so updates after a removal
            // are ignored.
            IssueData issueData = getValue();
            if (issueData == null) {
                return;
            }

            // A removed issue publishes null, which IssueDatabase drops from its list.
            if (dataSnapshot.getValue() == null) {
                setValue(null);
                return;
            }

            // Only the meta is replaced; creator and vote on the same IssueData are kept.
            issueData.meta = dataSnapshot.getValue(IssueData.Meta.class);
            setValue(issueData);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    private Observer<UserData> userDataObserver = new Observer<UserData>() {
        @Override
        public void onChanged(@Nullable UserData userData) {
            IssueData issueData = getValue();
            // Re-publishes only when the creator changed, so the list rows pick up the profile.
            if (issueData == null || issueData.creator == userData) {
                return;
            }

            issueData.creator = userData;
            setValue(issueData);
        }
    };

    public IssueLiveData(IssueData issueData, String path) {
        this.path = path;
        // MutableLiveData.setValue must run on the main thread, so construct this there.
        setValue(issueData);

        // An issue without a creator gets an empty user, so callers can read its value directly.
        userLiveData = UserDatabase.get().getUserData(issueData.meta.creatorID);
        if (userLiveData == null) {
            userLiveData = new UserLiveData((UserData) null);
        }
    }

    @Override
    protected void onActive() {
        super.onActive();

        // Registered before the null check, so the creator is followed even when the issue has no
        // value.
        userLiveData.observeForever(userDataObserver);

        if (getValue() == null) {
            return;
        }

        // Removing first keeps a single registration across repeated activations. Firebase matches
        // listeners by location, so a fresh reference to the same path finds it.
        AppData.get().getDatabaseReference(path + getValue().uid, true).removeEventListener(issueEventListener);
        AppData.get().getDatabaseReference(path + getValue().uid, true).addValueEventListener(issueEventListener);
    }

    @Override
    protected void onInactive() {
        super.onInactive();

        userLiveData.removeObserver(userDataObserver);

        if (getValue() == null) {
            return;
        }

        AppData.get().getDatabaseReference(path + getValue().uid, true).removeEventListener(issueEventListener);
    }

    /**
     * Counts one view in a transaction; listener gets (true, new count) or (false, error message).
     */
    public void setViewed(final DatabaseManager.OnCompleteListener listener) {
        // Needs a current value; the issue uid forms the path.
        final IssueData issueData = getValue();
        AppData.get().getDatabaseReference(path + issueData.uid + "/viewCount", true)
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        // A missing count starts at 0. The handler may run more than once, first
                        // on a cached value, so it must derive only from mutableData.
                        long viewCount = 0;

                        if (mutableData.getValue() != null) {
                            viewCount = mutableData.getValue(Long.TYPE);
                        }

                        mutableData.setValue(viewCount + 1);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                        if (databaseError != null) {
                            listener.onComplete(false, databaseError.getMessage());
                            return;
                        }

                        long viewCount = 0;
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            viewCount = dataSnapshot.getValue(Long.TYPE);
                        }
                        // The cast keeps the low 32 bits. The meta changes in place without
                        // setValue, so observers see it on the next publish.
                        issueData.meta.viewCount = (int) viewCount;
                        // committed is passed as the success flag, together with the stored count.
                        listener.onComplete(committed, viewCount);
                    }
                });
    }

    /**
     * Reads the signed-in user's vote on this issue; listener gets (true, vote) when there is one,
     * (false, null) when there is none and (false, error message) when the read fails.
     */
    public void checkVoted(final DatabaseManager.OnCompleteListener listener) {
        final IssueData issueData = getValue();
        // Needs a signed-in user, as the vote is read under that user's id.
        AppData.get().getDatabaseReference("/users/" + AppData.get().getUserID() + "/issueVotes/" + issueData.uid, true)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null) {
                            listener.onComplete(false, null);
                            return;
                        }

                        // The vote is stored as a string.
                        issueData.vote = (String) dataSnapshot.getValue();
                        listener.onComplete(true, issueData.vote);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        listener.onComplete(false, databaseError.getMessage());
                    }
                });
    }
}
