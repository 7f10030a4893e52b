/*
 * Shows string options as radio buttons in an AdapterView and tracks the chosen position and the
 * button last tapped or bound for it. A tap unchecks the earlier button before reporting the
 * position and full item list to the listener. Because recycled views keep their old check state,
 * getView sets each button's check from mSelectedPosition rather than trusting the view.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renrivia.guguche_pe.R;

import java.util.ArrayList;

/**
 * 说明：选排量适配器
 */
public class OutputGridAdapter extends BaseAdapter {
    Context mCtx;
    ArrayList<String> mItems;
    LayoutInflater layoutInflater;
    RadioGroup rgp;
    private RadioButton mSelectedRB;
    /**
     * -1 means nothing is chosen, so every button binds unchecked until the first tap.
     */
    private int mSelectedPosition = -1;
    private OnItemClickListener mOnItemClickListener;

    public OutputGridAdapter(Context cxt, ArrayList<String> items) {
        mItems = items;
        mCtx = cxt;
        rgp = new RadioGroup(mCtx);
        layoutInflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // convertView is reused when one is offered; the Holder stored in its tag saves repeating
        // the findViewById lookup.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_pailiang, null);
            holder = new Holder();
            holder.radioButton = (RadioButton) convertView
                    .findViewById(R.id.rod_feizijia);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.radioButton.setText(mItems.get(position));
        // The tap handler is attached only in getView calls made while a listener is set, so set
        // the listener before views are built; until then taps leave mSelectedPosition unchanged.
        if(mOnItemClickListener != null){
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击RadioButton时，触发事件
                    // A button recycled from the old choice may be the one tapped now: it stays checked.
                    if ((position != mSelectedPosition)&& mSelectedRB != null && mSelectedRB != v) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;
                    mSelectedRB = (RadioButton) v;

                    mOnItemClickListener.onItemClick(holder.radioButton, position,mItems);

                }
            });
        }


        // Pointing mSelectedRB at the view now showing the chosen position lets the next tap
        // uncheck that view instead of one recycled for another position.
        if (mSelectedPosition != position) {
            holder.radioButton.setChecked(false);
        } else {
            holder.radioButton.setChecked(true);
            if (mSelectedRB != null && holder.radioButton != mSelectedRB) {
                mSelectedRB = holder.radioButton;
            }
        }
        return convertView;
    }

    private class Holder {
        RadioButton radioButton;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, ArrayList<String> mItems);
    }

    public void setOnItemClickLitener(OnItemClickListener
                                              mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
