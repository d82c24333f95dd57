/*
 * Keeps an ActionBar's tabs and a ViewPager on the same position. Each addTab appends a fragment
 * class and its arguments at the index the new tab takes, and the adapter creates that fragment
 * when the pager first needs the page. The constructor makes this object the pager's adapter and
 * page listener, so there is one instance per pager.
 */
package com.ralvitia.player.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the view pager, one per action bar tab. Selecting a tab turns the pager to its page,
 * and turning the page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    /**
     * tabClasses and tabArgs are parallel lists indexed by tab position; only addTab adds to them,
     * so tabs must be added in display order.
     */
    private final List<Class<?>> tabClasses = new ArrayList<Class<?>>();
    private final List<Bundle> tabArgs = new ArrayList<Bundle>();

    public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        context = activity;
        actionBar = activity.getSupportActionBar();
        viewPager = pager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        tabClasses.add(clss);
        tabArgs.add(args);
        tab.setTabListener(this);
        actionBar.addTab(tab);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabClasses.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment is stored under the position's
        // tag, so a fragment restored after a rotation keeps its own arguments and these are not
        // read again.
        return Fragment.instantiate(context, tabClasses.get(position).getName(), tabArgs.get(position));
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab that is already selected only reaches onTabReselected, which does
        // nothing, so the tab and page callbacks do not call each other in a loop.
        actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
