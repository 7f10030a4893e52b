package com.renrivia.guguche_pe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * One fragment tab per title; each fragment learns its tab position through setDataSource.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter {

    private String[] tabTitles;

    public TabPagerAdapter(FragmentManager fm, String[] tabTitles) {
        super(fm);
        this.tabTitles = tabTitles;
    }

    /**
     * Hands the tab's fragment, new or restored by the FragmentManager, its position.
     */
    protected abstract void setDataSource(Fragment fragment, int position);

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public int getItemPosition(Object object) {
        // notifyDataSetChanged instantiates every page again, so the tabs reload their lists.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        setDataSource(fragment, position);
        return fragment;
    }
}
