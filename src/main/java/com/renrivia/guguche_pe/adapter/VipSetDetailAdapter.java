/*
 * Shows up to four rows from item_vip_set_detail. Each row has the icon at the same position in
 * vipSetIconIds and one or two texts built from its map according to functionid. getItemCount caps
 * the count at four, so entries after the fourth are never bound.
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

public class VipSetDetailAdapter extends RecyclerView.Adapter<VipSetDetailAdapter.ViewHolder> {

    private Context context;
    private List<Map<String, Object>> listData;
    /**
     * Drawable ids indexed by row position. The array needs at least as many entries as rows
     * shown, which is at most four, or binding throws ArrayIndexOutOfBoundsException.
     */
    private int[] vipSetIconIds; //图标

    public VipSetDetailAdapter(Context context, List<Map<String, Object>> listData, int[] vipSetIconIds) {
        this.context = context;
        this.listData = listData;
        this.vipSetIconIds = vipSetIconIds;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {  //自定义viewholder继承RecyclerView的ViewHolder.

        public ImageView vip_set_icon;
        public TextView text1;
        public TextView text2;

        public ViewHolder(View itemView) {
            super(itemView);  //将view作为父类View的构造参数传入实例化.
            //实例化item布局里面的子元素
            vip_set_icon = (ImageView) itemView.findViewById(R.id.vip_set_icon);
            text1 = (TextView) itemView.findViewById(R.id.text1);
            text2 = (TextView) itemView.findViewById(R.id.text2);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建ViewHolder的时候创建item.所以创建了一个就创建了item中所有控件
        //加载view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_vip_set_detail, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        //holder是已经编写好的ViewHolder类的控件.我们这里将其看度没有界限.那么他将跟随position值变化.
        //只需要根据传递过来的position值来改变就好.这里除了点击事件以外.我都是根据position来改变item的ui数据.
        Map<String, Object> map = listData.get(position);

        // Set as the background, and the index must exist in vipSetIconIds.
        holder.vip_set_icon.setBackgroundResource(vipSetIconIds[position]);

        //function 0:无限次快速估值 1:二手车VIN 码解析  2：维修保养查询 3:精准估值
        int functionid = (int)map.get("functionid");
        // Type 0 shows no second line. Values outside 0 to 3 set neither text, so those views keep
        // whatever a recycled holder last showed.
        if(functionid == 0){
            // functionid is cast from Object and unboxed, so it must be a non-null Integer. Only
            // type 0 uses functionname, and the other types build fixed text around freetimes.
            holder.text1.setText((CharSequence)map.get("functionname"));
            holder.text2.setText("");
        }else if(functionid == 2){
            // With discount 8 and freetimes 5 this row reads 维修保养查询8折 and 免费查询共5次.
            holder.text1.setText("维修保养查询" + map.get("discount") + "折");
            holder.text2.setText("免费查询共" + map.get("freetimes") + "次");
        }else if(functionid == 1){
            holder.text1.setText("车架号查询免费");
            holder.text2.setText("共" + map.get("freetimes") + "次");
        }else if(functionid == 3){
            holder.text1.setText("精准定价免费");
            holder.text2.setText("共" + map.get("freetimes") + "次");
        }
    }

    //返回数据总数
    @Override
    public int getItemCount() {
        // For example, 6 entries give 4 rows, 3 give 3, and an empty list gives 0.
        if(listData.size() <= 4){
            return listData.size();
        }else{
            return 4;
        }
    }
}
