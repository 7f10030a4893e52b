/*
 * Supplies one VinQueryHistoryFragment page for each entry in tabTitles, using that entry as the
 * page title. instantiateItem lets the base class create or reattach the page's fragment, then
 * passes it the page position and the from value through setDataSource. Because getItemPosition
 * answers POSITION_NONE, a notifyDataSetChanged call makes the pager drop and re-instantiate its
 * pages, so setDataSource runs again for each of them.
 */
package com.renrivia.guguche_pe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.renrivia.guguche_pe.fragment.VinQueryHistoryFragment;

public class VinQueryHistoryPagerAdapter extends FragmentPagerAdapter {

    private String from;
    private String[] tabTitles;

    public VinQueryHistoryPagerAdapter(FragmentManager fm,String[] tabTitles,String from) {
        super(fm);
        this.tabTitles = tabTitles;
        this.from = from;
    }

    @Override
    public Fragment getItem(int position) {
        // Called from super.instantiateItem when no fragment exists yet for this position, so page
        // data is set in instantiateItem instead.
        Fragment fragment = new VinQueryHistoryFragment();
        return fragment;
    }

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
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VinQueryHistoryFragment fragment = (VinQueryHistoryFragment)super.instantiateItem(container, position);

        // This runs for fragments that were reattached as well as for new ones, so every shown
        // page gets its position and from.
        fragment.setDataSource(position,from);
        return fragment;
    }
}
