/*
 * Binds order records into RecyclerView rows from yanbao_order_list_item. Each row shows the order
 * number, product name, price and creation time as plain text. The ispayed string chooses a paid
 * or unpaid icon and the matching contract button style. The first row hides its gray block, and
 * row clicks go to the listener set through setOnItemClickLitener when one is set.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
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

public class YanbaoOrderListAdapter extends RecyclerView.Adapter<YanbaoOrderListAdapter.ViewHolder> {

    private Context context;
    /**
     * Read by position and never copied, so changes show only after the owner notifies the
     * adapter.
     */
    private List<Map<String, Object>> listData;
    public YanbaoOrderListAdapter(Context context, List<Map<String, Object>> listData){
        this.context = context;
        this.listData = listData;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {  //自定义viewholder继承RecyclerView的ViewHolder.

        /**
         * Gray block that is hidden on row 0 and shown on every other row.
         */
        public LinearLayout layout_gray;
        public TextView order_num_tv;
        public LinearLayout see_contract_ll;
        public TextView name_tv;
        public TextView price_tv;
        public TextView creat_time_tv;
        public ImageView order_status_img;
        public TextView see_contract_tv;

        public ViewHolder(View itemView) {
            super(itemView);  //将view作为父类View的构造参数传入实例化.
            //实例化item布局里面的子元素

            layout_gray = (LinearLayout) itemView.findViewById(R.id.layout_gray);
            order_num_tv =(TextView) itemView.findViewById(R.id.order_num_tv);
            see_contract_ll = (LinearLayout) itemView.findViewById(R.id.see_contract_ll);
            name_tv = (TextView) itemView.findViewById(R.id.name_tv);
            price_tv = (TextView) itemView.findViewById(R.id.price_tv);
            creat_time_tv = (TextView) itemView.findViewById(R.id.creat_time_tv);
            order_status_img = (ImageView) itemView.findViewById(R.id.order_status_img);
            see_contract_tv =(TextView) itemView.findViewById(R.id.see_contract_tv);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建ViewHolder的时候创建item.所以创建了一个就创建了item中所有控件
        //加载view.
        View view = LayoutInflater.from(context).inflate(R.layout.yanbao_order_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Map<String, Object> map =  listData.get(position);

        // Every value must be a String or null. Null texts show as empty, but a number under any
        // key throws ClassCastException.
        String outTradeOrder = (String) map.get("outTradeOrder");
        String creatime = (String) map.get("creatime");
        String price = (String)map.get("price");
        // ispayed is compared with the strings "2" and "1", so it must be a non-null String,
        // because an Integer would fail this cast.
        String ispayed = (String)map.get("ispayed");
        String productname = (String)map.get("productname");

        holder.order_num_tv.setText(outTradeOrder);
        holder.name_tv.setText(productname);
        holder.price_tv.setText(price);
        holder.creat_time_tv.setText(creatime);

//        1：未支付，2：已支付
        if(ispayed.equals("2")){
            // Paid orders get the selected contract button, actionbarcolor text and
            // icon_yes_payed.
            holder.see_contract_ll.setBackgroundResource(R.drawable.round_button_white_selected01);
            holder.see_contract_tv.setTextColor(context.getResources().getColor(R.color.actionbarcolor));
            holder.order_status_img.setBackgroundResource(R.drawable.icon_yes_payed);
        }else if(ispayed.equals("1")){
            // Unpaid orders get the normal button style. Values other than "1" and "2" change
            // nothing, so a recycled holder keeps the previous record's styling.
            holder.see_contract_ll.setBackgroundResource(R.drawable.round_button_white_normal01);
            holder.see_contract_tv.setTextColor(context.getResources().getColor(R.color.seclectedbtncolor));
            holder.order_status_img.setBackgroundResource(R.drawable.icon_no_payed);
        }

        //第一行没有灰色布局
        if(position == 0){
            // The else branch is needed because a recycled holder that once showed row 0 must show
            // the block again.
            holder.layout_gray.setVisibility(View.GONE);
        }else{
            holder.layout_gray.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, clicks are ignored. Otherwise the listener gets the
                // position captured when this holder was last bound.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        //返回数据总数
        return listData.size();
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    //点击回调接口
    public interface OnItemClickListener{
        void onItemClick(View view,int position);
    }
    public interface OnItemLongClickListener{
        void onItemLongClick(View view, int position);
    }
    /**
     * Replaces any earlier listener, and bound rows use it at their next click because the handler
     * reads the field then.
     */
    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener){this.mOnItemClickListener = mOnItemClickListener;}
    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener){this.mOnItemLongClickListener = mOnItemLongClickListener;}
}
