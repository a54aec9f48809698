/*
 * Wraps Firebase Realtime Database reads and writes, and the sync of the phone's contacts into the
 * user's friends. The list forms of setDatabaseTask and getDatabaseTask handle one reference at a
 * time, and each completion callback starts the next step on what is left of the list.
 * syncContactList reads the contacts in a background task, leaving out numbers already in
 * FriendDatabase and the user's own number, then sends them to the "syncContacts" callable
 * function. A separate chain runs searchUser for each contact, then checkExist, then addFriends.
 * It looks each number up under /searchIndex, drops uids already under the user's friends node,
 * and writes the rest in one update. Results go to OnCompleteListener as a success flag plus an
 * error message, or null on success.
 */
package io.ralvirel.ghosttalk.datautil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.common.util.CommonAsyncTask;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.FriendData;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.phonenumber.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager
{
    /**
     * Listener base with no-op defaults, so callers override only the callbacks they need;
     * getDatabaseTask's read chain stops early when onProgress returns false.
     */
    public static class DatabaseTaskListener
    {
        public void onError(@Nullable String message) {
        }

        public void onComplete(@Nullable Object obj) {
        }

        /**
         * Returning true by default lets getDatabaseTask read every reference in the list.
         */
        public boolean onProgress(@Nullable DataSnapshot dataSnapshot) {
            return true;
        }
    }

    /**
     * Writes refs[i] = datas[i] one at a time, each write starting only after the previous one
     * completes. Both lists are consumed by removing their heads, so after a full run the caller's
     * lists end up empty and must be mutable. With lists of unequal size, the chain stops at the
     * shorter one.
     */
    public static void setDatabaseTask(final List<DatabaseReference> refs, final List<Object> datas, final DatabaseTaskListener listener) {
        // This check also ends a full run, because each successful write removes the head pair
        // until one list is empty.
        if (refs.size() == 0 || datas.size() == 0) {
            // onComplete gets the String "success" here but a DatabaseError on failure, so callers
            // tell the two apart by the object's type.
            listener.onComplete("success");
            return;
        }

        DatabaseReference ref = refs.get(0);
        Object data = datas.get(0);

        ref.setValue(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference databaseReference) {
                // A failed write ends the chain and hands the DatabaseError to the listener; the
                // items not yet written stay in the lists.
                if (error != null)
                    listener.onComplete(error);
                else
                {
                    // The heads are removed only after a successful write, so the recursive call
                    // finds the next pair at index 0. For example, refs [a,b] and datas [x,y]
                    // write a=x, then b=y, then report "success".
                    refs.remove(0);
                    datas.remove(0);
                    setDatabaseTask(refs, datas, listener);
                }
            }
        });
    }

    /**
     * Single write: the listener's onComplete receives null on success and the DatabaseError on
     * failure, unlike the list form, which passes "success".
     */
    public static void setDatabaseTask(DatabaseReference ref, Object data, final DatabaseTaskListener listener) {
        ref.setValue(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference databaseReference) {
                listener.onComplete(error);
            }
        });
    }

    /**
     * Reads each reference once, in list order, and passes every snapshot to onProgress; the list
     * is consumed as it goes, and listener may be null.
     */
    public static void getDatabaseTask(final List<DatabaseReference> refs, final DatabaseTaskListener listener) {
        if (refs.size() == 0) {
            if (listener != null)
                listener.onComplete("success");
            return;
        }

        DatabaseReference ref = refs.get(0);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The reference is removed before onProgress runs, so the list no longer holds it
                // whether the chain stops here or recurses.
                refs.remove(0);
                // When onProgress returns false the chain finishes at once with "success", and the
                // references not yet read stay in the list.
                if (listener != null && !listener.onProgress(dataSnapshot))
                {
                    listener.onComplete("success");
                    return;
                }
                getDatabaseTask(refs, listener);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read never reaches the listener; the chain just moves on to the next
                // reference.
                refs.remove(0);
                getDatabaseTask(refs, listener);
            }
        });
    }

    /**
     * No-op ValueEventListener, so an anonymous subclass can override only the callback it uses.
     */
    public static class SimpleValueEventListener implements ValueEventListener {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    }

    /**
     * No-op ChildEventListener, so callers override only the child events they care about.
     */
    public static class SimpleChildEventListener implements ChildEventListener {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    }

    /**
     * The phone numbers already stored in FriendDatabase serve as the except list; the contacts
     * collected in doInBackground reach syncContacts from onPostExecute.
     */
    public static void syncContactList(final Context context, final OnCompleteListener listener) {
        CommonAsyncTask.excuteTask(new CommonAsyncTask.TaskListener()
        {
            @Override
            public Object doInBackground(Object... params) {
                List<String> contactPhoneList = FriendDatabase.get().getFriendsPhoneNumberList();

                // The returned list comes back as params[0] in onPostExecute.
                return getContactList(context, contactPhoneList);
            }

            @Override
            public void onPostExecute(Object... params) {
                List<FriendData>  friendDatas = (List<FriendData> )params[0];
                syncContacts(friendDatas, listener);
            }
        });
    }

    /**
     * Queries phone rows sorted by localized display name and formats each number for the current
     * country. It returns one FriendData per formatted number. Rows are skipped when the name or
     * the formatted number is empty, when the number is in exceptList, or when it equals the
     * user's own number.
     */
    public static List<FriendData> getContactList(Context context, List<String> exceptList)
    {
        ContentResolver cr = context.getContentResolver();
        String[] PROJECTION = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
        };

        Cursor cursor =
                cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null,
                        null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        Map<String, FriendData> list = new HashMap<>();
        List<FriendData> results = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The indexes follow PROJECTION: 1 is the name, 2 the number, 3 the last-update
                // timestamp; _ID at 0 is never read.
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                String lastUpdate = cursor.getString(3);
                String formatNumber = PhoneNumberUtils.formatUsingCurrentCountry(number, context);

                // The fallback is the current time, so a row whose timestamp is missing or does
                // not parse counts as the newest for its number.
                Long time = new Date().getTime();
                try {
                    time = Long.parseLong(lastUpdate);
                } catch (Exception e)
                {
                    // keep the current time when the timestamp is missing or invalid
                }

                if (StringUtil.isEmpty(name) || StringUtil.isEmpty(formatNumber))
                    continue;

                if (exceptList.contains(formatNumber))
                {
                    DebugLog.d("getContactList : exist " + name + ", " + formatNumber + ", " + time);
                    continue;
                }

                // Only an exact string match with the stored user number is skipped, so it must be
                // in the same format that formatUsingCurrentCountry produces.
                if (formatNumber.equals(AppData.get().getUserData().getPhoneNumber()))
                    continue;

                // keep only the most recently updated contact for the same number
                if (list.containsKey(formatNumber))
                {
                    FriendData old = list.get(formatNumber);
                    // Example: two rows for one number with times 100 and then 200 keep the 200
                    // row. If 200 comes first, the 100 row is skipped. With equal times the later
                    // row replaces the earlier one.
                    if (time < old.time) {
                        DebugLog.d("getContactList : old " + name + ", " + formatNumber + ", " + time);
                        continue;
                    }

                    // The earlier entry leaves the results list here; its map entry is overwritten
                    // by the put below.
                    results.remove(old);
                    DebugLog.d("getContactList old delete : " + name + ", " + formatNumber + ", " + time);
                }

                FriendData data = new FriendData();
                data.nick = name;
                data.time = time;
                data.meta.phone = formatNumber;

                results.add(data);
                list.put(formatNumber, data);

                DebugLog.d("getContactList add : " + data.nick + ", " + data.meta.phone + ", " + time);
            }
            while (cursor.moveToNext());
        }

        // The cursor is closed once the loop is done, whether or not any row was read.
        if (cursor != null) {
            cursor.close();
        }

        return results;
    }

    /**
     * Sends verNo, userID and a contacts map of phone number to display name to the "syncContacts"
     * callable. Contacts sharing a number keep the last name put. The listener gets true and null
     * on success, or false and the exception message on failure.
     */
    public static void syncContacts(
            List<FriendData> contactList,
            final OnCompleteListener listener) {
        final Map<String, String> contacts = new HashMap<>();
        for (FriendData data : contactList)
        {
            contacts.put(data.getPhoneNumber(), data.getDisplayName());
        }

        Map<String, Object> map = new HashMap<>();
        map.put("verNo", Define.DATA_VER);
        map.put("userID", AppData.get().getUserID());
        map.put("contacts", contacts);

        DebugLog.d("syncContacts : " + map);

        AppData.get().getFunctions()
                .getHttpsCallable("syncContacts")
                .call(map)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        String result = "";
                        // The server's reply is only logged; on success the continuation always
                        // yields an empty string.
                        DebugLog.d("syncContacts result : " + task.getResult().getData());
                        return result;
                    }
                })
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                            }

                            // On failure the listener gets false and the exception's message,
                            // which may be null.
                            if (listener != null)
                                listener.onComplete(false, e.getMessage());

                            DebugLog.d("syncContacts error : " + e.getMessage());
                            return;
                        } else if (listener != null)
                            listener.onComplete(true, null);
                    }
                });
    }

    /**
     * Looks up one contact's number under /searchIndex. copyContacts is a shared countdown list:
     * each callback removes its contact, and the callback that empties it calls checkExist. If
     * other items in copyContacts are never searched, checkExist does not run.
     */
    public static void searchUser(final FriendData friendData,
                                   final List<FriendData> copyContacts,
                                   final Map<String, FriendData> list,
                                   final OnCompleteListener listener)
    {
        String path = "/searchIndex/" + friendData.getPhoneNumber();
        DebugLog.d("searchUser : " + path);

        AppData.get().getDatabaseReference("/searchIndex/" + friendData.getPhoneNumber(),false).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A number with no index entry leaves the contact out of list, but it still counts
                // toward the countdown below.
                if (dataSnapshot.getValue() != null)
                {
                    String uid = (String) dataSnapshot.child("uid").getValue();
                    DebugLog.d("searchUser : " + uid);
                    friendData.uid = uid;
                    // list is keyed by uid, so two contacts that resolve to the same uid leave
                    // only the one whose answer came last.
                    list.put(uid, friendData);
                }

                copyContacts.remove(friendData);
                if (copyContacts.size() == 0)
                {
                    checkExist(list, listener);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled lookup still counts as done, so the countdown can reach checkExist.
                copyContacts.remove(friendData);
                if (copyContacts.size() == 0)
                {
                    checkExist(list, listener);
                }
            }
        });
    }

    /**
     * Reads the current user's friends node and removes from list each uid already there as a
     * child key, then calls addFriends. An empty node or a cancelled read goes straight to
     * addFriends with list unchanged.
     */
    public static void checkExist(final Map<String, FriendData> list,
                                   final OnCompleteListener listener)
    {
        AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().uid + "/friends",false).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null)
                {
                    addFriends(list, listener);
                } else {
                    // Example: with list holding u1, u2, u3 and friends holding u2, u9, u2 is
                    // removed and addFriends receives u1 and u3.
                    for (DataSnapshot ds : dataSnapshot.getChildren())
                    {
                        String key = ds.getKey();
                        if (list.containsKey(key))
                        {
                            list.remove(key);
                            DebugLog.d("checkExist : " + key);
                        }
                    }
                    addFriends(list, listener);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                addFriends(list, listener);
            }
        });
    }

    /**
     * Writes each FriendData's toMap() under its uid in one updateChildren call. Friends already
     * stored but absent from the map are left as they are. An empty list gives an empty update.
     */
    public static void addFriends(final Map<String, FriendData> list,
                                   final OnCompleteListener listener)
    {
        Map<String, Object> map = new HashMap<>();
        for (FriendData data : list.values())
        {
            map.put(data.uid, data.toMap());
        }

        DebugLog.d("addFriend : " + map.toString());
        AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().uid + "/friends",true).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference databaseReference) {
                if (error != null) {
                    if (listener != null)
                        listener.onComplete(false, error.getMessage());
                } else {
                    DebugLog.d("addFriend : " + databaseReference.toString());
                    if (listener != null)
                        listener.onComplete(true, null);
                }
            }
        });
    }

    /**
     * Callback for the contact-sync chain: result is the success flag, and object holds the error
     * message on failure and null on success.
     */
    public interface OnCompleteListener
    {
        void onComplete(boolean result, Object object);
    }
}
