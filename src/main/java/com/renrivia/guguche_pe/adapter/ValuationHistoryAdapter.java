/*
 * Binds a list of valuation records, each a map from field name to value, into RecyclerView rows
 * inflated from valuation_query_history_item1. onCreateViewHolder inflates a row, and its
 * ViewHolder looks up every child view once. onBindViewHolder then fills those views from the map
 * at the given position. The evalueType value decides whether the extra detail block and the
 * precise icon are shown. Row clicks go to the listener stored by setOnItemClickLitener, and that
 * listener must be set before any row is clicked because the click handler calls it without a
 * check.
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

public class ValuationHistoryAdapter extends RecyclerView.Adapter<ValuationHistoryAdapter.ViewHolder> {

    /**
     * Used only to get a LayoutInflater when rows are created.
     */
    private Context context;
    /**
     * Rows are read from this list by position and it is never copied, so the owner's later
     * changes appear only after it notifies the adapter.
     */
    private List<Map<String, Object>> listData;
    public ValuationHistoryAdapter(Context context, List<Map<String, Object>> listData){
        this.context = context;
        this.listData = listData;
    }

    /**
     * Keeps the child views found once per inflated row, so rebinding a recycled row needs no
     * further findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {  //自定义viewholder继承RecyclerView的ViewHolder.

        /**
         * Gray block that onBindViewHolder hides on the first row and shows on every other row.
         */
        public LinearLayout layout_gray;
        public TextView car_type_tv;
        public ImageView valuation_type;
        public TextView city_tv;
        public TextView on_the_card_date_tv;
        public TextView mile_tv;
        /**
         * Holds the transfer count, color and the three condition texts, and is shown only when
         * evalueType is not 0.
         */
        public LinearLayout precise_pricing_ll;
        public TextView transfer_num_tv;
        public TextView car_out_color_tv;
        public TextView car_out_status;
        public TextView car_inner_status;
        public TextView work_condition_tv;
        public TextView price_take_in_tv;
        public TextView price_cell_tv;
        public TextView valuation_date_tv;
        public TextView mark_tv;

        public ViewHolder(View itemView) {
            super(itemView);  //将view作为父类View的构造参数传入实例化.
            //实例化item布局里面的子元素
            layout_gray = (LinearLayout) itemView.findViewById(R.id.layout_gray);
            car_type_tv = (TextView) itemView.findViewById(R.id.car_type_tv);
            valuation_type = (ImageView) itemView.findViewById(R.id.valuation_type);
            city_tv = (TextView) itemView.findViewById(R.id.city_tv);
            on_the_card_date_tv = (TextView) itemView.findViewById(R.id.on_the_card_date_tv);
            mile_tv = (TextView) itemView.findViewById(R.id.mile_tv);
            precise_pricing_ll = (LinearLayout) itemView.findViewById(R.id.precise_pricing_ll);
            transfer_num_tv = (TextView) itemView.findViewById(R.id.transfer_num_tv);
            car_out_color_tv = (TextView) itemView.findViewById(R.id.car_out_color_tv);
            car_out_status = (TextView) itemView.findViewById(R.id.car_out_status);
            car_inner_status = (TextView) itemView.findViewById(R.id.car_inner_status);
            work_condition_tv = (TextView) itemView.findViewById(R.id.work_condition_tv);
            price_take_in_tv = (TextView) itemView.findViewById(R.id.price_take_in_tv);
            price_cell_tv = (TextView) itemView.findViewById(R.id.price_cell_tv);
            valuation_date_tv = (TextView) itemView.findViewById(R.id.valuation_date_tv);
            mark_tv = (TextView) itemView.findViewById(R.id.mark_tv);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建ViewHolder的时候创建item.所以创建了一个就创建了item中所有控件
        //加载view.
        View view = LayoutInflater.from(context).inflate(R.layout.valuation_query_history_item1, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        //holder是已经编写好的ViewHolder类的控件.我们这里将其看度没有界限.那么他将跟随position值变化.
        //只需要根据传递过来的position值来改变就好.这里除了点击事件以外.我都是根据position来改变item的ui数据.
        Map<String, Object> map = listData.get(position);
        // The value must be a non-null Integer. The cast unboxes it, so a missing key throws
        // NullPointerException and a String value throws ClassCastException.
        int evalueType = (Integer) map.get("evalueType");
        // These casts need CharSequence values such as Strings, and a number stored under one of
        // these keys throws ClassCastException.
        holder.car_type_tv.setText((CharSequence)map.get("vehiclename"));
        holder.city_tv.setText((CharSequence)map.get("regCityname"));
        holder.on_the_card_date_tv.setText((CharSequence)map.get("regDate") + "上牌");
        // With miles "5.2" the text reads 5.2万公里.
        holder.mile_tv.setText((CharSequence)map.get("miles") + "万公里");

        // Both branches set visibility because holders are recycled. A holder last bound to a
        // precise record and then reused for a quick one would otherwise keep showing the detail
        // block.
        if(evalueType == 0){
            holder.precise_pricing_ll.setVisibility(View.GONE);
        }else{
            holder.precise_pricing_ll.setVisibility(View.VISIBLE);
            holder.transfer_num_tv.setText("过户次数：" + (CharSequence)map.get("carTransCount") + "次");
            holder.car_out_color_tv.setText("车身颜色：" + (CharSequence)map.get("carColor"));
            // The three condition values are concatenated without a cast, so any object type works
            // here, unlike carTransCount and carColor above.
            holder.car_out_status.setText("外观状况：" + map.get("appearanceCon"));
            holder.car_inner_status.setText("内饰状况：" + map.get("innerCon"));
            holder.work_condition_tv.setText("工作状况：" + map.get("carCon"));
        }

        holder.price_take_in_tv.setText((CharSequence)map.get("evaluResult1") + "万");
        // evaluResult2 may be any object, while evaluResult1 on the line above must be a
        // CharSequence.
        holder.price_cell_tv.setText(map.get("evaluResult2") + "万");

        String createTime = (String)map.get("createTime");
        // Keeps the first 16 characters of createTime. A shorter string throws
        // StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        holder.valuation_date_tv.setText(createTime.substring(0,16));
        holder.mark_tv.setText((CharSequence)map.get("comment"));

//        evalueType  0快速评估   1:精确评估
        if(evalueType == 0){
            // Any nonzero evalueType, not only 1, gets the precise icon.
            holder.valuation_type.setBackgroundResource(R.drawable.icon_valuation_quick);
        }else{
            holder.valuation_type.setBackgroundResource(R.drawable.icon_precise_pricing);
        }

        //第一行没有灰色布局
        if(position == 0){
            // The else branch is needed because a recycled holder that once showed row 0 must show
            // the gray block again.
            holder.layout_gray.setVisibility(View.GONE);
        }else{
            holder.layout_gray.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the row view and the position captured when this holder was last bound.
                mOnItemClickListener.onItemClick(holder.itemView, position);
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
     * Replaces any earlier listener. Rows that are already bound use the new one too, because the
     * click handler reads the field at click time.
     */
    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener){this.mOnItemClickListener = mOnItemClickListener;}
    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener){this.mOnItemLongClickListener = mOnItemLongClickListener;}
}
