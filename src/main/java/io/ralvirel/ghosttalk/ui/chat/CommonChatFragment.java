/*
 * Shows one chat thread: it loads the thread's messages from Firebase Realtime Database under the
 * thread path's "messages" child and keeps them in the shared ChatViewModel. It turns them into a
 * newest-first row list with day headers for a reversed RecyclerView. A one-time query
 * (loadMessageData) fetches a page of up to 100 messages, then setObserver attaches a child
 * listener starting at the newest loaded message. Remote results and local sends all pass through
 * addTop or addBottom, which merge by key in the thread's messages map before setList rebuilds
 * listDatas. Sending pushes a key so the message shows locally, uploads any attachment, writes the
 * record, then calls a server function. The fragment also drives the input bar modes, the attach
 * and translation popups, a user popup, the side drawer, and empty protected hooks a subclass can
 * override.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cafe.adriel.androidaudiorecorder.AudioRecorderActivity;
import cafe.adriel.androidaudiorecorder.model.AudioChannel;
import cafe.adriel.androidaudiorecorder.model.AudioSampleRate;
import cafe.adriel.androidaudiorecorder.model.AudioSource;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.FileUtil;
import io.ralvirel.ghosttalk.common.util.ImagePicker;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.util.VideoPicker;
import io.ralvirel.ghosttalk.common.widget.CommonButton;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.ChatUserData;
import io.ralvirel.ghosttalk.data.EmoticonData;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.ThemeData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.EmoticonDatabase;
import io.ralvirel.ghosttalk.database.ThemeDatabase;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.datautil.FunctionManager;
import io.ralvirel.ghosttalk.datautil.StorageManager;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.activity.fileviewer.TextViewerActivity;
import io.ralvirel.ghosttalk.ui.activity.fileviewer.VideoPlayerActivity;
import io.ralvirel.ghosttalk.ui.common.CommonActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.emoticon.EmoticonFragment;
import io.ralvirel.ghosttalk.ui.emoticon.ThemeFragment;
import io.ralvirel.ghosttalk.ui.model.ChatViewModel;
import io.ralvirel.ghosttalk.ui.payment.PaymentFragment;
import io.ralvirel.ghosttalk.ui.popup.DialogSend;
import io.ralvirel.ghosttalk.ui.popup.SettingFragment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * 쳇팅 기본 거라스
 */

public class CommonChatFragment<T extends ThreadData> extends CommonFragment implements CommonActivity.ShowKeyboardListener, CommonChatAdapter.MessageListener
{

    /**
     * Shared chat state. threadLiveData holds the thread and its meta, messageDatas holds the
     * loaded messages (newest first after setList), and messageQuery is the live listener's query,
     * kept so it can be detached later.
     */
    protected ChatViewModel chatData;

    /**
     * Uses a reversed layout (see initMessageList), so adapter position 0, the newest message,
     * sits at the bottom of the screen.
     */
    protected RecyclerView viewRecycler;
    protected CommonChatAdapter listAdapter;
    private SwipeRefreshLayout viewRefresh;

    /**
     * Rows built by setList from chatData.messageDatas. Index 0 is the newest message, and each
     * day's header row comes after that day's messages, so the reversed layout draws it above
     * them.
     */
    public List<ListData> listDatas;

    /**
     * Right-side drawer opened by btnOption and toggleSideMenu. Stays null when the layout has no
     * drawer_layout, and the drawer methods check for that.
     */
    protected DrawerLayout drawerLayout;
    protected NavigationView sideMenu;
    protected RecyclerView viewRecyclerMember;
    /**
     * Adapter for the member list in the side menu, created in setSideMenu and filled by
     * setThreadInfo.
     */
    protected ListViewAdapter listAdapterMember;
    /**
     * viewPopup is the sliding profile card inside viewPopupLayer. showUserPopup and hideUserPopup
     * animate it and change the layer's visibility.
     */
    private View viewPopup;
    private View viewPopupLayer;
    protected CommonImageButton  btnSend2;
    protected CommonImageButton  btnSend3;
    protected CommonImageButton btnSend4;
    /**
     * Set true by setInputMode while text or an emoticon is ready to send. btnSend3's click then
     * translates the input instead of opening the language popup.
     */
    protected boolean btnSend3Send=false;
    /**
     * Set after one translation has been appended to the input, so a second tap only shows a
     * toast. Cleared only when setInputMode returns to idle.
     */
    protected boolean btnSend3Trans=false;
    protected ImageView imgTheme;
    protected EditText editInput;
    protected CommonImageButton btnEmoticon;
    protected CommonImageButton btnSend;
    protected CommonImageButton btnTheme;
    protected CommonImageButton btnAttach;
    protected CommonImageButton btnOption;
    protected View viewPreview;
    /**
     * Non-null only while the attach popup is showing. Its dismiss listener sets it back to null,
     * so the attach button works as a toggle and showAttachView cannot open a second popup.
     */
    private PopupWindow popupAttach;
    /**
     * Same toggle role as popupAttach, for the translation-language popup opened from btnSend3.
     */
    private PopupWindow popupAttach2;
    /**
     * Reset to false when a page load finishes successfully.
     */
    protected boolean isLoading =false;

    /**
     * Created once in initThreadData and kept as fields so releaseThread can remove the exact
     * instances that were registered.
     */
    private Observer<ThreadData> threadObserver;
    private Observer<ThreadData.Meta> metaObserver;

     /**
      * Set in initData. Anonymous listeners use it to reach the fragment for a context, to start
      * activities for result and to pass to DialogSend.
      */
     CommonChatFragment selfFragment;
     /**
      * Shared by loading and loadingEnd. Each loading call replaces it, so loadingEnd dismisses
      * the most recently created dialog.
      */
     ProgressDialog progressDialog;

    final int  REQUEST_PERMISSION_CODE = 1000;
    String pathSave = "";
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    int mRecCnt = 0;


    /**
     * Configures a recorder for the microphone, writing 3GPP with AAC audio to pathSave.
     * MediaRecorder requires this order: audio source, then output format, then encoder and output
     * file.
     */
    private void setupMediaRecorder()
    {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(pathSave);

    }
    // 저장소 쓰기 및 녹음 권한 확인

    private boolean checkPermissionFromDevice() {
        // Both storage-write and audio-record permissions must be granted for this to return true.
        int write_external_storage_rerult = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int record_audio_result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        return write_external_storage_rerult == PackageManager.PERMISSION_GRANTED && record_audio_result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the thread from the view model, cast unchecked to T, or null when the view model or
     * its live data is missing. Many methods below call it without a null check, so they must run
     * only after the thread is set.
     */
    protected T getThreadData()
    {
        if (chatData == null) return null;
        if (chatData.threadLiveData == null) return null;
        return (T) chatData.threadLiveData.getValue();
    }
    /**
     * Detaches the Firebase message listener and the LiveData observers once the fragment is
     * destroyed, so no callback reaches it afterwards.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        DebugLog.d("onDestroy : " + this);

        releaseThread();
    }

    /**
     * 메세지 쿼리 리스너와 옵저버를 해제한다
     */
    protected void releaseThread()
    {
        // Removes the message child listener first, so Firebase stops delivering onChildAdded into
        // this fragment's lists. The observers come next.
        if (chatData == null) return;
        if (chatData.threadLiveData == null) return;

        if (chatData.messageQuery != null)
        {
            chatData.messageQuery.removeEventListener(messageObserver);
        }
        if (chatData.threadLiveData != null)
        {
            chatData.threadLiveData.removeObserver(threadObserver);
        }
        if (chatData.threadLiveData.metaLiveData != null && metaObserver != null)
        {
            chatData.threadLiveData.metaLiveData.removeObserver(metaObserver);
        }
    }

    @Override
    protected void initData()
    {
        // selfFragment is assigned before the early returns, so the click handlers can use it even
        // when no thread is loaded.
        selfFragment = this;
        if (chatData == null) return;
        if (getThreadData() == null) return;

        // Both lists are reused and cleared rather than replaced, because the adapter and other
        // code may already hold the same list objects.
        if (chatData.messageDatas == null)
        {
            chatData.messageDatas = new ArrayList<>();
        }
        else
        {
            chatData.messageDatas.clear();
        }


        if (listDatas == null)
        {
            listDatas = new ArrayList<>();
        }
        else
        {
            listDatas.clear();
        }
        // Emptying the key map makes addTop and addBottom treat every message from the next load
        // as new, so it is inserted again into the cleared lists.
        getThreadData().messages.clear();
        // When the thread has no uid, the method stops here. No observers are attached and no
        // messages are loaded.
        if (StringUtil.isEmpty(getThreadData().uid))
        {
            return;
        }

        initThreadData();
        // Calls the base class's refreshData directly, skipping this class's override, which would
        // only refresh the list.
        super.refreshData();
    }

    @Override
    protected void refreshData()
    {
        // Refreshes the visible list without scrolling. Loading is done through loadMessageData,
        // not here.
        refreshList(false);
    }

    protected void initThreadData()
    {
        if (chatData == null) return;
        if (getThreadData() == null) return;

        // The null checks make sure each observer is registered only once per fragment instance,
        // even if initData runs again. Both are tied to this fragment's lifecycle through
        // observe(this, ...).
        if (threadObserver == null)
        {
            threadObserver = new Observer<ThreadData>()
            {
                @Override
                public void onChanged(@Nullable ThreadData threadData)
                {
                    onUpdateThreadData();
                }
            };
            // Every change to the thread object calls the onUpdateThreadData hook.
            chatData.threadLiveData.observe(this, threadObserver);
        }
        if (metaObserver == null)
        {
            metaObserver = new Observer<ThreadData.Meta>()
            {
                @Override
                public void onChanged(@Nullable ThreadData.Meta meta)
                {
                    onUpdateMetaData();
                }
            };
            // Thread meta changes call the onUpdateMetaData hook. The meta live data hangs off
            // threadLiveData, so the thread must already exist.
            chatData.threadLiveData.metaLiveData.observe(this, metaObserver);
        }
        getThreadData().messages.clear();
    }

    /**
     * Lower time bound for messages. 0 means no bound: the load query adds no startAt, and the
     * client filters below keep every message.
     */
    protected long getStartTime()
    {
        return 0;
    }

    /**
     * Because messageDatas is newest first, its last element is the oldest loaded message, and
     * that message's time becomes the upper bound of the next page. With nothing loaded, the
     * current time is used, so the first load fetches the latest messages.
     */
    protected long getLastTime()
    {
        Date dateNow = new Date();
        Date lastTime = chatData.messageDatas != null && chatData.messageDatas.size() > 0 ? chatData.messageDatas.get(chatData.messageDatas.size() - 1).getDate() : dateNow;

        return lastTime.getTime();
    }

    /**
     * Loads one page of messages at or before getLastTime. The first call passes isFirst true so
     * the list scrolls to the newest row; pull-to-refresh passes false. The request finishes
     * asynchronously, and the method returns true on every path.
     */
    protected boolean loadMessageData(boolean isFirst)
    {
        long startTime = getStartTime();
        long lastTime = getLastTime();

        DebugLog.d("loadMessageData : " + isFirst + ", " + getThreadData().uid + ", " + getThreadData().isGroup() + ", getStartTime = " + getStartTime() + ", " + DateUtil.getDateTimeLogFormat(startTime) + ", " + DateUtil.getDateTimeLogFormat(lastTime));

        // Takes the 100 highest "date" values at or below lastTime. Example: loaded messages span
        // times 151 to 250 and the store holds 1 to 250. Then endAt(151) with limitToLast(100)
        // returns 52 to 151. Message 151 is already in the key map, so addBottom only updates it.
        Query ref = AppData.get().getDatabaseReference(chatData.threadLiveData.getPath() + "/messages", true).orderByChild("date").limitToLast(100).endAt(lastTime);
        if (startTime > 0)
        {
            // The query starts one millisecond early, and the client-side check against startTime
            // below then drops anything older than startTime itself.
            ref = ref.startAt(startTime - 1);
        }

        ref.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                if (dataSnapshot == null)
                {
                    DebugLog.d("loadMessageData : dataSnapshot is null");
                    return;
                }

                // An empty first load in a group thread is retried once after 100 ms. The retry
                // passes isFirst false, so a second empty result falls through to the normal path
                // instead of looping.
                if (dataSnapshot.getChildrenCount() == 0 && isFirst && getThreadData().isGroup())
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadMessageData(false);
                        }
                    }, 100);

                    return;
                }

                DebugLog.d("loadMessageData : onDataChange " + dataSnapshot.getChildrenCount());
                ArrayList<MessageData> datas = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren())
                {
                    String messageKey = snapshot.getKey();
                    // Each child's key becomes the message uid, and its value is mapped onto
                    // MessageData.Meta.
                    MessageData data = new MessageData(messageKey, snapshot.getValue(MessageData.Meta.class));

                    // Client-side filter: only messages at or after startTime are kept. Older ones
                    // are only logged.
                    if (data.getTime() >= startTime)
                    {
                        DebugLog.d("loadMessageData : added " + data.uid + ", " + data.meta.type + ", " + data.meta.payload + ", " + data.meta.blocked + ", " + DateUtil.getDateTimeLogFormat(data.getTime()) + ", " + (startTime - data.getTime()));
                        datas.add(data);
                    }
                    else
                    {
                        DebugLog.d("loadMessageData : old message " + data.uid + ", " + data.meta.type + ", " + data.meta.payload + ", " + DateUtil.getDateTimeLogFormat(data.getTime()) + ", " + (startTime - data.getTime()));
                    }
                }
                // Firebase returns the page in ascending date order. addBottom reverses it and
                // appends, so older pages extend the end of the newest-first list.
                addBottom(datas);
                refreshList(isFirst);

                if (viewRefresh != null)
                {
                    viewRefresh.setRefreshing(false);
                }

                // Re-attaches the live listener after each page, so its starting point follows the
                // newest message loaded so far.
                setObserver();
                isLoading = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError e)
            {
                // On a cancelled query only the refresh spinner is stopped. The lists stay as they
                // are.
                if (viewRefresh != null)
                {
                    viewRefresh.setRefreshing(false);
                }
            }
        });
        return true;
    }

    /**
     * Rebuilds the rows from messageDatas, scrolls to the newest row and re-attaches the live
     * listener.
     */
    public void reloadList(MessageData meta)
    {
        setList();
        refreshList(true);

        setObserver();
    }

    /**
     * Attaches the live child listener. The previous listener is removed first, so the same
     * message is never delivered twice by two listeners.
     */
    protected void setObserver()
    {
        if (chatData.messageQuery != null)
        {
            chatData.messageQuery.removeEventListener(messageObserver);
        }

        Date date = new Date();
        long startTime = getStartTime();
        long lastTime = date.getTime() - 1;

        DatabaseReference messagesRef = AppData.get().getDatabaseReference(chatData.threadLiveData.getPath() + "/messages", true);

        // Starts at the time of messageDatas' first element, the newest loaded message. That
        // message is delivered again through onChildAdded, and addTop merges it by key instead of
        // adding a duplicate. With nothing loaded, the query starts at getStartTime.
        chatData.messageQuery = messagesRef.orderByChild("date");
        if (chatData.messageDatas.size() > 0)
        {
            MessageData meta = chatData.messageDatas.get(0);
            chatData.messageQuery = chatData.messageQuery.startAt(meta.getTime());

            DebugLog.d("setObserver : " + meta.uid + ", " + meta.meta.payload + ", " + DateUtil.getDateTimeLogFormat(meta.getTime()) + ", " + (startTime - meta.getTime()));
        }
        else
        {
            chatData.messageQuery = chatData.messageQuery.startAt(startTime);

            DebugLog.d("setObserver : " + DateUtil.getDateTimeLogFormat(lastTime) + ", " + (startTime - lastTime));
        }
        DebugLog.d("setObserver : " + getThreadData().uid);
        chatData.messageQuery.addChildEventListener(this.messageObserver);
    }

    /**
     * Live listener for the thread's messages. Added and changed children take the same path
     * through addTop, so a change just replaces the stored meta of a known key.
     */
    private ChildEventListener messageObserver = new ChildEventListener()
    {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousKey)
        {
            String messageKey = dataSnapshot.getKey();
            MessageData data = new MessageData(messageKey, dataSnapshot.getValue(MessageData.Meta.class));
            // A child without readable meta is skipped.
            if (data.meta == null)
            {
                DebugLog.d("message added : meta is null");
                return;
            }
            // Messages older than getStartTime are ignored, matching the filter used when loading
            // pages.
            if (data.getTime() < getStartTime()) return;

            DebugLog.d("onChildAdded message added : " + data.uid + ", " + DateUtil.getDateTimeFormat(data.getDate().getTime()) + ", " + data.getDate().getTime() + ", " + data.meta.blocked + ", " + data.meta.payload);
            // addTop returns false for a blocked message in a one-to-one thread, and in that case
            // the list is not rebuilt.
            if (addTop(messageKey, data, false))
            {
                setList();
                // Scrolls only when this object became the newest row. For a key already present,
                // addTop merges into the stored object, so the row holds that stored object
                // instead of data and no scroll happens.
                refreshList(listDatas.get(0).data == data);
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousKey)
        {
            String messageKey = dataSnapshot.getKey();
            MessageData data = new MessageData(messageKey, dataSnapshot.getValue(MessageData.Meta.class));
            if (data.meta == null) return;
            if (data.getTime() < getStartTime()) return;

            DebugLog.d("onChildChanged message added : " + data.uid + ", " + DateUtil.getDateTimeFormat(data.getDate().getTime()) + ", " + data.getDate().getTime() + ", " + data.meta.blocked + ", " + data.meta.payload);
            if (addTop(messageKey, data, false))
            {
                setList();
                refreshList(listDatas.get(0).data == data);
            }
        }

        // Removals, moves and cancellations are not handled, so the list does not change for them.
        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot)
        {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousKey)
        {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError e)
        {

        }
    };

    /**
     * Performs scrolls on the main looper after a delay. Message 0 jumps to the newest row and
     * message 1 scrolls smoothly to it.
     */
    private Handler scrollHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0:
                {
                    scrollTop(false);
                    break;
                }
                case 1:
                {
                    scrollTop(true);
                    break;
                }
            }
        }
    };

    /**
     * Reverses the ascending page so it is newest first, then appends each message in turn. After
     * the loop, setList re-sorts and rebuilds the rows. Always returns true.
     */
    private boolean addBottom(ArrayList<MessageData> datas)
    {
        Collections.reverse(datas);
        for (MessageData data : datas)
        {
            addBottom(data.uid, data);
        }
        setList();

        return true;
    }

    /**
     * Public entry point that forwards to the private addTop, for callers outside this class.
     */
    public boolean addTop2(String key, MessageData meta, boolean addTop)
    {
        return addTop(key, meta, addTop);
    }

    /**
     * Inserts a message at the front of messageDatas, or merges it into the stored object when its
     * key is already in the thread's messages map. It returns false only when the thread is not a
     * group and the message is blocked. In that case a new message is not added, but a known key's
     * meta has already been replaced.
     */
    private boolean addTop(String key, MessageData meta, boolean addTop)
    {
        DebugLog.d("message addTop : " + this + ", " + getThreadData().messages.keySet());
        boolean isNew = true;
        if (getThreadData().messages.containsKey(key))
        {
            isNew = false;
            // Merge step: the stored object keeps its identity, including any row that references
            // it, and only receives the new meta.
            MessageData orig = getThreadData().messages.get(key);
            orig.meta = meta.meta;
            meta = orig;
        }
        meta.uid = key;
        // A message is "mine" when its userID equals the signed-in user's ID. setList uses this to
        // choose between the me and reply row types.
        meta.isMe = AppData.get().getUserData().getID().equals(meta.meta.userID);

        if (!getThreadData().isGroup() && meta.isBlocked()) return false;

        // Only new keys go into the key map and the list, and only they get setMessageObserver, so
        // each message is watched once.
        if (isNew)
        {
            getThreadData().messages.put(key, meta);
            chatData.messageDatas.add(0, meta);

            setMessageObserver(meta);
        }

        if (!addTop && !meta.isMe)
        {
        }

        DebugLog.d("message addTop : " + meta.uid + ", " + meta.time + ", " + meta.getTime() + ", " + meta.meta.payload);
        // setTime runs on every add or merge, so a merged message picks up the time from its new
        // meta before the next sort.
        meta.setTime();
        setUnreadCount(meta);

        return true;
    }

    /**
     * Hook called after every add or merge. It does nothing here.
     */
    protected void setUnreadCount(MessageData meta)
    {

    }

    /**
     * Hook called once per newly inserted message. It does nothing here.
     */
    protected void setMessageObserver(MessageData meta)
    {

    }

    /**
     * Same merge and block rules as addTop, but new messages are appended, since older pages come
     * in below the newest.
     */
    private boolean addBottom(String key, MessageData meta)
    {
        boolean isNew = true;
        if (getThreadData().messages.containsKey(key))
        {
            isNew = false;
            MessageData orig = getThreadData().messages.get(key);
            orig.meta = meta.meta;
            meta = orig;
        }
        meta.uid = key;
        meta.isMe = AppData.get().getUserData().getID().equals(meta.meta.userID);

        if (!getThreadData().isGroup() && meta.isBlocked()) return false;

        if (isNew)
        {
            getThreadData().messages.put(key, meta);
            chatData.messageDatas.add(meta);
            setMessageObserver(meta);
        }
        meta.setTime();
        setUnreadCount(meta);
        return true;
    }

    /**
     * Rebuilds listDatas from messageDatas. It sorts newest first, adds one row per message typed
     * by kind, sender and content class, and inserts a day header after the last message of each
     * day.
     */
    protected void setList()
    {
        Collections.sort(chatData.messageDatas, new Comparator<MessageData>()
        {
            @Override
            public int compare(MessageData msg1, MessageData msg2)
            {
                // Descending order by time: a later msg2 gives a positive result, which puts msg1
                // after it.
                return Long.compare(msg2.getTime(), msg1.getTime());
            }
        });

        listDatas.clear();
        String lastDate = null;
        for (int ii = 0; ii < chatData.messageDatas.size(); ii++)
        {
            MessageData meta = chatData.messageDatas.get(ii);

            // Example with messages at Mon 10:00, Mon 9:00 and Sun 20:00 (newest first). The rows
            // become Mon 10:00, Mon 9:00, header Mon, Sun 20:00, header Sun. In the reversed
            // layout each header shows above its day.
            String strDate =  DateUtil.getDateTimeFormat(activity.getString(R.string.format_date), meta.getTime());
            // 최신순 목록이므로 날짜가 바뀌는 곳에 앞 날짜의 구분 항목을 넣는다
            if (lastDate != null && !lastDate.equals(strDate))
            {
                listDatas.add(new ListData("day", lastDate, CommonChatAdapter.TYPE_HEADER));
            }

            // Invite and leave events become comment rows, no matter who sent them.
            if (meta.meta.type.equals("invite"))
            {
                listDatas.add(new ListData("invite",meta, CommonChatAdapter.TYPE_COMMENT));
            }
            else if (meta.meta.type.equals("leave"))
            {
                listDatas.add(new ListData("leave",meta, CommonChatAdapter.TYPE_COMMENT));
            }
            else if (meta.isMe)
            {
                // For the user's own messages, the content class picks the row type. Anything not
                // matched, text included, becomes TYPE_MESSAGE_ME.
                if (meta.content instanceof MessageData.StickerContent)
                    listDatas.add(new ListData("me",meta, CommonChatAdapter.TYPE_EMOTICON_ME));
                else if (meta.content instanceof MessageData.PhotoContent)
                    listDatas.add(new ListData("me",meta, CommonChatAdapter.TYPE_PHOTO_ME));
                else if (meta.content instanceof MessageData.VideoContent)
                    listDatas.add(new ListData("me",meta, CommonChatAdapter.TYPE_VIDEO_ME));
                else if (meta.content instanceof MessageData.FileContent)
                    listDatas.add(new ListData("me",meta, CommonChatAdapter.TYPE_FILE_ME));
                else if (meta.content instanceof MessageData.IconContent)
                    listDatas.add(new ListData("me",meta, CommonChatAdapter.TYPE_ICON_ME));
                else
                    listDatas.add(new ListData("me",meta, CommonChatAdapter.TYPE_MESSAGE_ME));
            }
            else
            {
                // Messages from others use the reply row types, chosen by the same content-class
                // order.
                if (meta.content instanceof MessageData.StickerContent)
                    listDatas.add(new ListData("reply",meta, CommonChatAdapter.TYPE_EMOTICON_REPLY));
                else if (meta.content instanceof MessageData.PhotoContent)
                    listDatas.add(new ListData("reply",meta, CommonChatAdapter.TYPE_PHOTO_REPLY));
                else if (meta.content instanceof MessageData.VideoContent)
                    listDatas.add(new ListData("reply",meta, CommonChatAdapter.TYPE_VIDEO_REPLY));
                else if (meta.content instanceof MessageData.FileContent)
                    listDatas.add(new ListData("reply",meta, CommonChatAdapter.TYPE_FILE_REPLY));
                else if (meta.content instanceof MessageData.IconContent)
                    listDatas.add(new ListData("reply",meta, CommonChatAdapter.TYPE_ICON_REPLY));
                else
                    listDatas.add(new ListData("reply",meta, CommonChatAdapter.TYPE_MESSAGE_REPLY));
            }
            lastDate = strDate;
        }
        // The oldest day gets its header here, because no later date change inside the loop adds
        // it.
        if (lastDate != null)
        {
            listDatas.add(new ListData("day",lastDate, CommonChatAdapter.TYPE_HEADER));
        }
    }

    /**
     * Inserts an emoticon row straight into listDatas without touching messageDatas. The next
     * setList drops it.
     */
    public void insertMyEmoticon(int index, MessageData meta)
    {
        listDatas.add(index, new ListData("me", meta, CommonChatAdapter.TYPE_EMOTICON_ME));
        refreshList(true);
    }

    /**
     * Hook that refreshList runs before any scroll. It does nothing here.
     */
    protected void updateList()
    {

    }

    /**
     * Runs updateList. When isNew is true, it also queues a jump to the newest row. Pending scroll
     * messages of both kinds are removed first, so a burst of updates produces a single scroll 100
     * ms after the last one.
     */
    public void refreshList(boolean isNew)
    {
        updateList();

        DebugLog.d("refreshList : " + isNew);
        if (isNew)
        {
            scrollHandler.removeMessages(0);
            scrollHandler.removeMessages(1);
            scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(0), 100);
        }
    }

    protected void scrollTop(boolean smooth)
    {
        scrollListTo(0, smooth);
    }

    /**
     * With smooth false, the layout manager jumps straight to the position without animating.
     */
    protected void scrollListTo(int pos, boolean smooth)
    {
        if (smooth)
        {

            viewRecycler.smoothScrollToPosition(pos);
        }
        else
        {
            viewRecycler.getLayoutManager().scrollToPosition(pos);
        }
        DebugLog.d("scrollListTo : " + pos + ", " + smooth);
    }

    @Override
    protected void initView(ViewGroup view)
    {
        // The message list, the input bar and the side menu must be set up first: setUserInfo and
        // setThreadInfo read sideMenu and listAdapterMember, which setSideMenu creates.
        initMessageList(view);
        initInputView(view);

        setSideMenu(true);

        setUserInfo(AppData.get().getUserData());
        setThreadInfo(getThreadData());

        viewPopupLayer = view.findViewById(R.id.view_popup_layer);
        viewPopup = viewPopupLayer.findViewById(R.id.view_popup);
        viewPopup.setVisibility(View.INVISIBLE);
        viewPopup.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideUserPopup();
            }
        });

        imgTheme = view.findViewById(R.id.img_theme);
        // The theme image must have a size before setTheme can load a background scaled to it. The
        // listener removes itself after the first layout with a non-zero width and height, so the
        // theme loads only once.
        imgTheme.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (imgTheme.getWidth() != 0 && imgTheme.getHeight() != 0)
                {
                    imgTheme.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setTheme();
                }
            }
        });
    }
    /**
     * Loads the theme image named by getThemeID at the view's current size. It does nothing when
     * no ID, no theme record or no size is available.
     */
    protected void setTheme()
    {
        String themeID = getThemeID();
        if (themeID == null) return;

        ThemeData themeData = ThemeDatabase.get().getData(themeID);
        if (themeData == null) return;
        if (imgTheme.getWidth() == 0 || imgTheme.getHeight() == 0) return;

        Glide.with(getContext()).load(themeData.url).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Drawable>(imgTheme.getWidth(), imgTheme.getHeight())
        {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition)
            {
                // Only bitmap drawables are applied. Bottom gravity keeps the image anchored to
                // the bottom edge of the view.
                if (drawable instanceof BitmapDrawable)
                {
                    ((BitmapDrawable) drawable).setGravity(Gravity.BOTTOM);
                    imgTheme.setBackground(drawable);
                }
            }
        });
    }

    /**
     * Hook. Returning null here means no theme is applied.
     */
    protected String getThemeID()
    {
        return null;
    }

    /**
     * Hook called with the theme picked in ThemeFragment. It does nothing here.
     */
    protected void saveTheme(ThemeData data)
    {
    }

    protected void initMessageList(ViewGroup view)
    {

        viewRefresh = view.findViewById(R.id.view_refresh);
        if (viewRefresh != null)
        {
            // Pull-to-refresh loads the next older page. See getLastTime for how that page's upper
            // bound is found.
            viewRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    DebugLog.d("onRefresh : ");
                    if (!loadMessageData(false))
                    {
                        viewRefresh.setRefreshing(false);
                    }
                }
            });
        }

        viewRecycler = view.findViewById(R.id.view_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Reversed layout together with stack-from-end puts position 0 at the bottom and fills the
        // list from there, so the newest message sits next to the input bar.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        viewRecycler.setLayoutManager(linearLayoutManager);
        viewRecycler.setAdapter(getListAdapter());
        viewRecycler.setItemViewCacheSize(100);
        viewRecycler.setOnTouchListener(new View.OnTouchListener()
        {
            float downX = 0f;
            float downY = 0f;

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // A touch counts as a tap when it moves less than 10 px on both axes between down
                // and up. A tap closes an open user popup, or otherwise hides the keyboard.
                // Returning false lets the RecyclerView still scroll.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    downX = event.getX();
                    downY = event.getY();
                }

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (Math.abs(downX - event.getX()) < 10 && Math.abs(downY - event.getY()) < 10)
                    {
                        if (hideUserPopup()) return false;
                        hideKeyboard();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Hook that supplies the message adapter. It returns null here.
     */
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getListAdapter()
    {
        return null;
    }

    /**
     * Reads the file path in the DATA column of the media row behind the content URI.
     */
    public static String uri2path(Context context, Uri uri)
    {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToNext();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        Uri fileUri = Uri.fromFile(new File(path));
        cursor.close();

        return path;
    }

    /**
     * Camera output URI. It is set just before the camera intent is started, used as a fallback in
     * the 3006 result, and cleared after the photo is sent.
     */
    private Uri captureUri;

    /**
     * Finds the image row whose _data column equals path, then builds a content URI from its _id.
     */
    public static Uri path2uri(Context context, String path)
    {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{ path }, null);
        cursor.moveToNext();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

        return uri;
    }

    /**
     * Returns the _data column of the row behind uri, which is the file path of that media item.
     */
    public String getPathFromUri(Uri uri) {
        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToNext();
        String path = cursor.getString(cursor.getColumnIndex("_data"));
        cursor.close();
        return path;
    }


    /**
     * Accepts either a plain path or a file URI string, since Uri.parse(...).getPath() reduces
     * both to a path. Returns null when the query or the lookup throws, including when no row
     * matches.
     */
    public Uri getUriFromPath(String filePath)
    {
        Uri fileUri = null;
        Cursor cursor = null;
        try {
            filePath = Uri.parse(filePath).getPath();
            cursor  = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{ filePath }, null);
            cursor.moveToNext();
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            fileUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return fileUri;
    }

    /**
     * Matches the path with LIKE against the image DATA column, then appends the matched ID to the
     * external images URI.
     */
    private Uri getUriFromPath2(String filePath)
    {
        long photoId;

        Uri photoUri = MediaStore.Images.Media.getContentUri("external");

        String[] projection = { MediaStore.Images.ImageColumns._ID };
// TODO This will break if we have no matching item in the MediaStore.
        Cursor cursor = getContext().getContentResolver().query(photoUri, projection, MediaStore.Images.ImageColumns.DATA + " LIKE ?", new String[] { filePath }, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(projection[0]);
        photoId = cursor.getLong(columnIndex);

        cursor.close();

        return Uri.parse(photoUri.toString() + "/" + photoId);
    }

    public Uri getUri(ContentResolver contentResolver, String path)
    {
        // The query goes to the external volume. The method returns null when no row matches.
        Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), new String[]{ MediaStore.Files.FileColumns._ID }, MediaStore.Files.FileColumns.DATA + "=?", new String[]{ path }, null);
        if(cursor != null && cursor.moveToFirst()){
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return MediaStore.Files.getContentUri("external", id);
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }



    /**
     * Results that are not RESULT_OK are dropped before reaching the switch, and the base class is
     * not called for them either.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK) return;

        Uri originUri;
        Uri resizeUri;
        String mime;
        switch (requestCode)
        {
            // 3005 is the gallery pick. Videos are sent with a thumbnail made from their first
            // frame; images are sent as a resized bitmap. Any other or no mime type is only logged.
            case 3005:
                originUri = data.getData();
                DebugLog.d("onActivityResult gallery : " + originUri.toString());
                DebugLog.d("onActivityResult gallery : " + originUri.getPath());
                mime = getContext().getContentResolver().getType(originUri);
                DebugLog.d("mime : " + mime);
                if (mime != null && mime.toLowerCase().contains("video"))
                {
                    String videoPath = VideoPicker.getMediaPath(getContext(), originUri);
                    // The video's thumbnail is built from the media path and saved as an image
                    // file. Its URI and the bitmap are passed on, and the bitmap is later uploaded
                    // as the thumbnail.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    resizeUri = ImagePicker.saveCaptureImage(getContext(), bitmap, "capture_image_" + DateUtil.getTimeStamp());

                    sendVideoMessage(originUri, resizeUri, bitmap);
                }
                else if (mime != null && mime.toLowerCase().contains("image"))
                {
                    // Images are sent as a bitmap decoded from the picked URI. Its width and
                    // height become the photo's dimensions.
                    Bitmap resizeBitmap = ImagePicker.getImageFromUri(getContext(), originUri, false);
                    sendPhotoMessage(originUri, resizeBitmap);
                }
                else
                {
                    DebugLog.d("mime : " + mime);
                }
                break;
            // 3006 is the camera capture started from the attach popup. The camera may return the
            // result URI in data or not at all, so captureUri, set before launch, is the fallback.
            case 3006:
                originUri = null;
               if (data != null) originUri = data.getData();
                if (originUri == null) originUri = captureUri;
                if (originUri == null) break;
                mime = getContext().getContentResolver().getType(originUri);
                DebugLog.d("REQUEST_TAKE_CAMERA : " + mime + ", " + originUri.toString());
                if (mime != null && mime.toLowerCase().contains("video"))
                {
                    String videoPath = VideoPicker.getMediaPath(getContext(), originUri);
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                    resizeUri = ImagePicker.saveCaptureImage(getContext(), bitmap, "capture_image_" + DateUtil.getTimeStamp());

                    sendVideoMessage(originUri, resizeUri, bitmap);
                }
                else
                {
                    // The photo is where the camera says it is, if it says so.
                    captureUri = originUri;
                    // The progress dialog stays up until the Glide load below delivers a bitmap
                    // and dismisses it.
                    showProgressDialog();
                    MediaScannerConnection.scanFile(getContext(), new String[]{captureUri.getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener()
                            {
                                public void onScanCompleted(String path, Uri uri)
                                {

                                }
                            });
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the image's dimensions into options, without
                    // decoding any pixels.
                    options.inJustDecodeBounds = true;
                    try (InputStream in = getContext().getContentResolver().openInputStream(originUri))
                    {
                        Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    int width = options.outWidth;
                    int height = options.outHeight;

                    // thumbnail(0.25f) asks Glide for a quarter-size preview alongside the full
                    // load. The first bitmap delivered is sent and captureUri is cleared, so a
                    // later delivery to the same target returns at the null check.
                    Glide.with(getContext()).asBitmap().load(captureUri).thumbnail(0.25f).into(new SimpleTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition)
                        {
                            if (captureUri == null) return;

                            Bitmap resizeBitmap = bitmap;
                            if (resizeBitmap != null)
                            {
                                sendPhotoMessage(captureUri, resizeBitmap);
                            }

                            dismissProgressDialog();
                            captureUri = null;
                        }
                    });
                }

                break;
            // 3007 is the file picker from the attach popup. The display name comes from
            // ImagePicker and the MIME type from the content resolver, and both are passed to
            // sendFileMessage.
            case 3007:
                originUri = data.getData();
                if (originUri == null) break;

                String fileName = ImagePicker.getNameFromUri(getContext(), originUri);
                ContentResolver resolver = getContext().getContentResolver();
                Cursor returnCursor = resolver.query(originUri, null, null, null, null);
                String fileType = resolver.getType(originUri);
                if (returnCursor != null) returnCursor.close();

                DebugLog.d("file : " + fileType + ", " + fileName + ", " + originUri.toString());
                sendFileMessage(originUri, fileName, fileType);
                break;
            // Handles speech-recognizer results. The first candidate goes through the translator
            // that showAttachView2 stored on MainActivity, and the translated text replaces the
            // input. This requires the hosting activity to be MainActivity and the translator to
            // be set.
            case 200:if (data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                ((MainActivity) this.activity).koreaEnglishTranslator.translate(result.get(0)).addOnSuccessListener(
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(@NonNull String s) {
                                editInput.setText( s);

                            }
                        }).addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                showToast(e.getMessage());
                            }
                        });

            }
                break;
        }

        // Reached for handled and unhandled request codes alike, so the base class also sees every
        // successful result.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Only one-to-one threads, with at most two users and not marked as a group, can count as
     * blocked. The result is true when the other user's status is "blocked", and initInputView
     * then disables the input bar.
     */
    private boolean isBlockedCounter()
    {
        if (getThreadData().users.size() > 2) return false;
        if (getThreadData().isGroup()) return false;
        boolean isBlocked = false;
        for (ChatUserData data : getThreadData().users.values())
        {
            if (data.isMe()) continue;
            if (data.userData.getStatus().equals("blocked"))
            {
                isBlocked = true;
                break;
            }
        }

        return isBlocked;
    }

    /**
     * The dialog is built in a posted Runnable, so it is created on the looper of the thread that
     * calls this (the main thread for the click handlers here), after the current click finishes.
     */
    public void loading(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog= new ProgressDialog(getContext());

                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("잠시만 기다려 주세요");
                progressDialog.show();
            }
        }, 0);
    }
    /**
     * Dismissal is also posted, so it runs after any loading Runnable queued earlier on the same
     * looper.
     */
    public void loadingEnd(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 0);
    }

    protected void initInputView(ViewGroup view)
    {
        editInput = view.findViewById(R.id.edit_input);
        btnEmoticon = view.findViewById(R.id.btn_emoticon);
        btnSend = view.findViewById(R.id.btn_send);
        btnSend2 = view.findViewById(R.id.btn_send2);
        // Opens DialogSend for the first member who is not the current user, and only in
        // one-to-one threads. Group threads, or threads with more than two users, get an alert
        // dialog instead.
        btnSend2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getThreadData().users.size() > 2 || getThreadData().isGroup()){
                    AlertDialog.Builder alert_ex = new AlertDialog.Builder(v.getContext());
                    alert_ex.setTitle("알림");
                    alert_ex.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int sumthin) {

                        }
                    });
                    alert_ex.setMessage("1:1채팅에서만 가능합니다.");
                    alert_ex.show();
                    return;


                }

                for (ChatUserData data : getThreadData().users.values())
                {
                    if (data.isMe())
                    {
                        continue;
                    }

                    DialogSend dialog = new DialogSend(v.getContext(),data.userData.getDisplayName(),data.userData.getPhoneNumber(),0,selfFragment);
                    dialog.setCancelable(false);
                    dialog.show();

                    break;
                }
            }
        });
        btnSend4 = view.findViewById(R.id.btn_send4);
        btnSend4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder writes a WAV file into the app's private files directory:
                // microphone source, stereo, 48 kHz, not started automatically, with the screen
                // kept on.
                String pathVoice = getContext().getFilesDir().getPath()+"/recorded_audio.wav";
                int color = getResources().getColor(R.color.colorPrimaryDark);
                try {

                    Intent intent = new Intent(selfFragment.getContext(),AudioRecorderActivity.class);
                    intent.putExtra("filePath",pathVoice);
                    intent.putExtra("color",color);
                    intent.putExtra("source",AudioSource.MIC);
                    intent.putExtra("channel", AudioChannel.STEREO);
                    intent.putExtra("sampleRate", AudioSampleRate.HZ_48000);
                    intent.putExtra("autoStart",false);
                    intent.putExtra("keepDisplayOn", true);
                    // Request code 0 has no case in onActivityResult, so the recording's result
                    // reaches only the base class.
                    selfFragment.startActivityForResult(intent,0);


                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        btnSend3 = view.findViewById(R.id.btn_send3);
        btnSend3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While text is ready to send, this button translates instead of opening the
                // popup. Example: input "text" becomes "text", a newline, a dashed divider, a
                // newline and the translation. Updating the input fires the text watcher, which
                // keeps send-ready mode, so btnSend3Trans stays true and a second tap only shows
                // the toast.
                if (btnSend3Send){
                    if (btnSend3Trans){
                        Toast.makeText(( activity).getContext() , "이미 번역을 하셨습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        ((MainActivity) activity).koreaEnglishTranslator.translate(editInput.getText().toString()).addOnSuccessListener(
                                new OnSuccessListener<String>() {
                                    @Override
                                    public void onSuccess(@NonNull String s) {
                                        editInput.setText(editInput.getText().toString()+"\n-----------------------------\n"+  s );
                                        btnSend3Trans = true;
                                    }
                                }).addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        showToast(e.getMessage());
                                    }
                                });
                    }
                    return;
                }
                // Outside send-ready mode the button toggles the translation-language popup.
                if (popupAttach2 != null)
                {
                    popupAttach2.dismiss();
                }
                else
                {
                    showAttachView2();
                }
            }
        });
        btnTheme = view.findViewById(R.id.btn_theme);
        btnAttach = view.findViewById(R.id.btn_attach);

        viewPreview = view.findViewById(R.id.view_preview);


        editInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Any text switches to send-ready. Clearing the text switches back to idle, which
                // also resets the translation flags.
                if (editInput.getText().length() > 0)
                {
                    setInputMode(INPUT_MODE_SEND_READY);
                }
                else
                {
                    setInputMode(INPUT_MODE_IDLE);
                }
            }
        });
        // Registers this fragment to be told when the keyboard shows. See onShowKeyboardListener.
        activity.setShowKeyboardListener(this);
        btnSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });
        btnEmoticon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A picked emoticon is stored as the preview view's tag and shown as a 50 dp
                // thumbnail. sendMessage() then sends it ahead of any typed text.
                EmoticonFragment fragment = EmoticonFragment.newInstance();
                fragment.setListener(new EmoticonFragment.SelectEmoticonListener()
                {
                    @Override
                    public void onSelectedEmoticon(EmoticonData data)
                    {
                        setInputMode(INPUT_MODE_SEND_READY);
                        viewPreview.setVisibility(View.VISIBLE);
                        viewPreview.setTag(data);

                        ImageView imgPreview = viewPreview.findViewById(R.id.img_preview);

                        RequestBuilder<Drawable> request = Glide.with(getContext()).load(data.url).diskCacheStrategy(DiskCacheStrategy.ALL);
                        request.override(ControlUtil.dpToPixel(getContext(), 50), ControlUtil.dpToPixel(getContext(), 50)).into(imgPreview);
                    }
                });

                activity.addFragment(fragment, "emoticon_fragment", false, null);
            }
        });
        btnTheme.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                ThemeFragment fragment = ThemeFragment.newInstance();
                // A picked theme is passed to saveTheme. Nothing is done when the picker returns
                // null.
                fragment.setListener(new ThemeFragment.SelectThemeListener()
                {
                    @Override
                    public void onSelectedTheme(ThemeData data)
                    {
                        if (data != null)
                        {
                            saveTheme(data);
                        }
                    }
                });
                activity.addFragment(fragment, "theme_fragment", false, null);
            }
        });

        btnTheme.setVisibility(View.GONE);

        btnAttach.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap while the attach popup is open dismisses it. Otherwise it opens the popup.
                if (popupAttach != null)
                {
                    popupAttach.dismiss();
                }
                else
                {
                    showAttachView();
                }
            }
        });

        viewPreview.setVisibility(View.GONE);
        viewPreview.findViewById(R.id.btn_close_preview).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing the preview discards the emoticon tag. The mode then follows whether the
                // input still has text.
                viewPreview.setVisibility(View.GONE);
                viewPreview.setTag(null);

                if (editInput.getText().length() > 0)
                {
                    setInputMode(INPUT_MODE_SEND_READY);
                }
                else
                {
                    setInputMode(INPUT_MODE_IDLE);
                }

            }
        });

        setInputMode(INPUT_MODE_IDLE);

        // Disables the input bar when the other user of a one-to-one thread is blocked.
        setInputState(!isBlockedCounter());
    }

    /**
     * 번역할 언어를 고르는 팝업 (한국어에서 선택한 언어로 번역기를 준비한다)
     */
    private void showAttachView2()
    {
        // Shows five buttons, each preparing a translator from Korean to one target language and
        // noting the choice in MainActivity.g_Languge. The layout's attach IDs are reused: gallery
        // is English, camera is Korean, file is Chinese, item is Japanese and coin is Spanish.
        if (popupAttach2 != null) return;
        btnSend3.setChecked(true);

        View layout = this.getLayoutInflater().inflate(R.layout.chat_attach_view2, null);
        popupAttach2 = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupAttach2.setAnimationStyle(-1);
        popupAttach2.setFocusable(true);
        popupAttach2.setOutsideTouchable(true);
        // The popup opens anchored to btnSend3 and shifted 120 dp upward, so it appears above the
        // input bar.
        popupAttach2.showAsDropDown(btnSend3, 0, -ControlUtil.dpToPixel(getContext(), 120), Gravity.RIGHT | Gravity.BOTTOM);
        popupAttach2.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                btnSend3.setChecked(false);
                popupAttach2 = null;
            }
        });

        View btnGallery = layout.findViewById(R.id.btn_attach_gallery);
        btnGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                ((MainActivity) activity).g_Languge= "ENG";
                loading();
                // Replaces the activity's translator with a Korean-to-English one. The model is
                // downloaded only over Wi-Fi, and the progress dialog stays up until the download
                // succeeds or fails.
                FirebaseTranslatorOptions options =
                        new FirebaseTranslatorOptions.Builder()
                                .setSourceLanguage(FirebaseTranslateLanguage.KO)
                                .setTargetLanguage(FirebaseTranslateLanguage.EN)
                                .build();

                ((MainActivity) activity).koreaEnglishTranslator =
                        FirebaseNaturalLanguage.getInstance().getTranslator(options);
                FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                        .requireWifi()
                        .build();

                ((MainActivity) activity).koreaEnglishTranslator.downloadModelIfNeeded(conditions)
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // Model downloaded.
                                        loadingEnd();

                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        loadingEnd();
                                    }
                                });

                // The popup closes right away, while the model download continues in the
                // background.
                popupAttach2.dismiss();
            }
        });

        View btnCamera = layout.findViewById(R.id.btn_attach_camera);
        btnCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                ((MainActivity) activity).g_Languge= "KOR";
                loading();
                // This option sets both the source and the target to Korean.
                FirebaseTranslatorOptions options =
                        new FirebaseTranslatorOptions.Builder()
                                .setSourceLanguage(FirebaseTranslateLanguage.KO)
                                .setTargetLanguage(FirebaseTranslateLanguage.KO)
                                .build();

                ((MainActivity) activity).koreaEnglishTranslator =
                        FirebaseNaturalLanguage.getInstance().getTranslator(options);
                FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                        .requireWifi()
                        .build();

                ((MainActivity) activity).koreaEnglishTranslator.downloadModelIfNeeded(conditions)
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // Model downloaded.
                                        loadingEnd();

                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        loadingEnd();
                                    }
                                });

                popupAttach2.dismiss();
            }
        });

        View btnFile = layout.findViewById(R.id.btn_attach_file);
        btnFile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                ((MainActivity) activity).g_Languge= "CHI";
                loading();
                // Korean-to-Chinese translator. It uses the same Wi-Fi-only model download and the
                // same progress handling as the other options.
                FirebaseTranslatorOptions options =
                        new FirebaseTranslatorOptions.Builder()
                                .setSourceLanguage(FirebaseTranslateLanguage.KO)
                                .setTargetLanguage(FirebaseTranslateLanguage.ZH)
                                .build();

                ((MainActivity) activity).koreaEnglishTranslator=
                        FirebaseNaturalLanguage.getInstance().getTranslator(options);
                FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                        .requireWifi()
                        .build();

                ((MainActivity) activity).koreaEnglishTranslator.downloadModelIfNeeded(conditions)
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // Model downloaded.
                                        loadingEnd();

                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        loadingEnd();
                                    }
                                });

                popupAttach2.dismiss();
            }
        });

        View btnItem = layout.findViewById(R.id.btn_attach_item);
        btnItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                ((MainActivity) activity).g_Languge= "JPN";
                loading();
                // Korean-to-Japanese translator, prepared the same way.
                FirebaseTranslatorOptions options =
                        new FirebaseTranslatorOptions.Builder()
                                .setSourceLanguage(FirebaseTranslateLanguage.KO)
                                .setTargetLanguage(FirebaseTranslateLanguage.JA)
                                .build();

                ((MainActivity) activity).koreaEnglishTranslator =
                        FirebaseNaturalLanguage.getInstance().getTranslator(options);
                FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                        .requireWifi()
                        .build();

                ((MainActivity) activity).koreaEnglishTranslator.downloadModelIfNeeded(conditions)
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // Model downloaded.
                                        loadingEnd();

                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        loadingEnd();
                                    }
                                });

                popupAttach2.dismiss();
            }
        });

        View btnCoin = layout.findViewById(R.id.btn_attach_coin);
        btnCoin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                ((MainActivity) activity).g_Languge= "SPA";
                loading();
                // Korean-to-Spanish translator, prepared the same way.
                FirebaseTranslatorOptions options =
                        new FirebaseTranslatorOptions.Builder()
                                .setSourceLanguage(FirebaseTranslateLanguage.KO)
                                .setTargetLanguage(FirebaseTranslateLanguage.ES)
                                .build();

                ((MainActivity) activity).koreaEnglishTranslator=
                        FirebaseNaturalLanguage.getInstance().getTranslator(options);
                FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                        .requireWifi()
                        .build();

                ((MainActivity) activity).koreaEnglishTranslator.downloadModelIfNeeded(conditions)
                        .addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // Model downloaded.
                                        loadingEnd();

                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        loadingEnd();
                                    }
                                });

                popupAttach2.dismiss();
            }
        });
    }

    /**
     * Shows the attach popup with three sources. Gallery uses request code 3005, camera 3006 and
     * file 3007, and onActivityResult dispatches on these codes.
     */
    private void showAttachView()
    {
        if (popupAttach != null) return;
        btnAttach.setChecked(true);
        View layout = this.getLayoutInflater().inflate(R.layout.chat_attach_view, null);
        popupAttach = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupAttach.setAnimationStyle(-1);
        popupAttach.setFocusable(true);
        popupAttach.setOutsideTouchable(true);
        popupAttach.showAsDropDown(btnAttach, 0, -ControlUtil.dpToPixel(getContext(), 120), Gravity.RIGHT | Gravity.BOTTOM);
        popupAttach.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                btnAttach.setChecked(false);
                popupAttach = null;
            }
        });

        View btnGallery = layout.findViewById(R.id.btn_attach_gallery);
        btnGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                Intent intent = ImagePicker.getPickPhotoIntent(getContext());
                startActivityForResult(intent, 3005);

                popupAttach.dismiss();
            }
        });

        View btnCamera = layout.findViewById(R.id.btn_attach_camera);
        btnCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // captureUri must be set before the camera starts, because the 3006 result falls
                // back to it when the camera returns no data.
                captureUri = ImagePicker.getCameraImageUri(getContext());
                Intent intent = ImagePicker.getTackPhotoIntent(getContext(), captureUri);
                startActivityForResult(intent, 3006);

                popupAttach.dismiss();
            }
        });

        View btnFile = layout.findViewById(R.id.btn_attach_file);
        btnFile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // Opens the system picker for any openable document of any type.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 3007);

                popupAttach.dismiss();
            }
        });
    }

    /**
     * Enables or disables the text field and the main input buttons together.
     */
    protected void setInputState(boolean enable)
    {
        editInput.setEnabled(enable);
        btnEmoticon.setEnabled(enable);
        btnSend.setEnabled(enable);
        btnTheme.setEnabled(enable);
        btnAttach.setEnabled(enable);
        btnSend3.setEnabled(enable);
    }

    @Override
    public boolean onBackPressed()
    {
        // Back is consumed only when a user popup was open and has started closing.
        if (hideUserPopup()) return true;

        return false;
    }

    @Override
    public void onShowKeyboardListener(boolean isShow)
    {
        // Smoothly scrolls to the newest message when the keyboard opens. It is skipped when the
        // fragment is not attached, when the keyboard is closing, or when the list is empty.
        if (isDetached() || !isAdded()) return;
        if (!isShow) return;
        if (listDatas == null) return;
        if (listDatas.size() == 0) return;

        DebugLog.d("onShowKeyboardListener : " + isShow);
        scrollHandler.sendMessage(scrollHandler.obtainMessage(1));
    }

    protected void hideKeyboard()
    {
        if (activity.getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Hides the keyboard through the window token of the focused view. It does nothing
            // when no view has focus.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    protected static final int INPUT_MODE_IDLE = 0;
    protected static final int INPUT_MODE_SEND_READY = 1;
    protected static final int INPUT_MODE_SEND  = 5;

    /**
     * Idle shows the DialogSend, theme and attach buttons and clears both translation flags.
     * Send-ready and send show the send button and hide the others.
     */
    protected void setInputMode(int mode)
    {
        switch (mode)
        {
            case INPUT_MODE_IDLE:
            {
                viewPreview.setVisibility(View.GONE);



                btnSend.setVisibility(View.GONE);
                btnSend2.setVisibility(View.VISIBLE);
                btnSend3Send = false;
                btnSend3Trans=false;
                btnSend3.setVisibility(View.GONE);
                btnSend4.setVisibility(View.GONE);
                btnTheme.setVisibility(View.VISIBLE);
                btnAttach.setVisibility(View.VISIBLE);
                break;
            }
            case INPUT_MODE_SEND_READY:
            case INPUT_MODE_SEND:
            {
                btnSend.setVisibility(View.VISIBLE);
                btnSend2.setVisibility(View.GONE);
                btnSend3Send = true;
                btnSend4.setVisibility(View.GONE);
                btnSend3.setVisibility(View.GONE);
                btnTheme.setVisibility(View.GONE);
                btnAttach.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * An emoticon counts as pending only while the preview is visible and its tag holds an
     * EmoticonData.
     */
    protected EmoticonData getEmoticon()
    {
        if (viewPreview.getVisibility() != View.VISIBLE) return null;
        if (viewPreview.getTag() == null) return null;
        if (!(viewPreview.getTag() instanceof EmoticonData)) return null;

        return EmoticonData.class.cast(viewPreview.getTag());
    }

    /**
     * A pending emoticon is sent first, and the emoticon path then sends any typed text as a
     * separate message. Nothing is sent when both are empty.
     */
    protected void sendMessage()
    {
        EmoticonData emoticon = getEmoticon();
        if (emoticon != null)
        {
            sendMessage(emoticon);
        }
        else if (!TextUtils.isEmpty(editInput.getText()))
        {
            sendMessage(editInput.getText().toString());
        }
    }

    /**
     * Runs the listener right away with a null result. A subclass can override this to finish its
     * own work first, and every send path waits for this callback.
     */
    protected void checkThread(DatabaseManager.DatabaseTaskListener listener)
    {


        if (listener != null)
        {
            listener.onComplete(null);
        }
    }

    /**send message object의 wrapping*/
    public void sendsendMsg(String str)
    {
        sendMessage(str);
    }

    protected void sendMessage(String message)
    {
        checkThread(new DatabaseManager.DatabaseTaskListener()
        {

            @Override
            public void onComplete(@Nullable Object result)
            {
                setInputMode(INPUT_MODE_IDLE);
                // Clearing the input fires the text watcher, which also returns the bar to idle.
                editInput.setText("");

                JSONObject object = new JSONObject();
                try
                {
                    // Text messages carry a JSON payload with type "text" and the message as
                    // content.
                    object.put("type", "text");
                    object.put("content", message);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                String payload = object.toString();
                // ServerValue.TIMESTAMP is replaced with the server's clock when the record is
                // written.
                MessageData meta = new MessageData("", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, payload, AppData.get().getUserData().uid, getThreadData().getUnreadCount(), AppData.get().getDeleteTime());

                // pushMessage shows the message locally under a new key before sendMessageData
                // writes it.
                DatabaseReference msgRef = pushMessage(meta);
                sendMessageData(meta, msgRef);
            }
        });
    }

    protected void sendMessage(EmoticonData data)
    {
        checkThread(new DatabaseManager.DatabaseTaskListener()
        {
            @Override
            public void onComplete(@Nullable Object result)
            {
                setInputMode(INPUT_MODE_IDLE);

                viewPreview.setVisibility(View.GONE);
                viewPreview.setTag(null);

                // The sticker's url, name and type go into the payload, and the emoticon's
                // stepcount is passed to MessageData as well.
                MessageData.StickerContent content = new MessageData.StickerContent("emoticon", data.url, data.name, data.type);
                String payload = content.toJson().toString();
                MessageData meta = new MessageData("", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, payload, AppData.get().getUserData().uid, getThreadData().getUnreadCount(), AppData.get().getDeleteTime(), data.stepcount);

                DatabaseReference msgRef = pushMessage(meta);
                sendMessageData(meta, msgRef);

                EmoticonDatabase.get().checkBest(data);
                EmoticonDatabase.get().checkMy(data);

                // Text typed alongside the emoticon goes out as its own text message after the
                // sticker.
                if (!TextUtils.isEmpty(editInput.getText()))
                {
                    sendMessage(editInput.getText().toString());
                }
            }
        });
    }

    protected void sendPhotoMessage(Uri originUri, Bitmap bitmap)
    {
        checkThread(new DatabaseManager.DatabaseTaskListener()
        {
            @Override
            public void onComplete(@Nullable Object result)
            {
                // The photo's reported size is the size of the bitmap being uploaded, not the size
                // of the original file.
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                DebugLog.d("sendPhotoMessage : " + width + ", " + height + ", " + bitmap.getWidth() + ", " + bitmap.getHeight());

                sendPhotoMessage(originUri, bitmap, width, height);
            }
        });
    }

    /**
     * Pushes the photo message locally with the local URI, uploads the bitmap, then writes the
     * record with the storage URL in the payload. If the upload fails, a toast is shown and the
     * pushed key is never written.
     */
    protected void sendPhotoMessage(Uri originUri, Bitmap bitmap, int width, int height)
    {
        setInputMode(INPUT_MODE_IDLE);

        // Example: user uid u1 and timestamp T give "u1_chat_attach_T_image.jpg", stored at
        // "files/u1_chat_attach_T_image.jpg".
        String fileName = AppData.get().getUserData().uid + "_" + "chat_attach" + "_" + DateUtil.getTimeStamp() + "_image.jpg";
        MessageData.PhotoContent content = new MessageData.PhotoContent("photo", originUri.toString(), fileName, width, height);
        String payload = content.toJson().toString();

        // Photos take their count from the number of members minus the sender. Example: 3 users
        // give 2. The other send paths use getUnreadCount instead.
        int sendCount = getThreadData().users.size() - 1;

        MessageData meta = new MessageData("", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, payload, AppData.get().getUserData().uid, sendCount, AppData.get().getDeleteTime());
        DatabaseReference msgRef = pushMessage(meta);

        String refPath = "files/" + ((MessageData.PhotoContent)meta.content).name;
        StorageManager.updateImageTask(refPath, bitmap, new StorageManager.StorageTaskListener()
        {
            @Override
            public void onError(@Nullable String message)
            {
                saveError(message);
            }

            @Override
            public void onComplete(@Nullable Object result)
            {
                if (result == null || !(result instanceof Uri))
                {
                    saveError(null);
                    return;
                }

                Uri uri = (Uri)result;
                MessageData.PhotoContent content = (MessageData.PhotoContent)meta.content;
                content.url = uri.toString();
                meta.meta.payload = content.toJson().toString();

                sendMessageData(meta, msgRef);
            }
        });
    }

    /**
     * Uploads in two steps: first the video file, then the thumbnail bitmap. The record is written
     * only after both succeed, with both storage URLs in its payload.
     */
    protected void sendVideoMessage(Uri videoUri, Uri thumbUri, Bitmap bitmap)
    {
        checkThread(new DatabaseManager.DatabaseTaskListener()
        {
            @Override
            public void onComplete(@Nullable Object result)
            {
                setInputMode(INPUT_MODE_IDLE);

                String videoFileName = AppData.get().getUserData().uid + "_" + "chat_attach" + "_" + DateUtil.getTimeStamp() + "_video.mp4";
                MessageData.VideoContent content = new MessageData.VideoContent("video", videoUri.toString(), videoFileName, thumbUri.toString(), bitmap.getWidth(), bitmap.getHeight());
                String payload = content.toJson().toString();
                MessageData meta = new MessageData("", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, payload, AppData.get().getUserData().uid, getThreadData().getUnreadCount(), AppData.get().getDeleteTime());

                DatabaseReference msgRef = pushMessage(meta);

                String videoRefPath = "files/" + ((MessageData.VideoContent)meta.content).name;
                StorageManager.updateFileTask(getContext(), "video/mp4", videoRefPath, videoUri, new StorageManager.StorageTaskListener()
                {
                    @Override
                    public void onError(@Nullable String message)
                    {
                        saveError(message);
                    }

                    @Override
                    public void onComplete(@Nullable Object result)
                    {
                        if (result == null || !(result instanceof Uri))
                        {
                            saveError(null);
                            return;
                        }

                        Uri uri = (Uri)result;
                        DebugLog.d("sendVideoMessage : upload video : " + uri.toString());

                        MessageData.VideoContent content = (MessageData.VideoContent)meta.content;
                        content.url = uri.toString();

                        // The thumbnail name uses a fresh timestamp taken after the video upload,
                        // so it can differ from the one in the video's name.
                        String thumbnailPath = "files/" + AppData.get().getUserData().uid + "_" + "chat_attach" + "_" + DateUtil.getTimeStamp() + "_image.jpg";
                        StorageManager.updateImageTask(thumbnailPath, bitmap, new StorageManager.StorageTaskListener()
                        {
                            @Override
                            public void onError(@Nullable String message)
                            {
                                saveError(message);
                            }

                            @Override
                            public void onComplete(@Nullable Object result)
                            {
                                if (result == null || !(result instanceof Uri))
                                {
                                    saveError(null);
                                    return;
                                }

                                Uri uri = (Uri) result;
                                DebugLog.d("sendVideoMessage : upload thumbnail : " + uri.toString());

                                MessageData.VideoContent content = (MessageData.VideoContent) meta.content;
                                content.thumbnail = uri.toString();
                                meta.meta.payload = content.toJson().toString();

                                sendMessageData(meta, msgRef);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Pushes the file message locally, uploads the file under its MIME type, then writes the
     * record with the storage URL replacing the local URI.
     */
    protected void sendFileMessage(Uri originUri, String fileName, String mime)
    {
        checkThread(new DatabaseManager.DatabaseTaskListener()
        {
            @Override
            public void onComplete(@Nullable Object result)
            {
                setInputMode(INPUT_MODE_IDLE);

                MessageData.FileContent content = new MessageData.FileContent("file", originUri.toString(), fileName);
                String payload = content.toJson().toString();

                MessageData meta = new MessageData("", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, payload, AppData.get().getUserData().uid, getThreadData().getUnreadCount(), AppData.get().getDeleteTime());
                DatabaseReference msgRef = pushMessage(meta);

                // The uid and a timestamp are prefixed to the original file name. Example: uid u1,
                // time T and "a.pdf" give "files/u1_chat_attach_T_a.pdf".
                String refPath = "files/" + AppData.get().getUserData().uid + "_" + "chat_attach" + "_" + DateUtil.getTimeStamp() + "_" + ((MessageData.FileContent)meta.content).name;
                StorageManager.updateFileTask(getContext(), mime, refPath, originUri, new StorageManager.StorageTaskListener()
                {
                    @Override
                    public void onError(@Nullable String message)
                    {
                        saveError(message);
                    }

                    @Override
                    public void onComplete(@Nullable Object result)
                    {
                        if (result == null || !(result instanceof Uri))
                        {
                            saveError(null);
                            return;
                        }
                        Uri uri = (Uri) result;
                        DebugLog.d("sendFileMessage : upload file : " + uri.toString());
                        MessageData.FileContent content = (MessageData.FileContent) meta.content;
                        content.url = uri.toString();
                        meta.meta.payload = content.toJson().toString();

                        sendMessageData(meta, msgRef);
                    }
                });
            }
        });
    }

    /**
     * Shows the message as a toast. The message may be null when an upload returned no URI.
     */
    private void saveError(String message)
    {
        showToast(message);
    }

    /**
     * push() only creates a new key on the client and writes nothing. The message is added locally
     * under that key and the list scrolls to it, before any upload or write starts.
     */
    protected DatabaseReference pushMessage(MessageData meta)
    {
        DatabaseReference msgRef = AppData.get().getDatabaseReference(chatData.threadLiveData.getPath() + "/messages", true).push();
        if (addTop(msgRef.getKey(), meta, true))
        {
            setList();
            refreshList(true);
        }

        return msgRef;
    }

    /**
     * Writes the message meta under its pushed key. On success the same key goes through addTop
     * again, merging into the existing entry without a scroll, and completeSend runs.
     */
    protected void sendMessageData(MessageData meta, DatabaseReference msgRef)
    {
        AppData.get().setValue(msgRef, meta.meta, true, new DatabaseReference.CompletionListener()
        {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference ref)
            {
                // On a write error the error is shown; the local entry stays and completeSend is not
                // called.
                if (databaseError != null)
                {
                    saveError(databaseError.getMessage());
                    return;
                }
                meta.uid = ref.getKey();
                DebugLog.d("sendMessageData : " + meta.uid);
                if (    addTop(meta.uid, meta, false))
                {
                    setList();
                    refreshList(false);
                }

                completeSend(meta);
            }
        });

        // When this is the only message in the list (typically the first in the thread), a first
        // page load starts. That load also attaches the live listener. It runs right after the
        // write starts, without waiting for it to finish.
        if (chatData.messageDatas.size() == 1)
        {
            loadMessageData(true);
        }
    }

    /**
     * Stickers call the emoticon server function with the sticker name. All other content calls
     * afterSendMessage.
     */
    protected void completeSend(MessageData data)
    {
        if (data.content instanceof MessageData.StickerContent) {
            MessageData.StickerContent content = (MessageData.StickerContent) data.content;

            afterSendEmoticon(content.name);
        }else
            afterSendMessage();
    }

    private void afterSendMessage()
    {
        // Calls the "afterSendMessage" server function with the data version and the user ID.
        // Errors are shown as toasts, and a successful result is ignored.
        Map<String, Object> params = new HashMap<>();
        params.put("verNo", Define.DATA_VER);
        params.put("userID", AppData.get().getUserID());

        FunctionManager.callPriceFunctionTask(null, "afterSendMessage", params, new FunctionManager.FunctionTaskListener()
        {
            @Override
            public void onError(@Nullable String message)
            {
                showToast(message);
            }

            @Override
            public void onComplete(@Nullable Object result)
            {

            }
        });


    }


    public void afterSendEmoticon(String str)
    {
        // Same as afterSendMessage, but it calls "afterSendEmoticon" and adds the sticker name to
        // the parameters.
        Map<String, Object> params = new HashMap<>();
        params.put("verNo", Define.DATA_VER);
        params.put("userID", AppData.get().getUserID());
        params.put("emoticon", str);


        FunctionManager.callPriceFunctionTask(getContext(), "afterSendEmoticon", params, new FunctionManager.FunctionTaskListener()
        {
            @Override
            public void onError(@Nullable String message)
            {
                showToast(message);
            }

            @Override
            public void onComplete(@Nullable Object result)
            {

            }
        });
    }




    protected void showUserPopup(UserData data)
    {
        if (viewPopupLayer == null) return;
        if (viewPopup == null) return;

        // The slide-up animation runs only when the layer was hidden, so showing another user
        // while the card is open just replaces its contents.
        if (viewPopupLayer.getVisibility() != View.VISIBLE)
        {
            viewPopupLayer.setVisibility(View.VISIBLE);

            TranslateAnimation anim = new TranslateAnimation(0, 0, viewPopup.getHeight(), 0);
            anim.setFillAfter(true);
            anim.setDuration(300);
            viewPopup.startAnimation(anim);
        }

        TextView tvName = viewPopup.findViewById(R.id.tv_name);
        TextView tvMessage = viewPopup.findViewById(R.id.tv_message);
        ImageView imgProfile = viewPopup.findViewById(R.id.img_profile);
        CommonButton btnEdit = viewPopup.findViewById(R.id.btn_edit);

        tvName.setText(data.getDisplayName());
        if (StringUtil.isEmpty(data.getStatusMessage()))
        {
            tvMessage.setVisibility(View.GONE);
        }
        else
        {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(data.getStatusMessage());
        }

        Glide.with(getContext()).load(data.getPictureURL()).apply(RequestOptions.circleCropTransform()).into(imgProfile);

        // In a thread with exactly two users the edit button is hidden. Otherwise it becomes an
        // invite button for the shown user.
        if (getThreadData().users.size() == 2)
        {
            btnEdit.setVisibility(View.GONE);
        }
        else
        {
            btnEdit.setText(getString(R.string.invite_friends));
            btnEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    inviteFriend(data);
                }
            });
        }
    }

    /**
     * Returns true when a visible popup starts closing, and callers use this to consume a back
     * press or a tap. The layer is hidden only when the 300 ms slide-down finishes.
     */
    protected boolean hideUserPopup()
    {
        boolean isOpen = false;
        if (viewPopupLayer == null) return false;
        if (viewPopup == null) return false;

        if (viewPopupLayer.getVisibility() != View.VISIBLE) return false;
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, viewPopup.getHeight());
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                viewPopupLayer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        anim.setFillAfter(true);
        anim.setDuration(300);
        viewPopup.startAnimation(anim);

        return true;
    }

    /**
     * Read callback from the adapter. It does nothing here.
     */
    @Override
    public void setRead(MessageData meta)
    {
    }

    protected void setSideMenu(boolean enable)
    {
        // The option button is wired before the drawer check, so it is set up even when the layout
        // has no drawer.
        btnOption = layoutContent.findViewById(R.id.btn_navi_option);
        btnOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        drawerLayout = layoutContent.findViewById(R.id.drawer_layout);
        if (drawerLayout == null) return;
        // With enable false the drawer is locked closed, and the side-menu contents are not set
        // up.
        if (!enable)
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        sideMenu = layoutContent.findViewById(R.id.side_menu);
        if (sideMenu == null) return;

        NestedScrollView scroll = sideMenu.findViewById(R.id.side_menu_scroll);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView)
            {
                btnOption.setChecked(true);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView)
            {
                // Closing the drawer scrolls the menu back to the top, so it opens at the top next
                // time.
                scroll.scrollTo(0, 0);
                btnOption.setChecked(false);
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });

        // All side-menu items share one listener, which switches on the view ID.
        sideMenu.findViewById(R.id.btn_profile).setOnClickListener(onClickSideMenu);

        sideMenu.findViewById(R.id.btn_delete_message).setOnClickListener(onClickSideMenu);
        sideMenu.findViewById(R.id.btn_quit_chat).setOnClickListener(onClickSideMenu);

        sideMenu.findViewById(R.id.btn_emoticons).setOnClickListener(onClickSideMenu);
        sideMenu.findViewById(R.id.btn_buy_coin).setOnClickListener(onClickSideMenu);
        sideMenu.findViewById(R.id.btn_gift_items).setOnClickListener(onClickSideMenu);
        sideMenu.findViewById(R.id.btn_control_panel).setOnClickListener(onClickSideMenu);
        sideMenu.findViewById(R.id.btn_invite).setOnClickListener(onClickSideMenu);

        // The member list is created here, so setThreadInfo only fills it after this has run.
        listAdapterMember = new ListViewAdapter(getContext());
        viewRecyclerMember = sideMenu.findViewById(R.id.view_recycler_member);
        viewRecyclerMember.setLayoutManager(new LinearLayoutManager(getContext()));
        viewRecyclerMember.setAdapter(listAdapterMember);
    }

    /**
     * Hook for the quit-chat menu item. It does nothing here.
     */
    protected void quitChatRoom()
    {

    }

    private View.OnClickListener onClickSideMenu = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Items without a case (emoticons, gift items), and the empty profile and delete
            // cases, fall through to the toggle only.
            switch (v.getId())
            {
                case R.id.btn_profile:
                {

                    break;
                }
                case R.id.btn_quit_chat:
                {
                    quitChatRoom();

                    break;
                }
                case R.id.btn_delete_message:
                {
                    break;
                }
                case R.id.btn_buy_coin:
                {
                    activity.addFragment(PaymentFragment.newInstance(), "payment_fragment", false, null);
                    break;
                }
                case R.id.btn_control_panel:
                {
                    activity.addFragment(SettingFragment.newInstance(), "setting_popup_fragment", false, null);
                    break;
                }
                case R.id.btn_invite:
                {
                    inviteContact();
                    break;
                }
            }

            // The drawer is open when an item is clicked, so this toggle closes it after every
            // item.
            toggleSideMenu();
        }
    };

    /**
     * Hook for the invite menu item. It does nothing here.
     */
    protected void inviteContact()
    {

    }

    /**
     * Called by the meta observer on every change to the thread meta. It does nothing here.
     */
    protected void onUpdateMetaData()
    {

    }

    /**
     * Called by the thread observer on every change to the thread. It does nothing here.
     */
    protected void onUpdateThreadData()
    {

    }

    /**
     * Closes the right drawer when it is open. Otherwise it hides the keyboard and opens the
     * drawer.
     */
    public void toggleSideMenu()
    {
        if (drawerLayout == null) return;

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
        {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        else
        {
            hideKeyboard();
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Fills the side-menu header with the user's name (shown twice), formatted phone number and
     * circle-cropped picture. This requires setSideMenu to have found sideMenu.
     */
    protected void setUserInfo(UserData data)
    {
        ImageView imgProfile = sideMenu.findViewById(R.id.img_profile);
        TextView tvName = sideMenu.findViewById(R.id.tv_name);
        TextView tvName2 = sideMenu.findViewById(R.id.tv_name_2);
        TextView tvPhone = sideMenu.findViewById(R.id.tv_phone);

        tvName.setText(data.getDisplayName());
        tvName2.setText(data.getDisplayName());
        tvPhone.setText(StringUtil.phoneFormat(data.getPhoneNumber()));

        Glide.with(getContext()).load(data.getPictureURL()).apply(RequestOptions.circleCropTransform()).into(imgProfile);

        tvName.setText(data.getDisplayName());
    }

    protected void setThreadInfo(ThreadData data)
    {
        ((TextView) sideMenu.findViewById(R.id.tv_member)).setText("(" + StringUtil.moneyFormat(data.users.size() - 1) + ")");

        List<ListData> list = new ArrayList<>();
        // Members other than the current user become TYPE_USER rows. The list is built before the
        // adapter check, but it is only shown when the adapter exists.
        for (ChatUserData user : data.users.values())
        {
            if (user.isMe()) continue;

            list.add(new ListData("member", user, ListViewAdapter.TYPE_USER));
        }

        if (listAdapterMember == null) return;

        listAdapterMember.setListData(list);
        listAdapterMember.notifyDataSetChanged();
    }

    /**
     * Inner adapter for the side-menu member list. It is non-static so its holders can call
     * getThreadData and inviteFriend on the fragment.
     */
    public class ListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
       public static final int TYPE_USER = 0;
       public static final int TYPE_HEADER = 1;
       public static final int TYPE_EMPTY = 2;

        private Context context;
        private List<ListData> listData;

        public void setListData(List<ListData> list)
        {
            listData = list;
        }

        public ListViewAdapter(Context context){
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Only TYPE_USER has a layout here. setThreadInfo only creates rows of that type.
            switch (viewType)
            {
                case TYPE_USER:
                {
                    View userLayout = inflater.inflate(R.layout.main_side_member_list_item,null);

                    holder = new UserItemViewHolder(userLayout);
                    break;
                }

            }

            return holder;
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            if (getItemViewType(position) == TYPE_USER)
            {
                ((UserItemViewHolder) holder).setData(listData.get(position));
            }
        }

        @Override
        public int getItemCount()
        {
            if (listData == null) return 0;

            return listData.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // With no list set there are no items (getItemCount returns 0), so -1 is never used as
            // a real view type.
            if (listData == null) return -1;

            return listData.get(position).viewType;
        }

        public class UserItemViewHolder extends RecyclerView.ViewHolder
        {
            View layout;
            ImageView imgProfile;
            TextView tvName;
            CommonImageButton btnOut;
            CommonImageButton btnChat;

            public UserItemViewHolder(View view)
            {
                super(view);

                layout = view;
                imgProfile = view.findViewById(R.id.img_profile);
                tvName = view.findViewById(R.id.tv_name);
                btnOut = view.findViewById(R.id.btn_out);
                btnChat = view.findViewById(R.id.btn_chat);
                // The remove button is always hidden. The chat button is wired only in group
                // threads, and it invites the member whose ChatUserData setData stored in its tag.
                btnOut.setVisibility(View.GONE);

                if (getThreadData().isGroup()){
                    btnChat.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ChatUserData data = (ChatUserData) v.getTag();
                            inviteFriend(data.userData);
                        }
                    });
                    btnChat.setVisibility(View.VISIBLE);
                }
                else {
                    btnChat.setVisibility(View.GONE);
                }
            }

            public void setData(ListData list)
            {
                ChatUserData data = (ChatUserData) list.data;
                layout.setTag(data);
                btnOut.setTag(data);
                btnChat.setTag(data);
                // Visibility is set again on each bind, because a recycled holder may previously
                // have shown another member. The current user's own row never shows the button.
                btnChat.setVisibility(getThreadData().isGroup() && !data.isMe()?View.VISIBLE:View.GONE);
                Glide.with(context).load(data.getPictureURL()).apply(RequestOptions.circleCropTransform()).into(imgProfile);
                tvName.setText(data.getDisplayName());
            }
        }
    }

    /**
     * Adapter callback. A tap on a message row only hides the keyboard.
     */
    @Override
    public void onItemClick(MessageData meta)
    {
        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());
    }

    /**
     * Adapter callback. A profile tap hides the keyboard and opens the user popup for that user.
     */
    @Override
    public void onProfileClick(UserData data)
    {
        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());
        showUserPopup(data);
    }

    @Override
    public void onMessageClick(MessageData data)
    {
        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());
        // Messages whose payload gave no content object have nothing to open.
        if (data.content == null) return;

        openContent(data);
    }

    /**
     * Public wrapper so code outside this class can open a message's content.
     */
    public void openContent2(MessageData data)
    {
        openContent(data);
    }

    protected void openContent(MessageData data)
    {
        // Video is checked first, so videos always go to the video player and never reach the
        // attachment branch.
        if (data.content instanceof MessageData.VideoContent)
        {
            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.putExtra("name", ((MessageData.VideoContent)data.content).name);
            intent.putExtra("url", ((MessageData.VideoContent)data.content).url);
            startActivity(intent);
        }
        else if (data.content instanceof MessageData.AttachContent)
        {
            String url = ((MessageData.AttachContent)data.content).url;
            if (StringUtil.isEmpty(url)) return;

            String name = ((MessageData.AttachContent)data.content).name;
            // The MIME type comes from the file name's extension. Example: "report.pdf" gives
            // "pdf", which gives "application/pdf". An unknown extension adds no "type" extra, and
            // an empty URL opens nothing.
            String ext = FileUtil.getExtension(name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            Intent intent = new Intent(getContext(), TextViewerActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("url", url);
            if(mimeType != null){
            intent.putExtra("type", mimeType);}

            startActivity(intent);
        }
    }
}
