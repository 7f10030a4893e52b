/*
 * Binds prize records to rows of the item_prize_history layout: each row shows the prizecomment
 * and createtime text and an icon chosen by a numeric type stored as a String. The list is kept by
 * reference and counted on each call, so the caller changes it and then notifies the adapter.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.List;
import java.util.Map;

public class PrizeHistoryAdapter extends RecyclerView.Adapter<PrizeHistoryAdapter.ViewHolder> {

    /**
     * Kept as passed, not copied; getItemCount reads its current size.
     */
    private List<Map<String, Object>> listData;
    private Context context;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public PrizeHistoryAdapter(Context context, List<Map<String, Object>> listData) {
        this.context = context;
        this.listData = listData;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false leaves adding the row to RecyclerView while the parent still supplies
        // the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_prize_history,
            parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Map<String, Object> map = listData.get(position);

        // The CharSequence casts accept String values; a missing key gives null, which the
        // TextView shows as empty.
        holder.tv_prize_content.setText((CharSequence)map.get("prizecomment"));
        holder.tv_time.setText((CharSequence)map.get("createtime"));

        // type must be a String holding an integer: an Integer value throws ClassCastException,
        // and null or non-numeric text throws when parsed. Example: "2" parses to 2 and picks
        // icon_quan.
        int type= Integer.parseInt((String)map.get("type"));// 1-实物  2-优惠券  3-咕币
        if (type == 1) {
            holder.iv_prize_type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_prize));
        } else if (type == 2) {
            holder.iv_prize_type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_quan));
        } else if (type == 3) {
            holder.iv_prize_type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_gubi));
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

    public void setOnItemClickLitener(OnItemClickListener
                                              mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }

    /**
     * RecyclerView的Item的长点击事件
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_prize_content;
        ImageView iv_prize_type;
        TextView tv_time;


        /**
         * Views are looked up once per inflated row and reused on every later bind.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tv_prize_content=(TextView) itemView.findViewById(R.id.tv_prize_content);
            iv_prize_type=(ImageView) itemView.findViewById(R.id.iv_prize_type);
            tv_time=(TextView) itemView.findViewById(R.id.tv_time);


        }
    }



}
