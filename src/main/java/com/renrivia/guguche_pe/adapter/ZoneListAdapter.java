/*
 * Shows one text row per element of a JSONArray, and getItem returns that element as a JSONObject.
 * The flag given to the constructor fixes which key every row reads, and recycled cells are
 * rebound without a holder.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Areas of one province in the city drawer. flag 2 (limited regions) items name the city under
 * "cityName"; the zone api items of flags 1 and 3 use "name".
 */
public class ZoneListAdapter extends BaseAdapter {
    private Context context;
    private JSONArray jsonArray;
    private int flag;

    public ZoneListAdapter(Context context, JSONArray jsonArray, int flag) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null for an element that is not a JSON object.
        return jsonArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_zone, null);
        }
        TextView zone_name_tv = (TextView) convertView.findViewById(R.id.zone_name_tv);
        JSONObject item = jsonArray.optJSONObject(position);
        // Any flag other than 2 reads "name". optString returns an empty string for an absent key,
        // so a row read with the wrong key shows blank instead of throwing.
        zone_name_tv.setText(item.optString(flag == 2 ? "cityName" : "name"));
        return convertView;
    }
}
