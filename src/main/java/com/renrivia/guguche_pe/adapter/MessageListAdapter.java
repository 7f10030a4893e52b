/*
 * Lists messages with an edit mode in which each row shows a checkbox and a tap on the row toggles
 * it. Selected rows live in the static messageSelectedIds map from row position to message id,
 * shared by every instance and readable by other code. The positions map records each manual
 * toggle, so a select-all refresh does not re-check a row the user cleared. setDelete switches
 * edit mode, setSelectteAll selects all or nothing, and both rebind every row.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {

    private Context context;
    private List<HashMap<String, Object>> listData;
    /**
     * Static, so one map serves every MessageListAdapter instance; keys are row positions and
     * values are the id strings read from the rows.
     */
    public static Map<Integer, String> messageSelectedIds = new HashMap<>();
    /**
     * When true, checkboxes are shown and a row tap toggles the row's selection.
     */
    private boolean deleteFlag = false;
    /**
     * Set by setSelectteAll and reset to false whenever a row is bound outside edit mode.
     */
    private boolean selectedAll = false;

    public MessageListAdapter(Context context, List<HashMap<String, Object>> listData) {
        this.context = context;
        this.listData = listData;
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Manual toggles by position, true for checked and false for cleared; only a false entry is
     * acted on, to keep a cleared row out of select-all.
     */
    private Map<Integer, Boolean> positions = new HashMap<>();

    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout lin_content;
        public TextView tv_create_time;
        public LinearLayout lin_bottom;
        public TextView tv_msg_content;
        public CheckBox checkbox_btn;

        public ViewHolder(View itemView) {
            super(itemView);
            lin_content = (LinearLayout) itemView.findViewById(R.id.lin_content);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            lin_bottom = (LinearLayout) itemView.findViewById(R.id.lin_bottom);
            tv_msg_content = (TextView) itemView.findViewById(R.id.tv_msg_content);
            checkbox_btn = (CheckBox) itemView.findViewById(R.id.checkbox_btn);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_tool_item,
                parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The checkbox is set from messageSelectedIds on every bind, because a recycled holder
        // still carries the previous row's check state.
        if (deleteFlag) {
            holder.checkbox_btn.setVisibility(View.VISIBLE);
            if (selectedAll) {
                // Select-all adds a row to messageSelectedIds when that row is bound. Rows loaded
                // before select-all were all added by setSelectteAll.
                messageSelectedIds.put(position, (String) listData.get(position).get("id"));
                // Example: after select-all the user clears row 2, so positions holds 2 → false
                // and this rebind removes 2 right after re-adding it.
                if (positions.containsKey(position)) {
                    if (!positions.get(position)) {
                        messageSelectedIds.remove(position);
                    }
                }
            }
            if (messageSelectedIds.containsKey(position)) {
                holder.checkbox_btn.setChecked(true);
            } else {
                holder.checkbox_btn.setChecked(false);
            }

        } else {
            // Outside edit mode the row is unchecked and hidden, and selectedAll is reset so a
            // later setDelete(true) does not start with everything selected.
            holder.checkbox_btn.setChecked(false);
            selectedAll = false;
            holder.checkbox_btn.setVisibility(View.GONE);
        }

        Map<String, Object> map_pos = listData.get(position);
        String msgContent = (String) map_pos.get("content");
        String createtime = (String) map_pos.get("createtime");
        // content and createtime must be Strings, and msgSource must be present with integer text,
        // or the bind throws.
        int msgSource =Integer.parseInt( map_pos.get("msgSource").toString());
        holder.tv_msg_content.setText(msgContent);
        holder.tv_create_time.setText(createtime);

        holder.lin_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the tap flips the checkbox and records the change in both maps; the
                // listener below runs in either mode and receives lin_bottom rather than the whole
                // row.
                if (deleteFlag) {
                    if (holder.checkbox_btn.isChecked()) {
                        holder.checkbox_btn.setChecked(false);
                        messageSelectedIds.remove(position);

                        positions.put(position, false);
                    } else {
                        holder.checkbox_btn.setChecked(true);
                        messageSelectedIds.put(position, (String) listData.get(position).get("id"));
                        positions.put(position, true);
                    }
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(holder.lin_bottom, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return listData.size();
    }

    /*
    description:设置全选
    */

    public void setSelectteAll(boolean selectall) {
        // Both maps are emptied before the refresh, so the new selection comes from selectedAll
        // alone. Passing false selects nothing; true selects every loaded message.
        messageSelectedIds.clear();
        positions.clear();
        this.selectedAll = selectall;
        // Example: with three loaded messages and true, keys 0, 1 and 2 map to those messages'
        // ids.
        for (int i = 0; selectall && i < listData.size(); i++) {
            messageSelectedIds.put(i, (String) listData.get(i).get("id"));
        }
        notifyDataSetChanged();

    }
    /*
    description:设置编辑状态
    */

    public void setDelete(boolean deleteFlag) {

        // Leaving edit mode drops every selection, while entering it keeps whatever the maps
        // already hold.
        this.deleteFlag = deleteFlag;

        if(!this.deleteFlag){//点编辑后需要清空  已选择的列表

            messageSelectedIds.clear();
            positions.clear();
        }
        notifyDataSetChanged();
    }
    /**
     * RecyclerView的Item的点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickLitener(OnItemClickListener
                                              mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener mOnItemLongClickListener) {
        this.mOnItemLongClickListener = mOnItemLongClickListener;
    }

    /**
     * RecyclerView的Item的长点击事件
     */
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
