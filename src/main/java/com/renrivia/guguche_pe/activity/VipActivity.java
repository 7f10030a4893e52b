/*
 * Shows the VIP membership screen: a grid of packages, a two-column list of what the selected
 * package includes, and the user's remaining query counts. onCreate builds the views and requests
 * the package list once. The first package's id becomes the selection and triggers a detail
 * request, and tapping another grid cell repeats that with the new id. Parsed rows go into the two
 * shared map lists, and a Handler message then tells the matching adapter to refresh. onResume
 * redraws the member header from static fields on MyTabFragment and re-fetches the counts, and the
 * confirm button opens RechargeActivity for the selected package id.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.VipSetAdapter;
import com.renrivia.guguche_pe.adapter.VipSetDetailAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.LoadingImageUtils;
import com.renrivia.guguche_pe.utils.NetUtil;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.widget.DividerGridItemDecoration;
import com.renrivia.guguche_pe.widget.MyGridView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private LinearLayout vip_set_ll;
    private LinearLayout confirm_btn;
    private MyGridView vipSetGridView;
    private TextView confirm_text;
    private RecyclerView recyclerview;
    /**
     * Filled only by the list branch of parseReturnData and never cleared; each package row is
     * keyed cash, id, maxday, originalCash, taocandesc and taocanname, all as strings.
     */
    private List<Map<String, Object>> vipSetData = new ArrayList<Map<String, Object>>();
    /**
     * Feature rows of the selected package; cleared and refilled on every accepted detail reply,
     * so it holds one package's features at a time.
     */
    private List<Map<String, Object>> vipSetDetailData = new ArrayList<Map<String, Object>>();
    private TextView maintenance_query_usable_num_tv;
    private TextView vin_query_usable_num_tv;
    private TextView precise_query_usable_num_tv;
    private VipSetAdapter vipSetAdapter;
    private VipSetDetailAdapter vipSetDetailAdapter;
    /**
     * Message what codes for the handler; each one selects which adapter gets
     * notifyDataSetChanged.
     */
    private final int UPDATE_VIP_SET = 100;
    private final int UPDATE_VIP_DETAIL_SET = 101;
    /**
     * Four drawables handed to the detail adapter together with the feature rows.
     */
    private int[] vipSetIconIds = new int[]{R.drawable.img_maintenance_query_big, R.drawable.img_vin_query,R.drawable.img_fixe_price, R.drawable.img_vip};
    /**
     * Flags that tell parseReturnData which response shape it was given.
     */
    private int GET_VIP_SET_LIST = 1, GET_VIP_SET_DETAIL = 2;
    /**
     * Selected package id: set from the first list row, replaced on each grid tap, compared in the
     * detail callback to drop replies for other packages, and sent to recharge as productid. It
     * stays null until the list has loaded.
     */
    private String id;
    private TextView user_name_tv;
    private TextView due_date_tv;
    private ImageView head_img;
    private LinearLayout vip_balance_ll;
    private ScrollView scrollView;
    private LinearLayout empty_ll;
    private TextView desc_tv;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity; the parsing code posts a what code here instead of notifying the adapters
     * directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIP_SET:
                    vipSetAdapter.notifyDataSetChanged();
                    break;
                case UPDATE_VIP_DETAIL_SET:
                    vipSetDetailAdapter.notifyDataSetChanged();
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        initView();
        initVipData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An isvip value of 2 switches the header to the member layout with end date, renew text
        // and the balance counts; any other value shows the sign-up text and hides both.
        if (MyTabFragment.isvip == 2){
            due_date_tv.setVisibility(View.VISIBLE);
            desc_tv.setText("会员到期时间");
            confirm_text.setText("续费会员");
            due_date_tv.setText(MyTabFragment.vipendtime);
            vip_balance_ll.setVisibility(View.VISIBLE);
        }else {
            due_date_tv.setVisibility(View.GONE);
            desc_tv.setText("现在开通VIP会员，享受超值服务");
            confirm_text.setText("开通会员");
            vip_balance_ll.setVisibility(View.GONE);
        }
        user_name_tv.setText(MyTabFragment.cellphone);
        // Only a login_flag of 3 loads picUrl through glideCircle; other values show the bundled
        // default head icon.
        if (MyTabFragment.login_flag == 3){
            LoadingImageUtils.glideCircle(VipActivity.this, MyTabFragment.picUrl, head_img);
        }else {
            head_img.setImageResource(R.drawable.icon_head);
        }

        // Runs on every resume rather than once, so the remaining counts are read again after
        // returning from RechargeActivity; unlike initVipData it does not check the network first.
        initVipInfo();
    }

    private void initView() {
        initToolBar("VIP会员", true);
        head_img = (ImageView) findViewById(R.id.head_img);
        user_name_tv = (TextView) findViewById(R.id.user_name_tv);
        due_date_tv = (TextView) findViewById(R.id.due_date_tv);
        maintenance_query_usable_num_tv = (TextView) findViewById(R.id.maintenance_query_usable_num_tv);
        vin_query_usable_num_tv = (TextView) findViewById(R.id.vin_query_usable_num_tv);
        precise_query_usable_num_tv = (TextView) findViewById(R.id.precise_query_usable_num_tv);
        confirm_btn = (LinearLayout) findViewById(R.id.confirm_btn);
        vipSetGridView = (MyGridView) findViewById(R.id.vipSetGridView);
        recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
        confirm_text = (TextView) findViewById(R.id.confirm_text);
        desc_tv = (TextView) findViewById(R.id.desc_tv);
        vip_set_ll = (LinearLayout) findViewById(R.id.vip_set_ll);
        vip_balance_ll = (LinearLayout) findViewById(R.id.vip_balance_ll);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        empty_ll = (LinearLayout) findViewById(R.id.empty_ll);
        // Two columns of feature cells; the detail adapter is attached now with the empty list and
        // refreshed once details arrive.
        recyclerview.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerview.addItemDecoration(new DividerGridItemDecoration(this));
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setHasFixedSize(true);
        vipSetDetailAdapter = new VipSetDetailAdapter(this, vipSetDetailData, vipSetIconIds);
        recyclerview.setAdapter(vipSetDetailAdapter);

        vipSetAdapter = new VipSetAdapter(this, vipSetData);
        vipSetGridView.setAdapter(vipSetAdapter);
        // Highlights cell 0 before any data exists, which matches parseReturnData taking the first
        // package's id as the initial selection.
        vipSetAdapter.setSelectItem(0);
        vipSetGridView.setOnItemClickListener(this);
        confirm_btn.setOnClickListener(listener);
    }

    private void initVipData() {
        // Offline, no request is made and the scroll content is swapped for the empty layout;
        // nothing in this class retries later.
        boolean isOnline = NetUtil.checkNet(VipActivity.this);
        if (isOnline) {
            String url = AppConfig.APP_HTTP_URL_VIPTAOCAN;
            OkHttpUtils.post().url(url)
                    .build().execute(new OkhttpStringCallback(VipActivity.this, new CallBack() {
                @Override
                public void backString(String backdata) {
                    if (backdata != null) {
                        parseReturnData(backdata, GET_VIP_SET_LIST);
                    }
                }
            }));
        } else {
            scrollView.setVisibility(View.GONE);
            empty_ll.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posts the cellphone, signed password and custom code held on MyTabFragment. On code 200 the
     * wbCount, cjhCount and jzgzCount values are shown with 次 appended, so 5 becomes 5次; any other
     * code or malformed JSON leaves the labels unchanged.
     */
    private void initVipInfo() {
        String url = AppConfig.APP_HTTP_VIPCOUNT;
        OkHttpUtils.post().url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .build().execute(new OkhttpStringCallback(VipActivity.this, new CallBack() {
            @Override
            public void backString(String backdata) {
                if (backdata != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(backdata);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        if (code == 200) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                            maintenance_query_usable_num_tv.setText(jsonObject1.getString("wbCount") + "次");
                            vin_query_usable_num_tv.setText(jsonObject1.getString("cjhCount") + "次");
                            precise_query_usable_num_tv.setText(jsonObject1.getString("jzgzCount") + "次");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * The id parameter is captured by the callback so each reply can be matched against the
     * selection current when it arrives.
     */
    private void initVipSetDetail(final String id) {
        String url = AppConfig.APP_HTTP_URL_VIPDETAILTAOCAN;
        OkHttpUtils.post().url(url)
                .addParams("id", id)
                .build().execute(new OkhttpStringCallback(VipActivity.this, new CallBack() {
            @Override
            public void backString(String backdata) {
                // A reply for a package that is no longer the selected one is dropped.
                if (backdata != null && id.equals(VipActivity.this.id)) {
                    parseReturnData(backdata, GET_VIP_SET_DETAIL);
                }
            }
        }));
    }

    /**
     * Parses a reply of the form code, message, result and dispatches on flag. Nothing changes
     * unless code is 200. A missing key or wrong type throws JSONException, which is only printed,
     * so rows added before the failure stay in the list but no refresh message is sent.
     */
    private void parseReturnData(String response, int flag) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (flag == GET_VIP_SET_LIST) {
                if (code == 200) {
                    Map<String, Object> map;
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        map = new HashMap<String, Object>();
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        map.put("cash", jsonObject1.getString("cash"));
                        map.put("id", jsonObject1.getString("id"));
                        map.put("maxday", jsonObject1.getString("maxday"));
                        map.put("originalCash", jsonObject1.getString("originalCash"));
                        map.put("taocandesc", jsonObject1.getString("taocandesc"));
                        map.put("taocanname", jsonObject1.getString("taocanname"));
                        vipSetData.add(map);
                    }
                    // With an empty result array getJSONObject(0) throws, so no package is
                    // selected, no detail request is sent and the grid is not notified. Otherwise
                    // the first package's id becomes the selection, matching setSelectItem(0).
                    id = jsonArray.getJSONObject(0).getString("id");
                    initVipSetDetail(id);
                    handler.sendEmptyMessage(UPDATE_VIP_SET);
                }
            } else if (flag == GET_VIP_SET_DETAIL) {
                if (code == 200) {
                    // Clearing first makes a reply replace the previous package's features instead
                    // of appending to them.
                    vipSetDetailData.clear();
                    Map<String, Object> map;
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        map = new HashMap<String, Object>();
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        map.put("createtime", jsonObject1.getString("createtime"));
                        map.put("discount", jsonObject1.getString("discount"));
                        map.put("freetimes", jsonObject1.getString("freetimes"));
                        // functionid is stored as an Integer while every other field is a String,
                        // so readers of these maps must cast accordingly.
                        map.put("functionid", jsonObject1.getInt("functionid"));
                        map.put("functionname", jsonObject1.getString("functionname"));
                        map.put("functiondesc", jsonObject1.getString("functiondesc"));
                        map.put("vipid", jsonObject1.getString("vipid"));
                        vipSetDetailData.add(map);
                    }
                    handler.sendEmptyMessage(UPDATE_VIP_DETAIL_SET);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens recharge with functionid -2 and the selected package id as productid; if the list has
     * not loaded yet, id is still null.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            Intent rechargeIntent = new Intent(VipActivity.this, RechargeActivity.class);
            rechargeIntent.putExtra("functionid", "-2");
            rechargeIntent.putExtra("productid", id);
            startActivity(rechargeIntent);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes vipSetData directly, so grid order must match list order. The feature
        // list keeps the old package's rows until the new reply arrives.
        id = (String) vipSetData.get(i).get("id");
        vipSetAdapter.setSelectItem(i);
        initVipSetDetail(id);
    }
}
