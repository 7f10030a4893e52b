/*
 * Feeds a brand list in which position 0 is a grid of hot brands and every other position is a
 * single brand row. A brand row shows a letter header when its first letter differs from the row
 * before. The constructor scans the list once to record where each letter begins, for callers that
 * jump to a letter. Taps reach a caller-set MyClickListener, either from the grid or through a
 * shared row listener that reads the position from the row's tag. setItemSelect highlights one row
 * by redrawing all of them.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.bean.Brand;
import com.renrivia.guguche_pe.utils.LoadingImageUtils;
import com.renrivia.guguche_pe.utils.StringUtil;
import com.renrivia.guguche_pe.widget.MyGridView;

import java.util.HashMap;
import java.util.List;

public class BrandListAdapter extends BaseAdapter {

    /**
     * Two types, matching the 0 and 1 that getItemViewType returns, so the list recycles brand
     * rows only into brand rows.
     */
    private final int VIEW_TYPE = 2;

    private int selectposition = -1;
    private Context mContext;
    private List<Brand> hotBrandList;
    private List<Brand> allBrandList;
    /**
     * Maps each letter to the index of the first brand with that letter; letters A, A, B give A→0
     * and B→2. A later run of a letter already seen overwrites the earlier index.
     */
    public HashMap<String, Integer> alphaIndexer;
    /**
     * Sized to the whole list but filled only where a new letter starts; every other slot stays
     * null.
     */
    private String[] sections;

    public BrandListAdapter(Context mContext, List<Brand> allBrandList, List<Brand> hotBrandList) {
        this.mContext = mContext;
        this.allBrandList = allBrandList;
        this.hotBrandList = hotBrandList;
        alphaIndexer = new HashMap<String, Integer>();
        sections = new String[allBrandList.size()];
        for (int i = 0; i < allBrandList.size(); i++) {
            String currentStr =StringUtil.getAlpha(allBrandList.get(i).getFirstletter());
            // For index 0 the previous letter is a single space, so the first entry opens a
            // section unless getAlpha returns a space.
            String previewStr = (i - 1) >= 0 ? StringUtil.getAlpha(allBrandList.get(i - 1).getFirstletter()) : " ";
            if (!previewStr.equals(currentStr)) {
                String name = StringUtil.getAlpha(allBrandList.get(i).getFirstletter());
                alphaIndexer.put(name, i);
                sections[i] = name;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE;
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 is the hot-brand grid and every later position is a brand row.
        return position >= 1 ? 1 : position;
    }

    @Override
    public int getCount() {
        // The count includes position 0, so the entry at index 0 of allBrandList is never drawn as
        // a brand row; its slot holds the grid.
        return  allBrandList.size();
    }

    @Override
    public Object getItem(int position) {
        return allBrandList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        if (type == 0) {
            // The grid row is inflated afresh on every call, ignoring convertView, and gets a new
            // HotBrandCityAdapter each time.
            convertView = View.inflate(mContext, R.layout.item_hot_brand, null);
            MyGridView gv_brand_hot = (MyGridView) convertView.findViewById(R.id.gv_brand_hot);
            gv_brand_hot.setAdapter(new HotBrandCityAdapter(mContext,hotBrandList));
            gv_brand_hot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                    // position is the outer list position, always 0 here, and position1 is the
                    // tapped cell's index inside the grid.
                    myClickListener.onClickHotBrandItem(parent,position,position1);
                }
            });
        }else if(type ==1){
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_brand_list, null);
                viewHolder.tvAlpha = (TextView) convertView.findViewById(R.id.tv_alpha);
                viewHolder.brand_icon_img = (ImageView) convertView.findViewById(R.id.brand_icon_img);
                viewHolder.tv_brand_name = (TextView) convertView.findViewById(R.id.tv_brand_name);
                viewHolder.llMain = (LinearLayout) convertView.findViewById(R.id.ll_main);
                viewHolder.brand_ll = (LinearLayout) convertView.findViewById(R.id.brand_ll);
                viewHolder.view_line_gray = convertView.findViewById(R.id.view_line_gray);
                viewHolder.brand_name_ll = (LinearLayout) convertView.findViewById(R.id.brand_name_ll);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tv_brand_name.setText(allBrandList.get(position).getName());
            LoadingImageUtils.picasso(mContext, allBrandList.get(position).getPicurl(), viewHolder.brand_icon_img);
            // The tag is set on every bind because recycled rows carry the previous position; the
            // shared listener reads it back.
            viewHolder.brand_ll.setOnClickListener(mOnClickListener);
            viewHolder.brand_ll.setTag(position);
            String currentStr =StringUtil.getAlpha(allBrandList.get(position).getFirstletter());
            String previewStr = (position - 1) >= 0 ? StringUtil.getAlpha(allBrandList.get(position - 1).getFirstletter()) : " ";
            String nextviewStr = (position + 1) < allBrandList.size() ? StringUtil.getAlpha(allBrandList.get(position + 1).getFirstletter()) : " ";
            // The divider is hidden on the last row of each letter group: with letters A, A, B at
            // positions 1 to 3, position 1 keeps it and positions 2 and 3 lose it.
            if (!nextviewStr.equals(currentStr)) {
                viewHolder.view_line_gray.setVisibility(View.GONE);
            }else{
                viewHolder.view_line_gray.setVisibility(View.VISIBLE);
            }
            // The header shows on the first row of each group; for position 1 the comparison uses
            // the entry at index 0, which is the grid's slot.
            if (!previewStr.equals(currentStr)) {
                viewHolder.tvAlpha.setVisibility(View.VISIBLE);
                viewHolder.tvAlpha.setText(currentStr);
            } else {
                viewHolder.tvAlpha.setVisibility(View.GONE);
            }
            // Both branches set a background, so a recycled row does not keep an old highlight.
            if(selectposition==position) {
                viewHolder.brand_name_ll.setBackgroundResource(R.color.gray_select);
            }else{
                viewHolder.brand_name_ll.setBackgroundResource(R.color.white);
            }
        }
        return convertView;
    }

    private View.OnClickListener mOnClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(myClickListener!=null){
                // Unboxes the Integer stored by getView; only brand_ll carries this listener.
                int position = (int) v.getTag();
                switch (v.getId()) {
                    case R.id.brand_ll:
                        myClickListener.onClikItem(BrandListAdapter.this,v,position);
                        break;
                }
            }
        }
    };

    class ViewHolder {
        TextView tvAlpha;
        ImageView brand_icon_img;
        TextView tv_brand_name;
        LinearLayout llMain;
        LinearLayout brand_ll;
        View view_line_gray;
        LinearLayout brand_name_ll;
    }

    public interface MyClickListener {
        void onClikItem(BrandListAdapter parent, View v, int position);
        void onClickHotBrandItem(View parent, int position, int position1);
    }

    private MyClickListener myClickListener;
    public void setOnChildViewClickListener(final MyClickListener listener) {
        this.myClickListener = listener;
    }


    /**
     * Redraws every row so the old highlight clears; -1, the starting value, matches no row.
     */
    public void setItemSelect(int position){
        this.selectposition = position;
        notifyDataSetChanged();
    }

}
