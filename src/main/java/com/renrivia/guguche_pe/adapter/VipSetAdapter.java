/*
 * Feeds an AdapterView with rows inflated from item_vip_set, each showing a cash amount, an
 * original amount in parentheses and a maxday text from one map. getView reuses a recycled row
 * when it is given one and finds that row's TextViews through the ViewHolder kept in its tag. The
 * row whose index equals selectedPosition gets the selected background and actionbarcolor text.
 * setSelectItem moves that index and asks the widget to redraw.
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

public class VipSetAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> listData;

    /**
     * -1 matches no index, so no row is highlighted until setSelectItem is called.
     */
    private int selectedPosition = -1;

    public VipSetAdapter(Context context, List<Map<String, Object>> listData) {
        this.context = context;
        this.listData = listData;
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
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // A null view means nothing can be recycled, so the row is inflated and its holder stored
        // as the tag. Otherwise the holder from that earlier inflation is reused.
        if (view == null) {
            vh = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_vip_set, viewGroup, false);
            vh.cash_tv = (TextView) view.findViewById(R.id.cash_tv);
            vh.prime_cash_tv = (TextView) view.findViewById(R.id.prime_cash_tv);
            vh.usable_time_tv = (TextView) view.findViewById(R.id.usable_time_tv);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // Both branches set the background and colors because a recycled view may come from the
        // previously selected row. prime_cash_tv is never recolored.
        if (i == selectedPosition) {
            view.setBackgroundResource(R.drawable.round_button_white_selected);//选中项背景
            vh.cash_tv.setTextColor(context.getResources().getColor(R.color.actionbarcolor));
            vh.usable_time_tv.setTextColor(context.getResources().getColor(R.color.actionbarcolor));
        } else {
            view.setBackgroundResource(R.drawable.round_button_white_normal);
            vh.cash_tv.setTextColor(context.getResources().getColor(R.color.textcolorblack));
            vh.usable_time_tv.setTextColor(context.getResources().getColor(R.color.textcolorblack));
        }

        Map<String, Object> map = listData.get(i);
        // cash must be a CharSequence, while originalCash may be any object. For example, cash
        // "98" shows 98元.
        vh.cash_tv.setText((CharSequence)map.get("cash") + "元");
        vh.prime_cash_tv.setText("(" + map.get("originalCash") + ")");
        vh.usable_time_tv.setText((CharSequence)map.get("maxday"));
        return view;
    }

    public void setSelectItem(final int selectItem) {
        this.selectedPosition = selectItem;
        // Makes the widget call getView again for visible rows, so the old and new selected rows
        // both restyle.
        notifyDataSetChanged(); //通知listView刷新
    }

    public class ViewHolder {
        public TextView cash_tv;
        public TextView prime_cash_tv;
        public TextView usable_time_tv;
    }

}
