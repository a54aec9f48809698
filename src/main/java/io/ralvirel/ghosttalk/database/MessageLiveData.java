package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.data.MessageData;

/**
 * LiveData for one message: follows the message node at ref while observed and updates the same
 * MessageData in place (e.g. its unread count as readers mark it read).
 */
public class MessageLiveData extends MutableLiveData<MessageData> {
    /**
     * Must point at the message node itself, as its value is read as MessageData.Meta.
     */
    private DatabaseReference ref;

    private ValueEventListener messageEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // A message sent from here exists locally before its write arrives; until then there
            // is nothing to apply.
            if (dataSnapshot.getValue() != null) {
                MessageData.Meta meta = dataSnapshot.getValue(MessageData.Meta.class);
                // Null when the node can't be mapped to a meta; the current value is then left
                // alone.
                if (meta == null) {
                    return;
                }

                // Same merge as the chat list: the meta is replaced and the timeline recomputed.
                MessageData messageData = getValue();
                messageData.meta = meta;
                // Runs after the meta is replaced, so the time is worked out from the new meta.
                messageData.setTime();
                refreshData();
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    public MessageLiveData(MessageData messageData, DatabaseReference ref) {
        this.ref = ref;
        // MutableLiveData.setValue must run on the main thread, so construct this there.
        setValue(messageData);
    }

    @Override
    protected void onActive() {
        super.onActive();

        // Removing first avoids a duplicate registration.
        ref.removeEventListener(messageEventListener);
        ref.addValueEventListener(messageEventListener);
    }

    @Override
    protected void onInactive() {
        super.onInactive();

        ref.removeEventListener(messageEventListener);
    }

    private void refreshData() {
        // Setting the same object again still notifies observers, as LiveData does not compare
        // values.
        setValue(getValue());
    }
}
