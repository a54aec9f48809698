/*
 * Runs a chat screen for a single issue thread by filling in the hooks of CommonChatFragment. Its
 * data comes from an IssueViewModel scoped to the host activity, which also serves as the base
 * class's chatData, and getIssueData reads the current issue from that model's live data. setList
 * sorts the messages newest first and turns them into adapter rows: one content row, date headers
 * and a row per message kind; updateList then hands these rows to IssueChatAdapter. Scrolling to
 * the end of the list loads more messages. On issues the user does not own, the theme button opens
 * a rating screen instead, and a like or dislike vote is posted as an icon message.
 */
package io.ralvirel.ghosttalk.ui.issue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.IssueData;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.ThemeData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.datautil.FunctionManager;
import io.ralvirel.ghosttalk.ui.chat.CommonChatAdapter;
import io.ralvirel.ghosttalk.ui.chat.CommonChatFragment;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.model.IssueViewModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class IssueFragment extends CommonChatFragment implements CommonChatAdapter.MessageListener {
    public static IssueFragment newInstance() {
        IssueFragment fragment = new IssueFragment();
        return fragment;
    }

    public IssueFragment() {
    }

    /**
     * Returns null if the view model or its live data is missing, but saveTheme, initInputView,
     * setInputMode, setTopTitle and setIssueInfo dereference the result directly, so they must
     * only run once the issue has been loaded.
     */
    protected IssueData getIssueData() {
        if(getIssueViewModel() == null) return null;
        if(getIssueViewModel().issueLiveData == null) return null;

        return getIssueViewModel().issueLiveData.getValue();
    }

    /**
     * chatData is the base class field; the cast holds because initViewModel stores an
     * IssueViewModel there.
     */
    protected IssueViewModel getIssueViewModel() {
        if(chatData == null) return null;
        return (IssueViewModel) chatData;
    }

    @Override
    protected boolean initViewModel() {
        if(!super.initViewModel()) return false;
        // Scoping through ViewModelProviders.of(activity) shares one IssueViewModel instance with
        // every component that asks the same activity for it.
        chatData = ViewModelProviders.of(activity).get(IssueViewModel.class);
        return chatData != null;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issue_fragment, container, false);
    }

    @Override
    protected void initThreadData() {
        super.initThreadData();

        // Starts the first message load once the base class has set up the thread data.
        loadMessageData(false);
    }

    @Override
    protected void initView(ViewGroup parent) {
        super.initView(parent);
    }

    @Override
    protected void setSideMenu(boolean animation) {
        super.setSideMenu(animation);

        // The issue screen offers no message deletion, leaving, emoticons, gifts or member
        // management, so those side-menu entries are hidden after the base class builds the menu.
        sideMenu.findViewById(R.id.btn_delete_message).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_quit_chat).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_emoticons).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_gift_items).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.tv_member).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.btn_invite).setVisibility(View.GONE);
        sideMenu.findViewById(R.id.view_member).setVisibility(View.GONE);
    }


    @Override
    protected void initMessageList(ViewGroup parent) {
        super.initMessageList(parent);

        LinearLayoutManager layoutManager = (LinearLayoutManager)viewRecycler.getLayoutManager();
        // Uses a plain top-to-bottom layout. With setList's newest-first order, the newest
        // messages sit just under the content row, and scrolling down reaches older ones.
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        // load more messages once the list has been scrolled to its end
        viewRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once a load has returned false, isLoading stays true and blocks any further
                // scroll-triggered loads, because nothing in this listener clears it.
                if(isLoading) return;
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Triggers only when the last item is visible after scrolling stops; for
                    // example, with 20 rows a last visible index of 19 (19 >= 19) starts a load.
                    if(lastVisible >= recyclerView.getAdapter().getItemCount()-1) {
                        if(loadMessageData(false) == false) {
                            isLoading = true;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void setList() {
        // newest messages first
        Collections.sort(chatData.messageDatas, new Comparator<MessageData>() {
            @Override
            public int compare(MessageData message, MessageData target) {
                // The arguments are swapped so larger times sort first, e.g. 200 before 100.
                // Long.compare avoids the overflow that subtracting two longs could cause.
                return Long.compare(target.getTime(), message.getTime());
            }
        });

        listDatas.clear();

        String lastDate = null;
        // The content row is always index 0, ahead of every date header and message.
        listDatas.add(new ListData("content", getThreadData().meta.contentList, CommonChatAdapter.TYPE_CONTENT));

        for(int i=0; i<chatData.messageDatas.size(); i++) {
            MessageData message = chatData.messageDatas.get(i);
            // Because the list is sorted by time, messages from the same day are adjacent, so each
            // formatted date gets exactly one header. For example, days A, A, B yield header A,
            // message, message, header B, message.
            String date = DateUtil.getDateTimeFormat(activity.getString(R.string.format_date) ,  message.getTime());
            DebugLog.d("setList : " + i + ", " + message.meta.payload + ", " + message.getTime() + ", " + date + ", " + lastDate);
            if(lastDate == null || lastDate.equals(date) == false) {
                listDatas.add(new ListData("day", date, CommonChatAdapter.TYPE_HEADER));
                DebugLog.d("setList : " + date);
            }

            // Invite and leave messages become comment rows whatever their sender is; meta.type
            // must not be null here.
            if(message.meta.type.equals("invite")) {
                listDatas.add(new ListData("invite", message, CommonChatAdapter.TYPE_COMMENT));
            } else if(message.meta.type.equals("leave")) {
                listDatas.add(new ListData("leave", message, CommonChatAdapter.TYPE_COMMENT));
            } else {
                // The sender picks the "me" or "reply" row family, and the content class picks the
                // variant. Any content not matched falls back to a plain message row.
                if (message.isMe) {
                    if (message.content instanceof MessageData.StickerContent) {
                        listDatas.add(new ListData("me", message, CommonChatAdapter.TYPE_EMOTICON_ME));
                    } else if (message.content instanceof MessageData.PhotoContent) {
                        listDatas.add(new ListData("me", message, CommonChatAdapter.TYPE_PHOTO_ME));
                    } else if (message.content instanceof MessageData.VideoContent) {
                        listDatas.add(new ListData("me", message, CommonChatAdapter.TYPE_VIDEO_ME));
                    } else if (message.content instanceof MessageData.FileContent) {
                        listDatas.add(new ListData("me", message, CommonChatAdapter.TYPE_FILE_ME));
                    } else if (message.content instanceof MessageData.IconContent) {
                        listDatas.add(new ListData("me", message, CommonChatAdapter.TYPE_ICON_ME));
                    } else {
                        listDatas.add(new ListData("me", message, CommonChatAdapter.TYPE_MESSAGE_ME));
                    }
                } else {
                    if (message.content instanceof MessageData.StickerContent) {
                        listDatas.add(new ListData("reply", message, CommonChatAdapter.TYPE_EMOTICON_REPLY));
                    } else if (message.content instanceof MessageData.PhotoContent) {
                        listDatas.add(new ListData("reply", message, CommonChatAdapter.TYPE_PHOTO_REPLY));
                    } else if (message.content instanceof MessageData.VideoContent) {
                        listDatas.add(new ListData("reply", message, CommonChatAdapter.TYPE_VIDEO_REPLY));
                    } else if (message.content instanceof MessageData.FileContent) {
                        listDatas.add(new ListData("reply", message, CommonChatAdapter.TYPE_FILE_REPLY));
                    } else if (message.content instanceof MessageData.IconContent) {
                        listDatas.add(new ListData("reply", message, CommonChatAdapter.TYPE_ICON_REPLY));
                    } else {
                        listDatas.add(new ListData("reply", message, CommonChatAdapter.TYPE_MESSAGE_REPLY));
                    }
                }
            }

            lastDate = date;
        }
    }

    @Override
    protected void scrollTop(boolean animation) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)viewRecycler.getLayoutManager();
        // Index 2 is the first message when a header follows the content row (content 0, header 1,
        // message 2). The list scrolls only when that row is off screen, either above the first
        // visible row or below the last.
        if(layoutManager.findFirstVisibleItemPosition() > 2) {
            scrollListTo(2, animation);
        } else if(layoutManager.findLastVisibleItemPosition() < 2) {
            scrollListTo(2, animation);
        }
    }

    @Override
    protected String getThemeID() {
        // Yields null when there is no issue, no meta, or an empty themeID, so callers never
        // receive an empty string.
        if(getIssueData() == null) return null;
        if(getIssueData().meta == null) return null;
        if(TextUtils.isEmpty(getIssueData().meta.themeID)) return null;

        return getIssueData().meta.themeID;
    }

    @Override
    protected void saveTheme(ThemeData themeData) {
        // The theme ID is stored locally before the uid check, so an issue without a uid keeps the
        // new theme only in memory and no server call is made. A failed server call restores it.
        final String oldThemeID = getIssueData().meta.themeID;
        getIssueData().meta.themeID = themeData.name;

        if(StringUtil.isEmpty(getIssueData().uid)) return;

        showProgressDialog();

        // Arguments for the "changeIssueTheme" server function; the issue uid is non-empty at this
        // point because of the earlier return.
        Map<String, Object> params = new HashMap<>();
        params.put("verNo", Define.DATA_VER);
        params.put("userID", AppData.get().getUserID());
        params.put("issueID", getIssueData().uid);
        params.put("isPaid", getIssueData().paid);
        params.put("themeID", themeData.name);
        FunctionManager.callPriceFunctionTask(getContext(), "changeIssueTheme", params, new FunctionManager.FunctionTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                dismissProgressDialog();

                // On success the theme image is requested at imgTheme's current size and anchored
                // to the bottom. A drawable that is not a BitmapDrawable is ignored, which leaves
                // the previous background in place.
                Glide.with(getContext()).load(themeData.url).diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Drawable>(imgTheme.getWidth(), imgTheme.getHeight()) {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if(resource instanceof BitmapDrawable) {
                            ((BitmapDrawable) resource).setGravity(Gravity.BOTTOM);
                            imgTheme.setBackground(resource);
                        }
                    }
                });
            }

            @Override
            public void onError(@Nullable String error) {
                // Rolls back the theme ID that was set in memory before the call, so the local
                // value again matches the server.
                getIssueData().meta.themeID = oldThemeID;
                dismissProgressDialog();
                showToast(error);
            }
        });
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> getListAdapter() {
        // The adapter is created once, lazily. Stable IDs are switched on right after
        // construction, before the adapter is returned to be attached.
        if(listAdapter == null) {
            listAdapter = new IssueChatAdapter(getContext(), getThreadData(), this);
            listAdapter.setHasStableIds(true);
        }

        return listAdapter;
    }

    @Override
    protected void updateList() {
        listAdapter.setListData(listDatas);
        // setList rebuilds listDatas from scratch, so every row is rebound instead of sending
        // item-level change notices.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initInputView(ViewGroup parent) {
        super.initInputView(parent);

        // For issues the user does not own, the theme button gets the review background and opens
        // the rating screen; it stays hidden once the user has voted.
        if(getIssueData().isMine() == false) {
            btnTheme.setDrawable(R.drawable.btn_bottom_background_review, -1, -1, -1);
            if(getIssueData().voted == true) {
                btnTheme.setVisibility(View.GONE);
            } else {
                btnTheme.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.addFragment(IssueRatingFragment.newInstance(), "issue_rating", false, new CommonFragment.FragmentListener() {
                            @Override
                            public void onCloseFragment(CommonFragment fragment) {
                                // voted is re-read after the rating fragment closes. Only "like"
                                // and "dislike" send a vote message, while any other vote only
                                // hides the button. vote must not be null whenever voted is true.
                                if (getIssueData().voted == true) {
                                    btnTheme.setVisibility(View.GONE);
                                    if (getIssueData().vote.equals("like") || getIssueData().vote.equals("dislike")) {
                                        sendVoteMessage(getIssueData().vote);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void initData() {
        super.initData();

        ((IssueViewModel)chatData).issueLiveData.observe(this, new Observer<IssueData>() {
            @Override
            public void onChanged(@Nullable IssueData issue) {
                setIssueInfo();
                setTheme();
            }
        });
    }

    @Override
    protected void refreshData() {
        super.refreshData();
    }

    @Override
    public void onShowKeyboardListener(boolean show) {
        // Keyboard events are passed on only while the fragment is added and not detached, because
        // the base handling works on views that exist only then.
        if(this.isDetached() == false && this.isAdded() == true) {
            super.onShowKeyboardListener(show);
        }
    }

    @Override
    protected void setInputMode(int mode) {
        super.setInputMode(mode);

        // Applies the voted rule again after super.setInputMode, so a voter's button stays hidden
        // whatever visibility the base class sets.
        if(getIssueData().isMine() == false) {
            if(getIssueData().voted == true) {
                btnTheme.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setTopTitle() {
        setTopTitle(getIssueData().meta.title, getResources().getColor(R.color.colorTitleText), getResources().getColor(R.color.colorTitleBack), 3, true);

        // The issue author's user data comes from a nested live data and may not be loaded yet, in
        // which case the placeholder profile image is shown.
        UserData user = getIssueViewModel().issueLiveData.userLiveData.getValue();
        if(user != null) {
            Glide.with(getContext()).load(user.getPictureURL()).apply(RequestOptions.circleCropTransform()).into((ImageView) layoutContent.findViewById(R.id.img_top_profile));
        } else {
            ((ImageView) layoutContent.findViewById(R.id.img_top_profile)).setImageResource(R.drawable.profile_img_null);
        }

        setIssueInfo();
    }

    private void setIssueInfo() {
        IssueData issueData = getIssueData();

        TextView tvTitle = (TextView)toolbar.findViewById(R.id.tv_top_title);
        View viewTitle = (View)tvTitle.getParent();
        View viewInfo = toolbar.findViewById(R.id.view_top_info);

        // setTitleSize needs the widths of three views, so each view gets a one-shot listener that
        // recalculates after its own layout and then removes itself to avoid running on every
        // layout pass.
        tvTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setTitleSize();
                tvTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        viewTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setTitleSize();
                viewTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        viewInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setTitleSize();
                viewInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The vote count shows likeCount plus dislikeCount; for example, 12 and 3 display as the
        // moneyFormat of 15.
        toolbar.findViewById(R.id.img_top_paid).setVisibility(issueData.paid ? View.VISIBLE : View.GONE);
        tvTitle.setText(issueData.meta.title);
        ((TextView)toolbar.findViewById(R.id.tv_top_vote)).setText(StringUtil.moneyFormat(issueData.meta.likeCount + issueData.meta.dislikeCount));
    }

    private void setTitleSize() {
        TextView tvTitle = (TextView)toolbar.findViewById(R.id.tv_top_title);
        View viewTitle = (View)tvTitle.getParent();
        View viewInfo = toolbar.findViewById(R.id.view_top_info);

        DebugLog.d("issue title : " + viewTitle.getWidth() + ", " + viewInfo.getWidth() + ", " + tvTitle.getWidth());
        // Skipped while either width is still 0, meaning that view has not been laid out. For
        // example, a 300px container with an 80px info block caps the title at 220px.
        if(viewTitle.getWidth() > 0 && viewInfo.getWidth() > 0) {
            tvTitle.setMaxWidth(viewTitle.getWidth() - viewInfo.getWidth());
        }
    }

    protected void sendVoteMessage(String vote) {
        // For a "like" vote this builds an icon content named "icon_like_emoticon", serialized to
        // a JSON string for the message body.
        String icon = new MessageData.IconContent("icon", "icon_" + vote + "_emoticon").toJson().toString();
        // The message carries both the device timestamp and Firebase's ServerValue.TIMESTAMP, with
        // the current user as sender.
        MessageData newMsg = new MessageData("", DateUtil.getTimeStamp(), ServerValue.TIMESTAMP, icon, AppData.get().getUserData().uid, AppData.get().getDeleteTime());
        // pushMessage runs first because sendMessageData needs the reference it returns.
        DatabaseReference msgRef = pushMessage(newMsg);
        sendMessageData(newMsg, msgRef);
    }

    @Override
    protected void onUpdateMetaData() {
    }
}
