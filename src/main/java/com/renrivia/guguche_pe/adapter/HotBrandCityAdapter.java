/*
 * Feeds a grid with the Brand objects of the given list, in list order, and uses each position as
 * its item id. getView inflates a cell once and keeps its two child views in a ViewHolder stored
 * as the view's tag. A recycled cell is then only rebound: its name text is set and its logo is
 * loaded through LoadingImageUtils.picasso. The list is kept as given, so the grid shows whatever
 * the list holds when a cell is bound.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.bean.Brand;
import com.renrivia.guguche_pe.utils.LoadingImageUtils;

import java.util.List;

/**
 * 热门品牌 grid: each cell shows the brand logo and name.
 */
public class HotBrandCityAdapter extends BaseAdapter {
    private Context context;
    private List<Brand> hotBrandList;

    public HotBrandCityAdapter(Context context, List<Brand> hotBrandList) {
        this.context = context;
        this.hotBrandList = hotBrandList;
    }

    @Override
    public int getCount() {
        return hotBrandList.size();
    }

    @Override
    public Object getItem(int position) {
        return hotBrandList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no cell to recycle, so one is inflated and its views
        // are cached in its tag; otherwise the holder saved on the recycled cell is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_hot_brand_grid, null);
            holder.hot_brand_img = (ImageView) convertView.findViewById(R.id.hot_brand_img);
            holder.hot_brand_name_tv = (TextView) convertView.findViewById(R.id.hot_brand_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Brand brand = hotBrandList.get(position);
        holder.hot_brand_name_tv.setText(brand.getName());
        // The logo is set on every bind, recycled cells included, so a reused cell gets the logo
        // of its new position.
        LoadingImageUtils.picasso(context, brand.getPicurl(), holder.hot_brand_img);
        return convertView;
    }

    class ViewHolder {
        ImageView hot_brand_img;
        TextView hot_brand_name_tv;
    }
}
