/*
 * Supplies single-choice rows from a string array, each entry split at '/' into a level text and
 * an introduction text beside a checkbox. setOnitemSelected stores the one position to check and
 * redraws the list.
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

public class SelectMultiConditionAdapter extends BaseAdapter {
    private Context context;
    private String[] arrayData;
    /**
     * Checked position; -1, or any index outside the array, leaves all boxes unchecked.
     */
    private int selectePosition = -1;

    public SelectMultiConditionAdapter(Context context, String[] arrayData) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.multi_condition_item, parent, false);
            vh.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            vh.level_tv = (TextView) convertView.findViewById(R.id.level_tv);
            vh.introduce_tv = (TextView) convertView.findViewById(R.id.introduce_tv);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Both states are set because a recycled view keeps the check state of its previous row.
        if (selectePosition == position) {
            vh.checkbox.setChecked(true);
        } else {
            vh.checkbox.setChecked(false);
        }
        // Each entry must contain a '/', or data[1] throws ArrayIndexOutOfBoundsException; only
        // the first two parts are shown, so "A/B/C" displays A and B.
        String []data = arrayData[position].split("/");
        vh.level_tv.setText(data[0]);
        vh.introduce_tv.setText(data[1]);
        return convertView;
    }

    private class ViewHolder {
        public CheckBox checkbox;
        public TextView level_tv;
        public TextView introduce_tv;
    }

    public void setOnitemSelected(int selectePosition) {
        this.selectePosition = selectePosition;
        notifyDataSetChanged();
    }
}
