/*
 * Collects a used-car valuation request (model, registration city and province, registration
 * month, mileage and remark) and then opens either a quick valuation page or the precise-pricing
 * screen. The model and area fields are filled asynchronously. A click starts a chain of network
 * calls that opens a picker screen. Picker results come back as Otto bus events, which otherAction
 * handles, and a VIN lookup can also prefill the model through launch extras or a bus event.
 * Choosing a model rebuilds the month picker, whose year range depends on that model. On every
 * resume the newest valuation log entry is fetched into latestHistoryMap so its row can reopen
 * that result.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.KeyBoardUtils;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.SerializableMap;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.utils.TimeUtils;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The toolbar, connectivity check and progress-bar helpers called here without qualification come
 * from BaseActivity's hierarchy.
 */
public class ValuationQueryActivity extends BaseActivity {


    private RelativeLayout sel_vin_rl;
    private LinearLayout rel_brand;
    private TextView car_type_tv;
    private TextView area_tv;
    private TextView time_tv;
    private LinearLayout rel_miles;
    private EditText mailes_et;
    private EditText remark_et;
    private Button valuation_query_btn;
    /**
     * Built only by initTimePicker. The rel_miles click requires car_type_tv to be filled before
     * calling show(), and car_type_tv is only ever filled right after initTimePicker has run.
     */
    private TimePickerView pvTime;
    private Button vin_exmine_btn;
    private LinearLayout valuation_history_more_ll;
    private TextView car_type_valuation_tv;
    private TextView time_valuation_tv;
    private ImageView valuation_state_img;
    /**
     * Launch source read from the "from" extra. Only "VinvalidateResultActivity" triggers the
     * prefill in onCreate.
     */
    private String from;
    private LinearLayout select_area_ll;
    private ImageView valuation_type_img;
    /**
     * The four area fields are replaced together by the city-selection bus event.
     * checkUserInforInput requires both ids to be non-empty, while the names are what go into URLs
     * and extras.
     */
    private String provinceid = "";
    private String provincename = "";
    private String cityid = "";
    private String cityname = "";
    /**
     * Vehicle fields are set in three places: the VIN extras in onCreate, the
     * SelectVehicleActivity event and the VinQueryActivity event. Each assignment of vehiclekey
     * also sets tag and type, so a non-empty vehiclekey means tag is "1" or "2".
     */
    private String vehiclekey = "";
    private String vehiclename = "";
    private String familyid = "";
    private String brandid = "";
    /**
     * Mileage text, refreshed from mailes_et on every checkUserInforInput call. estimateCar and
     * the precise-pricing extras therefore see the value as of the last check.
     */
    private String mailes = "";
    /**
     * Registration month in yyyy-MM form, written only by the picker callback. Choosing a new
     * model clears time_tv but keeps this value, so the check on time_tv forces a fresh pick.
     */
    private String reg_date = "";
    /**
     * Chooses the configuration page in estimateCar: "1" after a manual model pick uses the
     * H5CONFIG page, and "2" after a VIN match uses the H5GET page.
     */
    private String tag = "";
    /**
     * Both URL fields are shared by estimateCar and excuteQueryResult. Each method overwrites them
     * before adding them to the urls list, estimate page first and configuration page second.
     */
    private String url_extimate = "";
    private String url_car_configure = "";
    //开始年、结束年
    private int startYear;
    private int endYear;
    private RelativeLayout latest_history_rl;
    private ImageButton fab;
    /**
     * Flattened copy of the newest valuation log entry. initValuationHistory writes it and
     * excuteQueryResult reads it. Keys are overwritten on each refresh and never removed;
     * evalueType is stored as an Integer and the other values as Strings.
     */
    private Map<String, Object> latestHistoryMap = new HashMap<>();
    /**
     * Valuation source sent on as "type": -1 until a model is chosen, 0 after a VIN match, and 1
     * after a manual pick in SelectVehicleActivity.
     */
    private int type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valuation_query);
        // The keyboard is hidden and the bus registered before the extras are read, so events
        // reach otherAction even when no prefill happens.
        KeyBoardUtils.HideKeyboardAlways(this);
        BusProvider.getInstance().register(this);
        initView();
        // Callers must supply a "from" extra, because bundle and from are dereferenced directly.
        Bundle bundle = getIntent().getExtras();
        from = bundle.getString("from");
        if (from.equals("VinvalidateResultActivity")) {
            familyid = (String) bundle.get("familyid");
            // An empty familyid leaves every vehicle field at its default, so the user has to pick
            // a model manually.
            if (familyid.length() > 0) {
                vehiclekey = (String) bundle.get("vehiclekey");
                vehiclename = (String) bundle.get("vehiclename");
                // makeyear arrives as an int extra and becomes the earliest selectable
                // registration year. The latest selectable year is the current calendar year.
                startYear = (int) bundle.get("makeyear");
                Calendar calendar = Calendar.getInstance();
                endYear = calendar.get(Calendar.YEAR);
                time_tv.setText("");
                car_type_tv.setText(vehiclename);
                // Must run after startYear and endYear are assigned, because the picker range is
                // built from them. time_tv was just cleared, so a month has to be picked for this
                // model.
                initTimePicker();
                type = 0;
                tag = "2";
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here means that returning from a result or history screen shows the newest
        // logged entry.
        initValuationHistory();
    }

    private void initView() {
        initToolBar("估值定价", true);
        sel_vin_rl = (RelativeLayout) findViewById(R.id.sel_vin_rl);
        rel_brand = (LinearLayout) findViewById(R.id.rel_brand);
        car_type_tv = (TextView) findViewById(R.id.car_type_tv);
        area_tv = (TextView) findViewById(R.id.area_tv);
        time_tv = (TextView) findViewById(R.id.time_tv);
        rel_miles = (LinearLayout) findViewById(R.id.rel_miles);
        mailes_et = (EditText) findViewById(R.id.mailes_et);
        remark_et = (EditText) findViewById(R.id.remark_et);
        valuation_query_btn = (Button) findViewById(R.id.valuation_query_btn);
        vin_exmine_btn = (Button) findViewById(R.id.vin_exmine_btn);
        valuation_history_more_ll = (LinearLayout) findViewById(R.id.valuation_history_more_ll);
        car_type_valuation_tv = (TextView) findViewById(R.id.car_type_valuation_tv);
        time_valuation_tv = (TextView) findViewById(R.id.time_valuation_tv);
        valuation_state_img = (ImageView) findViewById(R.id.valuation_state_img);
        select_area_ll = (LinearLayout) findViewById(R.id.select_area_ll);
        valuation_type_img = (ImageView) findViewById(R.id.valuation_type_img);
        latest_history_rl = (RelativeLayout) findViewById(R.id.latest_history_rl);
        fab = (ImageButton) findViewById(R.id.fab);
        mailes_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // keep at most two digits after the decimal point
                if (charSequence.toString().contains(".") && charSequence.length() - 1 - charSequence.toString().indexOf(".") > 2) {
                    // For "12.345", the length 6 minus 1 minus the dot index 2 gives 3, so the
                    // text is cut to its first 5 characters, "12.34". The setText call re-enters
                    // this method, but 5 - 1 - 2 = 2 then passes the check, so it does not loop.
                    // setSelection keeps the cursor at the end.
                    charSequence = charSequence.toString().subSequence(0,
                            charSequence.toString().indexOf(".") + 3);
                    mailes_et.setText(charSequence);
                    mailes_et.setSelection(charSequence.length());

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // All nine clickable views share the listener below, which dispatches on the view id.
        sel_vin_rl.setOnClickListener(listener);
        rel_brand.setOnClickListener(listener);
        rel_miles.setOnClickListener(listener);
        valuation_query_btn.setOnClickListener(listener);
        vin_exmine_btn.setOnClickListener(listener);
        valuation_history_more_ll.setOnClickListener(listener);
        select_area_ll.setOnClickListener(listener);
        latest_history_rl.setOnClickListener(listener);
        fab.setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                // Opens the VIN query screen. otherAction handles bus events whose callfrom is
                // "VinQueryActivity".
                case R.id.sel_vin_rl:
                    KeyBoardUtils.HideKeyboard(ValuationQueryActivity.this);
                    Intent intent = new Intent(ValuationQueryActivity.this, VinQueryActivity.class);
                    intent.putExtra("from", "ValuationQueryActivity");
                    startActivity(intent);

                    break;
                // Brand selection runs only when the network is connected. It starts the
                // requestBrands chain, which ends by opening SelectVehicleActivity.
                case R.id.rel_brand:
                    if (isNetConnected()) {
                        requestBrands();
                    }

                    break;
                case R.id.valuation_query_btn:
                    // checkUserInforInput both validates the input and refreshes mailes before
                    // estimateCar parses it.
                    if (checkUserInforInput()) {
                        estimateCar();
                    }
                    break;
                case R.id.vin_exmine_btn:
                    // Precise pricing passes every collected field to PrecisePriceActivity as
                    // string extras. type is converted with type + "", so 0 becomes "0".
                    if (checkUserInforInput()) {
                        String remark = remark_et.getText().toString().trim();
                        Intent intent1 = new Intent(ValuationQueryActivity.this, PrecisePriceActivity.class);
                        intent1.putExtra("vehiclekey", vehiclekey);
                        intent1.putExtra("cityname", cityname);
                        intent1.putExtra("provincename", provincename);
                        intent1.putExtra("mailes", mailes);
                        intent1.putExtra("reg_date", reg_date);
                        intent1.putExtra("remark", remark);
                        intent1.putExtra("familyid", familyid);
                        intent1.putExtra("vehiclename", vehiclename);
                        intent1.putExtra("type", type + "");
                        startActivity(intent1);
                    }
                    break;
                case R.id.valuation_history_more_ll:
                    Intent intent2 = new Intent(ValuationQueryActivity.this, ValuationHistoryActivity.class);
                    startActivity(intent2);
                    break;
                // This row opens the registration month picker, not a mileage input. It needs a
                // chosen model, because pvTime only exists after initTimePicker.
                case R.id.rel_miles:
                    KeyBoardUtils.HideKeyboard(ValuationQueryActivity.this);
                    if (car_type_tv.getText().length() > 0) {
                        pvTime.show();
                    } else {
                        Toast.makeText(ValuationQueryActivity.this, getResources().getString(R.string.please_choice_mode), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.select_area_ll:
                    KeyBoardUtils.HideKeyboard(ValuationQueryActivity.this);
                    if (isNetConnected()) {
                        // Zone id "0" is sent as the zoneId parameter that starts the getAreaList
                        // chain.
                        getAreaList(0 + "");
                    }
                    break;
                case R.id.latest_history_rl:
                    // Reopens a result using only the values that initValuationHistory stored in
                    // latestHistoryMap.
                    excuteQueryResult();
                    break;
                case R.id.fab:
                    Intent goEst = new Intent(ValuationQueryActivity.this,WebviewActivity.class);
                    // The web page URL carries the account values held in MyTabFragment's static
                    // fields, plus source=3.
                    goEst.putExtra("url",AppConfig.APP_HTTP_GOPRIZE + "?cellphone=" + MyTabFragment.cellphone + "&customcode="+MyTabFragment.customkey+"&pwd="+MyTabFragment.signedPwd+"&source=3");
                    goEst.putExtra("title","抽奖");
                    startActivity(goEst);
                    break;
                default:
                    break;
            }
        }
    };

    private void excuteQueryResult() {
        try {
            // The logged url is URL-decoded as UTF-8. If decoding throws, url_extimate keeps
            // whatever value it held before.
            url_extimate = URLDecoder.decode((String) latestHistoryMap.get("url"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Unlike estimateCar, this path always uses the H5CONFIG configuration page, whatever tag
        // holds.
        url_car_configure = AppConfig.APP_HTTP_H5CONFIG_CONFIGPAGE + "?vehicleKey=" + latestHistoryMap.get("vehiclekey");
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url_extimate);
        urls.add(url_car_configure);
        Intent intent = new Intent(this, ResultDetailtH5Activity.class);
        // The cast relies on initValuationHistory having stored evalueType via getInt. A value of
        // 0 takes the quick-valuation branch; any other value is treated as a precise result.
        int evalueType = (int) latestHistoryMap.get("evalueType");
        if (evalueType == 0) {
            Map<String, Object> map = new HashMap<>();
            // Log keys are renamed to the keys estimateCar uses, e.g. regCityname becomes cityname
            // and family_id becomes familyid, so ResultDetailtH5Activity gets the same map shape
            // from both paths.
            map.put("vehiclekey", latestHistoryMap.get("vehiclekey"));
            map.put("cityname", latestHistoryMap.get("regCityname"));
            map.put("provincename", latestHistoryMap.get("regProvincename"));
            map.put("mailes", latestHistoryMap.get("miles"));
            map.put("reg_date", latestHistoryMap.get("regDate"));
            map.put("remark", latestHistoryMap.get("comment"));
            map.put("familyid", latestHistoryMap.get("family_id"));
            map.put("vehiclename", latestHistoryMap.get("vehiclename"));
            map.put("type", latestHistoryMap.get("type"));
            SerializableMap serializableMap = new SerializableMap();
            serializableMap.setMap(map);
            Bundle bundle = new Bundle();
            bundle.putSerializable("serializableMap", serializableMap);
            bundle.putString("from", "ValuationQueryActivity");
            bundle.putStringArrayList("urls", urls);
            bundle.putString("default_select", "0");
            bundle.putInt("evalueType", evalueType);
            intent.putExtras(bundle);
        } else {
            // The precise branch sends plain extras instead of a SerializableMap. It adds a share
            // URL built from the logged condition fields, with evalueType and validateType fixed
            // at 1.
            String shareUrl = AppConfig.APP_HTTP_SHAREURL + "?regDate="
                    + latestHistoryMap.get("regDate")
                    + "&vehiclekey=" + latestHistoryMap.get("vehiclekey")
                    + "&evalueType=" + 1
                    + "&validateType=" + 1
                    + "&appearanceCon=" + latestHistoryMap.get("appearanceCon")
                    + "&carProp=" + latestHistoryMap.get("carProp")
                    + "&carCon=" + latestHistoryMap.get("carCon")
                    + "&prov=" + latestHistoryMap.get("regProvincename")
                    + "&innerCon=" + latestHistoryMap.get("innerCon")
                    + "&city=" + latestHistoryMap.get("regCityname")
                    + "&miles=" + latestHistoryMap.get("miles")
                    + "&carTransCount=" + latestHistoryMap.get("carTransCount")
                    + "&carColor=" + latestHistoryMap.get("carColor")
                    + "&familyid=" + latestHistoryMap.get("family_id")
                    + "&accidentLevel=" + latestHistoryMap.get("accidentLevel");
            intent.putExtra("from", "ValuationQueryActivity");
            intent.putStringArrayListExtra("urls", urls);
            intent.putExtra("default_select", "0");
            intent.putExtra("evalueType", evalueType);
            intent.putExtra("shareUrl", shareUrl);
            intent.putExtra("vehiclename", (String) latestHistoryMap.get("vehiclename"));
        }
        startActivity(intent);

    }

    public void estimateCar() {
        // Assumes checkUserInforInput has just run, so mailes holds the current, non-empty field
        // text. The limit of 30 matches the toast's 300,000 km, so mileage is entered in units of
        // ten thousand kilometres: 12.5 passes and 30.01 is rejected.
        double doubleValue = Double.parseDouble(mailes);
        String remark = remark_et.getText().toString().trim();
        if (doubleValue <= 30) {
            // The selection is saved to preferences only when the mileage passes, and before the
            // URLs are built.
            saveUserDataToLocalFile();
            // evalueType 0 marks a quick valuation, and evalueSource is sent as the constant 3. Of
            // the user-typed values only the remark goes through Uri.encode.
            url_extimate = AppConfig.APP_VALUATIONQUICKLY_EVALUPAGE + "?vehiclekey="
                    + vehiclekey
                    + "&city=" + cityname
                    + "&prov=" + provincename
                    + "&miles=" + mailes
                    + "&evalueType=" + 0
                    + "&regDate=" + reg_date
                    + "&evalueSource=" + 3
                    + "&memberId=" + MyTabFragment.id
                    + "&comment=" + Uri.encode(remark)
                    + "&type=" + type;
            // A non-empty vehiclekey always comes with tag "1" or "2", so one of these branches
            // sets the configuration URL.
            if (tag.equals("1")) {
                url_car_configure = AppConfig.APP_HTTP_H5CONFIG_CONFIGPAGE + "?vehicleKey=" + vehiclekey;
            } else if (tag.equals("2")) {
                url_car_configure = AppConfig.APP_HTTP_H5GET_CONFIGPAGE + "?vehicleKey=" + vehiclekey;
            }
            ArrayList<String> urls = new ArrayList<>();
            urls.add(url_extimate);
            urls.add(url_car_configure);
            Intent intent = new Intent(this, ResultDetailtH5Activity.class);
            Map<String, Object> map = new HashMap<>();
            map.put("vehiclekey", vehiclekey);
            map.put("cityname", cityname);
            map.put("provincename", provincename);
            map.put("mailes", mailes);
            map.put("reg_date", reg_date);
            map.put("remark", remark);
            map.put("familyid", familyid);
            map.put("vehiclename", vehiclename);
            // type is stored as a string, the same form as the "type" value excuteQueryResult
            // copies from the log.
            map.put("type", type + "");
            SerializableMap serializableMap = new SerializableMap();
            serializableMap.setMap(map);
            Bundle bundle = new Bundle();
            bundle.putSerializable("serializableMap", serializableMap);
            bundle.putString("from", "ValuationQueryActivity");
            bundle.putStringArrayList("urls", urls);
            bundle.putString("default_select", "0");
            bundle.putInt("evalueType", 0);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Toast.makeText(this, "行驶里程最大不能超过30万公里", Toast.LENGTH_SHORT).show();
        }

    }

    public boolean checkUserInforInput() {
        // Checks run in order and stop at the first failure, so at most one toast appears: model,
        // then city, then province (same message as city), then mileage, then registration month.
        // The month check reads time_tv rather than reg_date.
        boolean flag = true;
        String mesage = "";
        // Callers read mailes afterwards, so this refresh happens before any check can fail.
        mailes = mailes_et.getText().toString();
        if (vehiclekey.length() == 0) {
            flag = false;
            mesage = "请选择具体车型";
        } else if (cityid.length() == 0) {
            flag = false;
            mesage = "请选择上牌地区";
        } else if (provinceid.length() == 0) {
            flag = false;
            mesage = "请选择上牌地区";
        } else if (mailes.length() == 0) {
            flag = false;
            mesage = "请输入行驶里程";
        } else if (time_tv.getText().length() == 0) {
            flag = false;
            mesage = "请选择上牌时间";
        }
        if (mesage.length() > 0) {
            ToastUtils.showToast(this, mesage);
        }

        return flag;
    }

    private void saveUserDataToLocalFile() {
        // Writes the current selection under fixed keys. The city fields use "city_id" and
        // "city_name", while the other keys match the field names. provincename and remark are not
        // stored.
        SharedPrefsUtils.setStringPreference(this, "mailes", mailes);
        SharedPrefsUtils.setStringPreference(this, "reg_date", reg_date);
        SharedPrefsUtils.setStringPreference(this, "brandid", brandid);
        SharedPrefsUtils.setStringPreference(this, "vehiclekey", vehiclekey);
        SharedPrefsUtils.setStringPreference(this, "vehiclename", vehiclename);
        SharedPrefsUtils.setStringPreference(this, "familyid", familyid);
        SharedPrefsUtils.setStringPreference(this, "provinceid", provinceid);
        SharedPrefsUtils.setStringPreference(this, "city_id", cityid);
        SharedPrefsUtils.setStringPreference(this, "city_name", cityname);
        SharedPrefsUtils.setIntegerPreference(this, "startYear", startYear);
        SharedPrefsUtils.setIntegerPreference(this, "endYear", endYear);
    }


    /**
     * The first call of a two-step chain. The progress bar created here is dismissed in
     * requestHotBrandData's callback, or here when the brand list fails, and both responses are
     * passed to SelectVehicleActivity together.
     */
    public void requestBrands() {
        creatProgressBar();
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_BRANDS_LIST)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        // Only a non-null body is parsed. A 200 code hands off to the second
                        // request; any other code or a parse error closes the progress bar here.
                        if (backdata != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("message");
                                if (code == 200) {
                                    final String result = jsonObject.getString("result");
                                    // On success the progress bar stays up and the raw brand JSON
                                    // is carried along, so the second callback is the one that
                                    // closes it.
                                    requestHotBrandData(result);
                                } else {
                                    dismissProgressbar();
                                    Toast.makeText(ValuationQueryActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                dismissProgressbar();
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }


    private void requestHotBrandData(final String result) {
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_HOTBRANDS)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            // Dismissing before parsing closes the bar whether the result is a
                            // success, a non-200 code or a parse error.
                            dismissProgressbar();
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("message");
                            if (code == 200) {
                                final String hotResult = jsonObject.getString("result");
                                Intent intent = new Intent(ValuationQueryActivity.this, SelectVehicleActivity.class);
                                // Both result strings are forwarded unparsed: the brand list as
                                // "data" and the hot brands as "hotdata".
                                intent.putExtra("data", result);
                                intent.putExtra("hotdata", hotResult);
                                startActivity(intent);
                            } else {
                                ToastUtils.showToast(ValuationQueryActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * The same chain pattern: the area list, then recent cities. The progress bar is dismissed in
     * initRecentVisitCityData, or here when the area list fails.
     */
    public void getAreaList(String zoneid) {
        creatProgressBar();
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_URL_ZONEAPI)
                .addParams("zoneId", zoneid)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        dismissProgressbar();
                        Toast.makeText(ValuationQueryActivity.this, "服务器开小差了，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String s, int i) {
                        if (s != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                int code = jsonObject.getInt("code");
                                if (code == 200) {
                                    String resultString = jsonObject.getString("result");
                                    // On success the bar stays open until
                                    // initRecentVisitCityData's callback runs.
                                    initRecentVisitCityData(resultString);
                                } else {
                                    dismissProgressbar();
                                    String message = jsonObject.getString("message");
                                    Toast.makeText(ValuationQueryActivity.this, message,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void initRecentVisitCityData(final String resultString) {
        OkHttpUtils
                .get()
                .url(AppConfig.APP_HTTP_LAST_SEARCH)
                .addParams("id", MyTabFragment.id + "")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            // Closed first, so a non-200 code or a parse error still removes the
                            // bar, with no toast and no navigation.
                            dismissProgressbar();
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            jsonObject.getString("message");
                            if (code == 200) {
                                String jsonArray = jsonObject.getString("result");
                                Intent selectArea = new Intent(ValuationQueryActivity.this, SelectCityActivity.class);
                                // Flag 1 and both JSON strings go to SelectCityActivity. The area
                                // list is the one carried over from getAreaList.
                                selectArea.putExtra("flag", 1);
                                selectArea.putExtra("areadata", resultString);
                                selectArea.putExtra("recentvisitcity", jsonArray);
                                startActivity(selectArea);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }));
    }


    @Subscribe
    public void otherAction(IntentAction action) {
        try {
            int actionType = 0;
            String callfrom = action.getCallfrom();
            String callParameter = action.getCallParameter();
            switch (callfrom) {
                case "SelectVehicleActivity":
                    actionType = 1;
                    break;
                case "ValuationQueryActivity_select_city":
                    actionType = 0;
                    break;
                case "VinQueryActivity":
                    actionType = 2;
                    break;
                default:
                    actionType = -1;
            }
            switch (actionType) {
                case 0:
                    // The city event carries a JSON string. All four area fields are replaced
                    // together, and only cityname is displayed.
                    JSONObject parameter01 = new JSONObject(callParameter);
                    cityid = parameter01.getString("cityid");
                    cityname = parameter01.getString("cityname");
                    provinceid = parameter01.getString("provinceid");
                    provincename = parameter01.getString("provincename");
                    area_tv.setText(cityname);
                    break;
                case 1:
                    // A manual pick supplies its own year range. The picker is rebuilt and time_tv
                    // cleared so a month from an earlier model cannot carry over. type 1 and tag
                    // "1" mark this source.
                    JSONObject parameter = new JSONObject(callParameter);
                    vehiclekey = parameter.getString("vehiclekey");
                    vehiclename = parameter.getString("vehiclename");
                    brandid = parameter.getString("brandid");
                    familyid = parameter.getString("familyid");
                    startYear = parameter.getInt("startYear");
                    endYear = parameter.getInt("endYear");
                    initTimePicker();
                    time_tv.setText("");
                    car_type_tv.setText(vehiclename);
                    type = 1;
                    tag = "1";
                    break;
                case 2:
                    // The VIN event reads from the params map instead of callParameter and mirrors
                    // the onCreate prefill, with the end year set to the current year. A missing
                    // or empty familyid leaves all fields unchanged.
                    Map<String,Object> params = action.getParams();
                    String  familyId = (String) params.get("familyid");
                    if (familyId != null && familyId.length() > 0) {
                            vehiclekey = (String) params.get("vehiclekey");
                            vehiclename = (String) params.get("vehiclename");
                            familyid = (String) params.get("familyid");
                            startYear = (int) params.get("makeyear");
                            endYear = Calendar.getInstance().get(Calendar.YEAR);
                            initTimePicker();
                            time_tv.setText("");
                            car_type_tv.setText(vehiclename);
                            type = 0;
                            tag = "2";
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initValuationHistory() {
        // Requests page 1 of the account's valuation log and uses only its first entry.
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_SEARCHEVALULOG)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pageNo", "1")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            dismissProgressbar();
                            JSONObject jsonData = new JSONObject(backdata);
                            int code = jsonData.getInt("code");
                            if (code == 200) {
                                // An empty result array makes getJSONObject(0) throw. The
                                // exception is caught, so the map and the row keep their previous
                                // state. Top-level fields come from the entry itself and the rest
                                // from its nested "vo" object.
                                JSONObject jsonObject = jsonData.getJSONArray("result").getJSONObject(0);
                                latestHistoryMap.put("url", jsonObject.getString("url"));
                                latestHistoryMap.put("city_id", jsonObject.getString("city_id"));
                                latestHistoryMap.put("family_id", jsonObject.getString("family_id"));
                                latestHistoryMap.put("prov_id", jsonObject.getString("prov_id"));
                                latestHistoryMap.put("type", jsonObject.getString("type"));
                                JSONObject jsonObject1 = jsonObject.getJSONObject("vo");
                                latestHistoryMap.put("accidentLevel", jsonObject1.getString("accidentLevel"));
                                latestHistoryMap.put("createTime", jsonObject1.getString("createTime"));
                                latestHistoryMap.put("vehiclename", jsonObject1.getString("vehiclename"));
                                // Read with getInt so that excuteQueryResult and the icon check
                                // below can cast it to int.
                                latestHistoryMap.put("evalueType", jsonObject1.getInt("evalueType"));
                                latestHistoryMap.put("ispayed", jsonObject1.getString("ispayed"));
                                latestHistoryMap.put("id", jsonObject1.getString("id"));
                                latestHistoryMap.put("vehiclekey", jsonObject1.getString("vehiclekey"));
                                latestHistoryMap.put("comment", jsonObject1.getString("comment"));
                                latestHistoryMap.put("miles", jsonObject1.getString("miles"));
                                latestHistoryMap.put("regDate", jsonObject1.getString("regDate"));
                                latestHistoryMap.put("carColor", jsonObject1.getString("carColor"));
                                latestHistoryMap.put("carCon", jsonObject1.getString("carCon"));
                                latestHistoryMap.put("carProp", jsonObject1.getString("carProp"));
                                latestHistoryMap.put("innerCon", jsonObject1.getString("innerCon"));
                                latestHistoryMap.put("appearanceCon", jsonObject1.getString("appearanceCon"));
                                latestHistoryMap.put("carTransCount", jsonObject1.getString("carTransCount"));
                                latestHistoryMap.put("regCityname", jsonObject1.getString("regCityname"));
                                latestHistoryMap.put("regProvincename", jsonObject1.getString("regProvincename"));
                                car_type_valuation_tv.setText((String)latestHistoryMap.get("vehiclename"));
                                time_valuation_tv.setText((String)latestHistoryMap.get("createTime"));
                                // 0 shows the quick-valuation icon and any other value the
                                // precise-pricing icon, matching the branch choice in
                                // excuteQueryResult.
                                if ((int)latestHistoryMap.get("evalueType") == 0){
                                    valuation_type_img.setBackgroundResource(R.drawable.icon_valuation_quick);
                                }else {
                                    valuation_type_img.setBackgroundResource(R.drawable.icon_precise_pricing);
                                }
                                // The map has just been filled, so this makes the row visible.
                                if (latestHistoryMap.size() > 0){
                                    latest_history_rl.setVisibility(View.VISIBLE);
                                }else {
                                    latest_history_rl.setVisibility(View.GONE);
                                }
                            } else {
                                // A non-200 code shows the server's message and leaves the
                                // previous row content untouched.
                                Toast.makeText(ValuationQueryActivity.this, jsonData.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }));
    }
    private void initTimePicker() {
        Calendar startDate = Calendar.getInstance();
        // The range runs from 1 January of startYear to endYear.
        startDate.set(startYear, Calendar.JANUARY, 1);        //设置最小时间

        // The range normally ends on the last day of December of endYear. When endYear is the
        // current year it ends in the current month instead: with current month index 5, it ends
        // in June. The day count comes from TimeUtils.getDaysByYearMonth, called with the 0-based
        // Calendar month.
        Calendar endDate = Calendar.getInstance();
        int month = Calendar.DECEMBER;
        if (endYear == endDate.get(Calendar.YEAR)) {
            month = endDate.get(Calendar.MONTH);    //当年的话,上牌时间 截止月份为当月
        }
        int daysByYearMonth = TimeUtils.getDaysByYearMonth(endYear, month);
        endDate.set(endYear, month, daysByYearMonth);   //设置 最大 时间
        Calendar selectedDate = Calendar.getInstance();
        // Month 1 is February, and day 0 rolls back under Calendar's default lenient mode to 31
        // January, so the picker opens on the first month of endYear.
        selectedDate.set(endYear, 1, 0);   //默认显示 最新年份
        // Each call replaces pvTime with a new picker. Its callback writes reg_date and time_tv
        // together, and setType shows only the year and month columns.
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                reg_date = getTime(date);
                time_tv.setText(reg_date);
            }
        })
                .setType(new boolean[]{true, true, false, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setRangDate(startDate, endDate)
                .setDate(selectedDate)
                .setLabel("年", "月", "", "", "", "")
                .build();

    }

    /**
     * Produces the yyyy-MM text used for both reg_date and the regDate URL parameter, so a date in
     * March becomes the year followed by "-03".
     */
    public static String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        return format.format(date);
    }
    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate. After this, posted events no
        // longer reach otherAction.
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }
}
