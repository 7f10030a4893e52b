/*
 * Lists product options from yanbao_product_item, filling each row with the map's cash and
 * productname. The row whose index equals selectedPosition gets round_button01 and white text.
 * getView recycles rows through a ViewHolder kept in the view's tag, and setSelectItem moves the
 * highlight and triggers a redraw.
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

public class YanBaoProductAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> listData;

    /**
     * -1 matches no row, so nothing is highlighted until setSelectItem is called.
     */
    private int selectedPosition = -1;

    public YanBaoProductAdapter(Context context, List<Map<String, Object>> listData) {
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
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.yanbao_product_item, viewGroup, false);
            // getView only recolors tv_unit and never sets its text.
            viewHolder.tv_unit = (TextView) view.findViewById(R.id.tv_unit);
            viewHolder.tv_price = (TextView) view.findViewById(R.id.tv_price);
            viewHolder.tv_product_name = (TextView) view.findViewById(R.id.tv_product_name);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Both branches restyle all three texts because a recycled view may come from the selected
        // row. Unselected product names use vinquerytextcolor instead of black.
        if (i == selectedPosition) {
            view.setBackgroundResource(R.drawable.round_button01);//选中项背景
            viewHolder.tv_unit.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.tv_price.setTextColor(context.getResources().getColor(R.color.white));
            viewHolder.tv_product_name.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            view.setBackgroundResource(R.drawable.round_button_white_normal);
            viewHolder.tv_unit.setTextColor(context.getResources().getColor(R.color.textcolorblack));
            viewHolder.tv_price.setTextColor(context.getResources().getColor(R.color.textcolorblack));
            viewHolder.tv_product_name.setTextColor(context.getResources().getColor(R.color.vinquerytextcolor));
        }

        Map<String, Object> map = listData.get(i);
        // Both values must be CharSequences or null, and null shows as empty text.
        viewHolder.tv_price.setText((CharSequence)map.get("cash"));
        viewHolder.tv_product_name.setText((CharSequence)map.get("productname"));
        return view;
    }

    public void setSelectItem(final int selectItem) {
        this.selectedPosition = selectItem;
        // Redraws visible rows so the old highlight clears and the new one appears.
        notifyDataSetChanged();
    }

    public class ViewHolder {
        public TextView tv_unit;
        public TextView tv_price;
        public TextView tv_product_name;
    }

}
