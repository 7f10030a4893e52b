/*
 * Paged list fragment that shows gift-package entries for one tab, chosen by setDataSource, in a
 * pull-to-refresh XRecyclerView. A refresh resets to page 1 and a load-more advances the page.
 * Both post to the prize-list endpoint with the saved credentials, and parseReturnData adds the
 * parsed rows to listData, clearing it first on a refresh, before signalling handler to update the
 * view. The adapter shares listData, so the handler only needs notifyDataSetChanged. Tapping an
 * entry opens a query screen chosen by its prizetype.
 */
package com.renrivia.guguche_pe.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.activity.MaintenanceQueryActivity;
import com.renrivia.guguche_pe.activity.ValuationQueryActivity;
import com.renrivia.guguche_pe.activity.VinQueryActivity;
import com.renrivia.guguche_pe.adapter.GiftPeckAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.widget.recyclerview.XRecyclerView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftPeckFragment extends BaseFragment implements XRecyclerView.LoadingListener, GiftPeckAdapter.OnItemClickListener {
    private View rootView;
    private LinearLayout empty_ll;
    private XRecyclerView recyclerview;
    private GiftPeckAdapter adapter;
    /**
     * Shared by reference with the adapter; each row is a map holding the prizename, endtime and
     * prizetype strings.
     */
    private List<Map<String, Object>> listData = new ArrayList<>();

    /**
     * Sent as funcId and passed to the adapter, so setDataSource has to be called before
     * onCreateView builds the adapter.
     */
    private int viewPaygerPosition; //决定显示数据的位置
    private int currPageNo;
    /**
     * Taken from each successful response and compared with currPageNo to decide whether more
     * pages exist.
     */
    private int totalpage;

    public void setDataSource(int viewPaygerPosition) {
        this.viewPaygerPosition = viewPaygerPosition;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gift_peck, container, false);

        initView();
        return rootView;
    }

    private void initView() {
        empty_ll = (LinearLayout) rootView.findViewById(R.id.empty_ll);
        recyclerview = (XRecyclerView) rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(linearLayoutManager);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setHasFixedSize(true); //highly recommended,if you know each item have same height
        recyclerview.setLoadingListener(this);

        adapter = new GiftPeckAdapter(getActivity(), listData, viewPaygerPosition);
        recyclerview.setAdapter(adapter);

        adapter.setOnItemClickLitener(this);

        recyclerview.refresh(); //进入首先刷新下
    }

    private void initData(final int flag) {
        String url = AppConfig.APP_HTTP_PRIZELIST;
        OkHttpUtils.post().url(url).addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("funcId", viewPaygerPosition + 1 + "")
                .addParams("pageNo", currPageNo + "")
                .build().execute(new OkhttpStringCallback(getActivity(), new CallBack() {
            @Override
            public void backString(String backdata) {
                // flag is passed through so the parser knows whether to replace the rows or append
                // to them.
                parseReturnData(backdata, flag);
            }
        }));
    }

    /**
     * 解析返回数据
     *
     * @param response
     */
    private void parseReturnData(String response, int flag) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            if (code == 200) {

                // A refresh replaces the list; a load-more keeps the existing rows and appends the
                // new page after them.
                if (flag==REFRESHING_FLAG) { //刷新时清除原数据
                    listData.clear();
                }
                totalpage = jsonObject.getInt("totalpage");
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                    // getString throws if a key is missing, so one bad row ends the loop with the
                    // earlier rows already added and no UPDATE_VIEW sent.
                    map.put("prizename", jsonObject1.getString("prizename"));
                    map.put("endtime", jsonObject1.getString("endtime"));
                    map.put("prizetype", jsonObject1.getString("prizetype"));
                    listData.add(map);
                }

                // View work is posted to handler, bound to the looper of the thread that created
                // the fragment, rather than done in the callback.
                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    // Both are ended because the same message serves a refresh and a load-more.
                    recyclerview.refreshComplete();
                    recyclerview.loadMoreComplete();

                    if (adapter == null) {
                        adapter = new GiftPeckAdapter(getActivity(), listData, viewPaygerPosition);
                        recyclerview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    //设置是否是最后一页
                    if (currPageNo == totalpage){
                            recyclerview.setNoMore(true);
                    }else {
                        recyclerview.setNoMore(false);
                    }

                    // The empty view is set only when the list has no rows after an update.
                    if (listData.size() == 0) { // 没有数据时
                        recyclerview.setEmptyView(empty_ll);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRefresh() {
        currPageNo = 1;
        initData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        // The page number is raised before the request, so the next response parsed belongs to the
        // new page.
        currPageNo++;
        initData(PULL_LOADING_FLAG);
    }

    @Override
    public void onItemClick(View view, int position) {
        String prizetype = (String) listData.get(position).get("prizetype");

        Intent intent = null;
        // prizetype "1" opens VinQueryActivity, "2" MaintenanceQueryActivity and "3"
        // ValuationQueryActivity, each with from set to "MHomeTabFragment"; any other value leaves
        // intent null and nothing starts.
        if (prizetype.equals("1")) {
            intent = new Intent(getActivity(), VinQueryActivity.class);
            intent.putExtra("from", "MHomeTabFragment");
        } else if (prizetype.equals("2")) {
            intent = new Intent(getActivity(), MaintenanceQueryActivity.class);
            intent.putExtra("from", "MHomeTabFragment");
        } else if (prizetype.equals("3")) {
            intent = new Intent(getActivity(), ValuationQueryActivity.class);
            intent.putExtra("from", "MHomeTabFragment");
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
