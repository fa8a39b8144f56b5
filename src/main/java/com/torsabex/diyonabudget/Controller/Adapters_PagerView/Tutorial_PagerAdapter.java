/*
 * Serves a ViewPager the fragments added through addFragment, with positions and count taken
 * straight from that list in the order added.
 */
package com.torsabex.diyonabudget.Controller.Adapters_PagerView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of Register_Activity: welcome, registration (optional) and T&C, in the order added.
 */
public class Tutorial_PagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> tutorialFragments = new ArrayList<>();

    public Tutorial_PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Doesn't call notifyDataSetChanged, so add every page before the adapter is set on a
     * ViewPager, which throws if the count changes unannounced.
     */
    public void addFragment(Fragment fragment) {
        tutorialFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return tutorialFragments.get(position);
    }

    @Override
    public int getCount() {
        return tutorialFragments.size();
    }
}
