/*
 * RecyclerView adapter that shows one row per map in the list. onCreateViewHolder inflates the
 * row, and the ViewHolder looks up its three text views once. onBindViewHolder fills them from the
 * map and sets a new click listener, which reports the row view and position to the
 * OnItemClickListener set through setOnItemClickLitener.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.List;
import java.util.Map;

/**
 * 延保合同 rows: product name, order number and creation time, all strings.
 */
public class YanbaoContractAdapter extends RecyclerView.Adapter<YanbaoContractAdapter.ViewHolder> {

    private Context context;
    private List<Map<String, Object>> listData;

    public YanbaoContractAdapter(Context context, List<Map<String, Object>> listData) {
        this.context = context;
        this.listData = listData;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name_tv;
        public TextView order_num_tv;
        public TextView creat_time_tv;

        public ViewHolder(View itemView) {
            super(itemView);
            name_tv = (TextView) itemView.findViewById(R.id.name_tv);
            order_num_tv = (TextView) itemView.findViewById(R.id.order_num_tv);
            creat_time_tv = (TextView) itemView.findViewById(R.id.creat_time_tv);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false lets RecyclerView attach the row itself while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_yanbao_contract, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Map<String, Object> map = listData.get(position);
        // Values under these three keys have to be Strings or absent: any other type throws
        // ClassCastException at the cast, and a missing key gives null, which shows as empty text.
        holder.name_tv.setText((String) map.get("productname"));
        holder.order_num_tv.setText((String) map.get("outTradeOrder"));
        holder.creat_time_tv.setText((String) map.get("creatime"));
        // Each bind replaces the row's previous listener; mOnItemClickListener is read at click
        // time, so a listener set after binding still gets the clicks.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Null until setOnItemClickLitener is called; until then clicks do nothing.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
