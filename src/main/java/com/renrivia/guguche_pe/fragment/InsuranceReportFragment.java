/*
 * Shows a paged list of insurance report records for one status tab, fetched by POST using the
 * credentials held in MyTabFragment's static fields. setDataSource turns a tab position into the
 * status filter, and each fetch reads that filter. The first fetch runs in onCreateView. Each
 * response is parsed into maps appended to listData, which the adapter also holds. An UPDATE_VIEW
 * message to the handler then ends the refresh or load-more state, sets the no-more flag and
 * redraws the list. Tapping a row shows a toast, opens the finished report in a web view, or
 * checks prize and VIP counts before opening a payment or query screen.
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
import com.renrivia.guguche_pe.adapter.InsuranceQueryHistoryAdapter;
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

//保险查询报告列表页面
public class InsuranceReportFragment extends BaseFragment implements XRecyclerView.LoadingListener, InsuranceQueryHistoryAdapter.OnItemClickListener {
    private View rootView;
    private Context context;
    private LinearLayout empty_ll;
    private XRecyclerView recyclerView;
    private InsuranceQueryHistoryAdapter adapter;
    /**
     * One-based page sent as pageNo. onLoadMore raises it before the request, and a failed
     * load-more lowers it again so the next attempt asks for the same page.
     */
    private int currPageNo = 1;
    /**
     * Taken from the last successful response and compared with currPageNo to decide whether more
     * pages can be loaded.
     */
    private int totalpage = 1;
    /**
     * These flags pass through getHistoryData into parseData. A refresh clears the rows, while a
     * load-more appends rows and rolls the page back on failure.
     */
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;
    private int viewPaygerPosition;
    /**
     * The adapter receives this same list object, and parseData changes it in place. Assigning a
     * new list here would leave the adapter showing the old one.
     */
    List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    String status = "";

    /**
     * Only positions 0 to 3 are mapped: 0 sends an empty filter, and position 2, for example,
     * sends "2". Any other position keeps the previous status. The new value takes effect on the
     * next fetch.
     */
    public void setDataSource(int positon) {
        viewPaygerPosition = positon;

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

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_maintenancequery_history, container, false);
        context = getContext();
        // Must run before the first fetch, because the handler uses recyclerView and adapter once
        // a response arrives.
        initView();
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

        adapter = new InsuranceQueryHistoryAdapter(context, listData);
        recyclerView.setAdapter(adapter);
        recyclerView.refresh();
        adapter.setOnItemClickLitener(this);

    }

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the fragment.
     * Both result paths in parseData reach the list views through this message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    recyclerView.refreshComplete();
                    recyclerView.loadMoreComplete();
                    // For example, with totalpage 3 and currPageNo 3 further loading is disabled,
                    // while at page 2 it stays enabled.
                    if (currPageNo >= totalpage) {
                        recyclerView.setNoMore(true);
                    } else {
                        recyclerView.setNoMore(false);
                    }
                    adapter.notifyDataSetChanged();
                    // The empty view is attached only when no rows remain after the update.
                    if (listData.size() == 0) {
                        recyclerView.setEmptyView(empty_ll);
                    }
                    break;
            }
        }
    };

    /**
     * Sends the current page number as a string along with the status filter and stored
     * credentials. The response string and the flag then go to parseData.
     */
    public void getHistoryData(final int flag) {

        OkHttpUtils.post().
                url(AppConfig.APP_HTTP_INSUREREPORT_LIST)
                .addParams("status", status)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pageNo", currPageNo + "")
                .build()
                .execute(new OkhttpStringCallback(context, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseData(backdata, flag);
                    }
                }));
    }

    public void parseData(String data, int flag) {
        try {
            JSONObject result = new JSONObject(data);
            // optInt yields 0 when code is absent, so a missing code takes the failure branch.
            if (result.optInt("code") == 200) {
                // Rows are cleared only once a refresh response reports success, so a rejected
                // refresh keeps the old rows.
                if (flag == REFRESHING_FLAG) {
                    listData.clear();
                }
                // A missing totalpage or result array throws into the catch block, after a refresh
                // has already cleared the list.
                totalpage = result.getInt("totalpage");
                JSONArray jsonArray = result.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    // optString stores an empty string for any absent field.
                    map.put("createtime", jsonObject1.optString("createtime"));
                    map.put("id", jsonObject1.optString("id"));
                    map.put("memberid", jsonObject1.optString("memberid"));
                    map.put("salesdesc", jsonObject1.optString("salesdesc"));
                    map.put("usetype", jsonObject1.optString("usetype"));
                    map.put("vehiclekey", jsonObject1.optString("vehiclekey"));
                    map.put("vin", jsonObject1.optString("vin"));
                    map.put("status", jsonObject1.optString("status"));
                    map.put("payStatus", jsonObject1.optString("payStatus"));
                    map.put("url", jsonObject1.optString("url"));
                    listData.add(map);
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {
                // If message is absent, getString throws before the page rollback below, so the
                // catch block performs the rollback once instead.
                Toast.makeText(context, result.getString("message"), Toast.LENGTH_SHORT).show();
                if (flag == PULL_LOADING_FLAG) {
                    // For example, if onLoadMore moved the page from 2 to 3 and the server refused
                    // it, the page returns to 2.
                    currPageNo--;
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON is handled like a server refusal: the page is rolled back and the
            // views are still updated so the loading indicators stop.
            if (flag == PULL_LOADING_FLAG) {
                currPageNo--;
            }
            handler.sendEmptyMessage(UPDATE_VIEW);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Reads the "status" and "payStatus" strings stored by parseData and converts them to
        // integers.
        Map<String, Object> postdata = listData.get(position);
        int status = Integer.parseInt(postdata.get("status").toString());
        int payStatus = Integer.parseInt(postdata.get("payStatus").toString());
        // Status 0 means the report is still being generated, so only a toast is shown.
        if (status == 0) {
            Toast.makeText(context, "报告生成中", Toast.LENGTH_SHORT).show();
        } else if (status == 2) {
            String reportId = postdata.get("id").toString();
            Intent vinDetail = new Intent(context, WebviewActivity.class);
            vinDetail.putExtra("title", "保险理赔报告");
            vinDetail.putExtra("id", reportId);
            vinDetail.putExtra("salesdesc", (String) postdata.get("salesdesc"));
            // The report page URL carries the report id and the stored credentials as query
            // parameters.
            vinDetail.putExtra("url", AppConfig.APP_HTTP_INSURE_H5GETREPORT + "?id=" + reportId
                    + "&cellphone=" + MyTabFragment.cellphone
                    + "&pwd=" + MyTabFragment.signedPwd
                    + "&customcode=" + MyTabFragment.customkey
            );
            context.startActivity(vinDetail);
        } else if (status == 4) {
            // Status 4 shows a toast saying report generation failed.
            Toast.makeText(context, "报告生成失败", Toast.LENGTH_SHORT).show();
        } else {
            // Any status other than 0, 2 or 4 is routed by payStatus. A value of 1 does nothing, 0
            // checks the prize and VIP counts, and other values also do nothing.
            if (payStatus == 1) {
                // 已支付，不做处理
            } else if (payStatus == 0) {
                Map<String, Object> map_pos = listData.get(position);
                getPrizeVipCount((String) map_pos.get("id"), (String) map_pos.get("vin"), (String) map_pos.get("salesdesc"));
            }
        }
    }


    @Override
    public void onRefresh() {
        // A refresh always starts again from the first page.
        currPageNo = 1;
        getHistoryData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        currPageNo++;
        getHistoryData(PULL_LOADING_FLAG);
    }


    /**
     * Stores the returned prizeCount and vipCount in MyTabFragment's static fields before choosing
     * a screen. funcId "5" matches the functionid later passed to the payment screen. A non-200
     * code opens no screen.
     */
    private void getPrizeVipCount(final String reportId, final String vin, final String familyname) {
        OkHttpUtils.post().
                url(AppConfig.APP_HTTP_PRIZEVALIDATE).
                addParams("pwd", MyTabFragment.signedPwd).
                addParams("customcode", MyTabFragment.customkey).
                addParams("cellphone", MyTabFragment.cellphone).
                addParams("funcId", "5").
                build().execute(new OkhttpStringCallback(context, new CallBack() {
            @Override
            public void backString(String backdata) {
                try {
                    JSONObject result = new JSONObject(backdata);
                    if (result.optInt("code") == 200) {
                        JSONObject resultA = result.optJSONObject("result");
                        MyTabFragment.prizeCount = resultA.optInt("prizeCount");
                        MyTabFragment.vipCount = resultA.optInt("vipCount");
                        // With both counts at zero or below, the user goes to the payment screen
                        // with productid "0".
                        if (MyTabFragment.prizeCount <= 0 && MyTabFragment.vipCount <= 0) {
                            Intent pay = new Intent(context, RechargeActivity.class);
                            pay.putExtra("reportId", reportId);
                            pay.putExtra("productid", "0");
                            pay.putExtra("functionid", "5");
                            // The display value joins the VIN and salesdesc with a newline
                            // followed by a space.
                            pay.putExtra("value", vin + "\n " + familyname);
                            context.startActivity(pay);
                        } else {
                            Intent intentA = new Intent(context, RechargeVinQueryActivity.class);
                            // Prize credit wins over VIP. For example, prizeCount 1 with vipCount
                            // 3 gives type "prize", and vipCount 3 is still passed along.
                            if (MyTabFragment.prizeCount > 0) {
                                intentA.putExtra("type", "prize");
                            } else if (MyTabFragment.vipCount > 0) {
                                intentA.putExtra("type", "vip");
                            }
                            intentA.putExtra("reportId", reportId);
                            intentA.putExtra("value", vin + "\n " + familyname);
                            // fromType 3 tells RechargeVinQueryActivity which caller opened it.
                            intentA.putExtra("fromType", 3);
                            intentA.putExtra("vipCount", MyTabFragment.vipCount);
                            context.startActivity(intentA);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }
}
