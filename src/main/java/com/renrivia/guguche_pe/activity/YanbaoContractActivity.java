/*
 * Lists contracts fetched page by page from the server in a pull-to-refresh list. onRefresh resets
 * the page number to 1 and onLoadMore advances it, and both call initData with a flag.
 * parseReturnData then clears or appends listData and sends a message to the handler, which ends
 * the loading indicators, redraws the adapter and sets the no-more state. listData is the same
 * list the adapter holds, and currPageNo and totalpage are shared by the request, parse and
 * handler steps. Tapping a row opens a web view for that contract.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.YanbaoContractAdapter;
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

public class YanbaoContractActivity extends BaseActivity implements XRecyclerView.LoadingListener,YanbaoContractAdapter.OnItemClickListener{

    private XRecyclerView recyclerview;
    /**
     * Page last requested: set to 1 on refresh, raised before each load-more, and lowered again
     * when that load fails, so the next load-more asks for the same page.
     */
    private int currPageNo;
    /**
     * Page count from the last successful response; the handler compares it with currPageNo to
     * stop paging.
     */
    private int totalpage;
    /**
     * This list instance is handed to the adapter, so rows change by mutating it and notifying;
     * assigning a new list here would leave the adapter on the old one.
     */
    private List<Map<String,Object>> listData = new ArrayList<>();
    private YanbaoContractAdapter adapter;
    private LinearLayout empty_ll;

    /**
     * The flags tell parseReturnData whether to clear before appending and whether to roll the
     * page number back on failure; UPDATE_VIEW is the handler's only message.
     */
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yanbao_contract);
        initView();
    }

    private void initView(){
        initToolBar("延保合同",true);
        empty_ll = (LinearLayout) findViewById(R.id.empty_ll);
        recyclerview = (XRecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(layoutManager);
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setHasFixedSize(true);
        recyclerview.setLoadingListener(this);
        adapter =  new YanbaoContractAdapter(this,listData);
        recyclerview.setAdapter(adapter);
        adapter.setOnItemClickLitener(this);
        recyclerview.refresh();
    }

    private void initData(final int flag){
        String url = AppConfig.APP_HTTP_CONTRACTLIST;
        // Credentials come from static fields of MyTabFragment, and pageNo is the value of
        // currPageNo at the moment the request is built.
        OkHttpUtils.post().url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pageNo", "" + currPageNo)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        // The flag of the call that made this request is carried into the parse
                        // step.
                        parseReturnData(backdata,flag);
                    }
                }));
    }

    private void parseReturnData(String response,int flag){
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            // message is read before code is checked, so a response without it throws
            // JSONException even when code is 200, and none of that page's rows are added.
            String msg = jsonObject.getString("message");
            if(code==200){
                // A refresh clears the old rows only after a 200, so a failed refresh leaves them
                // on screen.
                if(flag==REFRESHING_FLAG){
                    listData.clear();
                }
                totalpage = jsonObject.getInt("totalpage");
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i=0;i<jsonArray.length();i++){
                    Map<String,Object> map = new HashMap<>();
                    // Every field is read with getString, so one missing field throws. Rows of
                    // this page added before it stay in listData and show when the indicators
                    // end below.
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("productname",jsonObject1.getString("productname"));
                    map.put("productcode",jsonObject1.getString("productcode"));
                    map.put("outTradeOrder",jsonObject1.getString("outTradeOrder"));
                    map.put("creatime",jsonObject1.getString("creatime"));
                    listData.add(map);
                }
                // Indicators, adapter redraw and paging state are updated through the handler
                // rather than here.
                handler.sendEmptyMessage(UPDATE_VIEW);
            }else {
                // On a non-200 code the list stays as it was; both indicators end and a
                // load-more's page number is taken back.
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                recyclerview.refreshComplete();
                recyclerview.loadMoreComplete();
                if(flag==PULL_LOADING_FLAG){
                    currPageNo--;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            recyclerview.refreshComplete();
            recyclerview.loadMoreComplete();
            if(flag==PULL_LOADING_FLAG){
                currPageNo--;
            }
        }
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case UPDATE_VIEW:
                    recyclerview.refreshComplete();
                    recyclerview.loadMoreComplete();

                    if(adapter ==null){
                        adapter = new YanbaoContractAdapter(YanbaoContractActivity.this,listData);
                        recyclerview.setAdapter(adapter);
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                    // With totalpage 3, loading page 3 sets no-more and a refresh back to page 1
                    // clears it. An empty result with totalpage 0 leaves currPageNo at 1, which is
                    // unequal, so no-more stays false.
                    if(currPageNo==totalpage){
                        recyclerview.setNoMore(true);
                    }else{
                        recyclerview.setNoMore(false);
                    }
                    // The empty view is attached only when no rows remain; this step never
                    // detaches it.
                    if(listData.size()==0){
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
        currPageNo++;
        initData(PULL_LOADING_FLAG);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes listData directly, and the cast holds because parseReturnData
        // stores outTradeOrder as a String.
        String outTradeOrder = (String) listData.get(position).get("outTradeOrder");
        Intent goEst = new Intent(YanbaoContractActivity.this, WebviewActivity.class);
        // The order number is appended unchanged to the base contract URL.
        goEst.putExtra("url",AppConfig.APP_HTTP_CONTRACTINFO+outTradeOrder);
        goEst.putExtra("title","合同");
        startActivity(goEst);
    }
}
