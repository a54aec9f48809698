/*
 * Hosts two fixed tabs, "Phonebook" and "Number", each backed by a child fragment under a fixed
 * tag. Selecting a tab calls selectTab, which restyles the tab backgrounds in setTabLayout and
 * then shows that tab's fragment, adding it only when showFragment returns false. initView selects
 * tab 0 explicitly once the tabs and listener are in place. onBackPressed returns false.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

public class AddFriendFragment extends CommonFragment
{
    protected TabLayout tabLayout;

    public static AddFriendFragment newInstance()
    {
        return new AddFriendFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.add_friend_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup viewGroup)
    {
        tabLayout = viewGroup.findViewById(R.id.tab_layout);
        // Fill gravity with fixed mode makes both tabs share the width evenly.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabLayout.addTab(tabLayout.newTab().setText("Phonebook"));
        tabLayout.addTab(tabLayout.newTab().setText("Number"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int position = tab.getPosition();
                selectTab(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        // The first addTab already selected tab 0 before the listener existed, so no callback
        // fired. This call shows the phonebook fragment and styles the tabs.
        selectTab(0);
    }

    @Override
    protected void initFragment()
    {
        super.initFragment();

        if(!commonData.isInit)
        {

        }
    }

    @Override
    protected void setTopTitle()
    {
        setTopTitle(activity.getString(R.string.add_friend_titile), getResources().getColor(R.color.colorTitleText), getResources().getColor(R.color.colorTitleBack), Gravity.LEFT, true);
    }

    protected void setTabLayout(int position)
    {
        // The TabLayout's first child is the strip holding one view per tab. The backgrounds below
        // are applied to those views directly.
        LinearLayout viewGroup = (LinearLayout)tabLayout.getChildAt(0);

        // The hard-coded 2 matches the two tabs added in initView, and every tab is reset to the
        // plain background first.
        for(int i = 0; i < 2; i++)
        {
            // getChildAt(0).getParent() resolves back to the tab view itself, which receives the
            // background.
            LinearLayout tab = (LinearLayout)((LinearLayout)viewGroup.getChildAt(i)).getChildAt(0).getParent();
            tab.setBackgroundResource(R.color.colorIssueTabBack);
        }

        // select() fires onTabSelected, which calls selectTab and then this method again. The
        // guard keeps that from looping when the tab is already selected.
        if(!tabLayout.getTabAt(position).isSelected())
        {
            tabLayout.getTabAt(position).select();
        }

        LinearLayout tab = (LinearLayout)((LinearLayout)viewGroup.getChildAt(position)).getChildAt(0).getParent();
        tab.setBackgroundResource(R.drawable.img_issues_rooms_tap_act);

        // Shadow on the neighbouring tab toward the selected one
        if(position == 0)
        {
            // With two tabs, selecting tab 0 gives tab 1 the left shadow, and selecting tab 1
            // gives tab 0 the right shadow.
            tab = (LinearLayout)((LinearLayout)viewGroup.getChildAt(position + 1)).getChildAt(0).getParent();
            tab.setBackgroundResource(R.drawable.img_issues_rooms_tap_left_shadow);
        }
        else if(position > 0)
        {
            tab = (LinearLayout)((LinearLayout)viewGroup.getChildAt(position - 1)).getChildAt(0).getParent();
            tab.setBackgroundResource(R.drawable.img_issues_rooms_tap_right_shadow);
        }
    }

    public void selectTab(int position)
    {
        // Styling happens before the fragment switch. Any position other than 0 or 1 only
        // restyles.
        setTabLayout(position);

        if (position == 0)
        {
            // Each tag is added at most once per showFragment miss, so revisiting a tab reuses its
            // fragment.
            if (!showFragment("add_friend_phonebook_fragment"))
            {
                addFragment(AddFriendPhoneBookFragment.newInstance(), "add_friend_phonebook_fragment");
            }
        }
        else if (position == 1)
        {
            if (!showFragment("add_friend_phonenumber_fragment"))
            {
                addFragment(AddFriendPhoneNumberFragment.newInstance(), "add_friend_phonenumber_fragment");
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }
}
