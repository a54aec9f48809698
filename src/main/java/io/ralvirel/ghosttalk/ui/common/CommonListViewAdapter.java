/*
 * Provides a RecyclerView adapter for lists of ListData. Each item's viewType field selects its
 * row type. The adapter builds empty-state rows itself from common_list_empty and asks the
 * supplied ListViewInterface to create every other row type. Every holder must extend
 * ItemViewHolder, because binding casts to it and calls setData with the item at that position.
 */
package io.ralvirel.ghosttalk.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.data.ListData;

import java.util.List;

/**
 * The row constants are compared against ListData.viewType; only TYPE_EMPTY gets special handling
 * here.
 */
public class CommonListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_LIST = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_EMPTY = 2;

    protected List<ListData> listData;
    protected ListViewInterface listViewInterface;
    protected Context context;
    protected View.OnClickListener onClickItemListener;

    public CommonListViewAdapter(Context context, ListViewInterface listViewInterface, View.OnClickListener onClickItemListener) {
        this.context = context;
        this.listViewInterface = listViewInterface;
        this.onClickItemListener = onClickItemListener;
    }

    /**
     * Only replaces the reference; the RecyclerView redraws only after one of the adapter's notify
     * methods is called.
     */
    public void setListData(List<ListData> listData) {
        this.listData = listData;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if(viewType == TYPE_EMPTY) {
            View emptyText = inflater.inflate(R.layout.common_list_empty, null);
            return new EmptyItemViewHolder(context, emptyText, onClickItemListener);
        }
        // Holders made by the interface must extend ItemViewHolder, or the cast in
        // onBindViewHolder fails.
        return listViewInterface.onCreateViewHolder(context, parent, viewType, onClickItemListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder questHolder = (ItemViewHolder) holder;
        questHolder.setData(listData.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so getItemViewType and onBindViewHolder are not reached
        // for it.
        if(listData == null)
            return 0;
        return listData.size();
    }

    public int getItemViewType(int position) {
        if(listData == null) {
            return -1;
        }
        return listData.get(position).viewType;
    }

    /**
     * Lets each screen create its own row holders without subclassing the adapter; it receives the
     * adapter's context and item click listener.
     */
    public interface ListViewInterface {
        public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent,
                                                          int viewType, View.OnClickListener onClickListener);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        protected View.OnClickListener onClickListener;
        protected Context context;

        public ItemViewHolder(Context context, @NonNull View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            this.context = context;
            this.onClickListener = onClickListener;
        }

        /**
         * The base version binds nothing; subclasses fill their views from the item here.
         */
        public void setData(ListData data) {
        }
    }

    /**
     * Row for TYPE_EMPTY; its setData ignores the item, so the inflated empty layout is shown as
     * is.
     */
    public static class EmptyItemViewHolder extends ItemViewHolder {

        public EmptyItemViewHolder(Context context, @NonNull View itemView, View.OnClickListener onClickListener) {
            super(context, itemView, onClickListener);
        }

        @Override
        public void setData(ListData data) {
        }
    }
}
