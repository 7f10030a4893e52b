/*
 * Shows a RecyclerView of FamilyItem rows grouped by their index string. A row shows its index
 * heading only when it starts a group. Its line view is hidden on a group's last row unless that
 * row is the list's final row. setItemSelect marks one adapter position with a grey background and
 * rebinds all rows. A click hands the clicked row's current layout position and its item to the
 * registered listener.
 */
package com.renrivia.guguche_pe.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.bean.FamilyItem;

import java.util.List;

public class SelectFamilyAdapter extends RecyclerView.Adapter<SelectFamilyAdapter.ContactsViewHolder> {
    private List<FamilyItem> Datalist;
    private int layoutId;
    /**
     * Adapter position drawn as selected; -1 selects none.
     */
    private int selectposition = -1;

    public SelectFamilyAdapter(List<FamilyItem> contacts, int layoutId) {
        Datalist = contacts;
        this.layoutId = layoutId;
    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, null);
        ContactsViewHolder holder = new ContactsViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ContactsViewHolder holder, final int position) {
        final FamilyItem contact = Datalist.get(position);
        // The heading shows when the row is first or its index differs from the previous row's, so
        // items must be ordered with equal indexes adjacent; indexes A, A, B show headings on rows
        // 0 and 2. Each getIndex() must be non-null for equals to run.
        if (position != 0 && Datalist.get(position - 1).getIndex().equals(contact.getIndex())) {
            holder.tvIndex.setVisibility(View.GONE);
        } else {
            holder.tvIndex.setVisibility(View.VISIBLE);
            holder.tvIndex.setText(contact.getIndex());
        }
        holder.item_line.setVisibility(View.GONE);
        // The line is hidden when the next row starts a new index and shown otherwise, including
        // on the final row; for A, A, B this gives shown, hidden, shown.
        if (position < Datalist.size() - 1 && !Datalist.get(position).getIndex().equals(Datalist.get(position + 1).getIndex())) {
            holder.item_line.setVisibility(View.GONE);
        } else {
            holder.item_line.setVisibility(View.VISIBLE);
        }
        String name = contact.getName();
        holder.tvName.setText(name);
        // The listener is attached only while binding, so one registered after rows are bound
        // reaches those rows only once they are rebound.
        if (mOnItemClickListener != null) {
            holder.rel_item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the bound position, so it
                    // matches the row's current place even if items moved since binding.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, pos, contact);
                }
            });
        }

        if (selectposition == position) {
            holder.rel_item_content.setBackgroundResource(R.color.gray_select);
        } else {
            holder.rel_item_content.setBackgroundResource(R.color.white);
        }
    }

    @Override
    public int getItemCount() {
        return Datalist.size();
    }

    class ContactsViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {

        public TextView tvIndex;
        public TextView tvName;
        public TextView item_line;
        public RelativeLayout rel_item_content;

        public ContactsViewHolder(View itemView) {
            super(itemView);
            rel_item_content = (RelativeLayout) itemView.findViewById(R.id.rel_item_content);
            tvIndex = (TextView) itemView.findViewById(R.id.tv_index);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            item_line = (TextView) itemView.findViewById(R.id.item_line);
        }
    }


    public void setItemSelect(int selectposition) {
        this.selectposition = selectposition;
        notifyDataSetChanged();
    }

    //声明自定义的接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position, FamilyItem item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    //定义一个变量，拿到要操作的条目点击事件
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    //定义并初始化自定义的监听器
    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }
}
