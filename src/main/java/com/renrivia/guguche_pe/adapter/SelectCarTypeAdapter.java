/*
 * Feeds a RecyclerView of car-type buttons from a list of maps, each map supplying one item
 * through its first entry: the value is the label shown and the key is what selection tracks. A
 * row is drawn selected when its key is in the static selectCarKeys list, which setSelecttedAll
 * fills with the key of every item. Taps go to the listener set by setOnItemClickLitener, along
 * with the bound position.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @des :选车型Adapter
 */
public class SelectCarTypeAdapter extends RecyclerView.Adapter<SelectCarTypeAdapter.ViewHolder> {
    private Context context;
    private List<HashMap<String, Object>> listData;
    /**
     * Static and shared by all instances; setListData does not clear it, so keys kept from earlier
     * data still highlight any new item with the same key.
     */
    public static List<String> selectCarKeys = new ArrayList<>();

    public SelectCarTypeAdapter(Context context, List<HashMap<String, Object>> listData) {
        this.context = context;
        this.listData = listData;
    }

    public void setListData(List<HashMap<String, Object>> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        final View view = LayoutInflater.from(context).
                inflate(R.layout.car_type_item, parent, false);

        final ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (listData.size() != 0) {
            Map<String, Object> map_pos = listData.get(position);
            Iterator<Map.Entry<String, Object>> iterator = map_pos.entrySet().iterator();
            // Takes the first entry only; a map with no entries makes next() throw, and a
            // non-String value makes the cast on the next line fail.
            Map.Entry<String, Object> entry = iterator.next();
            String value = (String) entry.getValue();
            final String key = entry.getKey();
            holder.car_type_tv.setText(value);
            // The listener gets the position captured when this bind ran, so rows must be rebound,
            // as setListData and setSelecttedAll do, for it to stay current.
            holder.car_type_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //自行处理点击事件就OK
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(holder.car_type_ll, position);
                    }
                }
            });
            if (selectCarKeys.contains(key)) {
                holder.car_type_ll.setBackgroundResource(R.drawable.round_button_white_selected);
                // Background and text colour are both set on every bind, in either branch, because
                // the holder may be reused from a row in the other state.
                holder.car_type_tv.setTextColor(context.getResources().getColor(R.color.actionbarcolor));
            } else {
                holder.car_type_ll.setBackgroundResource(R.drawable.round_button_white_normal);
                holder.car_type_tv.setTextColor(context.getResources().getColor(R.color.seclectedbtncolor));
            }
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    // 提供在activity中设置全选
    public void setSelecttedAll() {
        // Clearing first makes the result exactly the keys of the current list; three maps with
        // keys a, b and c leave selectCarKeys as [a, b, c], dropping any key kept from earlier
        // data.
        selectCarKeys.clear();
        for (int i = 0; i < listData.size(); i++) {
            Map<String, Object> map_pos = listData.get(i);
            Iterator<Map.Entry<String, Object>> iterator = map_pos.entrySet().iterator();
            Map.Entry<String, Object> entry = iterator.next();
            final String key = entry.getKey();
            selectCarKeys.add(key);
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public TextView car_type_tv;
        public LinearLayout car_type_ll;

        public ViewHolder(View view) {
            super(view);
            car_type_tv = (TextView) view.findViewById(R.id.car_type_tv);
            car_type_ll = (LinearLayout) view.findViewById(R.id.car_type_ll);
        }
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
