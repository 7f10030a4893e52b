/*
 * Binds violation-query history records to rows and adds a delete mode with a checkbox on each
 * row. setDelete switches the mode, and setSelectteAll checks or clears every row. Selections live
 * in the static selectedIds map from position to record id. The positions map remembers rows the
 * user toggled by hand, so a row unchecked during select-all stays unchecked when rebound. A row
 * tap toggles its checkbox in delete mode and then, in either mode, is passed to the item click
 * listener.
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

//违章查询记录
public class BreakRulesQueryHistoryAdapter extends RecyclerView.Adapter<BreakRulesQueryHistoryAdapter.ViewHolder>{

    private Context context;
    private List<Map<String,Object>> listData;
    /**
     * Static, so every instance of this adapter shares one selection; keyed by list position
     * rather than record id.
     */
    public static Map<Integer,String> selectedIds = new HashMap<>();
    private boolean deleteFlag = false;
    private boolean selectedAll = false;
    /**
     * Holds true or false for each row the user toggled by hand; a false entry excludes that row
     * from select-all.
     */
    private Map<Integer,Boolean> positions=new HashMap<>();

    public BreakRulesQueryHistoryAdapter(Context context, List<Map<String,Object>> listData){
        this.context = context;
        this.listData = listData;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_breakrules_query_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if(deleteFlag){
            holder.checkbox_btn.setVisibility(View.VISIBLE);
            // Under select-all each bind re-adds the row unless it was unchecked by hand: after
            // the user unchecks row 2, positions holds 2→false, so the put is undone at once.
            if(selectedAll){
                selectedIds.put(position, (String) listData.get(position).get("id"));
                if(positions.containsKey(position)&&(!positions.get(position))){
                    selectedIds.remove(position);
                }
            }
            if(selectedIds.containsKey(position)){
                holder.checkbox_btn.setChecked(true);
            }else{
                holder.checkbox_btn.setChecked(false);
            }
        }else{
            // Outside delete mode each bind also turns select-all off.
            holder.checkbox_btn.setChecked(false);
            selectedAll = false;
            holder.checkbox_btn.setVisibility(View.GONE);
        }
        // Only the first row hides layout_gray.
        if(position == 0) {
            holder.layout_gray.setVisibility(View.GONE);
        }else{
            holder.layout_gray.setVisibility(View.VISIBLE);
        }

        Map<String,Object> map = listData.get(position);
        // The casts assume the values are strings; a missing labelled value shows as the text null
        // after its label.
        holder.car_id_num_tv.setText((CharSequence) map.get("licenseno"));
        holder.break_rules_num_tv.setText("违章  " + (CharSequence) map.get("illegalrecords"));
        holder.fine_num_tv.setText("罚款   " + (CharSequence) map.get("fine"));
        holder.deduct_points_tv.setText("扣分  " + (CharSequence) map.get("score"));
        holder.creat_time_tv.setText((CharSequence) map.get("createtime"));
        holder.remark_tv.setText((CharSequence) map.get("comment"));
        // The listener keeps the position of this bind, which is also the key used in both maps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteFlag){
                    // The checkbox's current state decides the toggle, and both maps are updated
                    // to match, so rebinding shows the same state.
                    if(holder.checkbox_btn.isChecked()){
                        holder.checkbox_btn.setChecked(false);
                        selectedIds.remove(position);
                        positions.put(position,false);
                    }else{
                        holder.checkbox_btn.setChecked(true);
                        selectedIds.put(position, (String) listData.get(position).get("id"));
                        positions.put(position,true);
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

    public void  setSelectteAll(boolean flag){
        // Select-all and its manual exceptions both start over here. Select-all takes every loaded
        // row at once.
        selectedIds.clear();
        selectedAll = flag;
        positions.clear();
        // With flag false the loop is skipped, so every check is cleared.
        for (int i = 0; flag && i < listData.size(); i++) {
            selectedIds.put(i, (String) listData.get(i).get("id"));
        }
        notifyDataSetChanged();
    }

    //控制勾选框的显示
    public  void setDelete(boolean flag){
        deleteFlag = flag;
        // Leaving delete mode drops every selection; entering it keeps what was already selected.
        if(!deleteFlag){
            selectedIds.clear();
            positions.clear();
        }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView car_id_num_tv,break_rules_num_tv,fine_num_tv,deduct_points_tv,creat_time_tv,remark_tv;
        public LinearLayout layout_gray;
        public CheckBox checkbox_btn;

        public ViewHolder(View itemView) {
            super(itemView);
            layout_gray = (LinearLayout) itemView.findViewById(R.id.layout_gray);
            checkbox_btn = (CheckBox) itemView.findViewById(R.id.checkbox_btn);
            car_id_num_tv = (TextView) itemView.findViewById(R.id.car_id_num_tv);
            break_rules_num_tv = (TextView) itemView.findViewById(R.id.break_rules_num_tv);
            fine_num_tv = (TextView) itemView.findViewById(R.id.fine_num_tv);
            deduct_points_tv = (TextView) itemView.findViewById(R.id.deduct_points_tv);
            remark_tv = (TextView) itemView.findViewById(R.id.remark_tv);
            creat_time_tv = (TextView) itemView.findViewById(R.id.creat_time_tv);
        }
    }

    /**
     * Called after any delete-mode toggle, with the row view and its bound position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(View view, int position);
    }

    private OnItemLongClickListener mOnItemLongClickListener;

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }
}
