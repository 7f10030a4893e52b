/*
 * Shows the result of a VIN lookup passed in through the "vin", "result" and "vechilekey" extras,
 * and offers three follow-ups: a vehicle configuration web page, a maintenance query and a
 * valuation query. After the views are filled, the VIN is posted again to the validate endpoint,
 * and a reply whose vehiclekey holds exactly one comma-separated key hides the "query again" menu
 * item. That item sends the current result JSON, the VIN and functionid "1" to
 * SelectCarTypeActivity.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class VinvalidateResultActivity extends BaseActivity {
    MenuItem actionSettings;

    private LinearLayout selVinll;
    private TextView tvVin;

    private TextView tvVehicle;

    private TextView tvTime;

    private LinearLayout relMiles;

    private TextView tvPrice;

    private TextView tvExpel;
    /**
     * Starts as the intent's result JSON; a 200 validate reply replaces it with the reply's result
     * object, which is what "query again" forwards.
     */
    public JSONObject result;
    /**
     * Used for the configuration page URL and the valuation query; set from the intent's
     * "vechilekey" extra.
     */
    String vechilekey = "";
    String Vin = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vinvalidate_result);
        initView();
        // Vin is assigned inside initView, so this call must come after it.
        validateVin(Vin);
    }
    /**
     * Filled only by a successful validate reply with a non-empty vehiclekey; stays null
     * otherwise.
     */
    private String[] vehiclekeyArray;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_query_again, menu);
        // Kept so parseReturnData can hide the item later; an answer that came first hides it here.
        actionSettings = menu.findItem(R.id.query_again);
        actionSettings.setVisible(vehiclekeyArray == null || vehiclekeyArray.length != 1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.query_again:
                Intent goSelectCar = new Intent(this, SelectCarTypeActivity.class);
                goSelectCar.putExtra("result",result.toString());
                goSelectCar.putExtra("vin",Vin);
                goSelectCar.putExtra("functionid","1");
                startActivity(goSelectCar);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public void initView() {
        initToolBar("查询结果",true);

        selVinll = (LinearLayout) findViewById(R.id.sel_vin_rl);
        tvVin = (TextView) findViewById(R.id.tv_vin);
        tvVehicle = (TextView)findViewById(R.id.tv_vehicle);
        tvTime = (TextView) findViewById(R.id.tv_time);
        relMiles = (LinearLayout) findViewById(R.id.rel_miles);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        tvExpel = (TextView) findViewById(R.id.tv_expel);
        // All three buttons share one listener that dispatches on the view id.
        findViewById(R.id.valuation_query_btn).setOnClickListener(listener);
        findViewById(R.id.maintain_btn).setOnClickListener(listener);
        findViewById(R.id.btn_car_config).setOnClickListener(listener);

        try{
            // The VIN is shown before the result JSON is parsed, so it appears even when parsing
            // fails.
            Vin = getIntent().getStringExtra("vin");
            tvVin.setText(Vin);
            result = new JSONObject(getIntent().getStringExtra("result"));
            vechilekey = getIntent().getStringExtra("vechilekey");
            // vechilekey is already set, but a missing familyname throws here and leaves the year,
            // price and emission fields empty.
            tvVehicle.setText(result.getString("familyname")+result.optString("salesdesc"));
            tvTime.setText(result.optString("makeyear"));
            tvPrice.setText(result.optString("price"));
            tvExpel.setText(result.optString("emission"));
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.btn_car_config:
                    Intent goPage = new Intent(VinvalidateResultActivity.this, WebviewActivity.class);
                    // The vehicle key is appended as the vehicleKey query parameter without
                    // encoding.
                    goPage.putExtra("url",AppConfig.APP_HTTP_H5GET_CONFIGPAGE+"?vehicleKey="+vechilekey);
                     goPage.putExtra("title","车辆配置");
                     startActivity(goPage);
                    break;
                case R.id.maintain_btn:
                    Intent intent = new Intent(VinvalidateResultActivity.this, MaintenanceQueryActivity.class);
                    intent.putExtra("from", "VinvalidateResultActivity");
                    // Reads the VIN from the intent again; initView stored the same value in Vin.
                    intent.putExtra("vin", getIntent().getStringExtra("vin"));
                    startActivity(intent);
                    break;
                case R.id.valuation_query_btn:
                    try {
                        // Re-parses the intent's result rather than the field, so a validate reply
                        // never changes the valuation data; makeyear becomes 0 when absent, and
                        // this screen closes after the launch.
                        JSONObject result = new JSONObject(getIntent().getStringExtra("result"));
                        Intent intent2 = new Intent(VinvalidateResultActivity.this, ValuationQueryActivity.class);
                        intent2.putExtra("vehiclekey", vechilekey);
                        intent2.putExtra("vehiclename", result.getString("familyname")+result.optString("salesdesc"));
                        intent2.putExtra("familyid", result.optString("familyid"));
                        intent2.putExtra("from", "VinvalidateResultActivity");
                        intent2.putExtra("makeyear", result.optInt("makeyear"));
                        startActivity(intent2);
                        finish();
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Sends baseParms plus the VIN; failures go to an empty onError, so only a response reaches
     * parseReturnData.
     */
    private void validateVin(String Vin) {
        String url = AppConfig.APP_HTTP_URL_VINVALIDATE;
        OkHttpUtils
                .post()
                .url(url)
                .params(baseParms)
                .addParams("vin", Vin)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                parseReturnData(response);
            }
        });
    }

    private void parseReturnData(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getInt and getString throw if code or message is missing, which leaves
            // vehiclekeyArray unset and the menu item visible.
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (code == 200) {
                result = jsonObject.optJSONObject("result");
                String vehiclekey = result.optString("vehiclekey");
                if (!vehiclekey.isEmpty()) {
                    // For example "k1,k2" gives two keys and the item stays, while "k1" gives one
                    // and hides it; an empty vehiclekey leaves the array null.
                    vehiclekeyArray = vehiclekey.split(",");
                    if (vehiclekeyArray.length == 1 && actionSettings != null)
                        actionSettings.setVisible(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
