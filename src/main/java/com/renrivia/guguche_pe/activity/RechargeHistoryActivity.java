/*
 * Shows the user's transaction records as a paged list, with the current balance in a header row.
 * Pull-to-refresh sets `currPageNo` to 1 and requests with `REFRESHING_FLAG`, which clears the
 * list. Load-more advances the page and requests with `PULL_LOADING_FLAG`, which appends.
 * `parseReturnData` fills `listData` and signals `handler`, which stops both loading indicators,
 * refreshes the adapter and turns off load-more on the last page. If a request fails, it undoes
 * the page advance made by load-more.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.RechargeHistoryAdapter;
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

/*************************************
 * Description: 交易记录
 ************************************
 */

public class RechargeHistoryActivity extends BaseActivity implements
        XRecyclerView.LoadingListener, RechargeHistoryAdapter.OnItemClickListener {

    /**
     * Holds the header with `integral_tv` above the record rows and reports refresh and load-more
     * through this activity.
     */
    private XRecyclerView recyclerview;
    //更新UI
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    /**
     * The only message `handler` handles; it is sent after a successful page parse.
     */
    private final int UPDATE_VIEW = 102;

    //适配器
    private RechargeHistoryAdapter adapter;
    //列表数据源
    private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    //分页类型参数
    private int currPageNo, totalpage;

    /**
     * Shown as the list's empty view once a load leaves `listData` with no rows.
     */
    private LinearLayout empty_ll;
    //当前账户剩余积分
    private TextView integral_tv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //更新剩余积分
        integral_tv.setText(MyTabFragment.GuGuBiNum + "");
    }

    /**
     * The header is inflated against the content view only to get layout params (`attachToRoot`
     * false), and then added to the list.
     */
    private void initView() {
        initToolBar("交易记录", true);
        empty_ll = (LinearLayout) findViewById(R.id.empty_ll);
        recyclerview = (XRecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(linearLayoutManager);
        View view = LayoutInflater.from(this).inflate(
                R.layout.recharge_history_head,
                (ViewGroup) findViewById(android.R.id.content),
                false);
        integral_tv = (TextView) view.findViewById(R.id.integral_tv);
        recyclerview.addHeaderView(view);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setHasFixedSize(true);
        recyclerview.setLoadingListener(this);
        adapter = new RechargeHistoryAdapter(this, listData);
        recyclerview.setAdapter(adapter);
        adapter.setOnItemClickLitener(this);
        // This is the only call in `onCreate` that can start loading; no request is made directly.
        recyclerview.refresh();
    }

    /**
     * Sends `currPageNo` as it stands, so callers must set the page first; `flag` is passed
     * through to the parser to pick clear or append.
     */
    private void initData(final int flag) {
        String url = AppConfig.APP_HTTP_RECORDSLIST;
        OkHttpUtils
                .post()
                .url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pageNo", currPageNo + "")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String response) {
                        parseReturnData(response, flag);
                    }
                }));
    }

    private void parseReturnData(String response, int flag) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            if (code == 200) {
                if (flag == REFRESHING_FLAG) {
                    // Only a refresh clears the rows, so load-more pages stack below earlier ones.
                    listData.clear();
                }
                // The total page count is stored for the last-page check in `handler`.
                totalpage = jsonObject.getInt("totalpage");
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("balance", jsonObject1.getString("balance"));
                    map.put("createtime", jsonObject1.getString("createtime"));
                    map.put("credits", jsonObject1.getString("credits"));
                    map.put("id", jsonObject1.getString("id"));
                    map.put("item", jsonObject1.getString("item"));
                    map.put("source", jsonObject1.getString("source"));
                    map.put("uid", jsonObject1.getString("uid"));
                    // `usetype` and `status` are stored as ints; every other field is stored as a
                    // string.
                    map.put("usetype", jsonObject1.getInt("usetype"));
                    map.put("status", jsonObject1.getInt("status"));
                    listData.add(map);
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                // Both indicators are stopped here because `handler` only runs after a success.
                recyclerview.refreshComplete();
                recyclerview.loadMoreComplete();
                if (flag == PULL_LOADING_FLAG) {
                    // Undoes the advance from `onLoadMore`; for example, page 2 shown, load-more
                    // asks for 3, failure sets it back to 2, so the next load-more asks for 3
                    // again.
                    currPageNo = currPageNo - 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            recyclerview.refreshComplete();
            recyclerview.loadMoreComplete();
            if (flag == PULL_LOADING_FLAG) {
                currPageNo = currPageNo - 1;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Always restarts from page 1.
        currPageNo = 1;
        initData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        // Advances before the request; a failed reply rolls this back in `parseReturnData`.
        currPageNo = currPageNo + 1;
        initData(PULL_LOADING_FLAG);
    }

    @Override
    public void onItemClick(View view, int position) {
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
                        adapter = new RechargeHistoryAdapter(RechargeHistoryActivity.this, listData);
                        recyclerview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Exact equality: with `totalpage` 3, load-more is turned off only after page
                    // 3 has been loaded.
                    if (currPageNo == totalpage) {
                        recyclerview.setNoMore(true);
                    } else {
                        recyclerview.setNoMore(false);
                    }
                    // Checked after every successful load, so a refresh that returns no records
                    // shows `empty_ll`.
                    if (listData.size() == 0) {
                        recyclerview.setEmptyView(empty_ll);
                    }
                    break;
            }
        }
    };
}
