/*
 * Pager whose tabs are all YanbaoOrderFragment pages; TabPagerAdapter supplies the titles and
 * count, and passes each instantiated page its tab position.
 */
package com.renrivia.guguche_pe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.renrivia.guguche_pe.fragment.YanbaoOrderFragment;

/**
 * One YanbaoOrderFragment tab per title.
 */
public class YanbaoOrderPagerAdapter extends TabPagerAdapter {

    public YanbaoOrderPagerAdapter(FragmentManager fm, String[] tabTitles) {
        super(fm, tabTitles);
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment, requested by FragmentPagerAdapter only when none exists yet for this
        // position.
        return new YanbaoOrderFragment();
    }

    @Override
    protected void setDataSource(Fragment fragment, int position) {
        ((YanbaoOrderFragment) fragment).setDataSource(position);
    }
}
