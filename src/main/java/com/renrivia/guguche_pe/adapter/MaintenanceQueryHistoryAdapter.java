/*
 * Binds query records to rows of the item_vinquery_history layout: the VIN, creation time and
 * vehicle description fill three labels, and one icon is chosen from the record's status. The
 * payStatus code is used only when status matches none of the listed codes. The caller keeps
 * ownership of the list, since it is stored by reference and read on each count and bind. A tap on
 * a row reaches the listener registered through setOnItemClickLitener, when there is one.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.List;
import java.util.Map;

public class MaintenanceQueryHistoryAdapter extends RecyclerView.Adapter<MaintenanceQueryHistoryAdapter.ViewHolder> {

    /**
     * Rows in display order; the list size is the item count and an index is the position passed
     * to the tap listener.
     */
    private List<Map<String, Object>> listData;
    private Context context;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public MaintenanceQueryHistoryAdapter(Context context, List<Map<String, Object>> listData) {
        this.context = context;
        this.listData = listData;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false keeps the parent's layout params while RecyclerView does the
        // attaching itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_vinquery_history,
            parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The three label values are cast to String, so another value type throws
        // ClassCastException, while a missing key yields null and an empty label.
        Map<String, Object> map = listData.get(position);
        String salesdesc = (String) map.get("salesdesc");
        String createtime = (String) map.get("createtime");
        String vin = (String) map.get("vin");


        // toString accepts status and payStatus stored either as Integer or as String; a missing
        // entry or non-integer text makes the bind throw.
        int status =Integer.parseInt( map.get("status").toString()); // 0,待处理,2 已处理, 4系统处理失败,6人工处理失败
        int payStatus = Integer.parseInt( map.get("payStatus").toString());

        holder.tv_vin_value.setText(vin);
        holder.tv_time.setText(createtime);
        holder.tv_vehicle_name.setText(salesdesc);

        // The status code decides first: 0 gives the in-query icon even if payStatus is 1, and
        // only an unlisted status such as 3 falls to payStatus, where 1 selects the paid icon and
        // 0 the unpaid one.
        if (status == 0) {
            holder.iv_pay_state.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_in_query));
        } else if (status == 2) {
            holder.iv_pay_state.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_query_success));
        } else if (status == 4 || status == 6) {
            holder.iv_pay_state.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_query_fail));
        } else {
            if (payStatus == 1) {
                holder.iv_pay_state.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_yes_payed));
            } else if (payStatus == 0) {
                holder.iv_pay_state.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_no_payed));
            }
        }


        // Each bind replaces the handler, which keeps the position of that bind; if no listener
        // has been registered the tap is ignored.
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
        public LinearLayout layout_gray;
        public TextView tv_vin_value;
        public TextView tv_vehicle_name;
        public TextView tv_time;
        ImageView iv_pay_state;


        /**
         * Finds the row's views once per inflated layout, so binding only assigns text and images.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            layout_gray = (LinearLayout) itemView.findViewById(R.id.layout_gray);
            tv_vin_value = (TextView) itemView.findViewById(R.id.tv_vin_value);
            tv_vehicle_name = (TextView) itemView.findViewById(R.id.tv_vehicle_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            iv_pay_state = (ImageView) itemView.findViewById(R.id.iv_pay_state);


        }
    }


}
