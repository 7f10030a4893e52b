/*
 * Shows one page-by-page list of maintenance report records for the status filter chosen by
 * setDataSource, and routes taps on them. onCreateView builds the list and asks for page 1.
 * onRefresh and onLoadMore move currPageNo and call getHistoryData, whose callback runs parseData
 * to replace or extend listData and post UPDATE_VIEW to the handler, which closes the loading
 * states and redraws. A tap reads the row's status and payStatus to open the report page, show a
 * toast, or run a second request that picks a recharge or query screen. Login values come from
 * static fields of MyTabFragment.
 */
package com.renrivia.guguche_pe.fragment;

import android.content.Context;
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
import com.renrivia.guguche_pe.activity.RechargeActivity;
import com.renrivia.guguche_pe.activity.RechargeVinQueryActivity;
import com.renrivia.guguche_pe.activity.WebviewActivity;
import com.renrivia.guguche_pe.adapter.MaintenanceQueryHistoryAdapter;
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

/**
 * class:维保报告记录列表
 */
public class MaintenanceReportFragment extends BaseFragment implements XRecyclerView.LoadingListener, MaintenanceQueryHistoryAdapter.OnItemClickListener {

    /**
     * Taken from getContext() in onCreateView and used for requests, toasts and intents, so it is
     * null until the view is created.
     */
    private Context context;
    private View rootView;
    private XRecyclerView recyclerView;
    private MaintenanceQueryHistoryAdapter adapter;
    private LinearLayout empty_ll;
    /**
     * One-based page number sent as "pageNo"; onLoadMore raises it before its request and
     * parseData lowers it again if that request fails.
     */
    private int currPageNo = 1;
    /**
     * Total page count from the last successful response; the handler compares currPageNo with it
     * to decide whether more pages can load.
     */
    private int totalpage = 1;
    /**
     * These two flags travel through getHistoryData into parseData and decide whether listData is
     * replaced (refresh) or extended (load more).
     */
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private int viewPaygerPosition;

    /**
     * Maps the pager position to the "status" request parameter: 0 gives "", 1 gives "0", 2 gives
     * "2", 3 gives "4". Any other position leaves status as it was. It must run before
     * onCreateView, because the first request is sent from there.
     */
    public void setDataSource(int position) {
        viewPaygerPosition = position;
        switch (viewPaygerPosition) {
            case 0:
                status = "";
                break;
            case 1:
                status = "0";
                break;
            case 2:
                status = "2";
                break;
            case 3:
                status = "4";
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_maintenancequery_history, container, false);
        context = getContext();
        initView();
        // initView must come first, because the response path reaches recyclerView and adapter;
        // the refresh flag makes this first load replace the list.
        getHistoryData(REFRESHING_FLAG);
        return rootView;
    }

    private void initView() {
        empty_ll = (LinearLayout) rootView.findViewById(R.id.empty_ll);
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        // The adapter gets the same listData instance, so rows added or cleared in parseData
        // appear after notifyDataSetChanged.
        adapter = new MaintenanceQueryHistoryAdapter(context, listData);
        recyclerView.setAdapter(adapter);
        recyclerView.refresh();
        adapter.setOnItemClickLitener(this);
    }

    /**
     * getHistoryData:查询历史记录请求网络
     *
     * @param flag void
     */
    public void getHistoryData(final int flag) {
        // Posts the status filter, the saved credentials and the current page; the page is sent as
        // text, e.g. page 3 becomes "3".
        OkHttpUtils.post().url(AppConfig.APP_HTTP_VINREPORT_LIST)
                .addParams("status", status)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pageNo", currPageNo + "")
                .build()
                .execute(new OkhttpStringCallback(context, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        // The flag is captured by the callback, so each response is handled in the
                        // mode its own request used.
                        parseData(backdata, flag);
                    }
                }));
    }


    /**
     * Backing list shared with the adapter; each entry holds one record's fields as strings, read
     * later by onItemClick.
     */
    List<Map<String, Object>> listData = new ArrayList<>();
    /**
     * Filter value set by setDataSource; "" is the default and the value for position 0.
     */
    String status = "";

    /**
     * parseData:解析数据
     *
     * @param data
     * @param flag void
     */
    public void parseData(String data, int flag) {
        try {
            JSONObject result = new JSONObject(data);
            // optInt gives 0 when "code" is missing, so such a reply takes the failure branch.
            if (result.optInt("code") == 200) {
                // The list is cleared only after a successful refresh reply, so a failed refresh
                // keeps the rows already shown.
                if (flag == REFRESHING_FLAG) listData.clear();
                // getInt and getJSONArray throw when the key is absent; the catch below then sends
                // no UPDATE_VIEW message.
                totalpage = result.getInt("totalpage");
                JSONArray jsonArray = result.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    JSONObject item = jsonArray.getJSONObject(i);
                    map.put("createtime", item.optString("createtime"));
                    map.put("id", item.optString("id"));
                    map.put("memberid", item.optString("memberid"));
                    map.put("salesdesc", item.optString("salesdesc"));
                    map.put("usetype", item.optString("usetype"));
                    map.put("vehiclekey", item.optString("vehiclekey"));
                    map.put("vin", item.optString("vin"));
                    map.put("status", item.optString("status"));
                    map.put("payStatus", item.optString("payStatus"));
                    map.put("url", item.optString("url"));
                    listData.add(map);

                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {
                Toast.makeText(context, result.getString("message"), Toast.LENGTH_SHORT).show();
                // Undoes onLoadMore's increment so the next load-more asks for the same page
                // again: if page 3 fails, currPageNo goes back to 2.
                if (flag == PULL_LOADING_FLAG) currPageNo--;
                // Sent on failure as well, so the refresh and load-more indicators still end.
                handler.sendEmptyMessage(UPDATE_VIEW);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The tapped position indexes listData directly, so it must match the adapter's row order.
        Map<String, Object> postdata = listData.get(position);
        // status and payStatus were stored as strings by parseData and are parsed back to ints
        // here.
        int status = Integer.parseInt(postdata.get("status").toString());
        int payStatus = Integer.parseInt(postdata.get("payStatus").toString());//0 未支付 1 已经支付
        if (status == 0) {
            Toast.makeText(context, "报告生成中", Toast.LENGTH_SHORT).show();
        } else if (status == 2) {
            String reportId = postdata.get("id").toString();
            Intent vinDetail = new Intent(context, WebviewActivity.class);
            vinDetail.putExtra("title", "维保报告");
            vinDetail.putExtra("id", reportId);
            vinDetail.putExtra("salesdesc", (String) postdata.get("salesdesc"));
            // The report page URL carries the report id and the user's credentials as query
            // parameters.
            vinDetail.putExtra("url",AppConfig.APP_HTTP_POST_H5GET_REPORT + "?id=" + reportId + "&cellphone=" + MyTabFragment.cellphone+"&pwd=" + MyTabFragment.signedPwd+"&customcode="+MyTabFragment.customkey);
            context.startActivity(vinDetail);
        } else if (status == 4) {
            Toast.makeText(context, "报告生成失败", Toast.LENGTH_SHORT).show();
        } else {
            if (payStatus == 1) {//已经支付

            } else if (payStatus == 0) {//未支付，跳转高级用户选择页面

                Map<String, Object> map_pos = listData.get(position);
                // For an unpaid record, its id, vin and salesdesc are handed on to the prize and
                // VIP check.
                getPrizeVipCount((String) map_pos.get("id"), (String) map_pos.get("vin"), (String) map_pos.get("salesdesc"));

            }

        }
    }

    @Override
    public void onRefresh() {
        // A refresh always starts again from page 1 and replaces the list.
        currPageNo = 1;
        getHistoryData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request; parseData lowers it again if the server does not
        // return code 200.
        currPageNo++;
        getHistoryData(PULL_LOADING_FLAG);
    }

    /**
     * Asks the server for the user's prize and VIP counts (funcId "2") and stores them in
     * MyTabFragment. If both are 0 or less it opens RechargeActivity; otherwise it opens
     * RechargeVinQueryActivity. Both screens get the report id and a "value" of vin, newline,
     * space and familyname, e.g. "ABC" and "X" give "ABC\n X". Replies whose code is not 200 start
     * nothing.
     */
    private void getPrizeVipCount(String reportId,String vin,String familyname) {
        OkHttpUtils.post().url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("funcId", "2")
                .build()
                .execute(new OkhttpStringCallback(context, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject result = new JSONObject(backdata);
                            if (result.optInt("code") == 200) {
                                JSONObject resultA = result.optJSONObject("result");
                                MyTabFragment.prizeCount = resultA.optInt("prizeCount");
                                MyTabFragment.vipCount = resultA.optInt("vipCount");

                                if (MyTabFragment.prizeCount <= 0 && MyTabFragment.vipCount <= 0) {
                                    Intent pay = new Intent(context, com.renrivia.guguche_pe.activity.RechargeActivity.class);
                                    pay.putExtra("reportId", reportId);
                                    pay.putExtra("productid", "0");
                                    pay.putExtra("functionid", "2");
                                    pay.putExtra("value", vin + "\n " + familyname);
                                    context.startActivity(pay);
                                } else {
                                    Intent queryIntent = new Intent(context, RechargeVinQueryActivity.class);
                                    // This branch is reached only when at least one count is
                                    // positive, so "type" is always set; prize is checked first,
                                    // so "prize" wins when both are positive.
                                    if (MyTabFragment.prizeCount > 0) {
                                        queryIntent.putExtra("type", "prize");
                                    } else if (MyTabFragment.vipCount > 0) {
                                        queryIntent.putExtra("type", "vip");
                                    }
                                    queryIntent.putExtra("reportId", reportId);
                                    queryIntent.putExtra("value", vin + "\n " + familyname);
                                    queryIntent.putExtra("fromType", 1);
                                    queryIntent.putExtra("vipCount", MyTabFragment.vipCount);
                                    context.startActivity(queryIntent);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));

    }

    /**
     * Message code for the handler, kept apart from the 100 and 101 load flags.
     */
    private final int UPDATE_VIEW = 102;

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * built the fragment; parseData posts here instead of touching the views itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    // Both loading states are ended, because one message serves refresh and
                    // load-more alike.
                    recyclerView.refreshComplete();
                    recyclerView.loadMoreComplete();
                    // For example, currPageNo 3 and totalpage 3 turn off further loading; a
                    // totalpage of 0 does the same from page 1.
                    if (currPageNo >= totalpage) {
                        recyclerView.setNoMore(true);
                    } else {
                        recyclerView.setNoMore(false);
                    }
                    adapter.notifyDataSetChanged();
                    // The empty view is set only when no rows remain after the update.
                    if (listData.size() == 0) {
                        recyclerView.setEmptyView(empty_ll);
                    }
                    break;
                default:
                    break;
            }
        }

        ;

    };

}
