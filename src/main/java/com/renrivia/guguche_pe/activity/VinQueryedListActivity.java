/*
 * Lists VINs already recognised by the user, one page at a time, in an XRecyclerView, posting the
 * page number, a fixed ispayed filter and stored credentials to the VIN log list endpoint. Refresh
 * resets to page 1 and replaces the rows; load-more appends the next page. parseData turns each
 * reply into maps in listData, which the adapter shares, then messages the handler to end the
 * loading states and redraw. Tapping a row posts a "selected_vin_code" IntentAction carrying that
 * VIN over the bus and closes the screen.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.VinQueryHistoryAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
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

public class VinQueryedListActivity extends BaseActivity implements  XRecyclerView.LoadingListener ,VinQueryHistoryAdapter.OnItemClickListener{

    /**
     * 1-based page index sent as pageNo; onRefresh resets it to 1.
     */
    private int currPageNo = 1;
    /**
     * Page count from the last successful reply; the handler compares currPageNo with it to decide
     * whether load-more stays enabled.
     */
    private int totalpage = 1;
    private LinearLayout empty_ll;
    /**
     * REFRESHING_FLAG and PULL_LOADING_FLAG travel through getHistoryData to parseData to choose
     * between replacing and appending rows; UPDATE_VIEW is the handler's message code.
     */
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;
    /**
     * The same list object is given to the adapter, so rows added or cleared here appear after
     * notifyDataSetChanged.
     */
    List<Map<String, Object>> listData = new ArrayList<>();
    private Context context;
    /**
     * Fixed filter value sent as ispayed with every list request.
     */
    String ispayed = "2";
    private VinQueryHistoryAdapter adapter;
    private XRecyclerView recyclerView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vinqueryed_list);
        context = this;
        initView();
        getHistoryData(REFRESHING_FLAG);
    }

    private void initView() {
        initToolBar("已识别车架号" , true);
        empty_ll = (LinearLayout) findViewById(R.id.empty_ll);
        recyclerView = (XRecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        adapter = new VinQueryHistoryAdapter(context, listData);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickLitener(this);
        recyclerView.refresh();
    }
    @Override
    public void onRefresh() {
        currPageNo = 1;
        getHistoryData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        // The page number advances before the request, so the reply is appended as that page;
        // parseData takes it back when the page does not come.
        ++currPageNo;
        getHistoryData(PULL_LOADING_FLAG);
    }
    /**
     * 获取数据
     */
    public void getHistoryData(final int flag) {
        // Sends currPageNo as it stands at call time, so callers set the page first; flag is only
        // carried through to parseData.
        OkHttpUtils.post().url(AppConfig.APP_HTTP_VINLOGLIST)
                .addParams("ispayed", ispayed)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode",MyTabFragment.customkey)
                .addParams("cellphone",MyTabFragment.cellphone)
                .addParams("pageNo", currPageNo+"")
                .build()
                .execute(new OkhttpStringCallback(context, new CallBack() {
                    @Override
                    public void backString(String back) {
                        parseData(back, flag);
                    }
                }));
    }
    public void parseData(String data, int flag) {
        try {
            JSONObject result = new JSONObject(data);
            int code = result.optInt("code");
            if (code == 200) {
                // The list is cleared only on a refresh that returned 200, so a failed refresh
                // leaves the previous rows in place.
                if (flag == REFRESHING_FLAG)
                    listData.clear();
                // getInt, getJSONArray and getString throw when a field is missing; the catch
                // below stops both spinners, and rows already added from earlier items stay in
                // listData.
                totalpage = result.getInt("totalpage");
                JSONArray jsonArray = result.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("createtime", jsonObject1.getString("createtime"));
                    map.put("id", jsonObject1.getString("id"));
                    map.put("ispayed", jsonObject1.getString("ispayed"));
                    map.put("lastVehiclekey", jsonObject1.getString("lastVehiclekey"));
                    map.put("memberid", jsonObject1.getString("memberid"));
                    map.put("saledesc", jsonObject1.getString("saledesc"));
                    map.put("usetype", jsonObject1.getString("usetype"));
                    map.put("vehiclekey", jsonObject1.getString("vehiclekey"));
                    map.put("vincode", jsonObject1.getString("vincode"));
                    listData.add(map);
                }
                // Redrawing is left to the handler, which also ends the refresh and load-more
                // states.
                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {
                // On a non-200 code the server's message is shown and both loading indicators are
                // stopped.
                Toast.makeText(context, result.getString("message"), Toast.LENGTH_SHORT).show();
                recyclerView.refreshComplete();
                recyclerView.loadMoreComplete();
                // Undoes the step taken in onLoadMore, e.g. a failed page 2 leaves currPageNo at 1
                // so the next load-more asks for page 2 again.
                if (flag == PULL_LOADING_FLAG)
                    --currPageNo;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            recyclerView.refreshComplete();
            recyclerView.loadMoreComplete();
            if (flag == PULL_LOADING_FLAG)
                --currPageNo;
        }
    }

    /**
     * Built without a looper argument while the activity is constructed, so its messages are
     * handled on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    recyclerView.refreshComplete();
                    recyclerView.loadMoreComplete();
                    // With totalpage 3, pages 1 and 2 keep load-more on and reaching page 3 turns
                    // it off.
                    if (currPageNo == totalpage) {
                        recyclerView.setNoMore(true);
                    } else {
                        recyclerView.setNoMore(false);
                    }
                    // initView already sets the adapter, so this normally takes the
                    // notifyDataSetChanged branch.
                    if (adapter == null) {
                        adapter = new VinQueryHistoryAdapter(context, listData);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // The empty view is set only when a successful reply leaves the list with no
                    // rows.
                    if (listData.size() == 0) {
                        recyclerView.setEmptyView(empty_ll);
                    }
                    break;
            }
        }
    };

    /**
     * position indexes listData directly; the VIN is wrapped as {"vincode": ...} JSON and posted
     * before finish so a registered subscriber receives it.
     */
    public void onItemClick(View view, int position) {
        try {
            Map<String, Object> item = listData.get(position);
            IntentAction action = new IntentAction();
            action.setCallfrom("selected_vin_code");
            JSONObject backdata = new JSONObject();
            backdata.put("vincode",item.get("vincode").toString());
            action.setCallParameter(backdata.toString());
            BusProvider.getInstance().post(action);
            finish();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
}
