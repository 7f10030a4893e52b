/*
 * Shows insurance companies in the order of the given list, which has to be grouped by letter for
 * the headers to line up. The constructor walks the list once and records in alphaIndexer where
 * each run of the same StringUtil.getAlpha letter begins. getView compares each row's letter with
 * its neighbours: it shows a header above the first row of a run and a divider under each row
 * except the last of a run. Clicks on a row's layout go through the shared mOnClickListener, which
 * reads the position stored in the layout's tag and forwards it to the listener set by
 * setOnChildViewClickListener.
 */
package com.renrivia.guguche_pe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.bean.InsuranceCompany;
import com.renrivia.guguche_pe.utils.StringUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 保险公司列表: the companies, sorted by first letter, each letter group opened by a letter header.
 */
public class InsuranceCompanyListAdapter extends BaseAdapter {
    /**
     * Maps each letter to the position of its first company, for the letter bar.
     */
    public HashMap<String, Integer> alphaIndexer;
    private Context mContext;
    private List<InsuranceCompany> mList;

    public InsuranceCompanyListAdapter(Context context, List<InsuranceCompany> list) {
        this.mContext = context;
        this.mList = list;
        alphaIndexer = new HashMap<String, Integer>();
        // For letters A, A, B, C, C the loop stores A→0, B→2, C→3, and position 0 is compared with
        // a single space sentinel. If one letter appeared in two separate runs, put would replace
        // the earlier start with the later one.
        for (int i = 0; i < mList.size(); i++) {
            String currentStr = getAlpha(i);
            String previewStr = (i - 1) >= 0 ? getAlpha(i - 1) : " ";
            if (!previewStr.equals(currentStr)) {
                alphaIndexer.put(currentStr, i);
            }
        }
    }

    /**
     * Gives the letter key used both for grouping and for the header text, taken from the
     * company's first letter.
     */
    private String getAlpha(int position) {
        return StringUtil.getAlpha(mList.get(position).getFirstLetter());
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_city_list, null);
            viewHolder.tvAlpha = (TextView) convertView.findViewById(R.id.tv_alpha);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_city_name);
            viewHolder.item_ll = (LinearLayout) convertView.findViewById(R.id.city_ll);
            viewHolder.view_line_gray = convertView.findViewById(R.id.view_line_gray);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvName.setText(mList.get(position).getName());
        // One listener instance serves every row, so the row is identified only by the Integer tag
        // set next; that tag is refreshed on every bind because layouts are recycled across
        // positions.
        viewHolder.item_ll.setOnClickListener(mOnClickListener);
        viewHolder.item_ll.setTag(Integer.valueOf(position));
        String currentStr = getAlpha(position);
        String previewStr = (position - 1) >= 0 ? getAlpha(position - 1) : " ";
        // The last row is compared with a space, so it never shows a divider.
        String nextviewStr = (position + 1) < mList.size() ? getAlpha(position + 1) : " ";
        // The divider shows only between companies of the same letter.
        viewHolder.view_line_gray.setVisibility(nextviewStr.equals(currentStr) ? View.VISIBLE : View.GONE);
        // The header shows only on the first row of each letter run, e.g. rows 0 and 2 in A, A, B.
        if (!previewStr.equals(currentStr)) {
            viewHolder.tvAlpha.setVisibility(View.VISIBLE);
            viewHolder.tvAlpha.setText(currentStr);
        } else {
            viewHolder.tvAlpha.setVisibility(View.GONE);
        }
        return convertView;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (myClickListener != null) {
                // The tag was stored as an Integer in getView, so the cast unboxes the row
                // position; nothing is called while no listener is set.
                myClickListener.onClikItem(InsuranceCompanyListAdapter.this, view, (Integer) view.getTag());
            }
        }
    };

    /**
     * Null until setOnChildViewClickListener is called, so clicks before then are ignored.
     */
    private MyClickListener myClickListener;

    public void setOnChildViewClickListener(MyClickListener listener) {
        this.myClickListener = listener;
    }

    public interface MyClickListener {
        void onClikItem(InsuranceCompanyListAdapter adapter, View view, int position);
    }

    class ViewHolder {
        TextView tvAlpha;
        TextView tvName;
        LinearLayout item_ll;
        View view_line_gray;
    }
}
