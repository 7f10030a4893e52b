/*
 * Lists insurance query records and supports a delete mode in which each row shows a checkbox.
 * Selection lives in two maps: selectedIds maps row position to record id, and positions records
 * each row the user checked or unchecked. setDelete enters or leaves the mode and setSelectteAll
 * starts or ends select-all. Both clear the maps as needed and then redraw, and binding fills the
 * checkboxes from the maps.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InsuranceHistoryAdapter extends RecyclerView.Adapter<InsuranceHistoryAdapter.ViewHolder> {
    /**
     * Static, so it outlives this adapter and one map is shared by every instance. Its keys are
     * positions, so they match records only while listData keeps its order.
     */
    public static Map<Integer, String> selectedIds = new HashMap<Integer, String>();
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private Context context;
    private boolean deleteFlag = false;
    private boolean selectedAll = false;
    private List<Map<String, Object>> listData;
    /**
     * true marks a row the user checked and false a row the user unchecked; select-all consults
     * only the false entries.
     */
    private Map<Integer, Boolean> positions = new HashMap<Integer, Boolean>();

    public InsuranceHistoryAdapter(Context context, List<Map<String, Object>> listData) {
        this.context = context;
        this.listData = listData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.insurance_history_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if (deleteFlag) {
            holder.checkbox_btn.setVisibility(View.VISIBLE);
            // Under select-all a row is added when it is bound, unless the user unchecked it. Rows
            // loaded before select-all were all added by setSelectteAll.
            if (selectedAll) {
                selectedIds.put(position, (String) listData.get(position).get("id"));
                if (positions.containsKey(position) && !positions.get(position)) {
                    selectedIds.remove(position);
                }
            }
            // The checked state is set on every bind because holders are recycled.
            if (selectedIds.containsKey(position)) {
                holder.checkbox_btn.setChecked(true);
            } else {
                holder.checkbox_btn.setChecked(false);
            }

        } else {
            holder.checkbox_btn.setChecked(false);
            // Binding outside delete mode also drops select-all, so entering delete mode again
            // starts without it.
            selectedAll = false;
            holder.checkbox_btn.setVisibility(View.GONE);
        }
        // The first row hides the gray spacer above it.
        if (position == 0) {
            holder.layout_gray.setVisibility(View.GONE);
        } else {
            holder.layout_gray.setVisibility(View.VISIBLE);
        }
        Map<String, Object> map = listData.get(position);
        // Any value other than "1" gets the compulsory-insurance label; a missing value throws
        // NullPointerException.
        if (((String) map.get("insuranceType")).equals("1")) {
            holder.insurance_type_tv.setText("商业险");
        } else {
            holder.insurance_type_tv.setText("交强险");
        }
        holder.insurance_name_tv.setText((CharSequence) map.get("companyName"));
        holder.insurance_query_time_tv.setText((CharSequence) map.get("createtime"));
        String dueday = (String) map.get("dueday");
        // For example, dueday "30" shows "30天后到期"; null or empty leaves the text blank.
        if (null != dueday && dueday.length() > 0) {
            holder.insurance_out_of_date_tv.setText(dueday + "天后到期");
        } else {
            holder.insurance_out_of_date_tv.setText("");
        }
        holder.remark_tv.setText((CharSequence) map.get("comment"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside delete mode a tap is only forwarded to the listener. In delete mode it
                // toggles the checkbox and records the change in both maps. For example,
                // unchecking row 2 during select-all removes it from selectedIds and stores
                // {2=false}, so binding row 2 again does not add it back.
                if (deleteFlag) {
                    if (holder.checkbox_btn.isChecked()) {
                        holder.checkbox_btn.setChecked(false);
                        selectedIds.remove(position);
                        positions.put(position, false);
                    } else {
                        holder.checkbox_btn.setChecked(true);
                        selectedIds.put(position, (String) listData.get(position).get("id"));
                        positions.put(position, true);
                    }
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * Clears both maps before rebinding. false leaves nothing selected. true selects every loaded
     * row, and rows loaded later as they are bound.
     */
    public void setSelectteAll(boolean flag) {
        selectedIds.clear();
        selectedAll = flag;
        positions.clear();
        for (int i = 0; flag && i < listData.size(); i++) {
            selectedIds.put(i, (String) listData.get(i).get("id"));
        }
        notifyDataSetChanged();
    }

    /**
     * Turning the mode off clears both maps; turning it on keeps any selection already in them.
     */
    public void setDelete(boolean flag) {
        this.deleteFlag = flag;
        if (!deleteFlag) {
            selectedIds.clear();
            positions.clear();
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout_gray;
        public CheckBox checkbox_btn;
        public TextView insurance_type_tv, insurance_name_tv, insurance_query_time_tv, insurance_out_of_date_tv, remark_tv;

        public ViewHolder(View itemView) {
            super(itemView);
            layout_gray = (LinearLayout) itemView.findViewById(R.id.layout_gray);
            checkbox_btn = (CheckBox) itemView.findViewById(R.id.checkbox_btn);
            insurance_type_tv = (TextView) itemView.findViewById(R.id.insurance_type_tv);
            insurance_name_tv = (TextView) itemView.findViewById(R.id.insurance_name_tv);
            insurance_query_time_tv = (TextView) itemView.findViewById(R.id.insurance_query_time_tv);
            insurance_out_of_date_tv = (TextView) itemView.findViewById(R.id.insurance_out_of_date_tv);
            remark_tv = (TextView) itemView.findViewById(R.id.remark_tv);
        }
    }
}
