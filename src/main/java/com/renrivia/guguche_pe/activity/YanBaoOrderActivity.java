/*
 * Shows tabbed orders. The tab titles come from a string array resource, a YanbaoOrderPagerAdapter
 * built on the support fragment manager supplies the pages, and the TabLayout is bound to the
 * ViewPager.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.YanbaoOrderPagerAdapter;

public class YanBaoOrderActivity extends BaseActivity {

    private TabLayout tablayout;
    private ViewPager viewpager;
    private YanbaoOrderPagerAdapter adapter;
    private String[] vin_query_history_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_query_history);
        // The array is loaded before intView because the pager adapter is built from it.
        vin_query_history_type = getResources().getStringArray(R.array.vin_query_history_type);
        intView();
    }

    private void intView(){
        initToolBar("延保订单",true);

        tablayout = (TabLayout) findViewById(R.id.tablayout);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new YanbaoOrderPagerAdapter(getSupportFragmentManager(),vin_query_history_type);
        viewpager.setAdapter(adapter);
        viewpager.setCurrentItem(0);
        // Binding comes after setAdapter, so the tabs are built from the adapter's pages and stay
        // in step with swipes.
        tablayout.setupWithViewPager(viewpager);
    }
}
