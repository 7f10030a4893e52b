/*
 * Shows the claim report history in a ViewPager with tabs whose titles come from a string resource
 * array. While the activity is alive, it listens on the Otto bus for IntentAction events: it
 * registers in onCreate and unregisters in onDestroy. A "recharge_result" event whose JSON
 * parameter has functionid "5" posts a purchase request for that report. On success, the activity
 * fetches a bullet message through showHint and re-notifies the pager adapter.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.InsuranceReportPagerAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceHistoryActivityNew extends BaseActivity {
    private TabLayout tablayout;
    private ViewPager viewpager;
    private InsuranceReportPagerAdapter adapter;
    private String[] tabTitles;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_report_history);
        tabTitles = getResources().getStringArray(R.array.tabtitle);
        // Otto calls the @Subscribe method only while the activity is registered; the unregister
        // in onDestroy keeps a destroyed activity from receiving events.
        BusProvider.getInstance().register(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
    private void initView() {
        initToolBar("保险理赔查询记录",true);
        tablayout = (TabLayout) findViewById(R.id.tablayout);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        // The pager gets the same titles array that tablayout shows.
        adapter = new InsuranceReportPagerAdapter(getSupportFragmentManager(),tabTitles);
        viewpager.setAdapter(adapter);
        viewpager.setCurrentItem(0);
        // Builds the tabs from the pager adapter's pages and keeps tab selection and swiping in
        // step.
        tablayout.setupWithViewPager(viewpager);
    }

    /**
     * callParameter is a JSON string that must hold functionid, reportId and useType; if any key
     * is missing, getString throws and the outer catch ends the handling.
     */
    @Subscribe
    public void otherAction(IntentAction intentAction) {
        try {
            String callfrom = intentAction.getCallfrom();
            String callParameter = intentAction.getCallParameter();
            switch (callfrom) {
                case "recharge_result":
                    // The mask and progress bar are shown before parsing; the success callback
                    // dismisses the progress bar.
                    setMaskIsShow(true);
                    creatProgressBar();
                    JSONObject jsonObject1 = new JSONObject(callParameter);
                    String functionid =jsonObject1.getString("functionid");
                    String reportId=jsonObject1.getString("reportId");
                    String useType = jsonObject1.getString("useType");

                    // Only functionid "5" leads to a request; any other value ends the event after
                    // the progress bar is shown.
                    if (functionid.equals("5")){//保险理赔
                        PostFormBuilder postFormBuilder = OkHttpUtils
                                .post()
                                .url(AppConfig.APP_HTTP_INSUREREPORT_BUY);
                        // baseParms comes from BaseActivity; the report id, useType and source1
                        // "3" are added to it.
                        postFormBuilder.params(baseParms)
                                .addParams("id",reportId)
                                .addParams("useType",useType)
                                .addParams("source1","3")
                                .build()
                                .execute(new OkhttpStringCallback(InsuranceHistoryActivityNew.this, new CallBack() {
                                    @Override
                                    public void backString(String backdata) {
                                        try {
                                            Log.i("", "backString: ----"+backdata);
                                            dismissProgressbar();
                                            JSONObject result = new JSONObject(backdata);
                                            // optInt returns 0 when code is missing, so such a
                                            // reply goes to the error branch, where a missing
                                            // message throws and is caught below.
                                            if (result.optInt("code")==200){
                                                showHint();
                                                adapter.notifyDataSetChanged();
                                            }else {
                                                Toast.makeText(InsuranceHistoryActivityNew.this, result.getString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }
                                    }
                                }));
                    }


                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Shows the bullet text as a toast only when the reply code is 200 and result.useable is 0;
     * any other reply shows nothing.
     */
    private void showHint() {
        OkHttpUtils.post().url(AppConfig.APP_HTTP_GET_BULLET)
                .build()
                .execute(new OkhttpStringCallback(InsuranceHistoryActivityNew.this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            jsonObject.getString("message");
                            if (code == 200){
                                JSONObject result = jsonObject.getJSONObject("result");
                                String bulletText = result.getString("bulletText");
                                int useable = result.getInt("useable");
                                if (useable == 0){
                                    ToastUtils.showToast(InsuranceHistoryActivityNew.this,bulletText);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
