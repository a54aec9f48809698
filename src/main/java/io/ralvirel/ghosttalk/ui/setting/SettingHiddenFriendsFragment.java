/*
 * Shows the signed-in user's friends whose status is "hidden" and lets each one be set back to
 * "friend" after a confirmation dialog. initData subscribes to the friend-list LiveData from
 * FriendDatabase and also renders its current value immediately. Every update goes through
 * setListData, which filters the map into ListData rows. The rows are handed to the nested
 * ListViewAdapter, which builds its own holders. The release button in each row is tagged with its
 * UserData, and onClickItemListener reads that tag to know which friend to change.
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
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SettingHiddenFriendsFragment extends CommonFragment {
    private RecyclerView viewRecycler;
    private ListViewAdapter listAdapter;
    /**
     * Handed to the adapter with every update; the fragment itself never adds to or reads it.
     */
    private List<UserData> selectedList = new ArrayList<UserData>();

    public static SettingHiddenFriendsFragment newInstance() {
        return new SettingHiddenFriendsFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_hidden_friends_fragment, container, false);
    }

    /**
     * setListData returns early until this has assigned listAdapter. onClickItemListener is passed
     * here and is already set, because field initializers run when the fragment is constructed.
     */
    protected void initView(ViewGroup root) {
        viewRecycler = root.findViewById(R.id.view_recycler);
        viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new ListViewAdapter(getContext(), onClickItemListener);
        viewRecycler.setAdapter(listAdapter);
    }

    /**
     * The observer stops with the fragment's lifecycle. The getValue read renders data the
     * LiveData already holds; a null value is fine, because setListData treats a null map as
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
        setTopTitle(getString(R.string.setting_friends_hidden_title), getResources().getColor(R.color.colorTitleText),
                getResources().getColor(R.color.colorTitleBack), Gravity.LEFT, true);
    }

    /**
     * Rebuilds the full row list from the map on every call. The signed-in user's entry is skipped
     * by ID, and only entries whose status equals "hidden" become TYPE_USER rows. For example, a
     * map holding the user, two "hidden" friends and one "blocked" friend yields two rows. A null
     * map produces an empty list.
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
                if (userData.getValue().getStatus().equals("hidden")) {
                    listData.add(new ListData("friend", userData.getValue(), ListViewAdapter.TYPE_USER));
                }
            }
        }

        // Rows built before initView are discarded; a later LiveData change rebuilds them.
        if (listAdapter == null) {
            return;
        }

        listAdapter.setListData(listData, selectedList);
        // A no-argument Handler posts to the calling thread's Looper, so the adapter is told to
        // redraw after the current callback finishes.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewRecycler.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the release button carries this listener, unlike the blocked list, where the whole row
     * does. Taps on views without a UserData tag are ignored.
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
                    // hidden. The row is not removed here; the list changes only when the observed
                    // friend map changes.
                    if (buttonType == 1) {
                        FriendDatabase.get().changeState(userData, "friend", new DatabaseManager.DatabaseTaskListener() {
                            @Override
                            public void onError(@Nullable String message) {
                                showToast(getString(R.string.error_hidden_release_friend) + " " + message);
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
     * Static adapter for a single row type, TYPE_USER, backed by a list the fragment replaces
     * through setListData. The fragment must call notifyDataSetChanged after each setListData; the
     * adapter does not call it itself.
     */
    public static class ListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_USER = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_EMPTY = 2;

        private Context context;
        private List<ListData> listData;
        private List<UserData> selectedList;

        private View.OnClickListener onClickItemListener;

        public ListViewAdapter(Context context, View.OnClickListener onClickItemListener) {
            this.context = context;
            this.onClickItemListener = onClickItemListener;

        }

        /**
         * Stores both list references as given, so later changes to these lists show in the
         * adapter at the next redraw.
         */
        public void setListData(List<ListData> list, List<UserData> selectedList) {
            this.listData = list;
            this.selectedList = selectedList;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_USER) {
                View view = inflater.inflate(R.layout.setting_hidden_friends_list_item, null);
                viewHolder = new UserItemViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_USER) {
                ((UserItemViewHolder)holder).setData(listData.get(position));
            }
        }

        @Override
        public int getItemCount() {
            if (listData == null) {
                return 0;
            }
            return listData.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (listData == null) {
                return -1;
            }
            return listData.get(position).viewType;
        }

        /**
         * Inner, not static, so it can reach the adapter's context and onClickItemListener. Only
         * btnRelease gets the listener; a tap elsewhere on the row does nothing.
         */
        public class UserItemViewHolder extends RecyclerView.ViewHolder {
            View layout;
            ImageView imgProfile;
            TextView tvName;
            TextView tvMessage;
            CommonImageButton btnRelease;

            public UserItemViewHolder(View v) {
                super(v);
                this.layout = v;
                imgProfile = v.findViewById(R.id.img_profile);
                tvName = v.findViewById(R.id.tv_name);
                tvMessage = v.findViewById(R.id.tv_message);
                btnRelease = v.findViewById(R.id.btn_release);
                btnRelease.setOnClickListener(onClickItemListener);
            }

            /**
             * The UserData goes into the tags of the row and of the button; the button's tag is
             * the one the click handler reads. The profile picture is loaded with Glide through
             * the adapter's context and cropped to a circle; the message line is always hidden.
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
}
