package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.fragment.GiftPeckFragment;

/**
 * 我的礼包: one GiftPeckFragment tab per prize state; tab i asks prizeList for funcId i + 1.
 */
public class GiftPeckActivity extends BaseActivity {

    private String[] tabTitles = {"未使用", "已使用", "已过期"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_query_history);
        initToolBar("我的礼包", true);
        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        viewpager.setAdapter(new GiftPeckPagerAdapter(getSupportFragmentManager()));
        viewpager.setCurrentItem(0);
        tablayout.setupWithViewPager(viewpager);
    }

    private class GiftPeckPagerAdapter extends FragmentPagerAdapter {

        GiftPeckPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new GiftPeckFragment();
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
        public Object instantiateItem(ViewGroup container, int position) {
            GiftPeckFragment fragment = (GiftPeckFragment) super.instantiateItem(container, position);
            fragment.setDataSource(position);
            return fragment;
        }
    }
}
