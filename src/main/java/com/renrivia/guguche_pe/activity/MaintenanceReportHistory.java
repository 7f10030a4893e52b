/*
 * Shows report history in tabs: titles come from a string array resource, a pager adapter supplies
 * the pages, and the tab strip is bound to the pager. While alive the activity is registered on
 * the shared event bus. An event from "recharge_result" with functionid "2" sends a purchase
 * request for the given report, and a success reply makes the adapter refresh its pages.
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
import com.renrivia.guguche_pe.adapter.MaintenanceReportPagerAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceReportHistory extends BaseActivity {

    private TabLayout tablayout;
    private ViewPager viewpager;
    private MaintenanceReportPagerAdapter adapter;
    private String[] tabTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_report_history);
        // Loaded before initView because the adapter is built from these titles.
        tabTitles = getResources().getStringArray(R.array.tabtitle);
        // Paired with unregister in onDestroy so the bus stops delivering events to a destroyed
        // activity.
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
        initToolBar("维修保养查询记录", true);
        tablayout = (TabLayout) findViewById(R.id.tablayout);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new MaintenanceReportPagerAdapter(getSupportFragmentManager(), tabTitles);
        viewpager.setAdapter(adapter);
        viewpager.setCurrentItem(0);
        // Runs after setAdapter so the tabs are built from the adapter's page titles and stay in
        // step with swipes.
        tablayout.setupWithViewPager(viewpager);
    }

    /**
     * Called by the bus for each IntentAction. callParameter must be a JSON string holding
     * functionid, reportId and useType, or JSONException ends the handling; other callfrom values
     * are ignored.
     */
    @Subscribe
    public void otherAction(IntentAction action){
        try{
            String callfrom = action.getCallfrom();
            String callParameter = action.getCallParameter();
            switch (callfrom){
                case "recharge_result":
                    JSONObject parameter = new JSONObject(callParameter);
                    String functionid = parameter.getString("functionid");
                    final String reportId = parameter.getString("reportId"); //维修保养记录Id
                    final String useType = parameter.getString("useType");
                    if (functionid.equals("2")){
                        // The mask and progress bar stay up until the reply arrives and are
                        // dismissed in the callback.
                        setMaskIsShow(true);
                        creatProgressBar();
                        // Sends the base parameters plus the report id, the use type and source1
                        // "3".
                        OkHttpUtils.post().url(AppConfig.APP_HTTP_VINREPORT_BUY).params(MaintenanceReportHistory.this.baseParms)
                                .addParams("id", reportId)  //报告Id
                                .addParams("useType", useType) //场景
                                .addParams("source1", "3")
                                .build().execute(new OkhttpStringCallback(this, new CallBack() {
                            @Override
                            public void backString(String backdata) {
                                try {
                                    Log.i("", "backString: ----" + backdata);
                                    // Dismissed before parsing so the progress bar goes away even
                                    // if the reply is not valid JSON.
                                    dismissProgressbar();
                                    JSONObject result = new JSONObject(backdata);
                                    int code = result.optInt("code");
                                    // Codes 200 and 601 both count as done and refresh the pages;
                                    // any other code shows the server's message, and a missing
                                    // message ends in JSONException.
                                    if (code == 200 || code == 601) {
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        String message = result.getString("message");
                                        Toast.makeText(MaintenanceReportHistory.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }));
                    }
                    break;
                default:break;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
