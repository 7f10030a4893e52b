/*
 * Binds gift package entries, each a map read for "endtime" and "prizename", into RecyclerView
 * rows with a title and an expiry line. viewPaygerPosition is fixed at construction and decides
 * whether the use-now button appears: it is hidden for 1 and 2. Taps on that button go to the item
 * click listener with the row position.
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

import java.util.List;
import java.util.Map;

public class GiftPeckAdapter extends RecyclerView.Adapter<GiftPeckAdapter.ViewHolder> {
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private Context context;
    private int viewPaygerPosition;

    private List<Map<String, Object>> listData;

    public GiftPeckAdapter(Context context, List<Map<String, Object>> listData, int viewPaygerPosition) {
        this.context = context;
        this.listData = listData;
        this.viewPaygerPosition = viewPaygerPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.gift_peck_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Map<String, Object> map = listData.get(position);
        // Keeps the first ten characters of endtime, so a "yyyy-MM-dd HH:mm:ss" value shows as
        // "yyyy-MM-dd". A shorter string throws StringIndexOutOfBoundsException, and a missing key
        // throws NullPointerException.
        holder.due_date_tv.setText("到期时间：" + map.get("endtime").toString().subSequence(0, 10));
        // prizename must be a CharSequence or null, or the cast throws.
        holder.title_tv.setText((CharSequence) map.get("prizename"));
        // viewPaygerPosition is the same for every row, so a recycled holder never needs the
        // button made visible again.
        if (viewPaygerPosition == 1 || viewPaygerPosition == 2) {
            holder.use_now_ll.setVisibility(View.GONE);
        }

        // The listener is read at click time, so a listener set after binding still receives the
        // click.
        holder.use_now_ll.setOnClickListener(new View.OnClickListener() {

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

        public LinearLayout use_now_ll;
        public TextView title_tv, due_date_tv, time_tv;

        public ViewHolder(View itemView) {
            super(itemView);
            time_tv = (TextView) itemView.findViewById(R.id.time_tv);
            title_tv = (TextView) itemView.findViewById(R.id.title_tv);
            due_date_tv = (TextView) itemView.findViewById(R.id.due_date_tv);
            use_now_ll = (LinearLayout) itemView.findViewById(R.id.use_now_ll);
        }
    }
}
