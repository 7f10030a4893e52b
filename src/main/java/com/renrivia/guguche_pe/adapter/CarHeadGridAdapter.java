/*
 * Builds the cells of a grid of license-plate prefixes, each showing a tag from one list and a
 * province name from a parallel list at the same index. The cell at selectedPosition gets the
 * selected background and white text, and every other cell gets the normal look. A click does not
 * change the selection here: it goes to the registered listener, and the caller must call
 * setOnItemSeclect to move the highlight.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.List;

/**
 * 车牌适配器
 */
public class CarHeadGridAdapter extends BaseAdapter {
    List<String> mItems;
    List<String> provinceNameData;
    LayoutInflater layoutInflater;
    Context mCtx;
    RadioGroup rgp;
    private RadioButton mSelectedRB;
    private OnItemClickListener mOnItemClickListener;
    /**
     * -1 matches no position, so every cell is drawn unselected until setOnItemSeclect is called.
     */
    private int selectedPosition = -1;

    /**
     * Both lists are read by the same index, and getCount uses only items, so provinceNameData
     * needs at least as many entries as items or getView throws for the extra positions.
     */
    public CarHeadGridAdapter(Context cxt, List<String> items, List<String> provinceNameData) {
        this.mItems = items;
        this.provinceNameData = provinceNameData;
        this.mCtx = cxt;
        this.rgp = new RadioGroup(cxt);
        layoutInflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_car_head, null);
            holder = new Holder();
            holder.province_ll = (LinearLayout) convertView.findViewById(R.id.province_ll);
            holder.province_tag_tv = (TextView) convertView.findViewById(R.id.province_tag_tv);
            holder.province_name_tv = (TextView) convertView.findViewById(R.id.province_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();

        }
        // Both branches set the background and both text colors, because a recycled cell may still
        // carry the other state's look.
        if (position == selectedPosition) {
            holder.province_ll.setBackgroundResource(R.drawable.car_head_item_bg_secleted);
            holder.province_tag_tv.setTextColor(mCtx.getResources().getColor(R.color.white));
            holder.province_name_tv.setTextColor(mCtx.getResources().getColor(R.color.white));

        } else {
            holder.province_ll.setBackgroundResource(R.drawable.car_head_item_bg_normal);
            holder.province_tag_tv.setTextColor(mCtx.getResources().getColor(R.color.province_tag_text_bg_seclected));
            holder.province_name_tv.setTextColor(mCtx.getResources().getColor(R.color.provincenametextcolor));
        }
        holder.province_tag_tv.setText(mItems.get(position));
        holder.province_name_tv.setText(provinceNameData.get(position));
        // The listener is attached only while binding, so a listener set later reaches a cell only
        // after that cell is bound again.
        if (mOnItemClickListener != null) {
            holder.province_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(holder.province_ll, position, mItems);

                }
            });


        }
        return convertView;

    }

    /**
     * Stores the position and redraws every cell: after setOnItemSeclect(3), cell 3 is highlighted
     * and the cell highlighted before returns to normal. -1 or any out-of-range value leaves no
     * cell highlighted.
     */
    public void setOnItemSeclect(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * 内部Holder类
     *
     */
    private class Holder {
        public LinearLayout province_ll;
        TextView province_tag_tv;
        TextView province_name_tv;

    }


    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, List<String> items);
    }

}
