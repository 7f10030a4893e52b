/*
 * Lists the user's VIN query history a page at a time and turns a tapped row into the next query
 * step. getHistoryData posts the filter and page number, parseData turns the JSON reply into rows
 * in listData and raw items in resultArray, and an UPDATE_VIEW message to the handler completes
 * the refresh indicators and redraws the list. The refresh, load-more and reply code share
 * currPageNo and totalpage to decide which page to request and when to stop. A tapped row opens a
 * car-type picker, fetches the VIN detail, or checks the prize and VIP balance before payment.
 * setDataSource should run before the view is created, since the requests and replies read its
 * filter and source name.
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
import com.renrivia.guguche_pe.activity.RechargeVinQueryActivity;
import com.renrivia.guguche_pe.activity.SelectCarTypeActivity;
import com.renrivia.guguche_pe.activity.VinQueryActivity;
import com.renrivia.guguche_pe.activity.VinvalidateResultActivity;
import com.renrivia.guguche_pe.adapter.VinQueryHistoryAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.utils.BusProvider;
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

public class VinQueryHistoryFragment extends BaseFragment implements XRecyclerView.LoadingListener,VinQueryHistoryAdapter.OnItemClickListener{

    private View rootView;
    private LinearLayout empty_ll;
    private XRecyclerView recyclerView;
    private VinQueryHistoryAdapter adapter;
    private int viewPaygerPosition = 0;
    /**
     * One-based page index; onRefresh and onResume reset it to 1, and onLoadMore advances it
     * before the request is sent.
     */
    private int currPageNo = 1;
    private int totalpage = 1;
    private final int REFRESHING_FLAG = 100;
    private final int PULL_LOADING_FLAG = 101;
    private final int UPDATE_VIEW = 102;
    private Context context;
    /**
     * listData and resultArray stay index-aligned: both are cleared together on refresh and
     * appended in the same loop, which lets onItemClick use one position for both.
     */
    List<Map<String, Object>> listData = new ArrayList<>();
    String ispayed = "";
    JSONArray resultArray = new JSONArray();
    /**
     * Names the screen that opened this one; getVinQueryResult compares it with equals, so it must
     * be set before an item is tapped.
     */
    String from;
    private String [] vehiclekeyArray;

    /**
     * Position 1 sends ispayed "2", position 2 sends "1", and any other position leaves it empty.
     */
    public void setDataSource(int position,String from){
        viewPaygerPosition = position;
        this.from = from;
        if(viewPaygerPosition == 1){
            ispayed = "2";
        }else if (viewPaygerPosition == 2){
            ispayed = "1";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vinquery_history,container,false);
        context = getContext();
        initView();
        // onResume also requests page 1 when the fragment first resumes, so on first display two
        // REFRESHING_FLAG replies arrive and each clears the list before filling it.
        getHistoryData(REFRESHING_FLAG);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen reloads from page 1, dropping pages that were loaded by
        // scrolling.
        currPageNo = 1;
        getHistoryData(REFRESHING_FLAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initView(){
        empty_ll = (LinearLayout)rootView.findViewById(R.id.empty_ll);
        recyclerView = (XRecyclerView)rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);

        adapter = new VinQueryHistoryAdapter(context,listData);
        recyclerView.setAdapter(adapter);
        recyclerView.refresh();
        adapter.setOnItemClickLitener(this);
    }
    /**
     * The handler runs on the looper of the thread that created the fragment, and each parsed
     * reply, success or not, posts UPDATE_VIEW to it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    recyclerView.refreshComplete();
                    recyclerView.loadMoreComplete();
                    // The list stops offering more once the last loaded page reaches totalpage.
                    // With totalpage 3, the second load-more (page 3) sets noMore; so does a
                    // totalpage of 0.
                    if(currPageNo>=totalpage){
                        recyclerView.setNoMore(true);
                    }else
                    {
                        recyclerView.setNoMore(false);
                    }
                    if(adapter==null){
                        adapter = new VinQueryHistoryAdapter(context,listData);
                        recyclerView.setAdapter(adapter);
                    }else {
                        adapter.notifyDataSetChanged();
                    }
                    // The empty placeholder is attached only when no rows are loaded, for example
                    // when page 1 returns an empty result array.
                    if(listData.size()==0){
                        recyclerView.setEmptyView(empty_ll);
                    }
                    break;
            }

        }
    };

    /**
     * Sends the current filter and currPageNo with the login fields held in MyTabFragment; flag
     * passes through unchanged so parseData knows whether to replace or append.
     */
    public void getHistoryData(final int flag) {

        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_VINLOGLIST)
                .addParams("ispayed",ispayed)
                .addParams("pwd",MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pageNo",""+currPageNo)
                .build()
                .execute(new OkhttpStringCallback(context,new CallBack() {
                    @Override
                    public void backString(String backdata) {

                        parseData(backdata,flag);

                    }
                }));

    }

    public void parseData(String data, int flag){

        try {
            JSONObject result = new JSONObject(data);
            // On a non-200 code the server message is shown, listData and totalpage stay
            // unchanged, a load-more goes back to the page already loaded, and the indicators
            // are completed.
            if (result.optInt("code") == 200) {
                // A refresh reply replaces everything: with 3 rows loaded and page 1 returning 2,
                // the list ends with 2.
                if(flag==REFRESHING_FLAG){
                    listData.clear();
                    resultArray = new JSONArray();
                }
                // A reply without totalpage or result throws JSONException, which is only printed,
                // so no UPDATE_VIEW is sent and the indicators stay in their loading state.
                totalpage = result.getInt("totalpage");
                // resultArray, like listData, accumulates across load-more pages, item for item.
                JSONArray jsonArray = result.getJSONArray("result");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String,Object> map = new HashMap<String,Object>();
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    // getString requires all nine keys; if one is missing, the catch ends the
                    // loop, rows already added from this page stay, and the view is not updated.
                    map.put("createtime", jsonObject1.getString("createtime") );
                    map.put("id", jsonObject1.getString("id") );
                    map.put("ispayed", jsonObject1.getString("ispayed") );
                    map.put("lastVehiclekey", jsonObject1.getString("lastVehiclekey") );
                    map.put("memberid", jsonObject1.getString("memberid") );
                    map.put("saledesc", jsonObject1.getString("saledesc") );
                    map.put("usetype", jsonObject1.getString("usetype") );
                    map.put("vehiclekey", jsonObject1.getString("vehiclekey") );
                    map.put("vincode", jsonObject1.getString("vincode") );
                    resultArray.put(jsonObject1);
                    listData.add(map);
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            } else {
                Toast.makeText(context,result.getString("message"),Toast.LENGTH_SHORT).show();
                if(flag==PULL_LOADING_FLAG){
                    currPageNo--;
                }
                handler.sendEmptyMessage(UPDATE_VIEW);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes listData directly, so it must match the adapter's row order.
        Map<String, Object> map_pos = listData.get(position);

        // A non-numeric ispayed throws NumberFormatException, which nothing here catches.
        int ispayed = Integer.parseInt(map_pos.get("ispayed").toString());
        map_pos.get("lastVehiclekey").toString();
        String vin = map_pos.get("vincode").toString();
        String vehiclekey = map_pos.get("vehiclekey").toString();

        // vehiclekey may hold several keys separated by commas: "123" gives one key, "123,456"
        // gives two, and "123," also gives one because split drops trailing empty strings. An
        // empty value leaves the array null and the tap does nothing.
        if (!vehiclekey.isEmpty()) {
            vehiclekeyArray = vehiclekey.split(",");
        } else {
            vehiclekeyArray = null;
        }

        if (vehiclekeyArray!=null) {
            if (vehiclekeyArray.length == 1) {
                // With one key, ispayed 2 fetches the detail at once with useType "0", ispayed 1
                // first checks the prize and VIP balance, and any other value does nothing.
                if (ispayed == 2) {
                    getVinQueryResult("0",vehiclekey, vin);
                }else if (ispayed == 1) {
                    getPekAndVipInfo(vehiclekey, vin);
                }

            } else if(vehiclekeyArray.length >1){
                try {
                    Intent goSelectCar = new Intent(context, SelectCarTypeActivity.class);
                    // Passes the raw JSON item for this row, taken from resultArray at the same
                    // position as listData.
                    goSelectCar.putExtra("result", resultArray.get(position).toString());
                    goSelectCar.putExtra("vin", vin);
                    goSelectCar.putExtra("from",from);
                    goSelectCar.putExtra("functionid", "1");
                    startActivity(goSelectCar);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts at page 1; the reply clears both lists.
        currPageNo = 1;
        getHistoryData(REFRESHING_FLAG);
    }

    @Override
    public void onLoadMore() {
        // The page number advances before the reply; a non-200 reply steps it back in parseData,
        // so the next load-more asks for the same page again.
        currPageNo ++;
        getHistoryData(PULL_LOADING_FLAG);
    }

    /**
     * Asks the server for the VIN detail of one vehicle key; the reply is used only when the code
     * is 200, and what happens next depends on from.
     */
    public void getVinQueryResult(String useType, final String vehiclekey, final String vin) {

        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_VINDETAIL)
                .addParams("lastVehiclekey", vehiclekey)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("vin", vin)
                .addParams("useType", useType)
                .addParams("source","3")
                .build()
                .execute(new OkhttpStringCallback(context,new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject result = new JSONObject(backdata);
                            if (result.optInt("code") == 200) {
                                // When from is MHomeTabFragment or MyTabFragment, the raw result
                                // string goes to VinvalidateResultActivity; when it is
                                // ValuationQueryActivity, selected fields go out over the event
                                // bus and two activities close. Any other from value ignores the
                                // reply.
                                if (from.equals("MHomeTabFragment")||from.equals("MyTabFragment")) {
                                    Intent vinDetail = new Intent(context, VinvalidateResultActivity.class);
                                    vinDetail.putExtra("result",result.optString("result"));
                                    vinDetail.putExtra("vechilekey",vehiclekey);
                                    vinDetail.putExtra("vin",vin);
                                    context.startActivity(vinDetail);
                                } else if (from.equals("ValuationQueryActivity")) {
                                    JSONObject jsonObject = result.getJSONObject("result");
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("vehiclekey", vehiclekey);
                                    // The display name joins familyname and salesdesc with no
                                    // separator, so "A" and "B" give "AB".
                                    map.put("vehiclename", jsonObject.getString("familyname") + jsonObject.getString("salesdesc"));
                                    map.put("familyid", jsonObject.getString("familyid"));
                                    map.put("makeyear", jsonObject.getInt("makeyear"));

                                    IntentAction intentAction = new IntentAction();
                                    intentAction.setCallfrom("VinQueryActivity");
                                    intentAction.setParams(map);
                                    BusProvider.getInstance().post(intentAction);
                                    // VinQueryActivity.instance is a static reference that must be
                                    // non-null here; that activity and this fragment's host are
                                    // both finished after the event is posted.
                                    VinQueryActivity.instance.finish();
                                    getActivity().finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));

    }

    /**
     * Checks the account's prize and VIP counts before a paid query; vehiclekey and vin are not
     * sent to the server, only forwarded to whichever screen opens next.
     */
    public void getPekAndVipInfo(final String vehiclekey, final String vin) {

        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd",MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone )
                .addParams("funcId","1")
                .build()
                .execute(new OkhttpStringCallback(context,new CallBack() {
                    @Override
                    public void backString(String backdata) {

                        try {
                            JSONObject result = new JSONObject(backdata);
                            int code = result.optInt("code");
                            String message = result.optString("message");
                            if (code == 200) {
                                JSONObject resultA = result.optJSONObject("result");
                                int prizeCount = resultA.optInt("prizeCount");
                                int vipCount = resultA.optInt("vipCount");
                                // Prize credit wins over VIP: prizeCount 2 and vipCount 5 give
                                // type "prize". Only with both at 0 or below does the user go to
                                // RechargeActivity to pay.
                                if (prizeCount > 0 || vipCount > 0) {
                                    Intent intentA = new Intent(context, RechargeVinQueryActivity.class);
                                    if (prizeCount > 0) {
                                        intentA.putExtra("type", "prize");
                                    } else if(vipCount > 0){
                                        intentA.putExtra("type", "vip");
                                    }
                                    intentA.putExtra("vechilekey", vehiclekey);
                                    intentA.putExtra("value", vin);
                                    intentA.putExtra("prizeCount", prizeCount);
                                    intentA.putExtra("fromType", 0);
                                    context.startActivity(intentA);
                                } else {
                                    Intent goPay = new Intent(context, RechargeActivity.class);
                                    goPay.putExtra("productid","0");
                                    goPay.putExtra("vehiclekey", vehiclekey);
                                    goPay.putExtra("vin", vin);
                                    goPay.putExtra("functionid", "1");
                                    startActivity(goPay);
                                }
                            } else {
                                // A non-200 reply only shows the server message.
                                ToastUtils.showToast((Activity) context, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }));

    }
}
