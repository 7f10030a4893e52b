/*
 * Feeds a grid with a list of string maps and shows each map's "city" value; the item is the map
 * itself and the id is its position. Cells are recycled without a holder, so the text view is
 * looked up on every bind.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.List;
import java.util.Map;

/**
 * 最近选择 grid: each cell shows the "city" of one recent entry.
 */
public class RecentVisitCityAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> recentCityList;

    public RecentVisitCityAdapter(Context context, List<Map<String, String>> recentCityList) {
        this.context = context;
        this.recentCityList = recentCityList;
    }

    @Override
    public int getCount() {
        return recentCityList.size();
    }

    @Override
    public Object getItem(int position) {
        return recentCityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_recent_city_grid, null);
        }
        TextView recent_city_tv = (TextView) convertView.findViewById(R.id.recent_city_tv);
        // A map without a "city" key yields null, and the TextView then shows empty text.
        recent_city_tv.setText(recentCityList.get(position).get("city"));
        return convertView;
    }
}
