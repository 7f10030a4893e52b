/*
 * Shows a tabbed pager of VIN recognition history, handing the tab titles from the
 * vin_query_history_type string array and the caller's "from" tag to the pager adapter. While the
 * activity lives it listens on the shared Otto bus for IntentAction events. A "recharge_result"
 * event whose JSON parameter has functionid "1" triggers a VIN detail request. Depending on
 * "from", a successful reply either opens VinvalidateResultActivity or is posted back over the bus
 * as a "VinQueryActivity" action, after which this screen and VinQueryActivity's instance are both
 * finished.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.VinQueryHistoryPagerAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VinQueryHistory extends BaseActivity {

    private String[] vin_query_history_type;
    private TabLayout tablayout;
    private ViewPager viewpager;
    private VinQueryHistoryPagerAdapter adapter;
    /**
     * Caller tag from the "from" extra; getVinQueryResult uses it to choose what happens with a
     * 200 reply, and any value other than the three it checks leaves that reply unused.
     */
    private String from;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_query_history);
        vin_query_history_type = getResources().getStringArray(R.array.vin_query_history_type);
        // getExtras() is used directly, so the launching intent must carry extras that include
        // "from".
        from = getIntent().getExtras().getString("from");
        // Registering lets Otto deliver to the @Subscribe method below; onDestroy unregisters so
        // events stop reaching a destroyed activity.
        BusProvider.getInstance().register(this);
        intView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    private void intView() {
        initToolBar("车架号识别记录",true);
        tablayout = (TabLayout)findViewById(R.id.tablayout);
        viewpager = (ViewPager)findViewById(R.id.viewpager);
        adapter = new  VinQueryHistoryPagerAdapter(getSupportFragmentManager(),vin_query_history_type,from);
        viewpager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter's page titles, so the adapter must
        // be set on the pager first.
        tablayout.setupWithViewPager(viewpager);

    }
    /**
     * Otto calls this for every IntentAction posted while registered; only "recharge_result" is
     * handled. Its parameter must be JSON with functionid, vehiclekey, vin and useType, and a
     * missing key throws JSONException, which is printed and the event dropped.
     */
    @Subscribe
    public void otherAction(IntentAction action) {
        try {
            String callfrom = action.getCallfrom();
            String  callParameter = action.getCallParameter();
            switch (callfrom) {
                case "recharge_result":
                    JSONObject jsonObject =new JSONObject(callParameter);
                    String functionid = jsonObject.getString("functionid");
                    String vehiclekey = jsonObject.getString("vehiclekey");
                    String vin = jsonObject.getString("vin");
                    String usetype = jsonObject.getString("useType");
                    // Only functionid "1" leads to the detail lookup; for example "2" is parsed
                    // and then ignored.
                    if(functionid.equals("1"))
                    getVinQueryResult(usetype,vehiclekey,vin);
                    break;

            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Posts the vehicle key as lastVehiclekey, the VIN, the use type, source "3" and the
     * credentials held in MyTabFragment's static fields; the mask and progress bar are shown
     * before the request goes out.
     */
    public void getVinQueryResult(final String useType, final String vehiclekey, final String vin){
        setMaskIsShow(true);
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_VINDETAIL)
                .addParams("lastVehiclekey",vehiclekey)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode",MyTabFragment.customkey)
                .addParams("cellphone",MyTabFragment.cellphone)
                .addParams("vin",vin)
                .addParams("useType",useType)
                .addParams("source","3")
                .build()
                .execute(new OkhttpStringCallback(VinQueryHistory.this,new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject result = new JSONObject(backdata);
                            int code = result.optInt("code");
                            // Dismissed before the code is checked, so the progress bar closes for
                            // non-200 replies as well.
                            dismissProgressbar();
                            if(code ==200){
                                if (from.equals("MHomeTabFragment") ||from.equals("MyTabFragment") ){
                                    //跳转到详情
                                    Intent vinDetail = new Intent(VinQueryHistory.this, VinvalidateResultActivity.class);
                                    vinDetail.putExtra("result",result.optString("result"));
                                    vinDetail.putExtra("vechilekey", vehiclekey);
                                    vinDetail.putExtra("vin", vin);
                                    startActivity(vinDetail);
                                }else if (from.equals("ValuationQueryActivity")) {
                                    // getJSONObject and getString throw on a missing field, so an
                                    // incomplete result aborts before anything is posted or
                                    // finished.
                                    JSONObject jsonObject = result.getJSONObject("result");
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("vehiclekey", vehiclekey);
                                    // The name joins familyname and salesdesc with no separator,
                                    // e.g. "Corolla" and "1.6L" give "Corolla1.6L"; makeyear is
                                    // stored as an int.
                                    map.put("vehiclename", jsonObject.getString("familyname") + jsonObject.getString("salesdesc"));
                                    map.put("familyid", jsonObject.getString("familyid"));
                                    map.put("makeyear", jsonObject.getInt("makeyear"));
                                    IntentAction intentAction = new IntentAction();
                                    intentAction.setCallfrom("VinQueryActivity");
                                    intentAction.setParams(map);
                                    // Posted before either activity is finished so subscribers
                                    // receive the selection; VinQueryActivity.instance must refer
                                    // to a live activity at this point.
                                    BusProvider.getInstance().post(intentAction);
                                    VinQueryActivity.instance.finish();
                                    finish();
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }));

    }
}
