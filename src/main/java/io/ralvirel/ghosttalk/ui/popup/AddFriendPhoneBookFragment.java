/*
 * Lists the device's contacts with an invite button, filtered by a search keyword. initData loads
 * contacts on a background task, passing the phone numbers from FriendDatabase. It then reads the
 * user's invitee node once, mapping each key to its inviteTime, and rebuilds the list. Each row
 * hides its invite button when that number's invite time falls on today. Tapping a row or its
 * invite button calls addFriend, and onCompleteInvite and refreshData reread invitees so the
 * buttons update.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonAsyncTask;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.FriendData;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddFriendPhoneBookFragment extends CommonAddFriendFragment implements CommonListViewAdapter.ListViewInterface
{
    private EditText editSearch;

    private CommonListViewAdapter listAdapter;
    private RecyclerView viewRecycler;

    private List<FriendData> contactList;
    private String keyword;
    /**
     * Keys are the invitee node's child keys, looked up by phone number in setData. Values are
     * inviteTime in milliseconds, as DateUtils.isToday expects.
     */
    private Map<String, Long> inviteeData = new HashMap<>();

    /**
     * Shared by rows and invite buttons. Clicks on views without a FriendData tag are ignored.
     */
    private View.OnClickListener onClickItemListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getTag() == null)
            {
                return;
            }

            if (v.getTag() instanceof FriendData == false)
            {
                return;
            }

            FriendData friendData = (FriendData) v.getTag();

            addFriend(friendData);
        }
    };

    public static AddFriendPhoneBookFragment newInstance()
    {
        return new AddFriendPhoneBookFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.add_friend_phonebook_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup viewGroup)
    {
        viewRecycler = viewGroup.findViewById(R.id.view_recycler);
        viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        listAdapter = new CommonListViewAdapter(getContext(), this, onClickItemListener);
        viewRecycler.setAdapter(listAdapter);

        editSearch = viewGroup.findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher()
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
            public void afterTextChanged(Editable s)
            {
                // Text changes while the field is unfocused are ignored, so refreshData's
                // setText("") does not run a search from there.
                if (!editSearch.hasFocus())
                {
                    return;
                }
                search(editSearch.getText().toString());
            }
        });

        CommonUtil.setOnClickOutside(activity, layoutContent);
        layoutContent.setFocusable(true);
    }

    @Override
    protected void initData()
    {
        getContactList();
    }

    private void getContactList()
    {
        // The contact lookup runs off the main thread. onPostExecute casts params[0] to the
        // contact list and then chains to getInviteeList.
        CommonAsyncTask.excuteTask(new CommonAsyncTask.TaskListener()
        {
            @Override
            public Object doInBackground(Object... params)
            {
                List<String> requestedFriendsPhoneNumberList = FriendDatabase.get().getFriendsPhoneNumberList();
                return DatabaseManager.getContactList(getContext(), requestedFriendsPhoneNumberList);
            }

            @Override
            public void onPostExecute(Object... params)
            {
                contactList = (List<FriendData>) params[0];
                getInviteeList();
            }
        });
    }

    private void getInviteeList()
    {
        // A single read each call: refreshData and onCompleteInvite call this again, so no
        // listener is left behind on the invitee node.
        AppData.get().getDatabaseReference(("/users/" + AppData.get().getUserData().uid + "/invitee"), true).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                // An empty invitee node empties the map too; the list is rebuilt either way.
                inviteeData.clear();
                if (dataSnapshot.getValue() != null)
                {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren())
                    {
                        inviteeData.put(snapshot.getKey(), snapshot.child("inviteTime").getValue(Long.class));
                    }

                    DebugLog.d("getInviteeList : " + inviteeData);
                }

                // The list is rebuilt even when the node is empty, so stale rows are replaced.
                setListData();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error)
            {
                // On a failed read, the list is still rebuilt with whatever invitee data the map
                // already holds.
                setListData();
            }
        });
    }

    @Override
    protected void refreshData()
    {
        // The keyword is reset here directly, because the text watcher skips the clear when the
        // field lacks focus.
        keyword = "";
        editSearch.setText("");
        getInviteeList();
    }

    private void search(String keyword)
    {
        this.keyword = keyword;

        // A search before contacts arrive only stores the keyword, and the setListData call after
        // the invitee read applies it.
        if(contactList == null)
        {
            return;
        }

        setListData();
    }

    @Override
    protected void onCompleteInvite(FriendData friendData)
    {
        getInviteeList();
    }

    private void setListData()
    {
        List<ListData> listData = new ArrayList<>();

        if (contactList != null)
        {
            for (FriendData friendData : contactList)
            {
                // The match is a case-sensitive substring test on name or number. For example,
                // keyword "123" matches number "5551234". An empty or null keyword keeps every
                // contact.
                boolean isMatch = TextUtils.isEmpty(keyword) || friendData.getDisplayName().contains(keyword) || friendData.getPhoneNumber().contains(keyword);

                if (isMatch)
                {
                    listData.add(new ListData("friend", friendData, CommonListViewAdapter.TYPE_LIST));
                }
            }
        }

        // An empty-type row is always inserted at index 0, before any matches. Until contacts
        // load, it is the only row.
        listData.add(0, new ListData("empty", null, CommonListViewAdapter.TYPE_EMPTY));

        // The list is built before this check. Before initView assigns the adapter, nothing is
        // shown.
        if(listAdapter == null)
        {
            return;
        }

        listAdapter.setListData(listData);
        viewRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType, View.OnClickListener onClickListener)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        CommonListViewAdapter.ItemViewHolder viewHolder = null;

        // View type 0 is a friend row
        if (viewType == CommonListViewAdapter.TYPE_LIST)
        {
            // This method returns null for every other view type, including TYPE_EMPTY.
            View itemLayout = layoutInflater.inflate(R.layout.add_friends_list_item, null);

            if (onClickListener != null)
            {
                itemLayout.setOnClickListener(onClickListener);
            }

            viewHolder = new UserItemViewHolder(context, itemLayout, onClickListener);
        }

        return viewHolder;
    }

    public class UserItemViewHolder extends CommonListViewAdapter.ItemViewHolder
    {
        private ImageView imgProfile;
        private TextView tvName, tvPhone;
        private CommonImageButton btnInvite;
        private View layout;

        public UserItemViewHolder(Context context, View view, View.OnClickListener onClickListener)
        {
            super(context, view, onClickListener);

            layout = view;

            imgProfile = view.findViewById(R.id.img_profile);
            tvName = view.findViewById(R.id.tv_name);
            tvPhone = view.findViewById(R.id.tv_phone);
            btnInvite = view.findViewById(R.id.btn_invite);

            // The invite button always uses onClickItemListener, whatever listener the adapter
            // passes in.
            btnInvite.setOnClickListener(onClickItemListener);

            // Profile pictures are always hidden in these rows.
            imgProfile.setVisibility(View.GONE);
        }

        @Override
        public void setData(ListData listData)
        {
            final FriendData friendData = (FriendData) listData.data;

            // Both views carry the FriendData, so either click path can reach it through the tag.
            layout.setTag(friendData);
            btnInvite.setTag(friendData);

            tvName.setText(friendData.getDisplayName());
            tvPhone.setText(friendData.getPhoneNumber());

            // Hide the invite button if this number was already invited today
            if(inviteeData.containsKey(friendData.getPhoneNumber()))
            {
                // An invite time from an earlier day shows the button again. A number missing from
                // the map also shows it.
                long time = inviteeData.get(friendData.getPhoneNumber());
                boolean isToday = DateUtils.isToday(time);

                if(isToday)
                {
                    btnInvite.setVisibility(View.GONE);
                }
                else
                {
                    btnInvite.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                btnInvite.setVisibility(View.VISIBLE);
            }
        }
    }
}
