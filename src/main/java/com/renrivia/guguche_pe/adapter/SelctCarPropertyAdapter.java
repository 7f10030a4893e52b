/*
 * Supplies rows for an AdapterView from a string array, each row a checkbox beside its string,
 * with at most one row checked. The checked row is the index last passed to setOnitemSelected.
 * That call redraws the list, and getView checks only the row whose position matches it.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

public class SelctCarPropertyAdapter extends BaseAdapter {
    private Context context;
    private String[] arrayData;
    /**
     * Position of the checked row; -1, or any value outside the array, leaves every box unchecked.
     */
    private int selectePosition = -1;

    public SelctCarPropertyAdapter(Context context, String[] arrayData) {
        this.context = context;
        this.arrayData = arrayData;
    }


    @Override
    public int getCount() {
        return arrayData.length;
    }

    @Override
    public Object getItem(int position) {
        return arrayData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.car_property_item, parent, false);
            vh.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            vh.car_property_tv = (TextView) convertView.findViewById(R.id.car_property_tv);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Both branches set the box because a recycled row view may still show the check state of
        // the row it last displayed.
        if (selectePosition == position) {
            vh.checkbox.setChecked(true);
        } else {
            vh.checkbox.setChecked(false);
        }
        vh.car_property_tv.setText(arrayData[position]);

        return convertView;
    }

    private class ViewHolder {
        public CheckBox checkbox;
        public TextView car_property_tv;
    }

    public void setOnitemSelected(int selectePosition) {
        this.selectePosition = selectePosition;
        notifyDataSetChanged();
    }
}
