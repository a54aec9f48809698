/*
 * Shows the signed-in user's point history as a newest-first list and fetches older pages as the
 * user scrolls near the bottom. loadData reads one page from the Firebase Realtime Database under
 * /users/<uid>/pointHistory, ending at the date of the oldest entry already shown, and merges the
 * results into pointDatas by key. setListData then rebuilds listData from that map, sorts it by
 * date descending and hands it to the nested ListViewAdapter. getLastTime reads the last element
 * of listData, so the paging anchor depends on that sort order. The scroll listener in initView
 * starts the next loadData call.
 */
package io.ralvirel.ghosttalk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.PointData;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SettingPointHistoryFragment extends CommonFragment {
    private RecyclerView viewRecycler;
    private ListViewAdapter listAdapter;

    /**
     * Every entry fetched so far, keyed by its database key. Because it is keyed, an entry that
     * comes back on two pages is stored only once.
     */
    public Map<String, PointData> pointDatas;
    /**
     * Sorted newest first by setListData and shared with the adapter as the same list object.
     * getLastTime takes its last element as the oldest loaded entry.
     */
    public List<ListData> listData;
    /**
     * Checked by the scroll listener before it loads. Both database callbacks reset it to false.
     */
    private boolean isLoading = false;

    public static SettingPointHistoryFragment newInstance() {
        return new SettingPointHistoryFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_point_history_fragment, container, false);
    }

    protected void initView(ViewGroup root) {
        viewRecycler = root.findViewById(R.id.view_recycler);
        viewRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        listAdapter = new ListViewAdapter(getContext());
        viewRecycler.setAdapter(listAdapter);

        // Runs only when the scroll state changes, not on every scrolled pixel. A load starts when
        // the last visible position is within three of the end: with 100 rows, position 97 or
        // later qualifies. With no rows, findLastVisibleItemPosition gives -1, and -1 >= -3 also
        // qualifies.
        viewRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (isLoading) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                int lastIndex = layoutManager.findLastVisibleItemPosition();
                int count = recyclerView.getAdapter().getItemCount();
                if (lastIndex >= count - 3) {
                    // isLoading is set to true only when loadData returns false.
                    if (loadData() == false) {
                        isLoading = true;
                    }
                }

            }
        });
    }

    /**
     * Returns the current time while nothing is loaded, so the first page ends at now. After that
     * it returns the date of the last row in the newest-first list, which is the oldest entry
     * shown, in milliseconds from Date.getTime.
     */
    protected long getLastTime() {
        Date date = new Date();
        if (listData != null && listData.size() > 0) {
            date = ((PointData)(listData.get(listData.size() - 1).data)).getDate();
        }

        long time = date.getTime();
        return time;

    }

    protected void initData() {
        loadData();
    }

    /**
     * Asks for the last 100 children ordered by their date child, with a date no later than
     * getLastTime. endAt includes its bound, so the oldest loaded entry comes back again on the
     * next page; keying pointDatas by snapshot key keeps it from being duplicated. For example, if
     * the first page's oldest date is T, the next query returns up to 100 entries dated T or
     * earlier. Each call issues one query and returns true.
     */
    private boolean loadData() {
        if (pointDatas == null) {
            pointDatas = new HashMap<>();
        }
        long lastTime = getLastTime();

        // up to 100 entries dated no later than the oldest one already loaded
        DatabaseReference reference = AppData.get().getDatabaseReference("/users/" + AppData.get().getUserData().uid + "/pointHistory", true);
        reference.orderByChild("date").limitToLast(100).endAt(lastTime).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A page with no children leaves pointDatas unchanged, but the list is still
                // rebuilt and isLoading is still cleared.
                if (snapshot.getValue() != null) {
                    Iterator<DataSnapshot> iterator = snapshot.getChildren().iterator();
                    while(iterator.hasNext()) {
                        DataSnapshot dataSnapshot = iterator.next();
                        PointData pointData = dataSnapshot.getValue(PointData.class);
                        // The database key is copied into uid because the key is not part of the
                        // child's value; it then serves as the map key.
                        pointData.uid = dataSnapshot.getKey();
                        pointDatas.put(pointData.uid, pointData);
                        DebugLog.d("point : " + pointData.getDate() + ", " + pointData.point);
                    }
                }
                setListData();
                refreshData();
                isLoading = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled query still rebuilds the list from data already loaded and clears
                // isLoading, so the next scroll can try again.
                setListData();
                refreshData();
                isLoading = false;
            }
        });
        return true;
    }

    protected void refreshData() {
    }

    protected void setTopTitle() {
        setTopTitle(activity.getString(R.string.setting_point_history_title), getResources().getColor(R.color.colorTitleText),
                getResources().getColor(R.color.colorTitleBack), Gravity.LEFT, true);
    }

    /**
     * Rebuilds the whole list from pointDatas instead of appending a page, so merged and repeated
     * entries stay in date order. Clearing reuses the list object the adapter already holds.
     */
    private void setListData() {
        if (pointDatas == null) {
            return;
        }

        if (listData == null) {
            listData = new ArrayList<ListData>();
        } else {
            listData.clear();
        }
        Iterator<PointData> it = pointDatas.values().iterator();
        while (it.hasNext()) {
            PointData pd = it.next();
            listData.add(new ListData("point", pd, ListViewAdapter.TYPE_USER));
        }
        // Descending by date: for entries dated 5 and 9, compare returns Long.compare(9, 5) = 1,
        // so the entry dated 9 sorts first.
        Collections.sort(listData, new Comparator<ListData>() {
            @Override
            public int compare(ListData o1, ListData o2) {
                PointData pd1 = (PointData)o1.data;
                PointData pd2 = (PointData)o2.data;
                return Long.compare(pd2.getDate().getTime(), pd1.getDate().getTime());
            }
        });

        // The sorted list is kept even before initView; the adapter receives it on the next
        // rebuild.
        if (listAdapter == null) {
            return;
        }

        listAdapter.setListData(listData);
        // The refresh is posted to the calling thread's Looper, so the adapter redraws after the
        // current database callback returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewRecycler.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Single-row-type adapter over the list set by setListData. It does not notify RecyclerView
     * itself; the fragment does after each setListData.
     */
    public static class ListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_USER = 0;
        public static final int TYPE_HEADER = 1;
        public static final int TYPE_EMPTY = 2;

        private Context context;
        private List<ListData> listData;

        public ListViewAdapter(Context context) {
            this.context = context;
        }

        public void setListData(List<ListData> list) {
            this.listData = list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Only TYPE_USER gets a holder; any other view type returns null. Inflating without a
            // parent means no parent's layout parameters are applied.
            if (viewType == TYPE_USER) {
                View view = inflater.inflate(R.layout.setting_point_history_list_item, null);
                viewHolder = new PointItemViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_USER) {
                ((PointItemViewHolder)holder).setData(listData.get(position));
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
            // Returns -1 only while no list is set, when getItemCount is already zero.
            if (listData == null) {
                return -1;
            }
            return listData.get(position).viewType;
        }

        public class PointItemViewHolder extends RecyclerView.ViewHolder {
            View layout;
            TextView tvDate;
            TextView tvTime;
            TextView tvState;
            TextView tvPoint;

            public PointItemViewHolder(View v) {
                super(v);
                this.layout = v;
                tvDate = v.findViewById(R.id.tv_date);
                tvTime = v.findViewById(R.id.tv_time);
                tvState = v.findViewById(R.id.tv_state);
                tvPoint = v.findViewById(R.id.tv_point);
            }

            /**
             * Date and time come from the same timestamp, formatted with two different format
             * strings from resources. A "payout" entry is labelled "Pay out", drawn in a fixed
             * color and shown with a minus sign. Any other state is shown with its first letter
             * upper-cased and a plus sign: "reward" becomes "Reward". That branch needs a
             * non-empty state, since substring(0, 1) requires at least one character.
             */
            public void setData(ListData listData) {
                PointData pd = (PointData) listData.data;
                layout.setTag(pd);

                Date date = pd.getDate();
                tvDate.setText(DateUtil.getDateTimeFormat(context.getResources().getString(R.string.format_date_m), date.getTime()));
                tvTime.setText(DateUtil.getDateTimeFormat(context.getResources().getString(R.string.format_time), date.getTime()));
                String stateText;
                if (pd.state.equals("payout")) {
                    stateText = "Pay out";
                    tvState.setTextColor(0xFFBE2D00);
                    tvPoint.setTextColor(0xFFBE2D00);
                    tvPoint.setText("-" + StringUtil.moneyFormat(pd.point));
                } else {
                    stateText = pd.state.substring(0, 1).toUpperCase() + pd.state.substring(1);
                    tvState.setTextColor(context.getResources().getColor(R.color.colorListText));
                    tvPoint.setTextColor(context.getResources().getColor(R.color.colorListText));
                    tvPoint.setText("+" + StringUtil.moneyFormat(pd.point));
                }
                tvState.setText(stateText);
            }

        }
    }
}
