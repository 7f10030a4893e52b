/*
 * Collects a vehicle plate, city and any engine or frame number, then posts a traffic-violation
 * query and opens the result page in WebviewActivity. The plate prefix comes from a slide-in grid
 * panel (car_head_ll) whose open state is held in carHeadLLVisible and shared by the click, touch
 * and item-click handlers. City selection goes through SelectCityActivity and returns as an
 * IntentAction on the Otto bus. That event triggers a per-city request which decides whether the
 * frame and engine rows are shown and what their hints ask for. The bus registration in onCreate
 * is paired with unregistration in onDestroy.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.CarHeadGridAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.AnimationUtils;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.KeyBoardUtils;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.widget.MyGridView;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 违章查询Activity
 */
public class BreakRulesQueryActivity extends BaseActivity implements CarHeadGridAdapter.OnItemClickListener, View.OnTouchListener {
    private LinearLayout select_license_ll;
    private TextView province_tag_tv;
    private EditText car_number_et;//车牌号
    private EditText remak_et;//查询备注
    private TextView province_tv;
    private EditText fadongji_num_et;
    private LinearLayout province_ll;
    private LinearLayout query_btn;
    private LinearLayout car_head_ll;
    private MyGridView car_head_gv;
    private EditText chejia_num_et;//车架号

    /**
     * Province and city fields start empty and are filled only by the city-selection bus event;
     * cityid is also sent with the query and checked by checkValue.
     */
    private String provinceid = "";
    private String provincename = "";
    private String cityid = "";
    private String cityname = "";
    private List<String> carHeadArray;
    private List<String> province_name_array;
    private LinearLayout chejia_num_ll;
    private LinearLayout fadongji_num_ll;
    /**
     * Open state of the prefix grid panel, kept by hand: every handler that slides the panel in or
     * out updates this flag so the next toggle goes the right way.
     */
    private boolean carHeadLLVisible = false;
    private CarHeadGridAdapter carHeadGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering on the bus here means city-selection events can reach otherAction for as
        // long as the activity lives; onDestroy removes it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_rules_query);
        KeyBoardUtils.HideKeyboardAlways(BreakRulesQueryActivity.this);
        BusProvider.getInstance().register(this);
        String[] carHead = getResources().getStringArray(R.array.province_tag_array);
        // The two arrays go to the grid adapter together; onItemClick shows the entry at the
        // tapped position from the list the adapter hands back.
        carHeadArray = new ArrayList<>(Arrays.asList(carHead));

        province_name_array = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.province_name_array)));
        initView();
    }

    /**
     * 初始化UI
     */
    private void initView() {
        // Wires views to the shared click listener, the grid's item callback and the touch
        // handler, so it must run after the two arrays are loaded in onCreate.
        initToolBar("查违章", true);
        select_license_ll = (LinearLayout) findViewById(R.id.select_license_ll);
        province_tag_tv = (TextView) findViewById(R.id.province_tag_tv);
        car_number_et = (EditText) findViewById(R.id.car_number_et);
        province_tv = (TextView) findViewById(R.id.province_tv);
        province_ll = (LinearLayout) findViewById(R.id.province_ll);
        fadongji_num_et = (EditText) findViewById(R.id.fadongji_num_et);
        remak_et = (EditText) findViewById(R.id.remak_et);
        query_btn = (LinearLayout) findViewById(R.id.query_btn);
        car_head_ll = (LinearLayout) findViewById(R.id.car_head_ll);
        car_head_gv = (MyGridView) findViewById(R.id.car_head_gv);
        chejia_num_ll = (LinearLayout) findViewById(R.id.chejia_num_ll);
        chejia_num_et = (EditText) findViewById(R.id.chejia_num_et);
        fadongji_num_ll = (LinearLayout) findViewById(R.id.fadongji_num_ll);
        carHeadGridAdapter = new CarHeadGridAdapter(BreakRulesQueryActivity.this, carHeadArray, province_name_array);
        car_head_gv.setAdapter(carHeadGridAdapter);
        carHeadGridAdapter.setOnItemClickLitener(BreakRulesQueryActivity.this);
        select_license_ll.setOnClickListener(listener);
        province_ll.setOnClickListener(listener);
        query_btn.setOnClickListener(listener);
        // Only the plate and remark fields close the panel on touch; other inputs leave it open.
        car_number_et.setOnTouchListener(this);
        remak_et.setOnTouchListener(this);
    }

    /**
     * 点击事件
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        // Receives clicks for the three views registered in initView; any other view id falls
        // through the switch and does nothing.
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.select_license_ll:
                    KeyBoardUtils.HideKeyboard(BreakRulesQueryActivity.this);
                    // Toggles the prefix panel: sliding it in also makes it visible, while sliding
                    // it out only flips the flag.
                    if (!carHeadLLVisible) {
                        AnimationUtils.slideInFromBelow(car_head_ll);
                        car_head_ll.setVisibility(View.VISIBLE);
                        carHeadLLVisible = true;
                    } else {
                        AnimationUtils.slideOutFromTop(car_head_ll);
                        carHeadLLVisible = false;
                    }
                    break;
                case R.id.province_ll:
                    KeyBoardUtils.HideKeyboard(BreakRulesQueryActivity.this);
                    // Closes the prefix panel first so it is not left over the screen while the
                    // city picker opens.
                    if (carHeadLLVisible) {
                        AnimationUtils.slideOutFromTop(car_head_ll);
                        carHeadLLVisible = false;
                    }
                    if (isNetConnected()) {
                        // Zone id "0" is sent as the starting zone; the response feeds
                        // SelectCityActivity, whose choice comes back through otherAction.
                        getAreaList("0");
                    }
                    break;
                case R.id.query_btn:
                    String string_p = checkValue();
                    // checkValue returns an empty string when every check passes, so any non-empty
                    // result is a message for the user and blocks the request.
                    if (string_p.length() > 0) {
                        Toast.makeText(BreakRulesQueryActivity.this, string_p, Toast.LENGTH_SHORT).show();
                    } else {
                        postInsurance();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the EditText still handle the touch itself (focus, cursor) after
        // the panel is closed.
        if (carHeadLLVisible) {
            AnimationUtils.slideOutFromTop(car_head_ll);
            carHeadLLVisible = false;
        }
        return false;
    }


    /**
     * 效验上传数据是否完整
     */
    public String checkValue() {
        // Checks run in order and the first failure wins. For example, prefix "京" with plate
        // "A1234" passes the first two checks but fails the length test (5 < 6) and returns
        // "请填写正确的车牌号". The city check passes if the label no longer shows the placeholder or a
        // cityid has been set.
        String car_font = province_tag_tv.getText().toString();
        return car_font.length() == 0 ? "请选择车牌前缀" : car_number_et.getText().toString().length() == 0 ? "请填写车牌号"
                : car_number_et.getText().toString().length() < 6 ? "请填写正确的车牌号" :
                !province_tv.getText().equals("请选择城市") || cityid.length() != 0 ? "" :
                        "请选择城市";
    }

    /**
     * 提交数据
     */
    public void postInsurance() {
        // The full plate is the selected prefix plus the trimmed number, e.g. "京" + "A12345"; the
        // same string is passed to the result page. Account fields come from MyTabFragment's
        // static values.
        final String comment = remak_et.getText().toString().trim();
        OkHttpUtils.post()
                .url(AppConfig.APP_HTTP_ACCURATE_POSTENDORSEMENTS)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("engineNumber", fadongji_num_et.getText().toString().trim())
                .addParams("licensePlate", province_tag_tv.getText().toString() + car_number_et.getText().toString().trim())
                .addParams("cityid", cityid)
                .addParams("vinCode", chejia_num_et.getText().toString().trim())
                .addParams("comment", comment)
                .build()
                .execute(new OkhttpStringCallback(BreakRulesQueryActivity.this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        dismissProgressbar();
                        // A null response is ignored. JSON errors are only printed, so the user
                        // sees nothing in that case.
                        if (backdata != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                // On code 200 the server's url is opened in the web view titled
                                // "违章详情"; any other code shows the server's message as a toast.
                                if (jsonObject.getInt("code") == 200) {
                                    jsonObject.getString("url");
                                    Intent goWebView = new Intent(BreakRulesQueryActivity.this,
                                            WebviewActivity.class);
                                    goWebView.putExtra("url",
                                            jsonObject.getString("url"));
                                    goWebView.putExtra("title", "违章详情");
                                    goWebView.putExtra(
                                            "licensePlate",
                                            province_tag_tv.getText().toString()
                                                    + car_number_et.getText()
                                                    .toString().trim());
                                    startActivity(goWebView);
                                } else {
                                    Toast.makeText(BreakRulesQueryActivity.this,
                                            jsonObject.getString("message"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }

    /**
     * 获取地区数据
     */
    public void getAreaList(String zoneid) {
        // The progress bar shown here is dismissed in both onError and onResponse, so it clears
        // whether or not the request succeeds.
        creatProgressBar();
        OkHttpUtils.post()
                .url(AppConfig.APP_HTTP_URL_ZONEAPI)
                .addParams("zoneId", zoneid)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressbar();
                        Toast.makeText(BreakRulesQueryActivity.this, "服务器开小差了，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        dismissProgressbar();
                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getInt("code") == 200) {
                                    String resultString = jsonObject.getString("result");
                                    Intent selectArea = new Intent(BreakRulesQueryActivity.this,
                                            SelectCityActivity.class);
                                    // Flag 3 is passed to SelectCityActivity along with the raw
                                    // area JSON from the "result" field.
                                    selectArea.putExtra("flag", 3);
                                    selectArea.putExtra("areadata", resultString);
                                    startActivity(selectArea);
                                } else {
                                    Toast.makeText(BreakRulesQueryActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                });
    }

    @Subscribe
    public void otherAction(IntentAction action) {
        // Only events from "ValuationQueryActivity_select_city" are handled; other sources pass
        // through the switch untouched. A callParameter missing any of the four keys throws
        // JSONException, which is printed, and the fields set before that key keep their new
        // values.
        try {
            String callfrom = action.getCallfrom();
            String callParameter = action.getCallParameter();
            switch (callfrom) {
                case "ValuationQueryActivity_select_city":
                    JSONObject parameter01 = new JSONObject(callParameter);
                    cityid = parameter01.getString("cityid");
                    cityname = parameter01.getString("cityname");
                    provinceid = parameter01.getString("provinceid");
                    provincename = parameter01.getString("provincename");
                    // The four municipalities show only the city name; others show province and
                    // city joined by a dash, e.g. "广东省" and "广州市" give "广东省-广州市".
                    if (provincename.equals("北京市") || provincename.equals("上海市") ||
                            provincename.equals("重庆市") || provincename.equals("天津市")) {
                        province_tv.setText(cityname);
                    } else {
                        province_tv.setText(provincename + "-" + cityname);
                    }
                    // Requested after every city change because which identifiers are required
                    // depends on the city.
                    getVinInputCondition();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取城市的查询条件
     */
    public void getVinInputCondition() {
        String url = AppConfig.APP_HTTP_CLASSNOISNEED;
        OkHttpUtils.post()
                .url(url)
                .addParams("zdCity", cityid)
                .build()
                .execute(new StringCallback() {
                    // Failures are ignored, so the frame and engine rows keep whatever state they
                    // had for the previous city.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("code") == 200) {
                                // Each count uses the same scheme: 0 asks for the full number, -1
                                // hides the row, and any other value n asks for the last n
                                // characters. For example, vinCode 6 gives the hint "请输入车架号后6位". A
                                // code other than 200 changes neither row.
                                int engineNumber = jsonObject.getInt("engineNumber");
                                int vinCode = jsonObject.getInt("vinCode");
                                if (vinCode == 0) {
                                    chejia_num_et.setHint("请输入完整车架号");
                                    chejia_num_ll.setVisibility(View.VISIBLE);
                                } else if (vinCode == -1) {
                                    chejia_num_ll.setVisibility(View.GONE);
                                } else {
                                    chejia_num_et.setHint("请输入车架号后" + vinCode + "位");
                                    chejia_num_ll.setVisibility(View.VISIBLE);
                                }
                                if (engineNumber == 0) {
                                    fadongji_num_et.setHint("请输入完整发动机号");
                                    fadongji_num_ll.setVisibility(View.VISIBLE);
                                } else if (engineNumber == -1) {
                                    fadongji_num_ll.setVisibility(View.GONE);
                                } else {
                                    fadongji_num_et.setHint("请输入发动机号后" + engineNumber + "位");
                                    fadongji_num_ll.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onItemClick(View view, int position, List<String> mItems) {
        // Marks the tapped cell as selected in the adapter, shows its text as the plate prefix and
        // closes the panel, keeping carHeadLLVisible in step.
        carHeadGridAdapter.setOnItemSeclect(position);
        province_tag_tv.setText(mItems.get(position));
        AnimationUtils.slideOutFromTop(car_head_ll);
        carHeadLLVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the bus subscription added in onCreate, so events are no longer delivered to
        // this destroyed activity.
        BusProvider.getInstance().unregister(this);
    }
}
