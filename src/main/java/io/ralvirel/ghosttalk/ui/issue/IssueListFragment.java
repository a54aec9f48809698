/*
 * Shows one category of issues as a scrolling list, fed by an IssueDatabase that is created on the
 * first load and observed for the fragment's lifetime. Pull-to-refresh reloads it, and an idle
 * scroll at the last row asks it for more. Each delivered list is turned into adapter rows (a
 * leading TYPE_EMPTY row, then one row per issue) and drawn by IssueItemViewHolder, which tags
 * each row view with its IssueLiveData. A tap reads that tag and loads the issue's thread. It then
 * puts the issue and thread into an activity-scoped IssueViewModel, marks the issue viewed, checks
 * the vote state and finally opens IssueFragment. isLoading is shared between loadData, the
 * database observer and the scroll listener, so a new page is not requested while one is pending.
 */
package io.ralvirel.ghosttalk.ui.issue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.IssueData;
import io.ralvirel.ghosttalk.data.IssueThreadData;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.IssueDatabase;
import io.ralvirel.ghosttalk.database.IssueLiveData;
import io.ralvirel.ghosttalk.database.IssueThreadLiveData;
import io.ralvirel.ghosttalk.database.ThreadLiveData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;
import io.ralvirel.ghosttalk.ui.model.IssueViewModel;

import java.util.ArrayList;
import java.util.List;

public class IssueListFragment extends CommonFragment implements CommonListViewAdapter.ListViewInterface {
    /**
     * Read from the arguments in initView. "paid" selects the paid path, "hot" and "wow" select
     * other sort keys, and any other value, including the default empty string, uses "/issues/"
     * sorted by creationDate.
     */
    private String category = "";
    /**
     * Set by every loadData call and cleared only when the database observer delivers a list.
     */
    private boolean isLoading = false;

    private SwipeRefreshLayout viewRefresh;
    private RecyclerView viewRecycler;
    private CommonListViewAdapter listAdapter;

    private IssueDatabase issueDatabase;

    /**
     * The category goes into the arguments bundle under "category", so initView can read it back.
     */
    public static IssueListFragment newInstance(String category) {
        IssueListFragment fragment = new IssueListFragment();
        Bundle args = new Bundle();
        args.putString("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_issue_list_fragment, container, false);
    }

    @Override
    protected void initView(final ViewGroup layoutView) {
        // Without the key, category keeps its empty default.
        if (getArguments() != null && getArguments().containsKey("category")) {
            category = getArguments().getString("category");
        }

        viewRefresh = layoutView.findViewById(R.id.view_refresh);
        viewRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        viewRecycler = layoutView.findViewById(R.id.view_recycler);
        viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new CommonListViewAdapter(getContext(), this, onClickItemListener);
        viewRecycler.setAdapter(listAdapter);

        // Paging trigger, driven by scroll state changes rather than by each scroll offset.
        viewRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (isLoading) return;

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                // With 3 issues the adapter holds 4 rows (header plus issues), so itemCount - 1 is
                // 3. Once the scroll stops with position 3 visible, the next page is requested.
                // The cast depends on the LinearLayoutManager set above.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisible >= recyclerView.getAdapter().getItemCount() - 1) {
                    loadData(false);
                }
            }
        });
    }

    @Override
    protected void initFragment() {
        super.initFragment();
        if (commonData.isInit == false) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void refreshData() {
        loadData(true);
    }

    /**
     * 데이타 얻기 위한 Request 보내기
     */
    private boolean loadData(boolean reload) {
        // The flag stops the scroll listener from firing another request until the observer runs.
        isLoading = true;

        boolean isPaid = "paid".equals(category);
        String path = isPaid ? "/paidIssues/" : "/issues/";
        // For example, "hot" sorts by viewCount and "wow" by likeCount. "paid" keeps creationDate
        // but reads from "/paidIssues/".
        String key = "hot".equals(category) ? "viewCount" : "wow".equals(category) ? "likeCount" : "creationDate";
        // The first call only creates and observes the database, so the first result arrives
        // through the observer and reload or loadMore are not called. Later calls reuse this
        // instance, so path and key stay fixed for the fragment's life.
        if(issueDatabase == null) {
            issueDatabase = new IssueDatabase(path, isPaid, key, 100);

            // The observer is tied to this fragment's lifecycle. Each delivery rebuilds every row,
            // stops the refresh spinner and clears isLoading.
            issueDatabase.observe(this, new Observer<List<IssueLiveData>>() {
                @Override
                public void onChanged(@Nullable List<IssueLiveData> issueLiveData) {
                    DebugLog.d("Issue list : " + category + " : " + issueLiveData.size());
                    setListData(issueLiveData);
                    refreshList();

                    isLoading = false;
                }
            });
        }
        else if(reload) {
            issueDatabase.reload();
        }
        else if(!"hot".equals(category) && !"wow".equals(category)) {
            issueDatabase.loadMore();
        }

        return true;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Ends the pull-to-refresh spinner started by the swipe gesture, then redraws the list.
     */
    private void refreshList() {
        viewRefresh.setRefreshing(false);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 리스트 데이타 저장 처리
     *
     * @param listData
     */
    private void setListData(final List<IssueLiveData> listData) {
        DebugLog.d("setListData : " + listData);

        // For example, 2 issues become 3 rows: the TYPE_EMPTY row at index 0, then two TYPE_LIST
        // rows. A null list gives no rows at all, not even the leading one.
        List<ListData> list = new ArrayList<>();

        if (listData != null) {
            list.add(0, new ListData("empty", null, CommonListViewAdapter.TYPE_EMPTY));

            for (IssueLiveData issueData : listData) {
                ListData data = new ListData("issue", issueData, CommonListViewAdapter.TYPE_LIST);
                list.add(data);
            }
        }

        // Before initView has built the adapter, the rows are built but dropped.
        if (listAdapter == null) return;
        listAdapter.setListData(list);
        viewRecycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType, View.OnClickListener onClickListener) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == CommonListViewAdapter.TYPE_LIST) {
            View view = inflater.inflate(R.layout.main_issue_list_item, null);
            // The click goes to onClickItemListener, which finds the issue through the tag that
            // setData puts on this same view.
            if (onClickListener != null)
                view.setOnClickListener(onClickListener);
            viewHolder = new IssueListFragment.IssueItemViewHolder(getContext(), view, onClickListener);
        }

        return viewHolder;
    }

    /**
     * 아이템 클릭 시 조회 처리 후 이슈 화면으로 이동
     */
    private View.OnClickListener onClickItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() == null) return;

            // Only views tagged with an IssueLiveData by IssueItemViewHolder.setData continue.
            if (!(view.getTag() instanceof IssueLiveData)) return;

            final IssueLiveData issueLiveData = (IssueLiveData) view.getTag();

            // The dialog is closed when marking the issue viewed fails, or when the vote check
            // completes.
            showProgressDialog();

            // The thread is looked up by the tapped issue's uid.
            final IssueThreadData param = new IssueThreadData();
            param.uid = issueLiveData.getValue().uid;

            final ThreadLiveData threadLiveData = new IssueThreadLiveData(param);
            threadLiveData.observe(IssueListFragment.this, new Observer<IssueThreadData>() {
                @Override
                public void onChanged(@Nullable IssueThreadData threadData) {
                    // Null values are skipped, so the flow waits for the first real thread data.
                    if(threadData == null) return;

                    // Detaching after the first real value stops later thread updates from
                    // repeating the view-marking and navigation steps.
                    threadLiveData.removeObserver(this);

                    // The view model is scoped to the activity rather than to this fragment, so
                    // the issue and thread stay reachable after this fragment hands off.
                    IssueViewModel viewModel = ViewModelProviders.of(activity).get(IssueViewModel.class);
                    viewModel.issueLiveData = issueLiveData;
                    viewModel.threadLiveData = threadLiveData;

                    issueLiveData.setViewed(new DatabaseManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean success, Object object) {
                            // If marking the issue as viewed fails, the progress dialog closes
                            // and no screen opens.
                            if(!success) {
                                dismissProgressDialog();
                                return;
                            }

                            // success is always true at this point, so the issue is marked viewed
                            // locally.
                            issueLiveData.getValue().viewed = success;

                            issueLiveData.checkVoted(new DatabaseManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean voted, Object data) {
                                    dismissProgressDialog();

                                    // The screen opens when voted is true, or when voted is false
                                    // with null data. For voted false with non-null data, the
                                    // dialog closes and no screen opens.
                                    if(voted || data == null) {
                                        issueLiveData.getValue().voted = voted;
                                        activity.addFragment(IssueFragment.newInstance(), "issue", false, null);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    /**
     * 이슈 아이템 뷰 (제목, 미리보기, 프로필)
     */
    public static class IssueItemViewHolder extends CommonListViewAdapter.ItemViewHolder {
        private View layout;
        private ImageView imgProfile;
        private ImageView imgPreview;
        private TextView tvTitle;
        private TextView tvMessage;
        private TextView tvTime;

        /**
         * Looks up every child view once, so setData only fills them in when the row is bound or
         * recycled.
         */
        public IssueItemViewHolder(Context context, View itemView, View.OnClickListener onClickListener) {
            super(context, itemView, onClickListener);
            layout = itemView;
            imgProfile = itemView.findViewById(R.id.img_profile);
            imgPreview = itemView.findViewById(R.id.img_preview);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvTime = itemView.findViewById(R.id.tv_time);
        }

        @Override
        public void setData(ListData data) {
            // TYPE_LIST rows carry an IssueLiveData, as built in setListData. The tag placed on
            // the root view is what the click listener reads.
            IssueLiveData issueLiveData = (IssueLiveData) data.data;
            final IssueData issueData = issueLiveData.getValue();
            final UserData userData = issueLiveData.userLiveData.getValue();
            layout.setTag(issueLiveData);

            tvTitle.setText(issueData.meta.title);
            tvMessage.setText(issueData.meta.previewText);
            // Visibility is set in both branches, so a recycled row never keeps the previous
            // issue's preview. Glide's thumbnail(0.2f) first shows a copy at 20% of full size.
            if (!StringUtil.isEmpty(issueData.meta.previewImage)) {
                imgPreview.setVisibility(View.VISIBLE);
                Glide.with(context).load(issueData.meta.previewImage).thumbnail(0.2f).into(imgPreview);
            }
            else {
                imgPreview.setVisibility(View.GONE);
            }

            // Without user data, the placeholder drawable replaces any picture left from a
            // recycled row.
            if(userData != null) {
                Glide.with(context).load(userData.getPictureURL()).thumbnail(0.2f).apply(RequestOptions.circleCropTransform()).into(imgProfile);
            }
            else {
                imgProfile.setImageResource(R.drawable.profile_img_null);
            }
        }
    }

}
