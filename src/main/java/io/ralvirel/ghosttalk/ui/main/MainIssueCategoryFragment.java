/*
 * Shows issue lists under four fixed tabs, New, Hot, Wow and Paid. Picking a tab restyles the tab
 * strip and either shows or creates that category's child IssueListFragment. selectTab is the
 * single entry point: initView calls it for tab 0, and the tab listener calls it on each
 * selection. Each list fragment is added once under its tag and re-shown afterwards, and a
 * separate button opens IssueOptionFragment.
 */
package io.ralvirel.ghosttalk.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.issue.IssueListFragment;
import io.ralvirel.ghosttalk.ui.issue.IssueOptionFragment;

public class MainIssueCategoryFragment extends MainTabFragment {
    protected TabLayout tabLayout;

    public static MainIssueCategoryFragment newInstance() {
        MainIssueCategoryFragment fragment = new MainIssueCategoryFragment();
        return fragment;
    }

    public MainIssueCategoryFragment() {
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_issue_category_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup v) {
        tabLayout = v.findViewById(R.id.tab_layout);
        // Fill gravity with fixed mode spreads the four tabs evenly across the width without
        // scrolling.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addTab(tabLayout.newTab().setText("New"));
        tabLayout.addTab(tabLayout.newTab().setText("Hot"));
        tabLayout.addTab(tabLayout.newTab().setText("Wow"));
        tabLayout.addTab(tabLayout.newTab().setText("Paid"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Only a new selection switches lists; reselecting the current tab does nothing.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectIdx = tab.getPosition();
                selectTab(selectIdx);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        v.findViewById(R.id.btn_create_issue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.addFragment(IssueOptionFragment.newInstance(), "issue_option", false, new FragmentListener() {
                    @Override
                    public void onCloseFragment(CommonFragment fragment) {

                    }
                });
            }
        });

        // The first added tab is already selected, and the listener was attached after the tabs
        // were added, so no event has fired yet; this call styles the strip and shows the New
        // list.
        selectTab(0);
    }

    @Override
    protected void initFragment() {
        super.initFragment();

        if (!commonData.isInit) {

        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The TabLayout's first child is the strip with one LinearLayout per tab, and the loop relies
     * on exactly four. All tabs are reset to the plain colour, then the selected tab gets the
     * active image and its neighbours get shadows. Example: position 2 leaves tab 0 plain, gives
     * tab 1 the right shadow, tab 2 the active image and tab 3 the left shadow.
     */
    protected void setTabLayout(int position) {
        LinearLayout tabStripLayout = (LinearLayout) tabLayout.getChildAt(0);

        for (int i = 0; i < 4; i++) {
            LinearLayout tabItemLayout = (LinearLayout) tabStripLayout.getChildAt(i);
            View tabLayoutContent = tabItemLayout.getChildAt(0);
            // The parent of the tab view's first child is the tab view itself, so this is the same
            // layout as tabItemLayout.
            LinearLayout tabLayoutParent = (LinearLayout) tabLayoutContent.getParent();
            tabLayoutParent.setBackgroundResource(R.color.colorIssueTabBack);
        }

        // Selecting a tab that isn't selected yet fires onTabSelected, which calls selectTab again
        // for the same position. On that call the tab is already selected, so the recursion stops
        // there.
        if (!tabLayout.getTabAt(position).isSelected())
            tabLayout.getTabAt(position).select();

        LinearLayout selectedTabLayout = (LinearLayout) tabStripLayout.getChildAt(position);
        View selectedTabLayoutContent = selectedTabLayout.getChildAt(0);
        LinearLayout selectedTabLayoutParent = (LinearLayout) selectedTabLayoutContent.getParent();
        selectedTabLayoutParent.setBackgroundResource(R.drawable.img_issues_rooms_tap_act);

        // Guards keep the neighbour lookups inside indices 0–3: the last tab has no right
        // neighbour and the first has no left one.
        if (position < 3) {
            LinearLayout nextTabLayout = (LinearLayout) tabStripLayout.getChildAt(position + 1);
            View nextTabLayoutContent = nextTabLayout.getChildAt(0);
            LinearLayout nextTabLayoutParent = (LinearLayout) nextTabLayoutContent.getParent();
            nextTabLayoutParent.setBackgroundResource(R.drawable.img_issues_rooms_tap_left_shadow);
        }

        if (position > 0) {
            LinearLayout prevTabLayout = (LinearLayout) tabStripLayout.getChildAt(position - 1);
            View prevTabLayoutContent = prevTabLayout.getChildAt(0);
            LinearLayout prevTabLayoutParent = (LinearLayout) prevTabLayoutContent.getParent();
            prevTabLayoutParent.setBackgroundResource(R.drawable.img_issues_rooms_tap_right_shadow);
        }
    }

    /**
     * Positions 0, 1 and 2 map to "new", "hot" and "wow"; any other position takes the "paid"
     * branch. A fragment is created and added only when showFragment returns false for its tag.
     */
    public void selectTab(int position) {
        setTabLayout(position);

        if (position == 0) {
            if (!showFragment("issue_list_new_fragemnt")) {
                addFragment(IssueListFragment.newInstance("new"), "issue_list_new_fragemnt");
            }
        }
        else if (position == 1) {
            if (!showFragment("issue_list_hot_fragemnt")) {
                addFragment(IssueListFragment.newInstance("hot"), "issue_list_hot_fragemnt");
            }
        }
        else if (position == 2) {
            if (!showFragment("issue_list_wow_fragemnt")) {
                addFragment(IssueListFragment.newInstance("wow"), "issue_list_wow_fragemnt");
            }
        }
        else {
            if (!showFragment("issue_list_paid_fragemnt")) {
                addFragment(IssueListFragment.newInstance("paid"), "issue_list_paid_fragemnt");
            }
        }
    }
}
