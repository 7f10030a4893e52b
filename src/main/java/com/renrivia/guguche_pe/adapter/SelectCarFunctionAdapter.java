/*
 * Backs an AdapterView with one row per map in the list, labelling each row with the key of the
 * map's first entry. Rows whose key is in the static selectKeys list are drawn with the selected
 * background and text colour, and the rest with the normal ones. Clicks on a row's layout go to
 * the registered OnItemClickListener with the row position. setListData swaps the data and empties
 * selectKeys before redrawing.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCarFunctionAdapter extends BaseAdapter {
    private Context context;
    private List<HashMap<String, Object>> listData;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Static, so one list is shared by every instance of this adapter and by any code that reaches
     * it through the class; getView reads it to pick each row's style.
     */
    public static List<String> selectKeys = new ArrayList<>();


    public SelectCarFunctionAdapter(Context context, List<HashMap<String, Object>> listData) {
        this.context = context;
        this.listData = listData;
    }

    public void setListData(List<HashMap<String, Object>> listData) {
        this.listData = listData;
        // Clearing here means no key from the previous data stays highlighted after the swap.
        selectKeys.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            vh = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.car_function_item, viewGroup, false);
            vh.function_ll = (LinearLayout) view.findViewById(R.id.function_ll);
            vh.function_tv = (TextView) view.findViewById(R.id.function_tv);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        Map<String, Object> pos = listData.get(position);

        // Each map needs at least one entry, or next() throws NoSuchElementException; with more
        // than one, HashMap ordering decides which key is shown and tested for selection.
        Map.Entry<String, Object> entry = pos.entrySet().iterator().next();
        final String key = entry.getKey();
        vh.function_tv.setText(key);
        // A new listener is set on every bind so a recycled view reports the position it now
        // shows, not the one it was created for.
        vh.function_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //自行处理点击事件就OK
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, position);
                }
            }
        });
        if (selectKeys.contains(key)) {
            vh.function_ll.setBackgroundResource(R.drawable.round_button_white_selected);
            vh.function_tv.setTextColor(ContextCompat.getColor(context, R.color.actionbarcolor));
            // The layout's tag records the state just drawn, 1 for selected and 0 for normal.
            vh.function_ll.setTag(1);
        } else {
            vh.function_ll.setBackgroundResource(R.drawable.round_button_white_normal);
            vh.function_tv.setTextColor(ContextCompat.getColor(context, R.color.seclectedbtncolor));
            vh.function_ll.setTag(0);
            selectKeys.remove(key);
        }
        return view;
    }

    public class ViewHolder {
        LinearLayout function_ll;
        TextView function_tv;
    }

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
