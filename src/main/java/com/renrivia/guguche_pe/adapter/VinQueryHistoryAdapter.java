/*
 * Shows VIN query history records as RecyclerView rows inflated from item_vinquery_history, and
 * fills each row from the map at its position. onBindViewHolder sets the vehicle description, VIN
 * and creation time, then picks a paid or unpaid icon from the ispayed value. It forwards row
 * clicks to the listener set through setOnItemClickLitener and skips the call when no listener is
 * set.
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

public class VinQueryHistoryAdapter extends RecyclerView.Adapter<VinQueryHistoryAdapter.ViewHolder> {

    private Context context;
    /**
     * Read by position and never copied, so changes show only after the owner notifies the
     * adapter.
     */
    private List<Map<String, Object>> listData;
    public VinQueryHistoryAdapter(Context context, List<Map<String, Object>> listData){
        this.context = context;
        this.listData = listData;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {  //自定义viewholder继承RecyclerView的ViewHolder.

        public LinearLayout layout_gray;
        public TextView tv_vin_value;
        public TextView tv_vehicle_name;
        public TextView tv_time;
        /**
         * Shows icon_no_payed or icon_yes_payed, and is left untouched for any other ispayed
         * value.
         */
        ImageView iv_pay_state;
        public ViewHolder(View itemView) {
            super(itemView);  //将view作为父类View的构造参数传入实例化.
            //实例化item布局里面的子元素
            layout_gray = (LinearLayout) itemView.findViewById(R.id.layout_gray);
            tv_vin_value = (TextView) itemView.findViewById(R.id.tv_vin_value);
            tv_vehicle_name = (TextView) itemView.findViewById(R.id.tv_vehicle_name);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            iv_pay_state = (ImageView) itemView.findViewById(R.id.iv_pay_state);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建ViewHolder的时候创建item.所以创建了一个就创建了item中所有控件
        //加载view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_vinquery_history, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        //holder是已经编写好的ViewHolder类的控件.我们这里将其看度没有界限.那么他将跟随position值变化.
        //只需要根据传递过来的position值来改变就好.这里除了点击事件以外.我都是根据position来改变item的ui数据.
        Map<String, Object> map =  listData.get(position);
        // These String casts accept null, which setText shows as empty text, but any other type
        // throws ClassCastException.
        String saledesc = (String) map.get("saledesc");
        String createtime = (String) map.get("createtime");
        String vincode = (String) map.get("vincode");
        //支付状态，1未支付，2：已支付
        int ispayed = Integer.parseInt(map.get("ispayed").toString());

        // ispayed is parsed from the value's toString, so an Integer 2 and a String "2" both work.
        // A non-numeric value throws NumberFormatException and a missing one throws
        // NullPointerException.
        holder.tv_vehicle_name.setText(saledesc);
        holder.tv_vin_value.setText(vincode);
        holder.tv_time.setText(createtime);
        //显示缴费状况
        if (ispayed == 1) //未支付
        {
            // Only 1 and 2 set an image. For any other value a recycled holder keeps the icon of
            // the record it showed before.
            holder.iv_pay_state.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_no_payed));
        } else if (ispayed == 2) //已支付
        {
            holder.iv_pay_state.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_yes_payed));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, clicks are ignored instead of failing.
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
     * Replaces any earlier listener, and bound rows pick it up at their next click because the
     * handler reads the field then.
     */
    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener){this.mOnItemClickListener = mOnItemClickListener;}
    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener){this.mOnItemLongClickListener = mOnItemLongClickListener;}
}
