/*
 * Shows a city's limit details (the current emission value, its publisher and a comment) for a
 * city the user picks. Tapping the area row fetches the list of limited regions and opens
 * SelectCityActivity with flag 2. The picked city returns as an Otto bus event, which sets the row
 * label, shows the progress bar and requests that city's details by id. parseReturnData then fills
 * the three text views. The bus registration made in onCreate is dropped in onDestroy.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 限迁查询
* */

public class LimitMoveActivity extends BaseActivity {

    private LinearLayout province_ll;
    private TextView province_tv,limit_move_standard_tv,source_tv,remark_tv;

    private ImageView example_img;

    private String provinceid, city_id, city_name, provincename;
    /**
     * Requests go out only when isNetConnected reports a connection; otherwise the tap is dropped
     * without a message.
     */
    private  PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            if (isNetConnected()) {
                getAreaList();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_limit_move);
        BusProvider.getInstance().register(this);
        initView();
    }

    private void initView() {
        initToolBar("限迁查询", true);

        example_img = (ImageView) findViewById(R.id.example_img);

        province_ll = (LinearLayout) findViewById(R.id.province_ll);
        province_tv = (TextView) findViewById(R.id.province_tv);
        limit_move_standard_tv = (TextView) findViewById(R.id.limit_move_standard_tv);
        source_tv = (TextView) findViewById(R.id.source_tv);
        remark_tv = (TextView) findViewById(R.id.remark_tv);

        province_ll.setOnClickListener(listener);
    }


    /**
     * Posts with no parameters and, on code 200, passes the raw result string to
     * SelectCityActivity, with flag 2 as an int extra. The progress bar is closed as soon as any
     * reply arrives, before parsing.
     */
    public void getAreaList() {

        creatProgressBar();


        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_GETLIMITEDREGION)
                .build()
                .execute(new OkhttpStringCallback(LimitMoveActivity.this, new CallBack() {


                    @Override
                    public void backString(final String backdata) {
                        dismissProgressbar();

                        if(backdata != null) {
                            try {

                                //解析城市列表Json
                                JSONObject jsonObject=new JSONObject(backdata);
                                if(jsonObject.getInt("code")==200){

                                    String resultString = jsonObject.getString("result");

                                    Intent selectArea = new Intent(LimitMoveActivity.this, SelectCityActivity.class);
                                    selectArea.putExtra("flag", 2);
                                    selectArea.putExtra("areadata", resultString);
                                    startActivity(selectArea);

                                }else{
                                    Toast.makeText(LimitMoveActivity.this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }));
    }

    @Subscribe
    public void otherAction(IntentAction action){

        try {
            String callfrom = action.getCallfrom();
            String callParameter = action.getCallParameter();

            switch (callfrom){
                // Only this sender is handled. Any missing key makes getString throw, which skips
                // the rest of the case, so the label is not set and no request is made.
                case "ValuationQueryActivity_select_city":
                    JSONObject parameter01 = new JSONObject(callParameter);
                    city_id = parameter01.getString("city_id");
                    city_name = parameter01.getString("city_name");

                    provinceid = parameter01.getString("provinceid");
                    provincename = parameter01.getString("province_name");


                    // The row shows the city name, not the province name.
                    province_tv.setText(city_name);

                    // The progress bar opened here is closed by parseReturnData on each of its
                    // outcomes.
                    creatProgressBar();
                    excuteHttpPost(city_id);
                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Posts the city id and hands any non-null reply to parseReturnData.
     */
    private void excuteHttpPost(String cityId) {
        String url = AppConfig.APP_HTTP_FETCHLIMITEDINFORMATION;
        OkHttpUtils
                .post()
                .url(url)
                .addParams("cityId", cityId)
                .build()
                .execute(new OkhttpStringCallback(LimitMoveActivity.this, new CallBack() {
                    @Override
                    public void backString(final String backdata) {
                        if (backdata != null) {
                            parseReturnData(backdata);


                        }
                    }
                }));

    }

    /**
     * Parses the detail reply. Code 200 fills the labels, any other code toasts the server
     * message, and a parse failure is only logged. The progress bar is dismissed on all three
     * paths.
     */
    private void parseReturnData(String backdata) {

        try {
            JSONObject jsonObject=new JSONObject(backdata);
            int code = jsonObject.getInt("code");
            // A missing message or result key reads as "", so the fields always show this city's
            // answer, never the last city's.
            String message = jsonObject.optString("message");
            if(code==200){
                // getJSONObject needs "result" to be a JSON object; otherwise the catch below runs
                // and the labels keep their earlier text. Example:
                // {"code":200,"result":{"publisher":"P"}} sets the source label to P and blanks
                // the standard and remark labels.
                JSONObject jsonObject1 =jsonObject.getJSONObject("result");
                String comment = jsonObject1.optString("comment");
                String currentEmission = jsonObject1.optString("currentEmission");
                jsonObject1.optString("limiterange");
                jsonObject1.optString("publishedday");
                String publisher =jsonObject1.optString("publisher");

                limit_move_standard_tv.setText(currentEmission);
                source_tv.setText(publisher);
                remark_tv.setText(comment);

                dismissProgressbar();

            }else{
                dismissProgressbar();
                // Example: {"code":500,"message":"none"} toasts "none" and leaves the labels
                // unchanged.
                Toast.makeText(LimitMoveActivity.this,message, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dismissProgressbar();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus releases this activity.
        BusProvider.getInstance().unregister(this);
    }
}
