/*
 * Shows themes as a paged grid of selectable cells. Once the pager has been laid out, the fragment
 * sizes its cells, loads the theme list from ThemeListDatabase and splits it into pages of
 * columnCount × rowCount items, each page a RecyclerView grid that ThemePagerAdapter builds
 * through createPage. The sizes set in the layout listener (itemWidth, itemHeight, padding,
 * paddingLR, paddingTB, itemCountPerPage) are shared by createPage and ThemeItemViewHolder, so the
 * list is loaded only after they exist. Dot indicators in viewPagenation follow the selected page.
 * Tapping a cell either passes its ThemeData to the SelectThemeListener and closes, or shows an
 * alert when the user's coins are below the theme price.
 */
package io.ralvirel.ghosttalk.ui.emoticon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.ThemeData;
import io.ralvirel.ghosttalk.database.ThemeListDatabase;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

import java.util.ArrayList;
import java.util.List;

public class ThemeFragment extends CommonFragment {

    public static ThemeFragment newInstance() {
        return new ThemeFragment();
    }

    public ThemeFragment() {
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.theme_fragment, container, false);
    }

    private ViewPager viewPager;
    private ThemePagerAdapter pagerAdapter;
    protected LinearLayout viewPagenation;

    private List<ThemeData> listData;

    private SelectThemeListener listener;

    /**
     * Placeholder only: the layout listener replaces it with columnCount * rowCount before
     * setList, which divides by it, can run.
     */
    private int itemCountPerPage = 10;
    /**
     * Stays 0 until a list arrives, so the pager has no pages and no indicator dots before then.
     */
    private int pageCount = 0;

    private int columnCount = 2;
    private int rowCount = 2;

    private int itemWidth = 100;
    private int itemHeight = 100;

    /**
     * paddingLR and paddingTB are the outer margins left once the cells and one gutter are placed.
     * padding is the gutter, 8 dp in pixels.
     */
    private int paddingLR = 0;
    private int paddingTB = 0;
    private int padding = 0;

    @Override
    protected void initView(ViewGroup parentView) {
        viewPager = parentView.findViewById(R.id.view_pager);
        pagerAdapter = new ThemePagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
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

        viewPagenation = parentView.findViewById(R.id.view_pagenation);

        parentView.findViewById(R.id.btn_navi_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });

        // Sizing needs real pager dimensions. The listener stays registered until a layout pass
        // finds a nonzero height while the keyboard is hidden, then removes itself so sizing and
        // list loading run once.
        ViewTreeObserver observer = viewPager.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewPager.getHeight() <= 0) return;
                if (activity.isShowKeyboard()) return;

                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                padding = ControlUtil.dpToPixel(getContext(), 8);

                // Example: a 1080x1500 pager with a 24 px gutter gives paddingWidth 72, width 1008
                // and height 1428. 1428/1008 ≈ 1.42 is not above 1.77, so height limits:
                // itemHeight 714 and itemWidth (int)(714/1.77) = 403.
                float paddingWidth = padding * (columnCount + 1);
                float width = viewPager.getWidth() - paddingWidth;
                float height = viewPager.getHeight() - paddingWidth;

                // Keep items at a 1.77 height/width ratio, fitting whichever side limits
                if ((height / width) > 1.77d) {
                    itemWidth = (int) (width / columnCount);
                    itemHeight = (int) (itemWidth * 1.77d);
                } else {
                    itemHeight = (int) (height / rowCount);
                    itemWidth = (int) (itemHeight / 1.77d);
                }

                itemCountPerPage = columnCount * rowCount;

                // Continuing the example: paddingLR = (1080 - 806 - 24) / 2 = 125 and paddingTB =
                // (1500 - 1428 - 24) / 2 = 24.
                paddingLR = (viewPager.getWidth() - (itemWidth * columnCount) - padding) / 2;
                paddingTB = (viewPager.getHeight() - (itemHeight * rowCount) - padding) / 2;

                DebugLog.d("Theme" + " : " + width + ", " + height + ", " + paddingWidth + ", " + itemWidth + ", " + itemHeight + ", " + paddingLR + ", " + paddingTB);

                // The list loads here rather than in initFragment because setList, createPage and
                // the view holders depend on the sizes just computed.
                initList();
            }
        });
    }

    public void initSize() {
    }

    public void setListener(SelectThemeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initFragment() {
        super.initFragment();

        if (!commonData.isInit) {
        }
    }

    @Override
    protected void refreshData() {
        // Because getItemPosition returns POSITION_NONE, this notify makes the pager rebuild every
        // page instead of keeping the old ones.
        if (pagerAdapter == null) return;
        pagerAdapter.notifyDataSetChanged();
    }

    private void initList() {
        final ThemeListDatabase database = new ThemeListDatabase();
        database.load();
        // setList runs for each list this observer receives, rebuilding pages and indicators and
        // returning to the first page every time.
        database.observe(this, new Observer<List<ThemeData>>() {
            @Override
            public void onChanged(@Nullable List<ThemeData> themeData) {
                setList(themeData);
            }
        });
    }

    private void setList(List<ThemeData> themeData) {
        listData = themeData;

        // Ceiling division: 5 themes at 4 per page gives (5 + 3) / 4 = 2 pages. An empty list
        // gives 0 pages.
        pageCount = (listData.size() + itemCountPerPage - 1) / itemCountPerPage;
        pagerAdapter.notifyDataSetChanged();

        createPagenation();
        setPagenation(0);

        viewPager.setCurrentItem(0);
    }

    public void createPagenation() {
        // Old dots are removed first so a reloaded list does not add a second set.
        viewPagenation.removeAllViews();

        for (int i = 0; i < pageCount; i++) {
            ImageView img = new ImageView(getContext());
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            img.setImageResource(R.drawable.emoticon_navi_off);
            // setPagenation finds each dot again through this tag.
            img.setTag("page_indicator_" + i);

            viewPagenation.addView(img);
        }
    }

    public void setPagenation(int index) {
        for (int i = 0; i < pageCount; i++) {
            ImageView img = viewPagenation.<ImageView>findViewWithTag("page_indicator_" + i);

            // A dot can be absent if pageCount changed after the dots were built. It is then
            // skipped instead of failing.
            if (img != null) {
                img.setImageResource((index == i) ? R.drawable.emoticon_navi_on : R.drawable.emoticon_navi_off);
            }
        }
    }

    public ViewGroup createPage(int page) {

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RecyclerView listView = new RecyclerView(getContext());
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The grid uses the same column count that was used to size the cells, so each row holds
        // exactly columnCount cells.
        listView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));

        ThemeListAdapter listAdapter = new ThemeListAdapter(getContext(), onClickItemListener);
        listView.setAdapter(listAdapter);

        float listWidth = viewPager.getWidth();
        float listHeight = viewPager.getHeight();

        // The cells carry the gutter and the leftover margin (paddingLR, paddingTB) themselves, so
        // they count here too and this padding only takes what rounding leaves.
        float horizontalWidth = (itemWidth * columnCount) + padding + paddingLR * 2;
        float verticalWidth = (itemHeight * rowCount) + padding + paddingTB * 2;

        // Each cell already carries the gutter and outer margins, so this padding only absorbs
        // rounding. In the example, 806 + 24 + 250 = 1080 equals the pager width, giving 0. The
        // int cast is applied before the integer halving.
        int horizontalPadding = (int) ((listWidth - horizontalWidth) / (columnCount + 1)) / 2;
        int verticalPadding = (int) ((listHeight - verticalWidth) / (rowCount + 1)) / 2;

        listView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        List<ThemeData> pageList = new ArrayList<>();

        // Takes items page * itemCountPerPage up to the next page's start. For page 1 with 4 per
        // page that is indexes 4 to 7, cut short at the list's end.
        for (int i = page * itemCountPerPage; i < (page * itemCountPerPage) + itemCountPerPage; i++) {
            if (i >= listData.size()) break;
            pageList.add(listData.get(i));
        }

        listAdapter.setListData(pageList);

        layout.addView(listView);
        layout.setTag(String.valueOf(page));

        return layout;
    }

    private android.view.View.OnClickListener onClickItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cells that were never bound carry no tag, and with no listener there is nothing to
            // report, so either case ignores the tap.
            if (v.getTag() == null) return;
            if(listener == null) return;

            if (!(v.getTag() instanceof ThemeData)) return;
            final ThemeData data = (ThemeData) v.getTag();

            // Only compares the balance with the price. Nothing is deducted here. When the balance
            // is short, the dialog's confirm button also closes the fragment.
            if (AppData.get().getUserData().meta.coin < AppData.get().getThemePrice()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("알림");
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close(false);
                    }
                });
                builder.setMessage("포인트가 부족합니다 충전후 이용해주세요");
                builder.show();
            }else{
                listener.onSelectedTheme(data);
                close(false);
            }
        }
    };

    public class ThemePagerAdapter extends PagerAdapter {

        public ThemePagerAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built only when the pager requests them, so each slice is read from
            // listData at that moment.
            ViewGroup viewPage = createPage(position);
            container.addView(viewPage);
            return viewPage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as stale, so a notifyDataSetChanged discards
            // and recreates all of them.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private List<ThemeData> listData;

        private android.view.View.OnClickListener onClickItemListener;

        public ThemeListAdapter(Context context, View.OnClickListener onClickItemListener) {
            this.context = context;
            this.onClickItemListener = onClickItemListener;
        }

        public void setListData(List<ThemeData> listData) {
            this.listData = listData;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every cell shares the fragment's onClickItemListener, which tells cells apart by the
            // ThemeData tag set in setData.
            View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_list_item, null);
            itemLayout.setOnClickListener(onClickItemListener);
            return new ThemeItemViewHolder(itemLayout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThemeItemViewHolder viewHolder = (ThemeItemViewHolder) holder;
            viewHolder.setData(listData.get(position), position);
        }

        @Override
        public int getItemCount() {
            if (listData == null) return 0;
            return listData.size();
        }

        public class ThemeItemViewHolder extends RecyclerView.ViewHolder {

            private View layout;
            private View parent;
            private ImageView imgEmoticon;

            private String url;

            public ThemeItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView;
                imgEmoticon = itemView.findViewById(io.ralvirel.ghosttalk.R.id.img_emoticon);
                parent = (View) imgEmoticon.getParent();
            }

            public void setData(ThemeData data, int index) {
                int paddingTop;
                int paddingBottom;
                int paddingLeft;
                int paddingRight;

                // index is the position within this page's slice. Cells in the first row get the
                // outer margin on top, and all others get half a gutter.
                paddingTop = index / columnCount == 0 ? paddingTB : (padding / 2);
                // Example with 2 columns and 4 per page: index 3 gives (3 + 1) / 2 = 2, which
                // equals 4 / 2, so it gets the outer bottom margin.
                paddingBottom = (index + 1) / columnCount == (itemCountPerPage / columnCount) ? paddingTB : padding / 2;
                // Even indexes take the outer margin on the left and half a gutter on the right.
                // Odd indexes take the mirror image.
                paddingLeft = (index % 2) == 0 ? paddingLR : (padding / 2);
                paddingRight = (index % 2) == 0 ? (padding / 2) : paddingLR;

                imgEmoticon.setScaleType(ImageView.ScaleType.FIT_XY);
                // The image view's size includes its padding, so with FIT_XY the picture fills
                // exactly itemWidth × itemHeight inside the margins.
                imgEmoticon.getLayoutParams().width = itemWidth + paddingLeft + paddingRight;
                imgEmoticon.getLayoutParams().height = itemHeight + paddingTop + paddingBottom;
                imgEmoticon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                // When a recycled holder is rebound to the same URL, the image load and the tag
                // update are skipped. The existing tag already holds data with that URL.
                if (data.url.equals(this.url)) return;

                this.url = data.url;

                Glide.with(context)
                        .load(data.url)
                        .placeholder(R.drawable.img_black_alpha_60)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .thumbnail(0.2f)
                        .into(imgEmoticon);

                // onClickItemListener reads this tag to learn which theme was tapped.
                layout.setTag(data);
            }
        }
    }

    /**
     * Receives the chosen theme only after the coin check passes. The fragment then closes itself.
     */
    public interface SelectThemeListener {
        void onSelectedTheme(ThemeData data);
    }
}
