/*
 * Shows a server-side list of records page by page in an XRecyclerView, with pull-to-refresh,
 * load-more and a multi-select delete mode. Refresh and load-more callbacks set currPageNo and
 * call initData, which posts the request with the credentials held in MyTabFragment's static
 * fields; the reply goes to parseReturnData, which fills listData (the list the adapter also
 * holds) and then posts UPDATE_VIEW so the handler updates the views. Delete mode is driven by the
 * edit_ll label and the adapter's static selectedIds map. A successful delete sets the delete flag
 * and reloads page 1, so the handler leaves delete mode instead of just refreshing.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.BreakRulesQueryHistoryAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.widget.recyclerview.XRecyclerView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakRulesQueryHistoryActivity extends BaseActivity implements BreakRulesQueryHistoryAdapter.OnItemClickListener, XRecyclerView.LoadingListener  {
    private RelativeLayout   backup_btn_ll;
    private ImageView back_up_bg;
    private TextView edit_tv01;
    private LinearLayout edit_ll;
    private TextView edit_tv02;
    private LinearLayout confirm_delete_btn;

    private LinearLayout empty_ll;

    private XRecyclerView recyclerView;
    private List<Map<String, Object>> listData = new ArrayList<>();
    private BreakRulesQueryHistoryAdapter adapter;

    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;


    /**
     * True while delete mode is on; onItemClick opens the detail page only when it is false.
     */
    private boolean deleteItemFlag = false;

    /**
     * 1-based page last requested; the handler compares it with totalpage to decide whether
     * load-more may continue.
     */
    private int currPageNo;
    private int totalpage;
    /**
     * True only for the reload that follows a successful delete, so that the handler resets the
     * delete controls instead of ending the indicators and refreshing the adapter.
     */
    private boolean delete = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_rules_query_history);
        initView();
    }

    private void initView() {
        backup_btn_ll =  (RelativeLayout)findViewById(R.id.backup_btn_ll);
        back_up_bg =  (ImageView)findViewById(R.id.back_up_bg);
        edit_tv01 =  (TextView) findViewById(R.id.edit_tv01);
        edit_ll =  (LinearLayout) findViewById(R.id.edit_ll);
        edit_tv02 =  (TextView) findViewById(R.id.edit_tv02);
        confirm_delete_btn =  (LinearLayout) findViewById(R.id.confirm_delete_btn);
        empty_ll = (LinearLayout) findViewById(R.id.empty_ll);

        recyclerView = (XRecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // This activity is the loading listener, so the list's refresh and load-more gestures
        // reach onRefresh and onLoadMore.
        recyclerView.setLoadingListener(this);

        adapter = new BreakRulesQueryHistoryAdapter(this,listData);
        recyclerView.setAdapter(adapter);
        // The adapter and the activity share listData, so changes made in parseReturnData need
        // only notifyDataSetChanged.
        adapter.setOnItemClickLitener(this);

        recyclerView.refresh();

        edit_ll.setOnClickListener(listener);
        backup_btn_ll.setOnClickListener(listener);
        confirm_delete_btn.setOnClickListener(listener);

    }

    private PerfectClickListener listener =new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            String edittv02 = null;
            String edittv01 = null;
            switch (v.getId()){
                case R.id.backup_btn_ll:// 返回键
                    // The back arrow is hidden only in delete mode; there the same button area
                    // toggles select-all instead of closing the screen.
                    if (back_up_bg.getVisibility() == View.VISIBLE){
                        finish();
                    }else{// 全选或重置
                        if (edit_tv01.getVisibility() == View.VISIBLE){
                             edittv01 = edit_tv01.getText().toString();
                            if (edittv01.equals("全选")){
                                edit_tv01.setText("重置");
                                adapter.setSelectteAll(true);
                                // Set in both branches so that delete mode stays on while the
                                // selection is toggled.
                                deleteItemFlag = true;
                                confirm_delete_btn.setVisibility(View.VISIBLE);
                            }else if (edittv01.equals("重置")){
                                edit_tv01.setText("全选");
                                adapter.setSelectteAll(false);
                                deleteItemFlag = true;
                                // With nothing selected after a reset, the confirm button is
                                // hidden.
                                confirm_delete_btn.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                case R.id.edit_ll:// 删除键或取消键
                    edittv02 = edit_tv02.getText().toString();
                    // The label text encodes the mode: 删除 means normal mode and switches delete
                    // mode on, 取消 means delete mode and switches it off.
                    if (edittv02.equals("删除")){
                        adapter.setDelete(true);
                        back_up_bg.setVisibility(View.GONE);
                        edit_tv01.setVisibility(View.VISIBLE);
                        edit_tv01.setText("全选");
                        edit_tv02.setText("取消");
                        deleteItemFlag = true;
                    }else if (edittv02.equals("取消")){
                        adapter.setDelete(false);
                        back_up_bg.setVisibility(View.VISIBLE);
                        edit_tv01.setVisibility(View.GONE);
                        edit_tv02.setText("删除");
                        deleteItemFlag = false;
                        confirm_delete_btn.setVisibility(View.GONE);
                    }
                    break;

                case R.id.confirm_delete_btn:
                    deleteSelectItem();
                    break;
            }
        }
    };

    private void deleteSelectItem() {
        String ids ="";
        // The size check also keeps substring below from getting the index -1 on an empty string.
        if(BreakRulesQueryHistoryAdapter.selectedIds.size()>0){
            for (String id:BreakRulesQueryHistoryAdapter.selectedIds.values()){
                ids+=id+",";
            }
           // Drops the trailing comma, e.g. ids "5" and "9" give "5,9," and then "5,9".
           String  deleteIds = ids.substring(0, ids.toString().length()-1);
            String url = AppConfig.APP_HTTP_DELETEENDORSEREPORTS;
            OkHttpUtils
                    .post()
                    .url(url)
                    .addParams("cellphone",MyTabFragment.cellphone)
                    .addParams("pwd",MyTabFragment.signedPwd)
                    .addParams("customcode",MyTabFragment.customkey)
                    .addParams("ids",deleteIds)
                    .build()
                    .execute(new OkhttpStringCallback(BreakRulesQueryHistoryActivity.this, new CallBack() {
                        @Override
                        public void backString(String backdata) {
                            // parseJson returns the response code; anything but 200 leaves the
                            // list and delete mode as they are.
                            int code = parseJson(backdata);
                            if (code == 200){
                                delete = true;
                                // Page 1 is reloaded with REFRESHING_FLAG so the deleted rows
                                // leave listData.
                                currPageNo =  1;
                                initData(REFRESHING_FLAG);
                            }

                        }
                    }));
        }


    }

    @Override
    public void onRefresh() {// 刷新
        // Resets paging and clears delete, so the handler will end the refresh indicator and
        // update the adapter.
        currPageNo = 1;
        delete = false;
        initData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {// 加载更多
        delete = false;
        // The page is advanced before the request; parseReturnData gives it back if the load
        // fails.
        currPageNo++;
        initData(PULL_LOADING_FLAG);
    }

    /**
     * flag is final so the callback can pass it on and parseReturnData knows whether to clear or
     * append.
     */
    private void initData(final int flag) {
        String  url= AppConfig.APP_HTTP_SHOWENDORESMENTSLIST;

        OkHttpUtils.post()
                .url(url)
                .addParams("cellphone",MyTabFragment.cellphone)
                .addParams("pwd",MyTabFragment.signedPwd)
                .addParams("customcode",MyTabFragment.customkey)
                .addParams("currPageNo",currPageNo+"")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseReturnData(backdata,flag);
                    }
                }));
    }
    /**
     * Only REFRESHING_FLAG clears listData; PULL_LOADING_FLAG appends the new page. If any listed
     * key is missing, a JSONException is thrown. Rows added before it stay in the list. A failed
     * load-more gives its page number back, and UPDATE_VIEW is sent either way so the indicators
     * end.
     */
    private void parseReturnData(String response,int flag) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            // message is read before the code is checked, so a reply without it fails even when
            // the code is 200.
            String msg = jsonObject.getString("message");
            if (code == 200) {
                // Clearing happens only after a 200 reply, so a failed refresh keeps the old rows.
                if (flag == REFRESHING_FLAG){
                    listData.clear();
                }
                totalpage =jsonObject.getInt("totalpage");
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String,Object> map = new HashMap<>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("city",jsonObject1.getString("city"));
                    map.put("comment",jsonObject1.getString("comment"));
                    map.put("createtime",jsonObject1.getString("createtime"));
                    map.put("enginno",jsonObject1.getString("enginno"));
                    map.put("fine",jsonObject1.getString("fine"));
                    map.put("id",jsonObject1.getString("id"));
                    map.put("illegalrecords",jsonObject1.getString("illegalrecords"));
                    map.put("isGoback",jsonObject1.getString("isGoback"));
                    map.put("licenseno",jsonObject1.getString("licenseno"));
                    map.put("readstatus",jsonObject1.getString("readstatus"));
                    // reportSource and status are stored as Integer; all other fields are stored
                    // as String.
                    map.put("reportSource",jsonObject1.getInt("reportSource"));
                    map.put("score",jsonObject1.getString("score"));
                    map.put("source1",jsonObject1.getString("source1"));
                    map.put("status",jsonObject1.getInt("status"));
                    map.put("vin",jsonObject1.getString("vin"));
                    listData.add(map);
                }
                // The edit label is shown only when there are rows to delete.
                if (listData.size() > 0){
                    edit_tv02.setVisibility(View.VISIBLE);
                }else{
                    edit_tv02.setVisibility(View.GONE);
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            }else{
                // The server's message is shown to the user as it stands.
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                if (flag == PULL_LOADING_FLAG) {
                    currPageNo--;
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (flag == PULL_LOADING_FLAG) {
                currPageNo--;
            }
            handler.sendEmptyMessage(UPDATE_VIEW);
        }
    }
    /**
     * Applies the list state to the views after each page load; a failed one (non-200 code or a
     * missing key) only ends the indicators over the rows already there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    // For the reload after a delete, the delete controls go back to normal mode in
                    // the same way as the 取消 branch of the click listener.
                    if (!delete) {
                        recyclerView.refreshComplete();
                        recyclerView.loadMoreComplete();
                        if (adapter == null) {
                            adapter = new BreakRulesQueryHistoryAdapter(BreakRulesQueryHistoryActivity.this, listData);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        adapter.setDelete(false);
                        back_up_bg.setVisibility(View.VISIBLE);
                        edit_tv01.setVisibility(View.GONE);
                        edit_tv02.setText("删除");
                        deleteItemFlag = false;
                        confirm_delete_btn.setVisibility(View.GONE);
                    }
                    // For example, with totalpage 3, load-more stops after currPageNo reaches 3;
                    // an empty result with totalpage 0 stops it at once.
                    if (currPageNo >= totalpage) {
                        recyclerView.setNoMore(true);
                    } else {
                        recyclerView.setNoMore(false);
                    }
                    // The empty view is set only when no rows are left.
                    if (listData.size() == 0) {
                        recyclerView.setEmptyView(empty_ll);
                    }
                    break;
            }
        }
    };

    @Override
    public void onItemClick(View view,int position) {
        // In delete mode, a tap changes the selection, so the confirm button is updated from
        // selectedIds before anything else.
        setConFirmDeleteBtn();
        if(!deleteItemFlag) {
            // Outside delete mode the edit label reads 删除; this check adds a second guard before
            // opening the detail page.
            if (edit_tv02.getText().equals("删除")){// 不是删除情况下，跳转到详情网页
                String url = AppConfig.APP_HTTP_ACCURATE_H5ENDORSE_GETNEWS;
                // The cast holds because parseReturnData stores id with getString.
                String id = (String) listData.get(position).get("id");
                Intent intent = new Intent(BreakRulesQueryHistoryActivity.this,WebviewActivity.class);
                intent.putExtra("title","违章详情");
                // The record id goes to the web page as a query parameter.
                intent.putExtra("url",url+"?id="+id);
                intent.putExtra("licensePlate",(String) listData.get(position).get("licenseno"));
                startActivity(intent);
            }
        }
    }

    /**
     * Acts only in delete mode: the confirm button is shown when at least one id is selected and
     * hidden otherwise.
     */
    private void setConFirmDeleteBtn() {
        if(deleteItemFlag){
            if (BreakRulesQueryHistoryAdapter.selectedIds.size() > 0){
                confirm_delete_btn.setVisibility(View.VISIBLE);
            }else{
                confirm_delete_btn.setVisibility(View.GONE);
            }
        }
    }
}
