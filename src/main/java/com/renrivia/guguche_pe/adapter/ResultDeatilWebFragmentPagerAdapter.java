/*
 * Pages over a list of URLs with one ResultDetailWebFragment per page, giving each page its URL
 * and the shared serializableMap when the page is instantiated.
 */
package com.renrivia.guguche_pe.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.renrivia.guguche_pe.fragment.ResultDetailWebFragment;
import com.renrivia.guguche_pe.utils.SerializableMap;

import java.util.ArrayList;

public class ResultDeatilWebFragmentPagerAdapter extends FragmentPagerAdapter {



    private ArrayList<String> urls;
    private SerializableMap serializableMap;
    public ResultDeatilWebFragmentPagerAdapter(FragmentManager fm, ArrayList<String> urls, SerializableMap serializableMap) {
        super(fm);
        this.urls=urls;
        this.serializableMap=serializableMap;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns a fragment with no data; instantiateItem supplies it.
        Fragment fragment=new ResultDetailWebFragment();
        return fragment;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page stale on notifyDataSetChanged, so the pager instantiates
        // each page again and the URLs are reapplied.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // super returns the fragment the FragmentManager already holds for this position, or a new
        // one from getItem; setDataSource runs here either way, so a reused fragment gets the
        // current URL.
        ResultDetailWebFragment fragment = (ResultDetailWebFragment)super.instantiateItem(container, position);

        fragment.setDataSource(urls.get(position),serializableMap);

        return fragment;
    }
}
