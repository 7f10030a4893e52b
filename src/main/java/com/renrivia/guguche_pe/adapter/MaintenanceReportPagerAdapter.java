package com.renrivia.guguche_pe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.renrivia.guguche_pe.fragment.MaintenanceReportFragment;

/**
 * One MaintenanceReportFragment tab per title; each fragment learns its tab position through setDataSource.
 */
public class MaintenanceReportPagerAdapter extends FragmentPagerAdapter {

    private String[] tabTitles;

    public MaintenanceReportPagerAdapter(FragmentManager fm, String[] tabTitles) {
        super(fm);
        this.tabTitles = tabTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return new MaintenanceReportFragment();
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
        // notifyDataSetChanged instantiates every page again, so the tabs reload their lists.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MaintenanceReportFragment fragment = (MaintenanceReportFragment) super.instantiateItem(container, position);
        fragment.setDataSource(position);
        return fragment;
    }
}
