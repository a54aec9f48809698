/*
 * Shows the signed-in user's own profile row and a sorted, searchable list of friends in a
 * RecyclerView, and rebuilds the rows whenever the friend map, an observed user or the search text
 * changes. initData observes the friend map from FriendDatabase and passes each snapshot to
 * setListData. setListData drops observers tied to a replaced map, builds header and user rows,
 * and observes every user it shows, so any later change repaints the list through userObserver.
 * search and refreshData both update keyword and rerun setListData on the cached map. Row taps and
 * long presses come back through userActionListener to open the user popup or call inviteFriend,
 * and the option button toggles a popup menu that starts a contact sync.
 */
package io.ralvirel.ghosttalk.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.PreferencesUtil;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.database.UserDatabase;
import io.ralvirel.ghosttalk.database.UserLiveData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.payment.PaymentFragment;
import io.ralvirel.ghosttalk.ui.popup.AddFriendFragment;
import io.ralvirel.ghosttalk.ui.popup.NicknameEditFragment;
import io.ralvirel.ghosttalk.ui.popup.ProfileEditFragment;
import io.ralvirel.ghosttalk.ui.popup.UserPopupFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainFriendListFragment extends MainTabFragment {

    /**
     * Last map given to setListData. search and refreshData rebuild from it without a new query,
     * and setListData compares it by identity to decide when to drop old observers.
     */
    private Map<String, UserLiveData> friendDatas;

    private View viewSetting;
    private View viewPopup;
    private RecyclerView viewRecycler;
    private CommonImageButton btnOption;
    private CommonImageButton btnStting;
    private EditText editSearch;
    /**
     * Current search text. When it is empty, every friend whose status is "friend" is listed.
     * search sets it and refreshData clears it.
     */
    private String keyword;

    private ListViewAdapter listAdapter;

    /**
     * Non-null exactly while the option menu is on screen, because the dismiss listener resets it
     * to null. It serves as the open/closed flag for both the option button and showOptionMenu.
     */
    private PopupWindow popupSync;

    public static MainFriendListFragment newInstance() {
        MainFriendListFragment fragment = new MainFriendListFragment();
        return fragment;
    }

    public MainFriendListFragment() {
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_friend_list_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup v) {
        viewRecycler = (RecyclerView) v.findViewById(R.id.view_recycler);
        viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // userActionListener is a field initialised with the instance, so it already exists when
        // the adapter is built here.
        listAdapter = new ListViewAdapter(getContext(), userActionListener);
        viewRecycler.setAdapter(listAdapter);

        viewPopup = v.findViewById(R.id.view_popup);
        // Starts hidden; hideUserPopup only animates when this view is VISIBLE, so until it is
        // shown, back presses are not consumed.
        viewPopup.setVisibility(View.INVISIBLE);

        viewPopup.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUserPopup();
            }
        });

        viewSetting = v.findViewById(R.id.view_setting);
        viewSetting.setVisibility(View.INVISIBLE);

        v.findViewById(R.id.btn_add_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(AddFriendFragment.newInstance(), "add_friend", false, new FragmentListener() {
                    @Override
                    public void onCloseFragment(CommonFragment fragment) {

                    }
                });
            }
        });

        btnOption = (CommonImageButton) v.findViewById(R.id.btn_option);
        btnOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the menu is open only closes it. The dismiss listener clears
                // popupSync, so the next tap opens a fresh menu.
                if (popupSync != null) {
                    popupSync.dismiss();
                    return;
                }

                showOptionMenu();
            }
        });

        btnStting = (CommonImageButton) v.findViewById(R.id.btn_setting);
        btnStting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSetting();
            }
        });

        editSearch = (EditText) v.findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores text changes made while the field has no focus, such as refreshData's
                // setText("") in most cases, so mainly user typing reaches search.
                if (!editSearch.hasFocus()) {
                    return;
                }

                // Each edit triggers a full rebuild of the rows with the new text; there is no
                // debounce.
                search(editSearch.getText().toString());
            }
        });

        CommonUtil.setOnClickOutside(activity, layoutContent);
        layoutContent.setFocusable(true);
    }

    protected void goSetting() {
        activity.addFragment(MainSettingFragment.newInstance(), "setting", false, R.anim.push_right_in, null);
    }

    @Override
    protected void initData() {
        // The returned LiveData holds the friend map; each emitted map goes to setListData.
        LiveData<Map<String, UserLiveData>> friendData = FriendDatabase.get().getFriendList();
        friendData.observe(this, new Observer<Map<String, UserLiveData>>() {
            @Override
            public void onChanged(@Nullable Map<String, UserLiveData> data) {
                setListData(data);
            }
        });

        // Fills the list from the value already cached so rows appear before the first change
        // callback. refreshData below then clears the search and builds the rows once more.
        if (friendData != null) {
            setListData(friendData.getValue());
        }

        refreshData();
    }

    /**
     * Clears the search and rebuilds from the cached map. If no map has arrived yet, friendDatas
     * is null and the rows are only the two headers and the user's own row.
     */
    @Override
    protected void refreshData() {
        keyword = "";
        editSearch.setText("");
        setListData(friendDatas);
    }

    /**
     * Stores the keyword even when no map has arrived yet, so the next setListData call from the
     * LiveData observer applies it.
     */
    private void search(String keyword) {
        this.keyword = keyword;

        if (friendDatas == null)
            return;

        setListData(friendDatas);
    }

    /**
     * Rows are built in a fixed order: "My Profile" header, own row, "Friends" header, then
     * matching friends sorted by name. Example: map {Bob: friend, Amy: friend, Cid: hidden} with
     * keyword "" gives header, my, header, Amy, Bob; keyword "Bo" gives header, my, header, Bob.
     */
    private void setListData(Map<String, UserLiveData> data) {
        // Compares by reference. Only a different map object causes the old map's users to stop
        // notifying this fragment, so users from a replaced map no longer repaint the list.
        if (friendDatas != data) {
            for (UserLiveData user : data.values()) {
                user.removeObservers(this);
            }

            friendDatas = data;
        }

        List<ListData> newData = new ArrayList<>();
        // Fetches the own-profile LiveData on every rebuild and observes it with userObserver.
        // Registering the same observer and owner again is accepted by LiveData.
        MutableLiveData<UserData> my = UserDatabase.get().getUserData(AppData.get().getUserID());
        newData.add(new ListData("header", "My Profile", ListViewAdapter.TYPE_HEADER));
        // Until my profile is in the cache the row shows the signed-in user's own data.
        newData.add(new ListData("my", my.getValue() != null ? my.getValue() : AppData.get().getUserData(), ListViewAdapter.TYPE_USER));
        my.observe(this, userObserver);

        newData.add(new ListData("header", "Friends", ListViewAdapter.TYPE_HEADER));

        if (data != null) {
            List<UserLiveData> sortList = new ArrayList<>();
            sortList.addAll(data.values());
            // Orders friends by String.compareTo on display names, which is case-sensitive
            // code-point order. For example, "Zed" sorts before "amy".
            Collections.sort(sortList, new Comparator<UserLiveData>() {
                @Override
                public int compare(UserLiveData a, UserLiveData b) {
                    return a.getValue().getDisplayName().compareTo(b.getValue().getDisplayName());
                }
            });

            for (UserLiveData user : sortList) {
                DebugLog.d("MainFriendListFragment:setListData " + user.getValue().uid + ", " + user.getValue().getStatus());
                // Only status "friend" is listed. Other statuses, including the "hidden" and
                // "blocked" values that onHide and onBlock write, are skipped.
                if (!user.getValue().getStatus().equals("friend")) {
                    continue;
                }

                // Matching is a case-sensitive substring test on display name or phone number. An
                // empty keyword matches everyone.
                boolean isSearched = TextUtils.isEmpty(keyword)
                        || user.getValue().getDisplayName().contains(keyword)
                        || user.getValue().getPhoneNumber().contains(keyword);
                if (isSearched) {
                    newData.add(new ListData("friend", user.getValue(), ListViewAdapter.TYPE_USER));
                    // Only friends that end up in the list are observed here, so a change to a
                    // shown friend repaints the list.
                    user.observe(this, userObserver);
                }
            }
        }

        // Before initView creates the adapter, the map is still cached in friendDatas but nothing
        // is displayed.
        if (listAdapter == null)
            return;

        listAdapter.setListData(newData);
        // The whole list is replaced, so every row is redrawn; no per-item diff is computed.
        viewRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Repaints all rows when any observed user changes. It does not rebuild the row list, so
     * sorting and filtering are not recomputed until setListData runs again.
     */
    private Observer<UserData> userObserver = new Observer<UserData>() {
        @Override
        public void onChanged(@Nullable UserData data) {
            viewRecycler.getAdapter().notifyDataSetChanged();
        }
    };

    /**
     * A tap on the user's own row opens the profile popup and a tap on any other row calls
     * inviteFriend. A long press opens the popup for any user, and null payloads are ignored.
     */
    private ListViewAdapter.UserActionListener userActionListener = new ListViewAdapter.UserActionListener() {
        @Override
        public void onItemClick(UserData data) {
            if (data == null)
                return;

            if (data.isMe()) {
                showUserPopup(data);
            }
            else {
                inviteFriend(data);
            }
        }

        @Override
        public void onLongClick(UserData data) {
            if (data == null)
                return;

            showUserPopup(data);
        }
    };

    /**
     * Back is consumed only when hideUserPopup starts sliding the popup view away; otherwise it
     * passes on.
     */
    @Override
    public boolean onBackPressed() {
        if (hideUserPopup()) {
            return true;
        }

        return false;
    }

    /**
     * Opens the sync menu under the option button and marks the button checked until the menu is
     * dismissed.
     */
    private void showOptionMenu() {
        if (popupSync != null)
            return;

        btnOption.setChecked(true);
        View popupView = getLayoutInflater().inflate(R.layout.sync_contact_menu, null);
        popupSync = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 selects the platform's default popup animation.
        popupSync.setAnimationStyle(-1);
        // Focusable and outside-touchable, so a touch outside or the back key dismisses the menu
        // and runs the dismiss listener that resets popupSync.
        popupSync.setFocusable(true);
        popupSync.setOutsideTouchable(true);
        popupSync.showAsDropDown(btnOption, 0, 0, Gravity.BOTTOM | Gravity.RIGHT);
        popupSync.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                btnOption.setChecked(false);
                popupSync = null;
            }
        });

        popupView.findViewById(R.id.tv_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncContact();
                // The menu closes right after the sync starts. The progress dialog shown by
                // syncContact covers the rest of the work.
                popupSync.dismiss();
            }
        });
    }

    /**
     * Records the current time in epoch milliseconds under "sync_contact_time" only on success.
     * The progress dialog is dismissed on both outcomes.
     */
    private void syncContact() {
        showProgressDialog();
        DatabaseManager.syncContactList(getContext(), new DatabaseManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean success, Object object) {
                if (success) {
                    Long syncTime = new Date().getTime();
                    PreferencesUtil.saveData(getContext(), "sync_contact_time", syncTime);
                }

                dismissProgressDialog();
            }
        });
    }

    private void showUserPopup(UserData data) {
        // Each option callback returns true after starting its action. Charge, edit profile and
        // rename open a screen; hide and block change the friend's stored state.
        UserPopupFragment popup = UserPopupFragment.newInstance(data, new UserPopupFragment.UserOptionListener() {
            @Override
            public boolean onCharge(UserData data) {
                activity.addFragment(PaymentFragment.newInstance(), "payment_fragment", false, null);
                return true;
            }

            @Override
            public boolean onEditProfile(UserData data) {
                activity.addFragment(ProfileEditFragment.newInstance(), "profile_edit_fragment", false, null);
                return true;
            }

            @Override
            public boolean onRename(UserData data) {
                activity.addFragment(NicknameEditFragment.newInstance(data), "nickname_edit_fragment", false, null);
                return true;
            }

            @Override
            public boolean onHide(UserData data) {
                // Sets the friend's state to "hidden". Both outcomes dismiss the progress dialog,
                // and an error also shows a toast with the message appended.
                FriendDatabase.get().changeState(data, "hidden", new DatabaseManager.DatabaseTaskListener() {
                    @Override
                    public void onError(@Nullable String errorMessage) {
                        showToast(getString(R.string.error_hide_friend) + " " + errorMessage);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onComplete(@Nullable Object data) {
                        DebugLog.d("hideFriend : " + data.toString());
                        dismissProgressDialog();
                    }
                });

                return true;
            }

            @Override
            public boolean onBlock(UserData data) {
                // Same flow as onHide, but the state written is "blocked".
                FriendDatabase.get().changeState(data, "blocked", new DatabaseManager.DatabaseTaskListener() {
                    @Override
                    public void onError(@Nullable String errorMessage) {
                        showToast(getString(R.string.error_block_friend) + " " + errorMessage);
                        dismissProgressDialog();
                    }

                    @Override
                    public void onComplete(@Nullable Object data) {
                        DebugLog.d("blockFriend : " + data.toString());
                        dismissProgressDialog();
                    }
                });

                return true;
            }
        });

        popup.show(getChildFragmentManager(), "user_popup_fragment");
    }

    /**
     * Returns true only when it starts hiding a visible popup view. The view slides down by its
     * own height over 300 ms, fillAfter keeps it at the end position, and the end callback sets it
     * to GONE.
     */
    private boolean hideUserPopup() {
        if (viewPopup == null)
            return false;

        if (viewPopup.getVisibility() != View.VISIBLE)
            return false;

        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, viewPopup.getHeight());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewPopup.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animation.setFillAfter(true);
        animation.setDuration(300);
        viewPopup.startAnimation(animation);
        return true;
    }

    /**
     * Adapter over the rows built by setListData. Each row's viewType picks its holder, and the
     * adapter keeps the list reference it is given.
     */
    public static class ListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<ListData> listData;
        private UserActionListener listener;

        public static final int TYPE_USER = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_EMPTY = 2;

        public ListViewAdapter(Context context, UserActionListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public void setListData(List<ListData> list) {
            this.listData = list;
        }

        public List<ListData> getListData() {
            return listData;
        }

        /**
         * Linear scan that returns the first row whose payload equals data. It returns null when
         * there is no list or no match. Header payloads are strings, so a string argument can
         * match a header.
         */
        public ListData findListData(Object data) {
            if (listData == null)
                return null;

            for (ListData user : listData) {
                if (user.data != null && user.data.equals(data)) {
                    return user;
                }
            }

            return null;
        }

        /**
         * Locates the row with ListData's equals and notifies only that position. A row that isn't
         * in the list is ignored.
         */
        public void updateItem(ListData user) {
            int index = listData.indexOf(user);
            if (index < 0 || index >= getItemCount())
                return;

            notifyItemChanged(index);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_HEADER) {
                View view = inflater.inflate(R.layout.main_friend_list_header, null);
                return new HeaderItemViewHolder(view);
            }
            else if (viewType == TYPE_USER) {
                View view = inflater.inflate(R.layout.main_friend_list_item, null);
                return new UserItemViewHolder(view, listener);
            }
            else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int rowType = getItemViewType(position);
            if (rowType == TYPE_HEADER) {
                HeaderItemViewHolder headerViewHolder = (HeaderItemViewHolder) holder;
                headerViewHolder.setData(listData.get(position));
            }
            else if (rowType == TYPE_USER) {
                UserItemViewHolder itemViewHolder = (UserItemViewHolder) holder;
                itemViewHolder.setData(listData.get(position));
            }
        }

        @Override
        public int getItemCount() {
            if (listData == null)
                return 0;

            return listData.size();
        }

        /**
         * -1 is only reachable with no list, but then getItemCount is 0 and no position is
         * requested.
         */
        @Override
        public int getItemViewType(int position) {
            if (listData == null)
                return -1;

            return listData.get(position).viewType;
        }

        public class HeaderItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvHeader;

            public HeaderItemViewHolder(View view) {
                super(view);
                tvHeader = (TextView) view.findViewById(R.id.tv_header);
            }

            /**
             * The header's payload is its label, for example "My Profile" or "Friends".
             */
            public void setData(ListData data) {
                String header = data.data.toString();
                tvHeader.setText(header);
            }
        }

        public class UserItemViewHolder extends RecyclerView.ViewHolder {
            private View layout;
            private ImageView imgProfile;
            private TextView tvName;
            private TextView tvMessage;
            private CommonImageButton checkBox;

            private UserActionListener listener;

            public UserItemViewHolder(View v, UserActionListener listener) {
                super(v);
                this.listener = listener;
                layout = v;
                imgProfile = (ImageView) v.findViewById(R.id.img_profile);
                tvName = (TextView) v.findViewById(R.id.tv_name);
                tvMessage = (TextView) v.findViewById(R.id.tv_message);
                checkBox = (CommonImageButton) v.findViewById(R.id.btn_check);
                checkBox.setVisibility(View.GONE);

                // Caps the name at 30% and the status message at 50% of the screen width; on a
                // 1080 px screen that is 324 px and 540 px.
                tvName.setMaxWidth((int) (ControlUtil.getScreenWidth(context) * 0.3f));
                tvMessage.setMaxWidth((int) (ControlUtil.getScreenWidth(context) * 0.5f));

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setData stores the bound UserData as the row's tag, so after recycling a
                        // click reports the user currently shown in the row.
                        Object tag = v.getTag();

                        if (tag instanceof UserData && listener != null) {
                            listener.onItemClick((UserData) tag);
                        }
                    }
                });

                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Object tag = v.getTag();

                        if (tag instanceof UserData && listener != null) {
                            listener.onLongClick((UserData) tag);
                        }

                        // Returning true consumes the long press, so a click does not also fire.
                        return true;
                    }
                });
            }

            public void setData(ListData data) {
                // A user row's payload must be UserData; the "my" row falls back to the signed-in
                // user's data before the profile loads.
                UserData user = (UserData) data.data;
                layout.setTag(user);
                // Glide shows a 20%-size thumbnail first, then the full picture, both
                // circle-cropped.
                Glide.with(context).load(user.getPictureURL()).thumbnail(0.2f).apply(RequestOptions.circleCropTransform()).into(imgProfile);
                tvName.setText(user.getDisplayName());

                // The message line is removed from layout when the status message is empty.
                if (StringUtil.isEmpty(user.getStatusMessage())) {
                    tvMessage.setVisibility(View.GONE);
                }
                else {
                    tvMessage.setVisibility(View.VISIBLE);
                    tvMessage.setText(user.getStatusMessage());
                }
            }
        }

        public interface UserActionListener {
            void onItemClick(UserData data);
            void onLongClick(UserData data);
        }
    }
}
