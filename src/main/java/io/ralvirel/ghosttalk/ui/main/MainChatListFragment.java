/*
 * Shows a main tab that lists the user's private chat threads. It observes the thread map from
 * PrivateThreadDatabase and rebuilds the whole list on each change. Threads are sorted newest
 * first, and an empty-type row is put at the top. The adapter calls back into this fragment
 * through ListViewInterface to create row holders. A row stores its thread in its view tag, and
 * the shared click listener reads that tag to open the chat room. The invite button opens an
 * invite-friend popup and invites the chosen users once it closes.
 */
package io.ralvirel.ghosttalk.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.PrivateThreadData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.PrivateThreadDatabase;
import io.ralvirel.ghosttalk.database.PrivateThreadLiveData;
import io.ralvirel.ghosttalk.database.ThreadLiveData;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;
import io.ralvirel.ghosttalk.ui.popup.InviteFriendFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MainChatListFragment extends MainTabFragment implements CommonListViewAdapter.ListViewInterface {
    public static MainChatListFragment newInstance() {
        MainChatListFragment fragment = new MainChatListFragment();
        return fragment;
    }

    private RecyclerView viewRecycler;

    private CommonListViewAdapter listAdapter;

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_chat_list_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup viewGroup) {
        this.viewRecycler = viewGroup.findViewById(R.id.view_recycler);

        this.viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment is passed as the ListViewInterface, so onCreateViewHolder below builds the
        // rows, and onClickItemListener is handed on to each row.
        this.listAdapter = new CommonListViewAdapter(getContext(), this, this.onClickItemListener);
        this.viewRecycler.setAdapter(this.listAdapter);

        viewGroup.findViewById(R.id.btn_invite_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs when the invite popup closes; a null or empty selection
                // invites nobody.
                activity.addFragment(InviteFriendFragment.newInstance(null), "invite_friend", false, new FragmentListener() {
                    @Override
                    public void onCloseFragment(CommonFragment fragment) {
                        InviteFriendFragment inviteFriendFragment = (InviteFriendFragment) fragment;
                        List<UserData> list = inviteFriendFragment.getSelectedList();
                        if (list == null || list.size() == 0) return;

                        inviteFriend(list);
                    }
                });
            }
        });
    }

    @Override
    protected void refreshData() {

    }

    @Override
    protected void initFragment() {
        super.initFragment();

        // Nothing is observed until the inherited commonData reports initialization.
        if (this.commonData.isInit == false) return;

        LiveData<Map<String, ThreadLiveData>> chatRoomList = PrivateThreadDatabase.get().getThreadList();

        // The observer is tied to this fragment's lifecycle, and each emission of the thread map
        // triggers a full rebuild through setListData.
        chatRoomList.observe(this, new Observer<Map<String, ThreadLiveData>>() {
            @Override
            public void onChanged(@Nullable Map<String, ThreadLiveData> result) {
                setListData(result);
            }
        });

        if (chatRoomList != null) {
            // This fills the list right away from the currently cached map instead of waiting for
            // the next emission.
            setListData(chatRoomList.getValue());
        }
    }

    /**
     * Threads whose LiveData has no value yet are skipped. This matters because the comparator
     * below dereferences every value.
     */
    private void setListData(Map<String, ThreadLiveData> list) {
        DebugLog.d("setListData : " +  list);
        List<ListData> newList = new ArrayList();

        if (list != null) {
            for (ThreadLiveData chatRoom : list.values()) {
                if (chatRoom.getValue() == null) continue;

                newList.add(new ListData("thread", chatRoom, CommonListViewAdapter.TYPE_LIST));
            }
        }

        // newest thread first
        Collections.sort(newList, new Comparator<ListData>() {
            @Override
            public int compare(ListData left, ListData right) {
                ThreadLiveData leftThread = (ThreadLiveData) left.data;
                ThreadLiveData rightThread = (ThreadLiveData) right.data;

                // Passing right before left gives descending time order: threads at times 300, 100
                // and 200 end up as 300, 200, 100.
                return Long.compare(((PrivateThreadData)rightThread.getValue()).getTime(), ((PrivateThreadData)leftThread.getValue()).getTime());
            }
        });

        // The empty-type row is added after sorting, so it is always first, even when there are no
        // threads. Its null data also never reaches the comparator.
        newList.add(0, new ListData("empty", null, CommonListViewAdapter.TYPE_EMPTY));

        // If this runs before initView has created the adapter, the list is built and then
        // dropped.
        if (this.listAdapter == null) return;
        this.listAdapter.setListData(newList);

        this.viewRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int type, View.OnClickListener onClickItemListener) {
        View view = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ChatItemViewHolder viewHolder = null;

        if (type == CommonListViewAdapter.TYPE_LIST) {
            view = inflater.inflate(R.layout.main_chat_list_item, null);
            // The listener goes on the row root, whose tag setData fills with the thread.
            if (onClickItemListener != null) view.setOnClickListener(onClickItemListener);
            viewHolder = new ChatItemViewHolder(getContext(), view, onClickItemListener);
        }

        return viewHolder;
    }

    private View.OnClickListener onClickItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on rows whose tag is missing or is not a PrivateThreadLiveData are ignored.
            if (v.getTag() == null) return;

            if (!(v.getTag() instanceof PrivateThreadLiveData)) return;

            PrivateThreadLiveData chatRoom = (PrivateThreadLiveData) v.getTag();

            goChatRoom(chatRoom);
        }
    };

    /**
     * Binds one thread to a row: title, unread badge, a type label for the last message, its time,
     * and a profile picture.
     */
    public class ChatItemViewHolder extends CommonListViewAdapter.ItemViewHolder {

        private View layout;
        private ImageView imgProfile;
        private TextView tvUsers;
        private TextView tvMessage;
        private TextView tvTime;
        private TextView tvRead;

        public ChatItemViewHolder(Context context, View itemView, View.OnClickListener onClickItemListener) {
            super(context, itemView, onClickItemListener);

            this.layout = itemView;
            this.imgProfile = itemView.findViewById(R.id.img_profile);
            this.tvUsers = itemView.findViewById(R.id.tv_users);
            this.tvMessage = itemView.findViewById(R.id.tv_message);
            this.tvTime = itemView.findViewById(R.id.tv_time);
            this.tvRead = itemView.findViewById(R.id.tv_read);

            // The unread badge gets a rounded background in a fixed opaque blue, with 8dp
            // converted to pixels for the rounding.
            this.tvRead.setBackground(ControlUtil.getRoundDrawable(0xFF0070C0, ControlUtil.dpToPixel(getContext(), 8)));
        }

        @Override
        public void setData(ListData listData) {
            PrivateThreadLiveData liveData = (PrivateThreadLiveData) listData.data;
            PrivateThreadData data = liveData.getValue();
            // A thread without a value leaves the recycled row showing whatever it held before.
            if (data == null) return;

            final MessageData lastMessage = data.lastMessage;

            // The tag is the link that onClickItemListener reads to find which thread was tapped.
            this.layout.setTag(liveData);

            this.tvUsers.setText(data.getTitle());

            // Message and time are cleared first because holders are reused. Without this, a
            // thread with no last message would show the previous thread's text.
            this.tvMessage.setText("");
            this.tvTime.setText("");

            // The badge shows only for a positive count; INVISIBLE keeps its space, so the row
            // layout does not shift.
            if (data.unreadCount > 0) {
                this.tvRead.setVisibility(View.VISIBLE);
                this.tvRead.setText(StringUtil.moneyFormat(data.unreadCount));
            } else {
                this.tvRead.setVisibility(View.INVISIBLE);
            }

            if (lastMessage != null) {
                if (lastMessage.content != null) {
                    // Only a type label is shown, never the message text. A content type outside
                    // these five leaves the field empty.
                    if (lastMessage.content instanceof MessageData.StickerContent) this.tvMessage.setText("Emoticon");
                    else if (lastMessage.content instanceof MessageData.PhotoContent) this.tvMessage.setText("Photo");
                    else if (lastMessage.content instanceof MessageData.VideoContent) this.tvMessage.setText("Video");
                    else if (lastMessage.content instanceof MessageData.FileContent) this.tvMessage.setText("File");
                    else if (lastMessage.content instanceof MessageData.TextContent) this.tvMessage.setText("Message");
                }

                this.tvTime.setText(DateUtil.getDateTimeFormat(context, lastMessage.getTime()));
            }

            // The picture loads circle-cropped, with a 20%-size thumbnail shown first while the
            // full image arrives.
            Glide.with(context)
                    .load(data.getPictureURL())
                    .thumbnail(0.2f)
                    .apply(RequestOptions.circleCropTransform())
                    .into(this.imgProfile);
        }
    }
}
