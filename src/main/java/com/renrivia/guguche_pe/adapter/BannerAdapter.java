/*
 * Feeds a RecyclerView adapter from the caller's list of maps. getItemCount and onBindViewHolder
 * both switch on whether that list is empty, so they stay consistent. The click listener is read
 * at tap time, so it may be set after binding.
 */
package com.renrivia.guguche_pe.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.utils.LoadingImageUtils;

import java.util.List;
import java.util.Map;

/**
 * Home banners for the DiscreteScrollView. Each item shows its "picUrl"; until the banner list
 * arrives, three local placeholder banners are shown. A tap reports the item's position in the
 * list.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.ViewHolder> {

    private static final int LOCAL_BANNER_COUNT = 3;
    /**
     * The caller's list object is stored as passed; filling it later needs a notify call on this
     * adapter before the placeholders are replaced. Each "picUrl" must be a String, or the cast in
     * onBindViewHolder throws.
     */
    private List<Map<String, Object>> listData;

    public BannerAdapter(List<Map<String, Object>> listData) {
        this.listData = listData;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView banner_img;

        public ViewHolder(View itemView) {
            super(itemView);
            banner_img = (ImageView) itemView.findViewById(R.id.banner_img);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // With an empty list, each of the three placeholder positions gets icon_error_img.
        if (listData.size() > 0) {
            LoadingImageUtils.glide(holder.itemView.getContext(), (String) listData.get(position).get("picUrl"), holder.banner_img, true);
        } else {
            holder.banner_img.setImageResource(R.drawable.icon_error_img);
        }
        // The position captured at bind time is the one reported on a tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps do nothing.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listData.size() > 0 ? listData.size() : LOCAL_BANNER_COUNT;
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
