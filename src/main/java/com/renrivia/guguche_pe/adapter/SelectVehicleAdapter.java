package com.renrivia.guguche_pe.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.bean.SelectItemBean;

import java.util.List;

/**
 * With a header set, the header occupies adapter position 0 and data item i is shown at adapter
 * position i + 1; without one, at position i. Binding, clicks and selection all use this offset.
 */
public class SelectVehicleAdapter extends RecyclerView.Adapter<SelectVehicleAdapter.ContactsViewHolder> {
    public static final int TYPE_HEADER = 0;  //说明是带有Header的
    /**
     * Only the two values being distinct matters; RecyclerView uses them to keep header and item
     * holders apart.
     */
    public static final int TYPE_NORMAL = 2;  //说明是不带有header和footer的
    private List<SelectItemBean> Datalist;
    private int layoutId;
    /**
     * Holds an adapter position, not a data index; -1 matches no row.
     */
    private int selectposition = -1;
    private View mHeaderView;


    public SelectVehicleAdapter(List<SelectItemBean> contacts, int layoutId) {
        Datalist = contacts;
        this.layoutId = layoutId;
    }

    /**
     * @des: 设置数据
     */
    public void setDate(List<SelectItemBean> Datalist) {
        this.Datalist = Datalist;
        notifyDataSetChanged();
    }

    /**
     * @des 获取/设置Header
     */
    public View getHeaderView() {
        return mHeaderView;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // Inserting at 0 shifts every data row down by one.
        notifyItemInserted(0);
    }

    /**
     * @des 获取Item类型
     */
    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null) return TYPE_NORMAL;
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    /**
     * @des: 创建ViewHolder
     */
    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContactsViewHolder holder;
        // The header holder wraps the supplied view itself instead of inflating a new one.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            //如果是置顶
            holder = new ContactsViewHolder(mHeaderView);
            return holder;
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutId, null);
        holder = new ContactsViewHolder(view);
        return holder;
    }

    /**
     * @des 绑定数据
     */
    @Override
    public void onBindViewHolder(final ContactsViewHolder holder, int position) {
        //这里其实就是通过viewType 来进行判断是否为headerVIew
        if (getItemViewType(position) == TYPE_NORMAL) {
            if (holder instanceof ContactsViewHolder) {
                int index = mHeaderView == null ? position : position - 1;
                final SelectItemBean contact = Datalist.get(index);
                // The first data item always shows its index; otherwise Datalist.get(index - 1) is
                // the previous item.
                if (index != 0 && Datalist.get(index - 1).getIndex().equals(contact.getIndex())) {
                    holder.tvIndex.setVisibility(View.GONE);
                } else {
                    holder.tvIndex.setVisibility(View.VISIBLE);
                    holder.tvIndex.setText(contact.getIndex());
                }
                // Datalist.get(index + 1) is the next item; the line hides before an index change and
                // shows on the last item.
                if (index + 1 < Datalist.size() && !contact.getIndex().equals(Datalist.get(index + 1).getIndex())) {
                    holder.item_line.setVisibility(View.GONE);
                } else {
                    holder.item_line.setVisibility(View.VISIBLE);
                }
                String name = contact.getName();
                holder.tvName.setText(name);

                if (selectposition == position) {
                    holder.rel_item_content.setBackgroundResource(R.color.gray_select);
                } else {
                    holder.rel_item_content.setBackgroundResource(R.color.white);
                }


                if (mOnItemClickListener != null) {
                    holder.rel_item_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int pos = holder.getLayoutPosition();
                            // Under a header, subtracting 1 turns the layout position back into a
                            // Datalist index for the listener.
                            mOnItemClickListener.onItemClick(holder.itemView, mHeaderView == null ? pos : pos - 1, contact);
                        }
                    });
                }

            }
        } else if (getItemViewType(position) == TYPE_HEADER) {
            // The header view is supplied ready-made, so it has nothing to bind.
            return;
        }
    }


    public void setItemSelect(int selectposition) {
        // Under a header, adds 1 to turn a data index into an adapter position; passing -1 yields
        // 0, the header, which is never highlighted because header binding returns early.
        this.selectposition = mHeaderView == null ? selectposition : selectposition + 1;
        notifyDataSetChanged();
    }

    //声明自定义的接口
    public interface OnItemClickListener {
        void onItemClick(View view, int position, SelectItemBean item);
    }

    /**
     * @des 长按控件
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    //定义一个变量，拿到要操作的条目点击事件
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    /**
     * @des 定义并初始化自定义的监听器
     */
    public void setOnItemClickLitener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }

    /**
     * @des getItemCount获取Item数量
     */
    @Override
    public int getItemCount() {
        //如果mHeaderView是null的话，那么就没有置顶的VIew
        return mHeaderView == null ? Datalist.size() : Datalist.size() + 1;
    }

    /**
     * @des viewHder 获取顶部图标 其他item 控件
     */
    class ContactsViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {

        public TextView tvIndex;
        public TextView tvName;
        public TextView item_line;
        public RelativeLayout rel_item_content;

        public ContactsViewHolder(View itemView) {
            super(itemView);
            //不是mHeaderView时，找到对应的控件
            if (itemView != mHeaderView) {
                rel_item_content = (RelativeLayout) itemView.findViewById(R.id.rel_item_content);
                tvIndex = (TextView) itemView.findViewById(R.id.tv_index);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                item_line = (TextView) itemView.findViewById(R.id.item_line);

            }
        }
    }
}
