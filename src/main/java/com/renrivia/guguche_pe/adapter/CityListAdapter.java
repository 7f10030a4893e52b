/*
 * Feeds a city picker list whose row count is the size of the full city list. With flag 1, the
 * first rows become headers: position 0 shows the located city and, when recent cities exist,
 * position 1 shows them in a nested grid. Every other row shows a city name, with its pinyin
 * initial printed only where the initial changes and a divider only when the next city shares it.
 * Initials are compared only with neighbouring entries, so the list is expected in pinyin order.
 * Clicks on locate and city rows pass through one shared listener, which routes them by view id to
 * MyClickListener.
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
import com.renrivia.guguche_pe.bean.City;
import com.renrivia.guguche_pe.utils.StringUtil;
import com.renrivia.guguche_pe.widget.MyGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 城市adapter
 */
public class CityListAdapter extends BaseAdapter {
    public HashMap<String, Integer> alphaIndexer;
    private Context mContext;
    private List<City> mAllCityList;
    private List<City> mHotCityList;
    private List<Map<String, String>> mRecentCityList;
    private String[] sections;
    private int flag;
    /**
     * Holds the number of view types: with flag 1 it is 3 when recent cities exist (locate,
     * recent, city) and 2 otherwise; flags 2 and 3 give 1; any other flag leaves it 0.
     */
    private int VIEW_TYPE;
    private TextView tvCurrentLocateCity;
    private LinearLayout ll_current_locate_city;
    private ImageView pbLocate;
    /**
     * Stays empty until notifyItemLocateChanged is called; while it is empty the locate row shows
     * a waiting text.
     */
    private String locateCity = "";

    public CityListAdapter(Context context, List<City> allCityList, List<City> hotCityList,
                           List<Map<String, String>> recentCityList, int flag) {
        this.mContext = context;
        this.mAllCityList = allCityList;
        this.mHotCityList = hotCityList;
        this.mRecentCityList = recentCityList;
        this.flag = flag;

        if (flag == 1) {
            if (mRecentCityList.size() > 0) {
                VIEW_TYPE = 3;
            } else {
                VIEW_TYPE = 2;
            }
        } else if (flag == 2 || flag == 3) {
            VIEW_TYPE = 1;
        }

        alphaIndexer = new HashMap<String, Integer>();
        // One slot per city, but only slots where a new initial starts are filled; the others stay
        // null.
        sections = new String[allCityList.size()];
        for (int i = 0; i < mAllCityList.size(); i++) {
            // 当前汉语拼音首字母
            String currentStr = StringUtil.getAlpha(mAllCityList.get(i).getPinyin());
            // 上一个汉语拼音首字母，如果不存在为“ ”
            String previewStr = (i - 1) >= 0 ? StringUtil.getAlpha(mAllCityList.get(i - 1).getPinyin()) : " ";
            // Example: initials A, A, B give alphaIndexer {A=0, B=2} and sections [A, null, B].
            if (!previewStr.equals(currentStr)) {
                String name = StringUtil.getAlpha(mAllCityList.get(i).getPinyin());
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
        // With flag 1, positions below VIEW_TYPE - 1 use their own position as type and the rest
        // share the last type. With recent cities that gives 0 for locate, 1 for recent, and 2
        // from position 2 on. Without them it gives 0 for locate and 1 from position 1 on. Flags 2
        // and 3 give type 2 to every row.
        int type = 0;
        if (flag == 1) {
            if (position < VIEW_TYPE - 1) {
                type = position;
            } else {
                type = VIEW_TYPE - 1;
            }
        } else if (flag == 2 || flag == 3) {
            type = 2;
        }
        return type;
    }

    @Override
    public int getCount() {
        return mAllCityList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAllCityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder viewHolder;

        // Locate and recent rows are inflated anew on every call instead of reusing convertView.
        // The locate row's views are kept in fields, so those fields refer to the instance bound
        // last.
        if (viewType == 0 && flag == 1) {
            convertView = View.inflate(mContext, R.layout.item_location_city, null);
            tvCurrentLocateCity = (TextView) convertView.findViewById(R.id.tv_current_locate_city);
            pbLocate = (ImageView) convertView.findViewById(R.id.pb_loacte);
            ll_current_locate_city = (LinearLayout) convertView.findViewById(R.id.ll_current_locate_city);

            if (locateCity.length() == 0) {
                tvCurrentLocateCity.setText("定位中...");
            } else {
                tvCurrentLocateCity.setText(locateCity);
            }
            ll_current_locate_city.setOnClickListener(mOnClickListener);
            pbLocate.setOnClickListener(mOnClickListener);
            // The tag carries the row position, which mOnClickListener reads back.
            ll_current_locate_city.setTag(Integer.valueOf(position));
            pbLocate.setTag(Integer.valueOf(position));
        } else if (viewType == 1 && mRecentCityList.size() > 0) {
            convertView = View.inflate(mContext, R.layout.item_recent_visit_city, null);
            ((TextView) convertView.findViewById(R.id.tv_recent_visit_city)).setText("最近选择");
            MyGridView gvRecentVisitCity = (MyGridView) convertView.findViewById(R.id.gv_recent_visit_city);
            gvRecentVisitCity.setAdapter(new RecentVisitCityAdapter(mContext, mRecentCityList));
            gvRecentVisitCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Passes the outer row position and the index i of the tapped grid cell.
                    myClickListener.onClickRecentCityItem(adapterView, position, i);
                }
            });
        } else {
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_city_list, null);
                viewHolder.tvAlpha = (TextView) convertView.findViewById(R.id.tv_alpha);
                viewHolder.tvCityName = (TextView) convertView.findViewById(R.id.tv_city_name);
                viewHolder.llMain = (LinearLayout) convertView.findViewById(R.id.ll_main);
                viewHolder.city_ll = (LinearLayout) convertView.findViewById(R.id.city_ll);
                viewHolder.view_line_gray = convertView.findViewById(R.id.view_line_gray);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvCityName.setText(mAllCityList.get(position).getName());
            viewHolder.city_ll.setOnClickListener(mOnClickListener);
            viewHolder.city_ll.setTag(Integer.valueOf(position));
            // 当前汉语拼音首字母
            String currentStr = StringUtil.getAlpha(mAllCityList.get(position).getPinyin());
            // 上一个汉语拼音首字母，如果不存在为“ ”
            String previewStr = (position - 1) >= 0 ? StringUtil.getAlpha(mAllCityList.get(position - 1).getPinyin()) : " ";
            // Example: initials A, A, B show header and divider on row 0, neither on row 1, and
            // only header B on row 2, whose next value is the " " placeholder.
            String nextviewStr = (position + 1) < mAllCityList.size() ? StringUtil.getAlpha(mAllCityList.get(position + 1).getPinyin()) : " ";
            if (!nextviewStr.equals(currentStr)) {
                viewHolder.view_line_gray.setVisibility(View.GONE);
            } else {
                viewHolder.view_line_gray.setVisibility(View.VISIBLE);
            }

            if (!previewStr.equals(currentStr)) {
                viewHolder.tvAlpha.setVisibility(View.VISIBLE);
                viewHolder.tvAlpha.setText(currentStr); //首字母
            } else {
                viewHolder.tvAlpha.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Redraws so the locate row replaces the waiting text with this name; an empty string brings
     * the waiting text back.
     */
    public void notifyItemLocateChanged(String locateCity) {
        this.locateCity = locateCity;
        notifyDataSetChanged();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (myClickListener != null) {
                // Every view wired to this listener gets an Integer position tag in getView, so
                // this cast holds for them.
                int position = (Integer) (view.getTag());
                // The view id chooses the callback; other ids are ignored, and clicks do nothing
                // while no listener is set.
                switch (view.getId()) {
                    case R.id.ll_current_locate_city:
                        myClickListener.onClikLocateCity(CityListAdapter.this, view, position);
                        break;
                    case R.id.pb_loacte:
                        myClickListener.onClikLocateBtn(CityListAdapter.this, view, position);
                        break;
                    case R.id.city_ll:
                        myClickListener.onClikCityItem(CityListAdapter.this, view, position);
                        break;
                }
            }
        }
    };
    private MyClickListener myClickListener;

    public void setOnChildViewClickListener(MyClickListener listener) {
        this.myClickListener = listener;
    }

    public interface MyClickListener {
        void onClikLocateCity(CityListAdapter adapter, View view, int position);

        void onClikLocateBtn(CityListAdapter adapter, View view, int position);

        void onClikCityItem(CityListAdapter adapter, View view, int position);

        void onClickHotCityItem(AdapterView<?> adapterView, int i, int position);

        void onClickRecentCityItem(View view, int position, int i);
    }

    class ViewHolder {
        LinearLayout llMain, city_ll;
        TextView tvAlpha;
        TextView tvCityName;
        View view_line_gray;
    }
}
