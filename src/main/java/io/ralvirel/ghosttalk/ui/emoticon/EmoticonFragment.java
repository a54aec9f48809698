/*
 * Shows an emoticon picker. Four tab buttons each load a named list through an
 * EmoticonListDatabase that is observed with this fragment as lifecycle owner. Each list that
 * arrives is cut into pages of columnCount × rowCount square cells, shown in a ViewPager whose
 * pages are each a grid RecyclerView, with a row of indicator images following the current page.
 * Cell sizes are only known after the pager's first layout with nonzero width, so tab setup and
 * the first load wait for that pass. Tapping a cell compares the user's coin with the emoticon
 * price: with enough, the listener receives the emoticon and the fragment closes; otherwise an
 * alert is shown.
 */
package io.ralvirel.ghosttalk.ui.emoticon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.widget.CommonButton;
import io.ralvirel.ghosttalk.data.EmoticonData;
import io.ralvirel.ghosttalk.database.EmoticonListDatabase;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

import java.util.ArrayList;
import java.util.List;

public class EmoticonFragment extends CommonFragment {
    private ViewPager viewPager;
    private EmoticonPagerAdapter pagerAdapter;

    /**
     * Starts at 10 and is replaced after layout by columnCount * rowCount; setList and createPage
     * both slice the list by it, so it must be set before the first list arrives.
     */
    private int itemCountPerPage = 10;
    /**
     * Number of pager pages, a ceiling division of the list size by itemCountPerPage, computed in
     * setList; getCount of the pager adapter returns it.
     */
    private int pageCount = 0;
    private List<EmoticonData> listData;
    private int columnCount = 5;
    private int rowCount = 5;

    /**
     * Cell edge in pixels, set from the pager width in the global layout pass; itemHeight is kept
     * equal so cells are square and the row count follows from the pager height.
     */
    private int itemWidth = 100;
    private int itemHeight = 100;

    protected LinearLayout viewPagenation;
    private SelectEmoticonListener listener;
    private EmoticonListDatabase emoticonDatabase;
    private CommonButton btnTab_1;
    private CommonButton btnTab_2;
    private CommonButton btnTab_3;
    private CommonButton btnTab_4;

    /**
     * Called at most once per accepted tap, right before the fragment closes itself.
     */
    public interface SelectEmoticonListener {
        public void onSelectedEmoticon(EmoticonData emoticon);
    }

    public static EmoticonFragment newInstance() {
        return new EmoticonFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.emoticon_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup view) {
        viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        pagerAdapter = new EmoticonPagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
        // Only page selection matters here: it moves the on-indicator to the selected page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setPagenation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPagenation = (LinearLayout)view.findViewById(R.id.view_pagenation);

        view.findViewById(R.id.btn_navi_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });

        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // A pager not laid out yet (zero width) waits for a later pass. Removed after that
                // so later layout passes do not recompute sizes and rebuild the tabs again.
                if (viewPager.getWidth() == 0) return;
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example: a pager 1000 px wide with 5 columns gives itemWidth 200; with height
                // 640, rowCount is 640/200 = 3 by integer division, so itemCountPerPage becomes
                // 15.
                itemWidth = viewPager.getWidth()/columnCount;
                itemHeight = itemWidth;

                // A pager shorter than one cell still gets one row, so itemCountPerPage is never 0.
                rowCount = Math.max(1, viewPager.getHeight()/itemHeight);

                itemCountPerPage = columnCount * rowCount;

                // initTab ends by selecting tab 0, so the first database load only starts once the
                // page size above is fixed.
                initTab(layoutContent);
            }
        });
    }

    public void setListener(SelectEmoticonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initFragment() {
        super.initFragment();
        if (commonData.isInit == true) {
        } else {

        }
    }

    @Override
    protected void refreshData() {
        if (pagerAdapter == null) {
            return;
        }
        pagerAdapter.notifyDataSetChanged();
    }

    private void setList(List<EmoticonData> list) {
        listData = list;
        // Ceiling division example: 23 items at 15 per page gives (23 + 14) / 15 = 2 pages; an
        // empty list gives 0 pages and no indicators.
        pageCount = (listData.size() + (itemCountPerPage - 1))/itemCountPerPage;
        // The adapter is notified first so the pager sees the new pageCount; then the indicators
        // are rebuilt and page 0 is marked explicitly, since setCurrentItem(0) on a pager already
        // at page 0 does not report a page selection.
        pagerAdapter.notifyDataSetChanged();

        createPagenation();
        setPagenation(0);
        viewPager.setCurrentItem(0);
    }
    /**
     * Adds one off-state image per page, tagged with its page index, so setPagenation can find
     * each one by tag instead of by child position.
     */
    public void createPagenation() {
        viewPagenation.removeAllViews();
        for (int i=0; i<pageCount; i++) {
            ImageView imgView = new ImageView(getContext());
            imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            imgView.setImageResource(R.drawable.emoticon_navi_off);
            imgView.setTag("page_indicator_" + i);

            viewPagenation.addView(imgView);
        }
    }
    /**
     * Turns on exactly the indicator for page and off all others among the first pageCount; a page
     * outside that range leaves all indicators off.
     */
    public void setPagenation(int page) {
        for (int i=0; i<pageCount; i++) {
            ImageView imgView = viewPagenation.findViewWithTag("page_indicator_" + i);
            if (imgView != null) {
                if (page == i) {
                    imgView.setImageResource(R.drawable.emoticon_navi_on);
                } else {
                    imgView.setImageResource(R.drawable.emoticon_navi_off);
                }
            }
        }
    }

    /**
     * Binds the four tab buttons to indexes 0 to 3, then selects the first tab, which starts the
     * first load.
     */
    private void initTab(ViewGroup view) {
        btnTab_1 = (CommonButton) view.findViewById(R.id.tab_item_1);
        btnTab_2 = (CommonButton) view.findViewById(R.id.tab_item_2);
        btnTab_3 = (CommonButton) view.findViewById(R.id.tab_item_3);
        btnTab_4 = (CommonButton) view.findViewById(R.id.tab_item_4);

        btnTab_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        btnTab_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        btnTab_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });
        btnTab_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
            }
        });
        selectTab(0);
    }
    /**
     * Checks the one button for index and unchecks the rest, then swaps the data source for that
     * tab.
     */
    private void selectTab(int index) {
        btnTab_1.setChecked(index == 0);
        btnTab_2.setChecked(index == 1);
        btnTab_3.setChecked(index == 2);
        btnTab_4.setChecked(index == 3);

        // A new database object and observer are made on every tab selection, each observing with
        // this fragment as lifecycle owner; the earlier tab's list is no longer observed.
        if (emoticonDatabase != null) emoticonDatabase.removeObservers(this);
        emoticonDatabase = new EmoticonListDatabase();
        // Each tab index maps to a fixed list key passed to load together with the hosting
        // activity, cast to MainActivity.
        if (index == 0) {
            emoticonDatabase.load("my", (MainActivity)activity);
        } else if (index == 1) {
            emoticonDatabase.load("best", (MainActivity)activity);
        } else if (index == 2) {
            emoticonDatabase.load("new", (MainActivity)activity);
        } else if (index == 3) {
            emoticonDatabase.load("action", (MainActivity)activity);
        }
        // Every delivered list replaces the whole pager content and jumps back to page 0.
        emoticonDatabase.observe(this, new Observer<List<EmoticonData>>() {
            @Override
            public void onChanged(@Nullable List<EmoticonData> emoticonDataList) {
                setList(emoticonDataList);
            }
        });
    }

    /**
     * Builds one pager page: a LinearLayout holding a grid RecyclerView with columnCount columns,
     * filled with the slice of listData from page * itemCountPerPage up to the next page start or
     * the list end. Example: page 1 at 15 per page with 23 items takes indices 15 to 22, 8 cells.
     */
    public ViewGroup createPage(final int page) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
        EmoticonListAdapter adapter = new EmoticonListAdapter(getContext(), onClickItemListener);
        recyclerView.setAdapter(adapter);

        List<EmoticonData> pageList = new ArrayList<EmoticonData>();
        int start = itemCountPerPage * page;
        for (int i=start; i<(start+itemCountPerPage) && i<listData.size(); i++) {
            pageList.add(listData.get(i));
        }
        adapter.setListData(pageList);

        layout.addView(recyclerView);
        // The page number as a string tags the page view.
        layout.setTag(String.valueOf(page));

        return layout;
    }

    /**
     * Shared by every cell; the cell's tag, set when it is bound, carries its EmoticonData. Taps
     * are ignored when there is no tag, no listener, or the tag is some other type.
     */
    private View.OnClickListener onClickItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            if (listener == null) {
                return;
            }
            if ((v.getTag() instanceof EmoticonData) == false) {
                return;
            }
            EmoticonData emoticonData = (EmoticonData)v.getTag();

            // A balance equal to the price is enough; only a strictly smaller coin count shows the
            // alert, whose confirm button also closes the fragment.
            if (AppData.get().getUserData().meta.coin < AppData.get().getEmoticonPrice()) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity);
                alert_confirm.setTitle("알림");
                alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close(false);
                    }
                });
                alert_confirm.setMessage("포인트가 부족합니다 충전후 이용해주세요");
                alert_confirm.show();
            } else {
                // The listener runs before close, while the fragment is still attached.
                listener.onSelectedEmoticon(emoticonData);
                close(false);
            }

        }
    };

    //------------------------------------------------------------------------------------------------------------------------
    public class EmoticonPagerAdapter extends PagerAdapter {

        public EmoticonPagerAdapter(Context context) {

        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * Each call builds a fresh page from the current list; nothing is cached between calls.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup view = createPage(position);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        /**
         * Reporting every page as gone makes each notifyDataSetChanged destroy and recreate all
         * pages, so a new list or tab shows up on positions that already existed.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    public class EmoticonListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private List<EmoticonData> listData;
        private View.OnClickListener onClickItemListener;

        public EmoticonListAdapter(Context context, View.OnClickListener onClickItemListener) {
            this.context = context;
            this.onClickItemListener = onClickItemListener;
        }

        /**
         * Replaces the cell list and redraws all cells; getItemCount reports 0 until this is first
         * called.
         */
        public void setListData(List<EmoticonData> listData) {
            this.listData = listData;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.emoticon_list_item, null);
            view.setOnClickListener(onClickItemListener);

            EmoticonItemViewHolder viewHolder = new EmoticonItemViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EmoticonItemViewHolder itemHolder = (EmoticonItemViewHolder)holder;
            itemHolder.setData(listData.get(position));
        }

        @Override
        public int getItemCount() {
            if (listData == null) {
                return 0;
            }

            return listData.size();
        }

        //------------------------------------------------------------------------------------------------------------------------
        public class EmoticonItemViewHolder extends RecyclerView.ViewHolder {

            private View layout;
            private ImageView imgEmoticon;
            private String url;

            public EmoticonItemViewHolder(View layout) {
                super(layout);

                this.layout = layout;
                imgEmoticon = (ImageView)layout.findViewById(R.id.img_emoticon);
            }

            /**
             * Holders are reused across positions; url records the last image that finished
             * loading in this holder, and is cleared when another load starts.
             */
            public void setData(final EmoticonData emoticonData) {
                // Skip reloading when this image was the last one loaded, and loaded successfully
                if (emoticonData.url.equals(url)) {
                    return;
                }
                // A failed or still-running load leaves url null, so the next bind of the same
                // item starts a new load instead of being skipped.
                url = null;
                RequestBuilder<Drawable> builder = Glide.with(context).load(emoticonData.url);
                // Glide caches both the fetched data and the decoded result on disk, so revisiting
                // a page reuses them.
                builder = builder.diskCacheStrategy(DiskCacheStrategy.ALL);
                // The indicator off-image is shown in the cell while the emoticon loads.
                builder = builder.placeholder(R.drawable.emoticon_navi_off);

                builder.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        DebugLog.d("onLoadFailed : " + emoticonData.name + ", " + emoticonData.url);
                        // Returning false leaves Glide's normal handling of the failure to the
                        // target; the listener only logs.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        url = emoticonData.url;
                        // Returning false lets Glide set the drawable on the ImageView itself; the
                        // listener only records the url.
                        return false;
                    }
                }).into(imgEmoticon);

                // The tag is set on every bind that loads; the early return above only skips
                // binds of the item already loaded here, whose tag it still holds.
                layout.setTag(emoticonData);
            }
        }
    }
}
