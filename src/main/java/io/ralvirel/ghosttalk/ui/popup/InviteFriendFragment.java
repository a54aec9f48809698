/*
 * Lets the user pick friends to invite from a RecyclerView of FriendDatabase friends, leaving out
 * the signed-in user and, when the given thread ID matches the thread in ChatViewModel, users
 * already in that thread. Tapping a row or its check button toggles that user in selectedList,
 * redraws the list and enables OK only while something is selected. OK copies the selection into
 * invitedList and closes the fragment, and getSelectedList returns that copy, so it stays empty
 * until OK is pressed. initView must build the adapter before setListData runs, since setListData
 * does nothing without it.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.widget.CommonButton;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.database.UserLiveData;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;
import io.ralvirel.ghosttalk.ui.model.ChatViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InviteFriendFragment extends CommonFragment implements CommonListViewAdapter.ListViewInterface {
    private RecyclerView viewRecycler = null;
    private CommonListViewAdapter listAdapter = null;
    /**
     * Set from the arguments in initView; null when no thread ID was given, which turns off the
     * filter on existing members.
     */
    private String threadID = null;
    private CommonButton btnOK = null;


    public static InviteFriendFragment newInstance(String threadID) {
        InviteFriendFragment fragment = new InviteFriendFragment();
        // Arguments are attached only for a non-null ID, and initView checks for the key, so a
        // null ID leaves threadID null.
        if (threadID != null) {
            Bundle bundle = new Bundle();
            bundle.putString("threadID", threadID);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.invite_friend_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup view) {
        if (getArguments() != null && getArguments().containsKey("threadID")) {
            threadID = getArguments().getString("threadID");
        }
        viewRecycler = view.findViewById(R.id.view_recycler);
        viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new CommonListViewAdapter(getContext(), this, onClickItemListener);
        viewRecycler.setAdapter(listAdapter);
        btnOK = (CommonButton)view.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list each time, so a copy handed out earlier by getSelectedList is not
                // changed by later taps.
                invitedList = new ArrayList<UserData>();
                invitedList.addAll(selectedList);
                close(false);
            }
        });
        // Starts disabled; the item listener enables it once at least one friend is selected.
        btnOK.setEnabled(false);
    }

    @Override
    protected void initData() {
        LiveData<Map<String, UserLiveData>> friendList = FriendDatabase.get().getFriendList();
        // Reads the friend map once; later changes to the list are not observed.
        if (friendList != null) {
            setListData(friendList.getValue());
        }

        refreshData();
    }
    @Override
    protected void setTopTitle() {
        this.setTopTitle(this.getString(R.string.invite_friends_title), this.getResources().getColor(R.color.colorTitleText), this.getResources().getColor(R.color.colorTitleBack), Gravity.LEFT, true);
    }

    /**
     * Users toggled on in the list, matched by contains and remove, so two UserData objects count
     * as the same user whenever their equals says so.
     */
    private List<UserData> selectedList = new ArrayList<UserData>();
    /**
     * Returns the copy made when OK was pressed, not the live selection; it is empty before that.
     */
    public List<UserData> getSelectedList() {
        return invitedList;
    }

    private List<UserData> invitedList = new ArrayList<>();
    private View.OnClickListener onClickItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignores views without a UserData tag; setData tags both the row and its check button
            // with that row's user.
            if (view.getTag() == null) return;
            if (view.getTag() instanceof UserData == false) return;
            UserData item = (UserData)view.getTag();
            // Toggles membership: a selected user is removed and an unselected one added, so
            // tapping the same row twice leaves the selection as it was.
            if (selectedList.contains(item)) {
                selectedList.remove(item);
            }
            else {
                selectedList.add((UserData)view.getTag());
            }
            // Redraws every row so each check button reflects selectedList through setData.
            listAdapter.notifyDataSetChanged();
            btnOK.setEnabled(selectedList.size() > 0);
        }
    };

    /**
     * Returns the ChatViewModel's current thread only if its uid equals threadID; any missing
     * piece along the way, or a different thread, yields null, and then no member filtering
     * happens.
     */
    private ThreadData getThreadData() {
        if (threadID == null) return null;
        ChatViewModel viewModel = ViewModelProviders.of(activity).get(ChatViewModel.class);
        if (viewModel == null) return null;
        if (viewModel.threadLiveData == null) return null;
        ThreadData thread = viewModel.threadLiveData.getValue();
        if (thread == null) return null;
        if (thread.uid.equals(threadID) == true) {
            return thread;
        }
        return null;
    }

    private void setListData(Map<String, UserLiveData> userList) {
        List<ListData> list = new ArrayList<ListData>();

        ThreadData thread = getThreadData();

        if (userList != null) {
            for (UserLiveData userData : userList.values()) {
                if (thread != null) {   //Group Thread인 경우 이미 초대되어 들어온 사용자 제외
                    // Skips users whose ID is already a key in the thread's users map.
                    if (thread.users.containsKey(userData.getValue().getID())) continue;
                }
                if (AppData.get().getUserData().getID().equals(userData.getValue().getID()) == true) {
                    continue;
                }
                list.add(new ListData("friend", userData.getValue(), CommonListViewAdapter.TYPE_LIST));
            }
        }
        // An empty-type item always sits at position 0, before the friends, even when there are no
        // friends.
        list.add(0, new ListData("empty", null, CommonListViewAdapter.TYPE_EMPTY));
        if (listAdapter == null) return;
        listAdapter.setListData(list);
        // The notify is posted to the calling thread's looper and runs after the current work
        // there finishes, not immediately.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                viewRecycler.getAdapter().notifyDataSetChanged();
            }
        });
    }

    private void inviteFriend() {
        if (selectedList.size() == 0) return;
        inviteFriend(selectedList);
        activity.closeFragment(this, true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType, View.OnClickListener onClickItemListener) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only TYPE_LIST rows get a holder here; any other view type, such as the empty item at
        // position 0, gets null from this method.
        if (viewType == CommonListViewAdapter.TYPE_LIST) {
            View layout = inflater.inflate(R.layout.main_friend_list_item, null);
            if (onClickItemListener != null) {
                layout.setOnClickListener(onClickItemListener);
            }
            return new UserItemViewHolder(context, layout, onClickItemListener);
        }
        return null;
    }

    public class UserItemViewHolder extends CommonListViewAdapter.ItemViewHolder {
        private View layout = null;
        private ImageView imgProfile = null;
        private TextView tvName = null;
        private TextView tvMessage = null;
        private CommonImageButton checkBox = null;

        public UserItemViewHolder(Context context, View itemView, View.OnClickListener callBack) {
            super(context, itemView, callBack);
            layout = itemView;
            imgProfile = itemView.findViewById(R.id.img_profile);
            tvName = itemView.findViewById(R.id.tv_name);
            tvMessage = itemView.findViewById(R.id.tv_message);
            checkBox = itemView.findViewById(R.id.btn_check);

            // The listener is set on both the row and its check button, so a tap on either toggles
            // the same user.
            layout.setOnClickListener(onClickItemListener);
            checkBox.setOnClickListener(onClickItemListener);
        }

        public void setData(ListData data) {
            UserData userData = (UserData) data.data;
            // Both views carry the user as their tag, which onClickItemListener reads to know
            // which user was tapped.
            layout.setTag(userData);
            checkBox.setTag(userData);
            Glide.with(context).load(userData.getPictureURL()).apply(RequestOptions.circleCropTransform()).into(imgProfile);
            tvName.setText(userData.getDisplayName());
            // Hides the status line when StringUtil.isEmpty reports the message empty, so rows
            // without a status take less room.
            if (StringUtil.isEmpty(userData.getStatusMessage())) {
                tvMessage.setVisibility(View.GONE);
            }
            else {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(userData.getStatusMessage());
            }
            // Check state is recomputed from selectedList on every bind, so a reused holder does
            // not keep a previous row's state.
            checkBox.setChecked(selectedList.contains(userData));
        }
    }

    @Override
    protected void refreshData() {
    }
}
