/*
 * Runs one chat thread, one-to-one or group, on top of CommonChatFragment, with the Firebase
 * Realtime Database as the shared store. Before a message is sent, checkThread makes sure the
 * thread exists: it rejoins or re-invites a thread the partner left, reuses a matching one-to-one
 * thread found by talkWith, or creates a new thread and writes a per-user entry under each
 * member's /users/<id>/threads. After a send, completeSend seeds a per-recipient read flag under
 * /counts/unreadCount. When a message is shown, checkRead flips that flag in a transaction and
 * setReadCount then decrements the message's unreadCount. Leaving, inviting, theme changes and the
 * paid hide-time setting are chains of callbacks, and each step starts only after the previous
 * write reports back.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.PreferencesUtil;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.ChatUserData;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.PrivateThreadData;
import io.ralvirel.ghosttalk.data.ThemeData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.MessageLiveData;
import io.ralvirel.ghosttalk.database.PrivateThreadDatabase;
import io.ralvirel.ghosttalk.database.ThreadLiveData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.datautil.FunctionManager;
import io.ralvirel.ghosttalk.push.FirebasePushHandler;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.model.ChatViewModel;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;
import io.ralvirel.ghosttalk.ui.popup.DialogEmoticonView;
import io.ralvirel.ghosttalk.ui.popup.InviteFriendFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread state lives in chatData.threadLiveData, reached through getThreadData(); most methods
 * here assume it is non-null.
 */
public class ChatFragment extends CommonChatFragment<PrivateThreadData> {
    /**
     * Started in onResume and cancelled in onPause, so the 200 ms tick runs only while the
     * fragment is in the foreground.
     */
    protected Timer timer;
    protected TimerTask timerTask;
    /**
     * Looked up from the toolbar and given its click listener once, the first time setTopTitle
     * runs.
     */
    protected CommonImageButton btnTime;
    /**
     * Non-null only while the time menu is showing; the dismiss listener clears it, and
     * showTimeMenu uses that to refuse a second popup.
     */
    protected PopupWindow popupTime;

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with stopTimer in onPause, so at most one Timer exists while the fragment is
        // resumed.
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.d("onDestroy : " + this);
    }

    @Override
    protected boolean initViewModel() {
        // The superclass decides first whether a view model can be set up; if it fails, chatData
        // is left untouched.
        if (!super.initViewModel()) {
            return false;
        }

        // Scoped to the activity rather than the fragment, so other fragments of the same activity
        // asking for ChatViewModel get this same instance and its thread and message data.
        chatData = ViewModelProviders.of(activity).get(ChatViewModel.class);
        return chatData != null;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_fragment, container, false);
    }

    @Override
    protected void initThreadData() {
        super.initThreadData();

        // Opening the thread clears the user's unread badge for it before the messages are loaded.
        setRead();

        loadMessageData(true);
    }

    private void setRead() {
        if (getThreadData() == null) {
            return;
        }

        // Writes 0 to this user's own unreadCount for the thread; the completion listener is
        // empty, so a failed write is not retried or reported.
        AppData.get().getDatabaseReference("/users/" + AppData.get().getUserID() + "/threads/" + getThreadData().uid + "/unreadCount", true).setValue(0, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
            }
        });
    }

    @Override
    protected void setTopTitle() {
        if (getThreadData() == null) {
            return;
        }

        // A group gets the title "Group N", where N is the size of the users map (three members
        // give "Group 3"), centred, with the profile image hidden; a one-to-one thread shows the
        // partner's circle-cropped picture and a left-aligned title.
        if (getThreadData().isGroup()) {
            setTopTitle("Group " + getThreadData().users.size(), getResources().getColor(R.color.colorTitleText),
                    getResources().getColor(R.color.colorTitleBack), Gravity.CENTER, true);
            toolbar.findViewById(R.id.img_top_profile).setVisibility(View.GONE);
        } else {
            Glide.with(getContext())
                    .load(getThreadData().getPictureURL())
                    .apply(RequestOptions.circleCropTransform())
                    .into(((ImageView) toolbar.findViewById(R.id.img_top_profile)));

            setTopTitle(getThreadData().getTitle(), getResources().getColor(R.color.colorTitleText),
                    getResources().getColor(R.color.colorTitleBack), Gravity.LEFT, true);
        }

        // setTopTitle runs again on every thread update through onUpdateThreadData, so the null
        // check keeps the listener from being attached more than once.
        if (btnTime == null) {
            btnTime = toolbar.findViewById(R.id.btn_navi_time);
            btnTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A checked button means the menu is open, so a tap closes it; otherwise the
                    // tap opens it.
                    if (btnTime.isChecked()) {
                        if (popupTime != null) {
                            popupTime.dismiss();
                        }
                    } else {
                        showTimeMenu();
                    }
                }
            });
        }
    }

    @Override
    protected String getThemeID() {
        if (getThreadData() == null) {
            return null;
        }

        // An empty themeID is reported as null, so callers see only "no theme" or a real id.
        if (TextUtils.isEmpty(getThreadData().themeID)) {
            return null;
        }

        return getThreadData().themeID;
    }

    @Override
    protected void saveTheme(final ThemeData themeData) {
        // The theme is stored locally even when the thread has no uid yet, so that addThread can
        // save it when the thread is created. A failed server call restores it.
        final String oldThemeID = getThreadData().themeID;
        getThreadData().themeID = themeData.name;

        if (StringUtil.isEmpty(getThreadData().uid)) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("verNo", Define.DATA_VER);
        params.put("userID", AppData.get().getUserID());
        params.put("threadID", getThreadData().uid);
        params.put("themeID", themeData.name);
        DebugLog.d("changeChatTheme : " + params);
        showProgressDialog();
        FunctionManager.callPriceFunctionTask(getContext(), "changeChatTheme", params, new FunctionManager.FunctionTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                dismissProgressDialog();

                // Runs only after the server accepted the change; the image is loaded at
                // imgTheme's current size and cached on disk in both original and transformed
                // form.
                RequestBuilder<Drawable> requestBuilder = Glide.with(getContext()).load(themeData.url).diskCacheStrategy(DiskCacheStrategy.ALL);
                requestBuilder.into(new SimpleTarget<Drawable>(imgTheme.getWidth(), imgTheme.getHeight()) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Only a BitmapDrawable gets gravity and is applied; any other drawable
                        // type Glide returns is left unused and the background keeps its previous
                        // value.
                        if (resource instanceof BitmapDrawable) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) resource;
                            bitmapDrawable.setGravity(Gravity.BOTTOM);
                            imgTheme.setBackground(bitmapDrawable);
                        }
                    }
                });
            }

            @Override
            public void onError(@Nullable String message) {
                // Restores the id saved before the call, so the local thread agrees with the
                // server again.
                getThreadData().themeID = oldThemeID;
                dismissProgressDialog();
                showToast(message);
            }
        });
    }

    private void showTimeMenu() {
        // Guards against stacking a second popup while one is already showing.
        if (popupTime != null) {
            return;
        }

        // Marks the button checked while the menu is open; the dismiss listener clears it again.
        btnTime.setChecked(true);

        View menuView = getLayoutInflater().inflate(R.layout.chat_menu, null);
        RadioGroup radioGroup = menuView.findViewById(R.id.radio_time);

        popupTime = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupTime.setAnimationStyle(-1);
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it, which
        // runs the dismiss listener.
        popupTime.setFocusable(true);
        popupTime.setOutsideTouchable(true);
        popupTime.showAsDropDown(btnTime, 0, 0, Gravity.RIGHT);
        // Clearing popupTime here is what allows the next button tap to open a new menu.
        popupTime.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                btnTime.setChecked(false);
                popupTime = null;
            }
        });

        // Options are read from the delete_time array in order, one per radio button.
        final int[] timeList = getResources().getIntArray(R.array.delete_time);
        // Pre-selects the button that matches the current AppData.RemoveTime; any value other than
        // the four listed leaves no button checked.
        switch (AppData.RemoveTime) {
            case 15:
                radioGroup.check(R.id.radio_time_1);
                break;
            case 30:
                radioGroup.check(R.id.radio_time_2);
                break;
            case 60:
                radioGroup.check(R.id.radio_time_3);
                break;
            case 86400:
                radioGroup.check(R.id.radio_time_4);
                break;
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Position of the chosen option in the delete_time array
                int index = 0;
                switch (checkedId) {
                    case R.id.radio_time_2:
                        index = 1;
                        break;
                    case R.id.radio_time_3:
                        index = 2;
                        break;
                    case R.id.radio_time_4:
                        index = 3;
                        break;
                }

                // radio_time_1 and any unlisted id keep index 0, so they pick the first entry of
                // delete_time.
                changeRemoveTime(timeList[index]);
            }
        });
    }

    private void changeRemoveTime(final int time) {
        // Choosing the value already in force does nothing, so no paid server call is made.
        if (AppData.RemoveTime == time) {
            return;
        }

        // The user's coin balance is compared with getEmoticonPrice; if it is lower, the user is
        // offered the point-charge alert instead of the server call.
        if (AppData.get().getUserData().meta.coin < AppData.get().getEmoticonPrice()) {
            showAlert(getString(R.string.smart_points), getString(R.string.point_charge), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
                @Override
                public boolean onClick(int dialogID) {
                    if (dialogID == 1) {
                        // On dialogID 1 the balance is checked again, and the change is retried
                        // only if it is now high enough; otherwise the alert just closes.
                        if (AppData.get().getUserData().meta.coin >= AppData.get().getEmoticonPrice()) {
                            changeRemoveTime(time);
                        }
                    }

                    return true;
                }
            });
            return;
        }

        showProgressDialog();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("verNo", Define.DATA_VER);
        params.put("userID", AppData.get().getUserID());
        // Only verNo and userID are sent; the chosen time is applied locally after the call
        // succeeds.
        FunctionManager.callPriceFunctionTask(getContext(), "changeHideTime", params, new FunctionManager.FunctionTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                dismissProgressDialog();

                // Updates the in-memory setting and then stores it under "message_delete_time" in
                // preferences; on error neither changes.
                AppData.get().setDeleteTime(time);
                PreferencesUtil.saveData(getContext(), "message_delete_time", AppData.get().getDeleteTime());
            }

            @Override
            public void onError(@Nullable String message) {
                dismissProgressDialog();
                showToast(message);
            }
        });
    }

    @Override
    protected long getLastTime() {
        Date lastDate = new Date();
        // Uses the date of the newest message, the last one in messageDatas; with no messages
        // loaded it falls back to the current time.
        if (chatData.messageDatas != null && chatData.messageDatas.size() > 0) {
            lastDate = chatData.messageDatas.get(chatData.messageDatas.size() - 1).getDate();
        }

        return lastDate.getTime();
    }

    @Override
    protected long getStartTime() {
        // Messages are bounded by when this user joined the thread, which joinThread refreshes to
        // the server time on rejoin.
        return getThreadData().getJoinTime();
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getListAdapter() {
        // Created lazily and then reused; stable ids let RecyclerView keep item views matched
        // across notifyDataSetChanged.
        if (listAdapter == null) {
            listAdapter = new PrivateChatAdapter(getContext(), getThreadData(), this);
            listAdapter.setHasStableIds(true);
        }
        return listAdapter;
    }

    @Override
    protected void updateList() {
        // updateMessage is called with isNotify true before the adapter is given the current
        // listDatas and redrawn.
        updateMessage(true);

        listAdapter.setListData(listDatas);
        listAdapter.notifyDataSetChanged();
    }

    private void startTimer() {
        // Cancels any earlier Timer so repeated resumes don't leave two timers ticking.
        if (timer != null) {
            timer.cancel();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Skips the tick until the adapter exists.
                if (listAdapter == null) {
                    return;
                }

                // TimerTask.run executes on the Timer's own background thread, so the UI work is
                // posted to handler instead of being done here.
                handler.post(updateRunnable);
            }
        };

        timer = new Timer();
        // First run immediately, then every 200 ms.
        timer.schedule(timerTask, 0, 200);
    }

    private void stopTimer() {
        // Nulling the field after cancel lets startTimer tell whether a timer is running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Posted by each timer tick; it calls updateMessage with isNotify false, unlike updateList,
     * which passes true.
     */
    protected Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateMessage(false);
        }
    };

    private void updateMessage(boolean isNotify) {

    }

    @Override
    protected void setThreadInfo(ThreadData threadData) {
        ((TextView) sideMenu.findViewById(R.id.tv_member)).setText(StringUtil.moneyFormat(threadData.users.size()));

        // The current user is inserted at index 0 and everyone else appended in map iteration
        // order, so "me" heads the member list.
        List<ListData> userList = new ArrayList<ListData>();

        for (ChatUserData userData : threadData.users.values()) {
            if (userData.isMe()) {
                userList.add(0, new ListData("member", userData, ListViewAdapter.TYPE_USER));
                continue;
            }

            userList.add(new ListData("member", userData, ListViewAdapter.TYPE_USER));
        }

        // The list is built even when the member adapter does not exist yet; in that case it is
        // dropped.
        if (listAdapterMember == null) {
            return;
        }
        listAdapterMember.setListData(userList);
        listAdapterMember.notifyDataSetChanged();
    }

    @Override
    protected void completeSend(MessageData messageData) {
        super.completeSend(messageData);

        DebugLog.d("completeSend : " + messageData.getDate().getTime());

        // One entry per recipient, each false; the sender is left out, so a thread of three
        // members gets two keys.
        Map<String, Object> unreadMap = new HashMap<String, Object>();
        for (ChatUserData userData : getThreadData().users.values()) {
            if (userData.isMe()) {
                continue;
            }

            unreadMap.put(userData.getID(), false);
        }

        // Stored under the message id; checkRead later flips each recipient's own key to true
        // exactly once.
        AppData.get().getDatabaseReference("/counts/unreadCount/" + messageData.uid, true).setValue(unreadMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
            }
        });

        // Copies the message meta to the thread's lastMessage; the empty completion listener means
        // a failure is not handled.
        AppData.get().getDatabaseReference(chatData.threadLiveData.getPath() + "/lastMessage", true).setValue(messageData.meta, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
            }
        });

        // Sends a push notification to the thread's users for the new message, then resets the
        // input mode to 0.
        FirebasePushHandler.get().pushToUsers(activity, getThreadData(), AppData.get().getUserData(), messageData);
        setInputMode(0);
    }

    @Override
    protected void checkThread(final DatabaseManager.DatabaseTaskListener listener) {
        // A thread with a uid already exists on the server, so only its membership status may need
        // repair.
        if (!StringUtil.isEmpty(getThreadData().uid)) {
            if (getThreadData().isGroup() == false) {
                // "leave" means this user left earlier; rejoining clears both statuses and
                // refreshes joinTime before the listener is told to continue.
                if (getThreadData().getStatus().equals("leave")) {
                    joinThread(getThreadData(), new DatabaseManager.DatabaseTaskListener() {
                        @Override
                        public void onComplete(@Nullable Object result) {
                            if (listener != null) {
                                listener.onComplete(null);
                            }

                        }
                    });
                    return;
                }

                if (getThreadData().getStatus().equals("single")) {
                    // "single" means the partner left; inviteThread returns true for any non-group
                    // thread and then finishes the listener itself.
                    if (inviteThread(getThreadData(), listener)) {
                        return;
                    }
                }
            }
            // Groups, and one-to-one threads in any other status, need no repair.
            if (listener != null) {
                listener.onComplete(null);
            }
            return;
        }

        // No uid yet: look for an existing thread of this user's whose talkWith equals the
        // partner, so two users do not get a second one-to-one thread.
        AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().uid + "/threads", false)
                .orderByChild("talkWith").equalTo(getThreadData().talkWith)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A null value means there are no matches, and a group (no talkWith)
                        // has no partner to match; both fall through to createThread.
                        if (dataSnapshot.getValue() != null && getThreadData().talkWith != null) {
                            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                            // Only the first match is used, even if the query returns several.
                            if (iterator.hasNext()) {
                                DataSnapshot snapshot = iterator.next();
                                String threadID = snapshot.getKey();
                                PrivateThreadData thread = snapshot.getValue(PrivateThreadData.class);
                                thread.uid = threadID;
                                joinThread(thread, new DatabaseManager.DatabaseTaskListener() {
                                    @Override
                                    public void onComplete(@Nullable Object result) {
                                        // A null result means joinThread produced no thread, which
                                        // is reported as an error with an empty message.
                                        if (result == null) {
                                            if (listener != null) {
                                                listener.onError("");
                                            }
                                            return;
                                        }

                                        // Registers the joined thread and waits for its live data
                                        // before the listener fires.
                                        loadThread((PrivateThreadData) result, listener);
                                    }

                                    @Override
                                    public void onError(@Nullable String message) {
                                        if (listener != null) {
                                            listener.onError(message);
                                        }
                                    }
                                });
                                return;
                            }
                        }

                        // Reached when nothing matched or the thread has no talkWith; setObserver
                        // runs once the new thread and its member entries are written.
                        createThread(new DatabaseManager.DatabaseTaskListener() {
                            @Override
                            public void onComplete(@Nullable Object result) {
                                setObserver();

                                if (listener != null) {
                                    listener.onComplete(result);
                                }
                            }

                            @Override
                            public void onError(@Nullable String message) {
                                if (listener != null) {
                                    listener.onError(message);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (listener != null) {
                            listener.onError(databaseError.getMessage());
                        }
                    }
                });
    }

    protected void loadThread(final PrivateThreadData threadData, final DatabaseManager.DatabaseTaskListener listener) {
        // Gets live data for the thread from the local thread store and waits for its first
        // non-null value.
        final ThreadLiveData threadLiveData = PrivateThreadDatabase.get().addThread(threadData);
        threadLiveData.observe(this, new Observer<PrivateThreadData>() {
            @Override
            public void onChanged(@Nullable PrivateThreadData data) {
                if (data == null) {
                    return;
                }

                // The observer removes itself, so only the first loaded value is pushed into
                // chatData and the listener is called once.
                threadLiveData.removeObserver(this);
                chatData.threadLiveData.setValue(data);

                if (listener != null) {
                    listener.onComplete(getThreadData());
                }
            }
        });
    }

    protected void joinThread(final PrivateThreadData threadData, final DatabaseManager.DatabaseTaskListener listener) {
        // Clears the partner's status first, then this user's, each write starting only after the
        // previous one reports back.
        AppData.get().getDatabaseReference("/users/" + threadData.talkWith + "/threads/" + threadData.uid + "/status", false).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                // The databaseError arguments in this chain are not checked, so every step runs
                // whether or not the earlier write succeeded.
                AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().getID() + "/threads/" + threadData.uid + "/status", false).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                        // Local status is cleared to match the server once both status nodes are
                        // removed.
                        threadData.status = "";
                        // ServerValue.TIMESTAMP is a placeholder the server replaces with its own
                        // time, so the real value is only known by reading it back.
                        AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().getID() + "/threads/" + threadData.uid + "/joinTime", false).setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                // Reads this user's thread entry once to obtain the joinTime the
                                // server resolved.
                                AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().getID() + "/threads/" + threadData.uid, false)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                // If joinTime is missing, the old local value is
                                                // kept.
                                                if (dataSnapshot.hasChild("joinTime")) {
                                                    threadData.joinTime = dataSnapshot.child("joinTime").getValue();
                                                }

                                                if (listener != null) {
                                                    listener.onComplete(threadData);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                                if (listener != null) {
                                                    listener.onError(databaseError.getMessage());
                                                }
                                            }
                                        });
                            }
                        });
                    }
                });
            }
        });
    }

    protected void createThread(final DatabaseManager.DatabaseTaskListener listener) {
        DatabaseReference rootRef = AppData.get().getDatabaseReference("/threads", false);
        // push() creates a new unique key on the client without a network round trip, so the id is
        // known before anything is written.
        DatabaseReference newRef = rootRef.push();

        // Sets the new key as the thread id, keeps the current group flag, uses the server time as
        // creation time and this user as creator, before the thread is serialised with toMap.
        getThreadData().setMeta(newRef.getKey(), getThreadData().meta.group, ServerValue.TIMESTAMP, AppData.get().getUserData().getID(), "");

        DatabaseManager.setDatabaseTask(newRef, getThreadData().toMap(), new DatabaseManager.DatabaseTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                // Any DatabaseError result stops the chain, and no member entries are written.
                if (result != null && result instanceof DatabaseError) {
                    if (listener != null) {
                        listener.onError(((DatabaseError) result).getMessage());
                    }
                    return;
                }

                // Reloads the thread live data so it follows the thread that now has a uid.
                chatData.threadLiveData.loadData(chatData.threadLiveData.getValue());

                addThread(new DatabaseManager.DatabaseTaskListener() {
                    @Override
                    public void onComplete(@Nullable Object result) {
                        // For groups, an invite log naming every member except this user is posted
                        // before the listener completes; one-to-one threads complete straight
                        // away.
                        if (getThreadData().isGroup()) {
                            List<String> users = new ArrayList<String>();
                            for (ChatUserData user : getThreadData().users.values()) {
                                if (user.isMe()) {
                                    continue;
                                }

                                users.add(user.uid);
                            }
                            sendInviteLog(users, listener);
                        } else {
                            if (listener != null) {
                                listener.onComplete(null);
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable String message) {
                        if (listener != null) {
                            listener.onError(message);
                        }
                    }
                });
            }
        });
    }

    protected void sendInviteLog(List<String> invitee, final DatabaseManager.DatabaseTaskListener listener) {
        // An "invite" system message from this user with the invitee ids and a server timestamp.
        final MessageData messageData = new MessageData("", "invite", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, AppData.get().getUserData().uid, invitee);
        DatabaseReference rootRef = AppData.get().getDatabaseReference(chatData.threadLiveData.getPath() + "/messages", false);
        DatabaseReference newRef = rootRef.push();
        // Written under a fresh pushed key in the thread's messages; the error argument is ignored
        // and the listener fires either way.
        newRef.setValue(messageData.meta.toMap(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                messageData.uid = databaseReference.getKey();

                if (listener != null) {
                    listener.onComplete(null);
                }
            }
        });
    }

    protected void addThread(DatabaseManager.DatabaseTaskListener listener) {
        List<DatabaseReference> databaseReferences = new ArrayList<DatabaseReference>();
        List<Object> databaseValues = new ArrayList<Object>();

        // Groups give every member, this user included, the same values map: invitedBy, a server
        // joinTime and group true.
        if (getThreadData().isGroup()) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("invitedBy", AppData.get().getUserData().getID());
            values.put("joinTime", ServerValue.TIMESTAMP);
            values.put("group", true);

            for (ChatUserData userData : getThreadData().users.values()) {
                databaseReferences.add(AppData.get().getDatabaseReference("/users/" + userData.uid + "/threads/" + getThreadData().uid, true));
                databaseValues.add(values);
            }
        } else {
            ChatUserData myInfo = null;
            ChatUserData youInfo = null;

            // Picks out this user and the partner; with more than two users the last non-self
            // entry wins.
            for (ChatUserData userData : getThreadData().users.values()) {
                if (userData.isMe()) {
                    myInfo = userData;
                } else {
                    youInfo = userData;
                }
            }

            // Only this user's entry carries themeID, which lets a theme chosen before the thread
            // had a uid reach the server.
            Map<String, Object> myValues = new HashMap<String, Object>();
            myValues.put("talkWith", youInfo.getID());
            myValues.put("joinTime", ServerValue.TIMESTAMP);
            myValues.put("group", false);
            if (getThreadData().themeID != null) {
                myValues.put("themeID", getThreadData().themeID);
            }

            Map<String, Object> values = new HashMap<String, Object>();
            values.put("talkWith", myInfo.getID());
            values.put("joinTime", ServerValue.TIMESTAMP);
            values.put("group", false);

            // Each entry's talkWith points at the other side, so either user can find the thread
            // with checkThread's talkWith query.
            databaseReferences.add(AppData.get().getDatabaseReference("/users/" + myInfo.getID() + "/threads/" + getThreadData().uid, true));
            databaseValues.add(myValues);

            databaseReferences.add(AppData.get().getDatabaseReference("/users/" + youInfo.uid + "/threads/" + getThreadData().uid, true));
            databaseValues.add(values);
        }

        final DatabaseManager.DatabaseTaskListener finalListener = listener;
        // The references and values lists are paired by index, one value per reference.
        DatabaseManager.setDatabaseTask(databaseReferences, databaseValues, new DatabaseManager.DatabaseTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                if (result != null && result instanceof DatabaseError) {
                    if (finalListener != null) {
                        finalListener.onError(((DatabaseError) result).getMessage());
                    }
                    return;
                }

                if (finalListener != null) {
                    finalListener.onComplete(null);
                }
            }
        });
    }

    protected void leaveThread() {
        // releaseThread runs before any database change for the leave.
        releaseThread();

        if (getThreadData().isGroup()) {
            // A group leave first removes this user from the thread's meta users, then deletes
            // this user's own thread entry.
            AppData.get().getDatabaseReference("/threads/" + getThreadData().uid + "/meta/users/" + AppData.get().getUserData().getID(), false).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    deleteMyThread();
                }
            });
        } else {
            deleteMyThread();
        }
    }

    protected boolean inviteThread(final PrivateThreadData threadData, final DatabaseManager.DatabaseTaskListener listener) {
        // Groups are not handled and return false, so callers fall through to their own
        // completion.
        if (threadData.isGroup()) {
            return false;
        }

        DebugLog.d("inviteThread : " + threadData.uid);
        // Clears this user's status, then the partner's, and then sets the partner's joinTime to
        // server time, so the partner's view of the thread restarts from now.
        AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().getID() + "/threads/" + threadData.uid + "/status", false).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                AppData.get().getDatabaseReference("/users/" + threadData.talkWith + "/threads/" + threadData.uid + "/status", false).removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                        threadData.status = "";
                        AppData.get().getDatabaseReference("/users/" + threadData.talkWith + "/threads/" + threadData.uid + "/joinTime", false).setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                if (listener != null) {
                                    listener.onComplete(null);
                                }
                            }
                        });
                    }
                });
            }
        });

        // Returns true at once while the writes are still pending; completion arrives later
        // through the listener.
        return true;
    }

    protected void deleteMyThread() {
        // Groups only lose this user's own thread entry.
        if (getThreadData().isGroup()) {
            AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().getID() + "/threads/" + getThreadData().uid, false).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    close(false);
                }
            });
        } else if (getThreadData().getStatus().equals("single")) {
            // When the partner has already left ("single"), both users' entries are deleted,
            // partner first, then this user's.
            AppData.get().getDatabaseReference("/users/" + getThreadData().talkWith + "/threads/" + getThreadData().uid, false).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().getID() + "/threads/" + getThreadData().uid, false).removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            close(false);
                        }
                    });
                }
            });
        } else {
            // Otherwise this user's entry stays but is marked "leave" and blocked, and the
            // partner's entry is marked "single", which checkThread later reads to rejoin or
            // re-invite.
            Map<String, Object> me = new HashMap<String, Object>();
            me.put("status", "leave");
            me.put("blocked", true);
            AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().getID() + "/threads/" + getThreadData().uid, false).updateChildren(me, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    PrivateThreadData threadData = getThreadData();
                    Map<String, Object> you = new HashMap<String, Object>();
                    you.put("status", "single");
                    AppData.get().getDatabaseReference("/users/" + threadData.talkWith + "/threads/" + getThreadData().uid, false).updateChildren(you, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            close(false);
                        }
                    });
                }
            });
        }
    }

    protected void sendLeaveLog() {
        if (getThreadData().isGroup()) {
            // Groups record a "leave" system message before leaving, so the other members see it.
            final MessageData messageData = new MessageData("", "leave", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, AppData.get().getUserData().uid);

            DatabaseReference rootRef = AppData.get().getDatabaseReference(chatData.threadLiveData.getPath() + "/messages", false);
            DatabaseReference newRef = rootRef.push();
            newRef.setValue(messageData.meta.toMap(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    // If the leave message cannot be written, leaveThread is not called and the
                    // user stays in the group.
                    if (databaseError != null) {
                        return;
                    }

                    messageData.uid = databaseReference.getKey();
                    leaveThread();
                }
            });
        } else {
            // One-to-one threads leave without a message.
            leaveThread();
        }
    }

    @Override
    protected void onUpdateThreadData() {
        setTopTitle();
        setThreadInfo(getThreadData());
        // The theme button is shown only once the thread has a uid.
        btnTheme.setVisibility(TextUtils.isEmpty(getThreadData().uid) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setSideMenu(boolean isInit) {
        super.setSideMenu(isInit);

        // Hides five side-menu buttons the superclass's setSideMenu may have set up.
        sideMenu.findViewById(R.id.btn_delete_message).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_emoticons).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_gift_items).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_profile).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_buy_coin).setVisibility(View.GONE);
    }

    @Override
    protected void inviteContact() {
        activity.addFragment(InviteFriendFragment.newInstance(getThreadData().uid), "invite_friend", false, new CommonFragment.FragmentListener() {
            @Override
            public void onCloseFragment(CommonFragment fragment) {
                InviteFriendFragment inviteFriendFragment = (InviteFriendFragment) fragment;
                List<UserData> userList = inviteFriendFragment.getSelectedList();

                // A null or empty selection leaves the thread as it is.
                if (userList == null || userList.size() == 0) {
                    return;
                }

                // Drops anyone already in the thread, so existing members are not written again.
                final List<UserData> userDatas = new ArrayList<UserData>();
                for (UserData user : userList) {
                    if (getThreadData().users.containsKey(user.getID())) {
                        continue;
                    }

                    userDatas.add(user);
                }

                // A thread without a uid, or a one-to-one thread, cannot gain members in place, so
                // a new room is opened instead.
                if (getThreadData() == null || StringUtil.isEmpty(getThreadData().uid) || getThreadData().isGroup() == false) {
                    for (ChatUserData chatUserData : getThreadData().users.values()) {
                        if (chatUserData.isMe()) {
                            continue;
                        }

                        // The current non-self members are appended to the full selection, not to
                        // the filtered userDatas, and that combined list opens a new room through
                        // goChatRoom with a null first argument.
                        userList.add(chatUserData.userData);
                    }

                    goChatRoom(null, userList);
                    return;
                }

                // For an existing group, each new member is added under the thread's meta users
                // keyed by user id, with the role "member".
                Map<String, Object> thread = new HashMap<String, Object>();
                final List<String> invitee = new ArrayList<String>();
                for (UserData userData : userDatas) {
                    if (userData.isMe()) {
                        continue;
                    }

                    ChatUserData data = new ChatUserData(userData, "member");
                    thread.put(userData.getID(), data);
                    invitee.add(userData.uid);
                }

                // A failed member write stops here; per-user entries and the invite log are
                // written only after it succeeds.
                AppData.get().getDatabaseReference("/threads/" + getThreadData().uid + "/meta/users/", false).updateChildren(thread, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            return;
                        }

                        // Writes the per-user thread entries and, after they succeed, posts an
                        // invite log naming the new members.
                        inviteChatUser(userDatas, new DatabaseManager.DatabaseTaskListener() {
                            @Override
                            public void onComplete(@Nullable Object result) {
                                sendInviteLog(invitee, new DatabaseManager.DatabaseTaskListener() {
                                    @Override
                                    public void onComplete(@Nullable Object result) {
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void quitChatRoom() {
        // A thread not yet created on the server is closed with no confirmation and no database
        // writes.
        if (StringUtil.isEmpty(getThreadData().uid)) {
            close(false);
            return;
        }

        showAlert(getString(R.string.quit_chat_room), getString(R.string.quit_chat_room_desc), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
            @Override
            public boolean onClick(int dialogID) {
                // Only dialogID 1 goes on to the leave flow; any other choice just closes the
                // alert.
                if (dialogID == 1) {
                    sendLeaveLog();
                }
                return true;
            }
        });
    }

    protected void inviteChatUser(List<UserData> userDatas, final DatabaseManager.DatabaseTaskListener listener) {
        // One values map is shared by every invitee: invitedBy this user and a server-side
        // joinTime.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("invitedBy", AppData.get().getUserData().getID());
        values.put("joinTime", ServerValue.TIMESTAMP);

        List<DatabaseReference> databaseReferences = new ArrayList<DatabaseReference>();
        List<Object> databaseValues = new ArrayList<Object>();

        for (UserData userData : userDatas) {
            databaseReferences.add(AppData.get().getDatabaseReference("/users/" + userData.uid + "/threads/" + getThreadData().uid, true));
            databaseValues.add(values);
        }

        DatabaseManager.setDatabaseTask(databaseReferences, databaseValues, new DatabaseManager.DatabaseTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                // On a DatabaseError the listener is not called, so the invite log is skipped.
                if (result != null && result instanceof DatabaseError) {
                    return;
                }

                if (listener != null) {
                    listener.onComplete(null);
                }
            }
        });
    }

    @Override
    protected void setMessageObserver(MessageData messageData) {
        // Each message gets its own live data on its node under the thread's messages path.
        DatabaseReference messageRef = AppData.get().getDatabaseReference(chatData.threadLiveData.getPath() + "/messages/" + messageData.uid, true);
        final MessageLiveData messageLiveData = new MessageLiveData(messageData, messageRef);
        // Observed with this fragment as lifecycle owner, so the observer is removed when the
        // fragment is destroyed; every change redraws the whole list.
        messageLiveData.observe(this, new Observer<MessageData>() {
            @Override
            public void onChanged(@Nullable MessageData messageData) {
                updateList();
            }
        });
    }

    @Override
    public void onMessageClick(final MessageData messageData) {
        // The keyboard is hidden before the message type is checked, so every tap closes it.
        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());

        // Messages without content, and removed messages, ignore taps.
        if (messageData.content == null) {
            return;
        }

        if (messageData.isRemoved()) {
            return;
        }


        // Emoticons with a positive meta.stepcount are stepped through their frames; an emoticon
        // whose stepcount is 0 or less does nothing on tap.
        if (messageData.content.type.equals("emoticon")) {
            // Step counts from 1 to 99 show a popup dialog; larger counts replace the message in
            // the list.
            if(messageData.meta.stepcount > 0) {
                if(messageData.meta.stepcount <= 99){
                    // The g_bPop flag on MainActivity keeps a second popup from opening while one
                    // is already up; g_iPopCount receives the message's step count.
                    if(((MainActivity) activity).g_bPop == false) {
                        ((MainActivity) activity).g_bPop = true;
                        ((MainActivity) activity).g_iPopCount = messageData.meta.stepcount;

                        JSONObject obj = messageData.getJson();
                        try {
                            final String url;
                            final String url_normal;

                            // Advance to the next animation step, wrapping back to the first
                            messageData.stepcount = messageData.stepcount + 1;
                            // Wraps at the meta count: with meta.stepcount 3, taps move the local
                            // step 0 → 1 → 2 → 0.
                            if(messageData.stepcount >= messageData.meta.stepcount){
                                messageData.stepcount = 0;
                            }

                            url_normal = obj.getString("url");

                            String url_name = obj.getString("name");
                            // Replaces the last character of the name with the step number, so the
                            // name "wave0" at step 2 gives "wave2".
                            String url_last = "" + url_name.substring(0, url_name.length() - 1) + Integer.toString((int)messageData.stepcount);

                            if(messageData.stepcount == 0){
                                url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/action%2F" + url_last + ".gif?alt=media";
                            }else {
                                url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/action%2Fsub%2F" + url_last + ".gif?alt=media";
                            }
                            ((MainActivity) activity).g_strPop = url_name;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Cancelable, with a transparent background, and aligned right for the
                        // user's own messages and left for others.
                        DialogEmoticonView dlg = new DialogEmoticonView(activity);
                        dlg.setCancelable(true);
                        if(messageData.isMe){
                            dlg.getWindow().setGravity(Gravity.RIGHT );
                        } else {
                            dlg.getWindow().setGravity(Gravity.LEFT );
                        }
                        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dlg.show();
                    }
                } else {
                    if(messageData.meta.stepcount > 99) {
                        JSONObject obj = messageData.getJson();
                        try {
                            // Same wrap rule as above: with meta.stepcount 120, step 119 moves to
                            // 0 on the next tap.
                            messageData.stepcount = messageData.stepcount + 1;
                            if (messageData.stepcount >= messageData.meta.stepcount) {
                                messageData.stepcount = 0;
                            }

                            final String url;
                            final String url_normal;

                            url_normal = obj.getString("url");
                            String url_name = obj.getString("name");

                            // Only messages whose stored url contains the storage prefix of the
                            // action stickers are advanced.
                            if (url_normal.indexOf("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/action") >= 0) {
                                int one_count = chatData.messageDatas.size();
                                for (int i = 0; i < one_count; i++) {
                                    // Finds the message in the list by comparing meta.date as
                                    // strings; only the first match is replaced.
                                    if (messageData.meta.date.toString().equals(chatData.messageDatas.get(i).meta.date.toString())) {
                                        // Step 0 uses the base action folder and other steps the
                                        // sub folder, so "wave0" at step 1 builds "wave1" inside
                                        // the sub folder.
                                        String url_last = "" + url_name.substring(0, url_name.length() - 1) + Integer.toString((int)messageData.stepcount);

                                        if(messageData.stepcount == 0){
                                            url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/action%2F" + url_last + ".gif?alt=media";
                                        }else {
                                            url = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/action%2Fsub%2F" + url_last + ".gif?alt=media";
                                        }

                                        MessageData.StickerContent sticker = new MessageData.StickerContent("emoticon", url, url_last, "gif");

                                        // A clone gets a new sticker content, its JSON, payload
                                        // and url, so the message shows the next frame while the
                                        // original object keeps its own fields.
                                        MessageData message = (MessageData) messageData.clone();
                                        message.content = sticker;
                                        message.json = sticker.toJson();
                                        message.meta.payload = sticker.toJson().toString();

                                        message.stepcount = messageData.stepcount;
                                        message.meta.stepcount = messageData.meta.stepcount;
                                        message.meta.url = url;

                                        // Removed, setList called, then the clone inserted at the
                                        // same index i, so the message keeps its place before the
                                        // list is refreshed and observers are re-set.
                                        chatData.messageDatas.remove(i);
                                        setList();
                                        chatData.messageDatas.add(i, message);
                                        refreshList(true);
                                        setObserver();

                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (messageData.content.type.equals("text")) {
            // A tapped text message passes its text to a static MainActivity method.
            MainActivity.CallJavaFuntion2(((MessageData.TextContent) messageData.content).text);
        } else {
            openContent(messageData);
        }
    }

    @Override
    public void setRead(MessageData messageData) {
        // Messages already counted as read, and removed ones, are skipped.
        if (messageData.isRead || messageData.isRemoved()) {
            return;
        }

        // Only messages with readers still outstanding, sent by someone else, go on to the
        // transaction.
        if (messageData.meta.unreadCount > 0) {
            if (messageData.isMe) {
                return;
            }

            checkRead(messageData);
        }
    }

    private void checkRead(final MessageData messageData) {
        DebugLog.d("checkRead : " + messageData.uid + ", " + messageData.meta.unreadCount);
        // Set before the transaction, so the same message does not start a second one while this
        // one is running.
        messageData.isRead = true;

        // The per-user flag that completeSend created as false for each recipient.
        DatabaseReference databaseReference = AppData.get().getDatabaseReference("/counts/unreadCount/" + messageData.uid + "/" + AppData.get().getUserData().uid, true);
        databaseReference.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                boolean value = false;
                // A missing flag counts as false, so it can still be set.
                if (mutableData != null && mutableData.getValue() != null) {
                    value = mutableData.getValue(boolean.class);
                }

                // Already marked as read by this user
                if (value) {
                    // Aborting leaves committed false, so setReadCount is skipped and the thread
                    // count is decremented once per reader.
                    return Transaction.abort();
                }

                mutableData.setValue(true);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    return;
                }

                // Only a committed flip from false to true reaches the shared counter.
                if (committed) {
                    setReadCount(messageData);
                }
            }
        });
    }

    private void setReadCount(final MessageData messageData) {
        DebugLog.d("setReadCount : " + messageData.uid + ", " + messageData.meta.unreadCount);
        // The message's own unreadCount inside the thread, changed by every reader at once, hence
        // the transaction.
        DatabaseReference countRef = AppData.get().getDatabaseReference("/threads/" + getThreadData().uid + "/messages/" + messageData.uid + "/unreadCount", true);
        countRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                long count = 0;
                // A missing value is treated as 0, so the decrement stores -1; a stored 2 becomes
                // 1.
                if (mutableData != null && mutableData.getValue() != null) {
                    count = mutableData.getValue(long.class);
                    DebugLog.d("setReadCount 1 : " + count);
                } else {
                    DebugLog.d("setReadCount 2 : " + count);
                }

                // The transaction handler may run again on contention, each time starting from the
                // current server value.
                count--;
                mutableData.setValue(count);
                DebugLog.d("setReadCount 3 : " + count);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    return;
                }

                // Takes the committed value from the snapshot, or 0 if it is absent, and mirrors
                // it into the local meta.
                long count = 0;
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    count = dataSnapshot.getValue(long.class);
                }

                messageData.meta.unreadCount = (int) count;
                // Calls the no-argument setRead, which writes 0 to this user's unreadCount for the
                // whole thread.
                setRead();
            }
        });
    }

    /**
     * Left with an empty body, so the base class's unread-count handling does nothing for this
     * fragment.
     */
    @Override
    protected void setUnreadCount(MessageData messageData) {
    }
}
