/*
 * Binds account history records to rows of recharge_history_item. Each row gets an icon chosen by
 * its status number, a title from item, the createtime text and the credits amount. The amount
 * gets a leading plus sign unless it already contains a minus. The list is held by reference and
 * read on every bind and count, so the caller updates it and then notifies the adapter.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.List;
import java.util.Map;

public class RechargeHistoryAdapter extends RecyclerView.Adapter<RechargeHistoryAdapter.ViewHolder> {
    private Context context;
    private List<Map<String, Object>> listData;
    private RechargeHistoryAdapter.OnItemClickListener mOnItemClickListener;
    private RechargeHistoryAdapter.OnItemLongClickListener mOnItemLongClickListener;

    public RechargeHistoryAdapter(Context context, List<Map<String, Object>> listData) {
        this.context = context;
        this.listData = listData;
    }

    @Override
    public RechargeHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
            R.layout.recharge_history_item, parent, false);
        RechargeHistoryAdapter.ViewHolder viewHolder = new RechargeHistoryAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RechargeHistoryAdapter.ViewHolder holder, final int position) {
        Map<String, Object> map=listData.get(position);

        // status must be stored as an Integer; a String makes the cast throw, and a missing value
        // makes the unboxing throw.
        int status= (Integer)map.get("status");
        // id（1——精准定价查询）（2——维修保养）（3——car查询）
        if (status == 1) {
            holder.recharge_type_img.setBackgroundResource(R.drawable.icon_record_precise_pricing_query);
        } else if (status == 2) {
            holder.recharge_type_img.setBackgroundResource(R.drawable.icon_maintenance);
        } else if (status == 3) {
            holder.recharge_type_img.setBackgroundResource(R.drawable.icon_record_vin_query);
        } else {
            holder.recharge_type_img.setBackgroundResource(R.drawable.icon_record_recharge);
        }
        // item and createtime are cast to CharSequence, so String values work and a missing key
        // leaves the label empty.
        holder.title_tv.setText((CharSequence)map.get("item"));
        CharSequence creat_time= (CharSequence)map.get("createtime");
        holder.creat_time_tv.setText( creat_time );
        // credits must be a non-null String. Example: "-20" is shown as is and "20" as "+20"; a
        // minus anywhere in the text counts, not only a leading one.
        String money= (String)map.get("credits");
        if (money.contains("-")) {
            holder.money_tv.setText(money);
        } else {
            holder.money_tv.setText("+" + money);
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * RecyclerView的Item的点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickLitener(RechargeHistoryAdapter.OnItemClickListener
                                              mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(RechargeHistoryAdapter.OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }

    /**
     * RecyclerView的Item的长点击事件
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView recharge_type_img;
        public TextView title_tv;
        public TextView creat_time_tv;
        public TextView money_tv;
        /**
         * Each view is found once per inflated row and reused on later binds.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            recharge_type_img = (ImageView) itemView.findViewById(R.id.recharge_type_img);
            title_tv = (TextView) itemView.findViewById(R.id.title_tv);
            creat_time_tv = (TextView) itemView.findViewById(R.id.creat_time_tv);
            money_tv = (TextView) itemView.findViewById(R.id.money_tv);
        }
    }
}
