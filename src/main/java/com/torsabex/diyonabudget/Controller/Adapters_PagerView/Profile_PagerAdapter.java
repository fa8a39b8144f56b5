/*
 * Feeds a tab pager a list of profile fragments with their titles, registered through addFragment
 * before the pager reads them.
 */
package com.torsabex.diyonabudget.Controller.Adapters_PagerView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class Profile_PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fragments and titles are parallel lists: addFragment appends to both, so the same index
     * gives a page and its tab title.
     */
    private final List<Fragment> profileFragments = new ArrayList<>();
    private final List<String> fragmentTitles = new ArrayList<>();

    public Profile_PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Add pages before the adapter is set on the pager, or call notifyDataSetChanged afterwards,
     * since getCount is read from this list.
     */
    public void addFragment(Fragment fragment, String title) {
        profileFragments.add(fragment);
        fragmentTitles.add(title);
    }
    @Override
    public Fragment getItem(int position) {
        return profileFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentTitles.get(position);
    }

    @Override
    public int getCount() {
        return profileFragments.size();
    }
}
