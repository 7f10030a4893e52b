/*
 * Sets up a three-tab pager for the gift-pack list: a TabPagerAdapter subclass creates one
 * GiftPeckFragment per page and passes each its page index through setDataSource. The TabLayout is
 * linked only after the adapter and the first page are set.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.TabPagerAdapter;
import com.renrivia.guguche_pe.fragment.GiftPeckFragment;

/**
 * 我的礼包: one GiftPeckFragment tab per prize state; tab i asks prizeList for funcId i + 1.
 */
public class GiftPeckActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout supplies the tablayout and viewpager views looked up below.
        setContentView(R.layout.activity_vin_query_history);
        initToolBar("我的礼包", true);
        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        viewpager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), new String[]{"未使用", "已使用", "已过期"}) {
            @Override
            public Fragment getItem(int position) {
                // A new fragment each time the adapter asks for one; no instance is kept here.
                return new GiftPeckFragment();
            }

            // The cast holds because getItem only ever returns a GiftPeckFragment.
            @Override
            protected void setDataSource(Fragment fragment, int position) {
                ((GiftPeckFragment) fragment).setDataSource(position);
            }
        });
        viewpager.setCurrentItem(0);
        // Linked last, once the pager already has its adapter and current item.
        tablayout.setupWithViewPager(viewpager);
    }
}
