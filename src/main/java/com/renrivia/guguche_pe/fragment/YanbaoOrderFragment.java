/*
 * Shows a paged, pull-to-refresh list of orders of one type, fetched from the server. Tapping an
 * item either opens a contract web page or, after a server check, opens RechargeActivity.
 * setDataSource picks the type before any request is made. onRefresh and onLoadMore set currPageNo
 * and post a request, and the reply goes to parseData, which fills listData and posts UPDATE_VIEW.
 * The handler then closes the loading indicators, sets noMore and redraws. A RESULT_OK return from
 * RechargeActivity reloads the list from page one.
 */
package com.renrivia.guguche_pe.fragment;

import android.app.Activity;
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
import com.renrivia.guguche_pe.activity.WebviewActivity;
import com.renrivia.guguche_pe.adapter.YanbaoOrderListAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.widget.recyclerview.XRecyclerView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YanbaoOrderFragment extends LazyLoadFragment implements XRecyclerView.LoadingListener, YanbaoOrderListAdapter.OnItemClickListener {

    private Context context;


    private XRecyclerView recyclerView;
    private YanbaoOrderListAdapter adapter;

    private LinearLayout empty_ll;
    private View rootView;
    private int viewPaygerPosition;


    /**
     * Sent as the request's type parameter. It stays empty unless setDataSource maps a position of
     * 0 to 2 to a value.
     */
    private String type = "";


    //xRecycleView加载类型（刷新、加载更多）
    private final int REFRESHING_FLAG = 100;
    /**
     * The flag given to getOrderListData reaches parseData unchanged. There, REFRESHING_FLAG
     * clears the list and PULL_LOADING_FLAG allows a page rollback on failure.
     */
    private final int PULL_LOADING_FLAG = 101;
    /**
     * Message code posted by parseData; the handler acts on no other value.
     */
    private final int UPDATE_VIEW = 102;
    /**
     * The page sent as pageNo, counted from 1. onLoadMore raises it before the request, so during
     * a load-more it already names the page being fetched.
     */
    private int currPageNo = 1;
    /**
     * Page count from the last reply with code 200, compared with currPageNo to decide noMore.
     */
    private int totalpage = 1;

    /**
     * One map per row, keyed by the reply's field names. It is handed to the adapter in initView
     * and read by position in onItemClick.
     */
    private List<Map<String, Object>> listData = new ArrayList<>();

    /**
     * Matched in onActivityResult to recognise a return from RechargeActivity.
     */
    private int REQUEST_CODE_RECHARGE = 1001;


    public YanbaoOrderFragment() {
    }


    /**
     * Call this before the first request, since getOrderListData reads type. Positions do not map
     * to equal values: position 1 gives type "2" and position 2 gives "1". Any position beyond 2
     * leaves type as it was.
     */
    public void setDataSource(int position) {
        this.viewPaygerPosition = position;
        switch (viewPaygerPosition) {
            case 0:
                type = "0";
                break;
            case 1:
                type = "2";
                break;
            case 2:
                type = "1";
                break;
            default:
                break;
        }
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_yabbao_order, container, false);
        context = getContext();
        initView();
        // Set only after initView has found recyclerView, so the loadData call below can call
        // refresh on it.
        isPrepared = true;
        loadData();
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
        adapter = new YanbaoOrderListAdapter(context, listData);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickLitener(this);
    }

    /**
     * Makes no request itself: it calls the list's refresh, and only when both isPrepared and
     * isVisable are true. Fetches happen in onRefresh and onLoadMore, which this fragment receives
     * as the list's LoadingListener.
     */
    @Override
    protected void loadData() {
        //只有view呈现出来才加载
        if (isPrepared && isVisable) {
            //默认下啦刷新
            recyclerView.refresh();
        }
    }

    /**
     * Posts currPageNo as a string together with type and the stored login fields. The callback
     * hands the reply and the same flag to parseData.
     */
    private void getOrderListData(final int flag) {
        OkHttpUtils.post()
                .url(AppConfig.APP_HTTP_GET_LIST)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pageNo", currPageNo + "")
                .addParams("type", type)
                .build()
                .execute(new OkhttpStringCallback(context, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseData(backdata, flag);
                    }
                }));
    }

    /**
     * On code 200, a refresh clears the list and then fills it, while a load-more appends to it.
     * Any other code shows the server message, and a JSON error is logged; in both of those cases
     * a load-more goes back to the page already loaded, and UPDATE_VIEW completes the indicators.
     */
    public void parseData(String data, int flag) {
        try {
            JSONObject jsonStatus = new JSONObject(data);
            if (jsonStatus.optInt("code") == 200) {
                if (flag == REFRESHING_FLAG) {
                    listData.clear();
                }
                totalpage = jsonStatus.getInt("totalpage");
                JSONArray jsonArray = jsonStatus.getJSONArray("result");
                // Fields missing from an item become empty strings through optString, so
                // onItemClick's equals test on ispayed never meets null.
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> map = new HashMap<>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    map.put("outTradeOrder", jsonObject1.optString("outTradeOrder"));
                    map.put("creatime", jsonObject1.optString("creatime"));
                    map.put("price", jsonObject1.optString("price"));
                    map.put("ispayed", jsonObject1.optString("ispayed"));
                    map.put("productname", jsonObject1.optString("productname"));
                    map.put("id", jsonObject1.optString("id"));
                    map.put("funId", jsonObject1.optString("funId"));
                    listData.add(map);
                }
                // View work is left to handleMessage rather than done inside the network callback.
                handler.sendEmptyMessage(UPDATE_VIEW);

            } else {

                Toast.makeText(context, jsonStatus.getString("message"), Toast.LENGTH_SHORT).show();
                if (flag == PULL_LOADING_FLAG) {
                    // For example, after page 2 has loaded, onLoadMore asks for 3; an error reply
                    // sets currPageNo back to 2, so the next load-more asks for 3 again.
                    currPageNo -= 1;
                }
                handler.sendEmptyMessage(UPDATE_VIEW);

            }
        } catch (JSONException e1) {

            e1.printStackTrace();
            if (flag == PULL_LOADING_FLAG) {
                currPageNo -= 1;
            }
            handler.sendEmptyMessage(UPDATE_VIEW);

        }

    }


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    // Both completion calls run whatever flag caused the update, so one message
                    // ends either a refresh or a load-more.
                    recyclerView.refreshComplete();
                    recyclerView.loadMoreComplete();
                    // Load-more is switched off once the current page reaches totalpage. For
                    // example, with totalpage 3, loading page 3 sets noMore, as does a totalpage
                    // of 0.
                    if (currPageNo >= totalpage) {
                        recyclerView.setNoMore(true);
                    } else {
                        recyclerView.setNoMore(false);
                    }
                    adapter.notifyDataSetChanged();
                    // The empty view is attached only when the list has no rows after the update.
                    if (listData.size() == 0) {
                        recyclerView.setEmptyView(empty_ll);
                    }

                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public void onRefresh() {
        // A refresh always restarts at page 1, and parseData clears listData before adding the new
        // page.
        currPageNo = 1;
        getOrderListData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        currPageNo += 1;
        getOrderListData(PULL_LOADING_FLAG);
    }


    @Override
    public void onItemClick(View view, int position) {


        // Keys are the ones written by parseData.
        final String outTradeOrder = (String) listData.get(position).get("outTradeOrder");
        //ispayed为2：查看合同
        if (listData.get(position).get("ispayed").equals("2")) {

            Intent goEst = new Intent(getActivity(), WebviewActivity.class);
            // The order's outTradeOrder is appended straight onto the base URL with no separator.
            goEst.putExtra("url", AppConfig.APP_HTTP_CONTRACTINFO + outTradeOrder);
            goEst.putExtra("title", "合同");

            startActivity(goEst);

        } else {

            //重新支付
            final String id = (String) listData.get(position).get("id");
            final String productname = (String) listData.get(position).get("productname");
            final String funId = (String) listData.get(position).get("funId");
            // funId is passed as check's productid argument and reaches RechargeActivity under
            // that key.
            check(id, funId, productname);

        }

    }

    /**
     * Posts the order's id as pid to the check endpoint. RechargeActivity opens only when the
     * reply's code is 200; any other code shows the reply's message.
     */
    private void check(final String id, final String productid, final String productname) {

        CreatProgressbar();
        OkHttpUtils.post()
                .url(AppConfig.APP_HTTP_YB_CHECK)
                .addParams("pid", id)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pwd", MyTabFragment.signedPwd)
                .build()
                .execute(new OkhttpStringCallback(getActivity(), new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {

                            // Dismissed before parsing, so the progress shown before the request
                            // is cleared even if parsing throws.
                            DismissProgressbar();
                            JSONObject jsonObject = new JSONObject(backdata);
                            // getInt and getString throw if code or message is missing, which
                            // skips both the launch and the toast.
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");

                            if (code == 200) {

                                Intent goPay = new Intent(getActivity(), RechargeActivity.class);
                                goPay.putExtra("pid", id);
                                goPay.putExtra("productid", productid);
                                goPay.putExtra("productName", productname);
                                // functionid is a fixed value, and from names this fragment to the
                                // opened activity.
                                goPay.putExtra("functionid", "4");
                                goPay.putExtra("from", "YanbaoOrderFragment");

                                // Started for result with REQUEST_CODE_RECHARGE so that
                                // onActivityResult can reload the list.
                                startActivityForResult(goPay, REQUEST_CODE_RECHARGE);
                            } else {
                                ToastUtils.showToast(getActivity(), message);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without a data Intent is ignored, even when it is RESULT_OK.
        if (data != null && requestCode == REQUEST_CODE_RECHARGE) {

            if (resultCode == Activity.RESULT_OK) {

                currPageNo = 1;
                // Calls getOrderListData directly instead of the list's refresh; the reply still
                // takes the refresh path, so the list is cleared and refilled.
                getOrderListData(REFRESHING_FLAG);

            }

        }

    }

}
