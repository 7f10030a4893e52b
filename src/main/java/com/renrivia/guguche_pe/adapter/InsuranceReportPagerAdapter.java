/*
 * Pager whose tabs are all InsuranceReportFragment pages; TabPagerAdapter supplies the titles and
 * count, and passes each instantiated page its tab position.
 */
package com.renrivia.guguche_pe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.renrivia.guguche_pe.fragment.InsuranceReportFragment;

/**
 * One InsuranceReportFragment tab per title.
 */
public class InsuranceReportPagerAdapter extends TabPagerAdapter {

    public InsuranceReportPagerAdapter(FragmentManager fm, String[] tabTitles) {
        super(fm, tabTitles);
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment, requested by FragmentPagerAdapter only when none exists yet for this
        // position.
        return new InsuranceReportFragment();
    }

    @Override
    protected void setDataSource(Fragment fragment, int position) {
        ((InsuranceReportFragment) fragment).setDataSource(position);
    }
}
