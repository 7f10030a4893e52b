/*
 * Feeds a grid BaseAdapter from maps with "credit" and "cash" entries. The caller checks a cell
 * through setOnItemChecked, which redraws every cell, so the previously checked one returns to its
 * normal background.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.List;
import java.util.Map;

/**
 * 估估币套餐 grid with single selection. Cell i takes background i of the normal ids (cycling),
 * or the same index of the selected ids when it is the checked cell; -1 checks none.
 */
public class GuGuBiSetAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> listData;
    /**
     * Must not be empty, since getView takes the position modulo its length; selectedIds needs at
     * least as many entries.
     */
    private int[] normalIds;
    private int[] selectedIds;
    private int checkedPosition = -1;

    public GuGuBiSetAdapter(Context context, List<Map<String, Object>> listData, int[] normalIds, int[] selectedIds) {
        this.context = context;
        this.listData = listData;
        this.normalIds = normalIds;
        this.selectedIds = selectedIds;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int i) {
        return listData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            vh = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_gugubi_set, viewGroup, false);
            vh.credit_tv = (TextView) view.findViewById(R.id.credit_tv);
            vh.cash_tv = (TextView) view.findViewById(R.id.cash_tv);
            // The holder is stored on the view so a recycled cell skips the lookups.
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // For example, with three normal ids cell 4 uses index 1, and if cell 4 is checked it
        // takes selectedIds[1].
        int index = i % normalIds.length;
        view.setBackgroundResource(i == checkedPosition ? selectedIds[index] : normalIds[index]);
        Map<String, Object> map = listData.get(i);
        // A missing entry prints as "null" through string concatenation.
        vh.credit_tv.setText(map.get("credit") + "估估币");
        vh.cash_tv.setText("￥" + map.get("cash"));
        return view;
    }

    /**
     * -1, or any position outside the list, leaves no cell checked.
     */
    public void setOnItemChecked(int position) {
        this.checkedPosition = position;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        public TextView credit_tv;
        public TextView cash_tv;
    }
}
