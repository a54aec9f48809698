/*
 * Shows the signed-in user's friends whose status is "blocked" and lets each one be set back to
 * "friend" after a confirmation dialog. initData subscribes to the friend-list LiveData from
 * FriendDatabase and also renders its current value at once. Each change goes through setListData,
 * which filters the map into rows for the shared CommonListViewAdapter. The fragment is that
 * adapter's ListViewInterface, so row holders are built here. Every row and its release button is
 * wired to onClickItemListener, which finds the friend through the UserData stored as the clicked
 * view's tag.
 */
package io.ralvirel.ghosttalk.ui.setting;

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
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.database.UserLiveData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Passing this fragment to CommonListViewAdapter as its ListViewInterface makes the adapter call
 * onCreateViewHolder below for each new row.
 */
public class SettingBlockFriendsFragment extends CommonFragment implements CommonListViewAdapter.ListViewInterface {
    private RecyclerView viewRecycler;
    private CommonListViewAdapter listAdapter;

    private List<UserData> friendDataList = new ArrayList<>();
    private List<UserData> selectedList = new ArrayList<>();
    private List<UserData> invitedList = new ArrayList<>();

    public static SettingBlockFriendsFragment newInstance() {
        return new SettingBlockFriendsFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_hidden_friends_fragment, container, false);
    }

    /**
     * initView has to run before rows can appear, because setListData returns early while
     * listAdapter is null. onClickItemListener is already set here, since field initializers run
     * when the fragment is constructed.
     */
    protected void initView(ViewGroup root) {
        viewRecycler = root.findViewById(R.id.view_recycler);
        viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new CommonListViewAdapter(getContext(), this, onClickItemListener);
        viewRecycler.setAdapter(listAdapter);
    }

    /**
     * The observer is tied to the fragment's lifecycle. The getValue read renders whatever the
     * LiveData already holds, and a null value is handled because setListData treats a null map as
     * empty.
     */
    protected void initData() {
        LiveData<Map<String, UserLiveData>> liveData = FriendDatabase.get().getFriendList();
        liveData.observe(this, new Observer<Map<String, UserLiveData>>() {
            @Override
            public void onChanged(@Nullable Map<String, UserLiveData> friendDataMap) {
                setListData(friendDataMap);
            }
        });
        if (liveData != null) {
            Map<String, UserLiveData> friendDataMap = liveData.getValue();
            setListData(friendDataMap);
        }
        refreshData();
    }

    protected void refreshData() {
    }

    protected void setTopTitle() {
        setTopTitle(getString(R.string.setting_friends_block_title), getResources().getColor(R.color.colorTitleText),
                getResources().getColor(R.color.colorTitleBack), Gravity.LEFT, true);
    }

    /**
     * Rebuilds the whole row list on every call. The signed-in user's own entry is skipped by ID,
     * and only entries whose status equals "blocked" become TYPE_LIST rows. For example, a map
     * holding the user, one "blocked" friend and one "friend" friend yields exactly one row. A
     * null map yields an empty list, which clears the screen.
     */
    private void setListData(Map<String, UserLiveData> friendDataMap) {
        List<ListData> listData = new ArrayList<>();
        if (friendDataMap != null) {
            Iterator<UserLiveData> it = friendDataMap.values().iterator();
            while (it.hasNext()) {
                UserLiveData userData = it.next();
                if (AppData.get().getUserData().getID().equals(userData.getValue().getID())) {
                    continue;
                }
                if (userData.getValue().getStatus().equals("blocked")) {
                    listData.add(new ListData("friend", userData.getValue(), CommonListViewAdapter.TYPE_LIST));
                }
            }
        }

        // Rows built before initView are dropped; the next LiveData change builds them again.
        if (listAdapter == null) {
            return;
        }

        listAdapter.setListData(listData);
        // A no-argument Handler uses the calling thread's Looper, so notifyDataSetChanged runs
        // after the current callback returns rather than inside it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewRecycler.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Only TYPE_LIST gets a holder; any other view type returns null. The item is inflated with no
     * parent, so no parent's layout parameters are applied to its root.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType, View.OnClickListener onClickListener) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == CommonListViewAdapter.TYPE_LIST) {
            View view = inflater.inflate(R.layout.setting_hidden_friends_list_item, null);
            if (onClickListener != null) {
                view.setOnClickListener(onClickListener);
            }
            viewHolder = new UserItemViewHolder(context, view, onClickListener);
        }
        return viewHolder;
    }

    /**
     * Views with no tag, or with a tag that is not UserData, are ignored, so only views bound by
     * UserItemViewHolder.setData can start a release.
     */
    private View.OnClickListener onClickItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            if (!(v.getTag() instanceof UserData)) {
                return;
            }

            UserData userData = (UserData)v.getTag();
            showAlert(null, getString(R.string.block_release_confirm), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
                @Override
                public boolean onClick(int buttonType) {
                    // Only button type 1 writes the new state; any other button leaves the friend
                    // unchanged. No row is removed here; the list changes only when the observed
                    // friend list changes.
                    if (buttonType == 1) {
                        FriendDatabase.get().changeState(userData, "friend", new DatabaseManager.DatabaseTaskListener() {
                            @Override
                            public void onError(@Nullable String message) {
                                showToast(getString(R.string.error_block_release_friend) + " " + message);
                                dismissProgressDialog();
                            }

                            @Override
                            public void onComplete(@Nullable Object result) {
                                DebugLog.d("hidden release Friend : " + result.toString());
                                dismissProgressDialog();
                            }
                        });
                    }
                    return true;
                }
            });

        }
    };

    /**
     * Holds one blocked-friend row. The whole row and the release button both use
     * onClickItemListener, so a tap anywhere on the row asks to restore the friend.
     */
    public class UserItemViewHolder extends CommonListViewAdapter.ItemViewHolder {
        private View layout;
        private ImageView imgProfile;
        private TextView tvName;
        private TextView tvMessage;
        private CommonImageButton btnRelease;

        public UserItemViewHolder(Context context, View v, View.OnClickListener onClickListener) {
            super(context, v, onClickListener);

            this.layout = v;
            imgProfile = v.findViewById(R.id.img_profile);
            tvName = v.findViewById(R.id.tv_name);
            tvMessage = v.findViewById(R.id.tv_message);
            btnRelease = v.findViewById(R.id.btn_release);
            layout.setOnClickListener(onClickItemListener);
            btnRelease.setOnClickListener(onClickItemListener);
        }

        /**
         * Both clickable views get the same UserData as their tag, which is how the click handler
         * knows which friend was tapped. The message line is always hidden in this list.
         */
        public void setData(ListData listData) {
            UserData fd = (UserData) listData.data;
            layout.setTag(fd);
            btnRelease.setTag(fd);
            Glide.with(context).load(fd.getPictureURL()).apply(RequestOptions.circleCropTransform()).into(imgProfile);
            tvName.setText(fd.getDisplayName());
            tvMessage.setVisibility(View.GONE);
        }
    }

}
