/*
 * Pager whose tabs are all MaintenanceReportFragment pages; TabPagerAdapter supplies the titles
 * and count, and passes each instantiated page its tab position.
 */
package com.renrivia.guguche_pe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.renrivia.guguche_pe.fragment.MaintenanceReportFragment;

/**
 * One MaintenanceReportFragment tab per title.
 */
public class MaintenanceReportPagerAdapter extends TabPagerAdapter {

    public MaintenanceReportPagerAdapter(FragmentManager fm, String[] tabTitles) {
        super(fm, tabTitles);
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment, requested by FragmentPagerAdapter only when none exists yet for this
        // position.
        return new MaintenanceReportFragment();
    }

    @Override
    protected void setDataSource(Fragment fragment, int position) {
        ((MaintenanceReportFragment) fragment).setDataSource(position);
    }
}
