/*
 * Shows a paged list of prize records fetched from the server, with pull-to-refresh and load-more
 * on an XRecyclerView. onRefresh resets the page to 1 and onLoadMore advances it. initData then
 * posts the stored phone number, signed password, terminal key and page number. Each string reply
 * goes to parseReturnData, which adds every record to listData as a map of five string fields. On
 * success it sends UPDATE_VIEW to the handler, which ends both indicators, redraws the list and
 * sets the no-more state from the page count.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.PrizeHistoryAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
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

public class PrizeHistoryActivity extends BaseActivity implements XRecyclerView.LoadingListener {


    private XRecyclerView recyclerview;
    /**
     * Page last requested: set to 1 on refresh, raised before each load-more, and lowered again if
     * that load's reply is an error or cannot be parsed.
     */
    private int currPageNo;
    /**
     * The adapter holds this same list, so rows change by mutating it and notifying the adapter,
     * never by replacing the field.
     */
    private List<Map<String, Object>> listData = new ArrayList<>();
    private LinearLayout empty_ll;
    private PrizeHistoryAdapter adapter;
    /**
     * Page count from the last successful reply, compared with currPageNo to decide whether
     * load-more stays enabled.
     */
    private int totalpage;

    /**
     * The two flags tell parseReturnData whether to clear the list (refresh) or to append and roll
     * back the page on failure (load-more); UPDATE_VIEW is the handler's only message.
     */
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_history);
        initView();
    }

    private void initView() {
        initToolBar("中奖记录", true);
        //LinearLayout
        empty_ll = (LinearLayout) findViewById(R.id.empty_ll);
        /**
         * RecyclerView
         */
        recyclerview = (XRecyclerView) findViewById(R.id.recyclerview);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(linearLayoutManager);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        //如果可以确定每个item的高度是固定的，设置这个选项可以提高性能
        recyclerview.setHasFixedSize(true);

        //设置 加载更多
        recyclerview.setLoadingListener(this);
        //Adapter
        adapter = new PrizeHistoryAdapter(this, listData);
        recyclerview.setAdapter(adapter);

        recyclerview.refresh();    //下拉刷新
    }


    /**
     * flag is passed unchanged to parseReturnData, so the request itself is the same for refresh
     * and load-more apart from the page number.
     */
    private void initData(final int flag) {
        String url = AppConfig.APP_HTTP_PRIZELOGLIST;
        /**
         * 参数 cellphone  手机号
         * pwd 签名
         * customcode  终端标识
         * pageNo   页码
         */
        OkHttpUtils.post()
                .url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pageNo", currPageNo + "")
                .build()
                .execute(new OkhttpStringCallback(PrizeHistoryActivity.this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseReturnData(backdata, flag);
                    }
                }));
    }

    /**
     * 解析返回的数据
     *
     * @param response
     * @param flag
     */
    private void parseReturnData(String response, int flag) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt and getString throw JSONException when a key is missing, which sends control
            // to the catch block instead of the toast branch.
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            if (code == 200) {
                if (flag == REFRESHING_FLAG) {
                    // Only a refresh clears old rows, so page 1 replaces the list while later
                    // pages append to it.
                    listData.clear();
                }

                // totalpage and result are read with strict getters and abort parsing when absent,
                // while each record's fields use optString and fall back to a default instead of
                // failing.
                totalpage = jsonObject.getInt("totalpage");
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("memberid", jsonObject1.optString("memberid"));
                    map.put("prizecomment", jsonObject1.optString("prizecomment"));
                    map.put("prizename", jsonObject1.optString("prizename"));
                    map.put("type", jsonObject1.optString("type"));
                    map.put("createtime", jsonObject1.optString("createtime"));
                    listData.add(map);
                }
                // The view update runs in the handler rather than inline.
                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {
                // On any code other than 200 the server message is shown and the list is left as
                // it is; both indicators end and a load-more's page number is taken back.
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                recyclerview.refreshComplete();
                recyclerview.loadMoreComplete();
                if (flag == PULL_LOADING_FLAG) {
                    currPageNo--;
                }
            }
        } catch (JSONException e) {
            // A reply that cannot be parsed is handled like a server error, but without showing a
            // message.
            e.printStackTrace();
            recyclerview.refreshComplete();
            recyclerview.loadMoreComplete();
            if (flag == PULL_LOADING_FLAG) {
                currPageNo--;
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    recyclerview.refreshComplete();
                    recyclerview.loadMoreComplete();
                    if (adapter == null) {
                        adapter = new PrizeHistoryAdapter(PrizeHistoryActivity.this, listData);
                        recyclerview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    // Example: with totalpage 3, the second load-more brings currPageNo to 3, so
                    // load-more is switched off; a refresh resets currPageNo to 1 and switches it
                    // back on.
                    if (currPageNo == totalpage) {
                        recyclerview.setNoMore(true);
                    } else {
                        recyclerview.setNoMore(false);
                    }

                    // The empty view is attached only when no rows remain after an update.
                    if (listData.size() == 0) {
                        recyclerview.setEmptyView(empty_ll);
                    }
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
        // Incremented before the request so initData sends the next page number.
        currPageNo++;
        initData(PULL_LOADING_FLAG);
    }
}
