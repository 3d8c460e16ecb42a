/*
 * Feeds a ViewPager from a list of fragments filled through addFrag. Position i shows the i-th
 * fragment added, and the page count is the list size.
 */
package com.lorsavex.ems.ui.training.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The exercise pages, in the order they are added.
 */
public class ExerciseMultiplePagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public ExerciseMultiplePagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Call this before the pager uses the adapter, so getCount already includes every page.
     */
    public void addFrag(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
