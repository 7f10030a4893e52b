/*
 * Collects a used car's condition details, asks the server for a precise valuation, and opens the
 * result page. Vehicle identity, location, mileage, remark and registration date come from the
 * launching intent's extras. Each form row starts a picker screen for a result (codes 100–106),
 * and onActivityResult copies the returned "result" string into a field and its label; the
 * production month comes from a year-month time picker instead. The price button checks that seven
 * picked fields are filled, builds a query URL and a share URL, then asks the server whether this
 * exact valuation was already run. If it was, the result page opens at once; otherwise the
 * remaining free or member query counts decide between a query-package screen (107) and a payment
 * screen (108), whose returned URL is then shown.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精准定价
 */
public class PrecisePriceActivity extends BaseActivity {

    /**
     * Row containers that act as click targets; procise_price_btn is also a LinearLayout and
     * serves as the submit button.
     */
    private LinearLayout car_property_ll, transfer_num_ll, car_out_color_ll, indanger_level_ll, work_condition_ll, car_interior_ll, surface_condition_ll, leave_factory_date_ll, procise_price_btn;
    /**
     * Labels that echo the value picked for each row; user_agreement_tv is the link to the
     * agreement page.
     */
    private TextView car_property_tv, transfer_num_tv, car_out_color_tv, indanger_level_tv, work_condition_tv, car_interior_tv, surface_condition_tv, leave_factory_date_tv, user_agreement_tv;
    private CheckBox checkbox;
    /**
     * Built by initTimePicker in onCreate and shown when the production-date row is tapped.
     */
    private TimePickerView pvTime;//时间选择器

    /**
     * The selection fields start as empty strings, and checkUserInforInput treats an empty string
     * as not yet chosen.
     */
    private String carColor = "";
    private String carProp = "";  //车辆使用属性
    private String innerCon = ""; //内饰
    private String appearanceCon = "";//外观状况
    private String car_con = "";   //工况状况
    private String accidentLevel = "";
    private String carTransCount = "";
    /**
     * familyid is copied from the launching extras and sent with the query, the share link and the
     * already-searched check.
     */
    private String familyid = "";
    private String usetype = "";
    /**
     * Filled only by the time picker, as "yyyy-MM"; it is not validated, so an unpicked date is
     * sent as an empty string.
     */
    private String produceDate = "";
    private String vehiclekey = "";
    private String miles = "";
    private String provincename = "";
    private String cityname = "";
    private String evalueType = "";
    private String evalueSource = "";
    private String comment = "";
    private String regDate = "";
    /**
     * type is taken from the extras and becomes the last parameter of the query URL; vehiclename
     * is passed on to every follow-up screen.
     */
    private String type;
    private String vehiclename;
    /**
     * Built in excuteProcisePrice from the same vehicle and condition values as the query URL, but
     * without the member credentials, comment, production date or type.
     */
    private String shareUrl;
    private boolean hasSearchedFlag = false;//标记是否查询过
    /**
     * prizeCount and vipCount stay 0 until getPrizeVipCount overwrites them from the server
     * response.
     */
    private int prizeCount = 0;//免费查询包剩余次数
    private int vipCount = 0;//会员查询包剩余次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_precise_price);
        // The caller must supply these extras under these exact keys; mileage, for example, is
        // read from the key "mailes".
        Bundle bundle = getIntent().getExtras();
        vehiclekey = bundle.getString("vehiclekey");
        cityname = bundle.getString("cityname");
        provincename = bundle.getString("provincename");
        miles = bundle.getString("mailes");
        comment = bundle.getString("remark");
        regDate = bundle.getString("reg_date");
        familyid = bundle.getString("familyid");
        vehiclename = bundle.getString("vehiclename");
        type = bundle.getString("type");
        // The views and the picker are both ready before any click can reach the listener.
        initView();
        initTimePicker();
    }

    private void initView() {
        initToolBar("精准定价", true);

        // Each lookup's cast must match the view type in activity_precise_price, or the cast fails
        // at startup.
        car_property_ll = (LinearLayout) findViewById(R.id.car_property_ll);
        car_property_tv = (TextView) findViewById(R.id.car_property_tv);

        transfer_num_ll = (LinearLayout) findViewById(R.id.transfer_num_ll);
        transfer_num_tv = (TextView) findViewById(R.id.transfer_num_tv);

        car_out_color_ll = (LinearLayout) findViewById(R.id.car_out_color_ll);
        car_out_color_tv = (TextView) findViewById(R.id.car_out_color_tv);

        indanger_level_ll = (LinearLayout) findViewById(R.id.indanger_level_ll);
        indanger_level_tv = (TextView) findViewById(R.id.indanger_level_tv);

        work_condition_ll = (LinearLayout) findViewById(R.id.work_condition_ll);
        work_condition_tv = (TextView) findViewById(R.id.work_condition_tv);

        car_interior_ll = (LinearLayout) findViewById(R.id.car_interior_ll);
        car_interior_tv = (TextView) findViewById(R.id.car_interior_tv);

        surface_condition_ll = (LinearLayout) findViewById(R.id.surface_condition_ll);
        surface_condition_tv = (TextView) findViewById(R.id.surface_condition_tv);

        leave_factory_date_ll = (LinearLayout) findViewById(R.id.leave_factory_date_ll);
        leave_factory_date_tv = (TextView) findViewById(R.id.leave_factory_date_tv);

        checkbox = (CheckBox) findViewById(R.id.checkbox);
        user_agreement_tv = (TextView) findViewById(R.id.user_agreement_tv);
        procise_price_btn = (LinearLayout) findViewById(R.id.procise_price_btn);


        // All ten clickable views share one listener, which dispatches on the view id.
        car_property_ll.setOnClickListener(listener);
        transfer_num_ll.setOnClickListener(listener);
        car_out_color_ll.setOnClickListener(listener);
        indanger_level_ll.setOnClickListener(listener);
        work_condition_ll.setOnClickListener(listener);
        car_interior_ll.setOnClickListener(listener);
        surface_condition_ll.setOnClickListener(listener);
        leave_factory_date_ll.setOnClickListener(listener);
        procise_price_btn.setOnClickListener(listener);
        user_agreement_tv.setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                // Request codes 100–106 tie each picker screen to the field that onActivityResult
                // fills when it returns.
                case R.id.car_property_ll:
                    Intent car_property_intent = new Intent(PrecisePriceActivity.this, SelectCarPropertyActivity.class);
                    startActivityForResult(car_property_intent, 100);
                    break;
                case R.id.transfer_num_ll:
                    Intent transfer_intent = new Intent(PrecisePriceActivity.this, SelectTransferNumActivity.class);
                    startActivityForResult(transfer_intent, 101);
                    break;
                case R.id.car_out_color_ll:
                    Intent out_intent = new Intent(PrecisePriceActivity.this, SelectCarOutColorActivity.class);
                    startActivityForResult(out_intent, 102);
                    break;
                // The same multi-condition screen serves four attributes; only the "from" label
                // and the request code differ, and the request code alone decides which field
                // receives the answer.
                case R.id.indanger_level_ll://事故等级
                    Intent accidentIntent = new Intent(PrecisePriceActivity.this, SelectMultiConditionActivity.class);
                    accidentIntent.putExtra("from", "事故等级");
                    startActivityForResult(accidentIntent, 103);
                    break;
                case R.id.work_condition_ll: //车辆工况
                    Intent workIntent = new Intent(PrecisePriceActivity.this, SelectMultiConditionActivity.class);
                    workIntent.putExtra("from", "工况状况");
                    startActivityForResult(workIntent, 104);
                    break;
                case R.id.car_interior_ll://车辆内饰
                    Intent carPropIntent = new Intent(PrecisePriceActivity.this, SelectMultiConditionActivity.class);
                    carPropIntent.putExtra("from", "车辆内饰");
                    startActivityForResult(carPropIntent, 105);
                    break;
                case R.id.surface_condition_ll: //外观信息
                    Intent appearanceIntent = new Intent(PrecisePriceActivity.this, SelectMultiConditionActivity.class);
                    appearanceIntent.putExtra("from", "外观状况");
                    startActivityForResult(appearanceIntent, 106);
                    break;
                // No screen is started here; the picker's onTimeSelect callback stores the chosen
                // month.
                case R.id.leave_factory_date_ll://离厂时间
                    pvTime.show();
                    break;
                case R.id.procise_price_btn:
                    excuteProcisePrice();
                    break;
                // Started without a request code, so nothing comes back to onActivityResult.
                case R.id.user_agreement_tv: //用户协议
                    Intent intent = new Intent(PrecisePriceActivity.this, UserAgreementActivity.class);
                    intent.putExtra("from", "PrecisePriceActivity");
                    startActivity(intent);
                    break;
            }
        }
    };


    /**
     * 拼接精确定价查询链接
     */
    private void excuteProcisePrice() {
        // Nothing is sent unless all seven selections are present; checkUserInforInput shows the
        // toast for the first missing one.
        if (checkUserInforInput()) {
            // Member id, phone, signed password and custom key are read from MyTabFragment's
            // static fields at click time. Only comment goes through Uri.encode; the other values
            // are appended as they are. The URL stops before usetype, which later steps append.
            String url = AppConfig.APP_ACCURATE_VALUATIONDETAIL + "?vehiclekey=" + vehiclekey + "&city=" + cityname + "&prov=" + provincename
                    + "&miles=" + miles + "&evalueType=1&regDate=" + regDate + "&evalueSource=3&memberId="
                    + MyTabFragment.id + "&comment=" + Uri.encode(comment) + "&carColor=" + carColor + "&carProp=" + carProp
                    + "&innerCon=" + innerCon + "&appearanceCon=" + appearanceCon + "&carCon=" + car_con + "&accidentLevel="
                    + accidentLevel + "&carTransCount=" + carTransCount + "&familyid=" + familyid
                    + "&produceDate=" + produceDate + "&cellphone=" + MyTabFragment.cellphone + "&pwd="
                    + MyTabFragment.signedPwd + "&customcode=" + MyTabFragment.customkey + "&validateType=1&type=" + type;
            // The share link repeats validateType=1 and evalueType=1 from the query URL so it
            // describes the same valuation.
            shareUrl = AppConfig.APP_HTTP_SHAREURL + "?vehiclekey=" + vehiclekey + "&city=" + cityname + "&prov=" + provincename
                    + "&miles=" + miles + "&evalueType=1&regDate=" + regDate + "&carColor=" + carColor + "&carProp=" + carProp
                    + "&innerCon=" + innerCon + "&appearanceCon=" + appearanceCon + "&carCon=" + car_con
                    + "&carTransCount=" + carTransCount + "&familyid=" + familyid + "&validateType=1&accidentLevel=" + accidentLevel;
            // The rest of the flow (open the result directly, or use counts, or pay) is decided by
            // the server's answer in isHasSearched.
            isHasSearched(url);
        }
    }


    /**
     * 获取查询次数
     */
    private void getPrizeVipCount(final String url) {
        // funcId "3" matches the functionid that the payment branch below passes to
        // RechargeActivity.
        OkHttpUtils.post().url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("funcId", "3")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            // The progress bar is hidden before parsing, so it is dismissed even
                            // when parsing then throws.
                            dismissProgressbar();
                            JSONObject result = new JSONObject(backdata);
                            // optInt yields 0 when "code" is absent, so a response without it
                            // falls through to the message toast.
                            if (result.optInt("code") == 200) {
                                JSONObject resultA = result.optJSONObject("result");
                                prizeCount = resultA.optInt("prizeCount");
                                vipCount = resultA.optInt("vipCount");
                                // Free queries take precedence over member queries: prizeCount 2
                                // and vipCount 3 send "prize", while prizeCount 0 and vipCount 3
                                // send "vip". vipCount is passed along in both cases.
                                if (prizeCount > 0 || vipCount > 0) {//如果用次数
                                    Intent intentA = new Intent(PrecisePriceActivity.this, RechargeVinQueryActivity.class);
                                    if (prizeCount > 0) {
                                        intentA.putExtra("type", "prize");
                                    } else if (vipCount > 0) {
                                        intentA.putExtra("type", "vip");
                                    }
                                    // The URL is passed ending in "&usetype=" with no value after
                                    // it.
                                    intentA.putExtra("url", url + "&usetype=");
                                    intentA.putExtra("value", vehiclename);
                                    intentA.putExtra("fromType", 2);//精准定价
                                    intentA.putExtra("vipCount", vipCount);
                                    // Request codes 107 and 108 are handled identically in
                                    // onActivityResult, so both screens must return the final URL
                                    // under "result".
                                    startActivityForResult(intentA, 107);
                                } else {//跳转到付费确认界面
                                    Intent rechargeIntent = new Intent(PrecisePriceActivity.this, RechargeActivity.class);
                                    rechargeIntent.putExtra("functionid", "3");
                                    rechargeIntent.putExtra("productid", "0");
                                    rechargeIntent.putExtra("url", url + "&usetype=");
                                    rechargeIntent.putExtra("vehiclename", vehiclename);
                                    startActivityForResult(rechargeIntent, 108);
                                }


                            } else {
                                // On a non-200 code the server's message is shown, and the user
                                // stays on the form.
                                ToastUtils.showToast(PrecisePriceActivity.this, result.optString("message"));
                            }


                        } catch (JSONException e) {
                            // A malformed body is only logged with printStackTrace.
                            e.printStackTrace();
                        }
                    }
                }));

    }


	/**
	 * Posts the same vehicle and condition values as the query URL, minus the credentials and
	 * type, to learn whether this member already ran this valuation. Url is the query URL built in
	 * excuteProcisePrice.
	 */
	private void isHasSearched(final String Url){
		String url = AppConfig.APP_HTTP__ACCURATE_ISSEARCH;
		OkHttpUtils
				.post()
				.url(url)
				.addParams("vehiclekey",vehiclekey)
				.addParams("carColor",carColor)
				.addParams("carProp",carProp)
				.addParams("innerCon",innerCon)
				.addParams("appearanceCon",appearanceCon)
				.addParams("carCon",car_con)
				.addParams("accidentLevel",accidentLevel)
				.addParams("carTransCount",carTransCount)
				.addParams("miles",miles)
				.addParams("prov",provincename)
				.addParams("city",cityname)
				.addParams("regDate",regDate)
				.addParams("familyid",familyid)
				.addParams("evalueType","1")
				.addParams("memberId",MyTabFragment.id+"")
				.addParams("evalueSource","3")
				.addParams("comment",comment)
				.addParams("produceDate",produceDate)
				.build()
				.execute(new OkhttpStringCallback(this, new CallBack() {
					@Override
					public void backString(String backdata) {
						if (backdata != null){
							try {
								JSONObject jsonObject = new JSONObject(backdata);
								// getInt and getString throw when a key is missing, and the
								// exception is caught below. For example,
								// {"code":200,"result":{"code":200}} with no "message" ends in the
								// catch, and nothing opens.
								int code = jsonObject.getInt("code");

								String message = jsonObject.getString("message");
								if(code==200){

									JSONObject jsonObject1 = jsonObject.getJSONObject("result");
									// The outer code reports the request itself; any inner code
									// other than 200 counts as not searched yet and leads to the
									// counts and payment path.
									int resultCode = jsonObject1.getInt("code");
									//resultCode =200 是有搜索记录
									if (resultCode ==200){
										String url_car_configure = AppConfig.APP_HTTP_H5CONFIG_CONFIGPAGE + "?vehicleKey=" + vehiclekey;
										ArrayList<String> urls = new ArrayList<String>();
										// Index 0 is the valuation URL with usetype 6, and index 1
										// is the vehicle configuration page; default_select "0"
										// refers to the first of these.
										urls.add(Url + "&usetype=6");
										urls.add(url_car_configure);

										Intent intent = new Intent(PrecisePriceActivity.this, ResultDetailtH5Activity.class);
										intent.putExtra("from", "PrecisePriceActivity");
										intent.putStringArrayListExtra("urls", urls);
										intent.putExtra("default_select", "0");
										intent.putExtra("evalueType", 1);
										intent.putExtra("shareUrl", shareUrl);
										intent.putExtra("vehiclename", vehiclename);
										startActivity(intent);
										// Finishing removes the form, so Back from the result page
										// does not return to it.
										finish();
									}else {
										getPrizeVipCount(Url);
									}

								}else {
									ToastUtils.showToast(PrecisePriceActivity.this,message);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}
				}));

	}

    /**
     * 判断用户的输入是否完整
     */
    public boolean checkUserInforInput() {
        // The checks run in form order and stop at the first empty field, so only one toast
        // appears. With carProp set but carTransCount and carColor both empty, only the
        // transfer-count message is shown.
        boolean flag = true;
        String mesage = "";
        if (carProp.length() == 0) {
            flag = false;
            mesage = "请选择车辆使用属性";//车辆使用属性
        } else if (carTransCount.length() == 0) {
            flag = false;
            mesage = "请选择过户次数";//过户次数
        } else if (carColor.length() == 0) {
            flag = false;
            mesage = "请选择车身颜色";//车辆颜色
        } else if (accidentLevel.length() == 0) { //事故等级
            flag = false;
            mesage = "请选择事故等级";
        } else if (car_con.length() == 0) {//工况状况
            flag = false;
            mesage = "请选择工况状况";
        } else if (innerCon.length() == 0) {//车辆内饰
            flag = false;
            mesage = "请选择车辆内饰";
        } else if (appearanceCon.length() == 0) {//外观状况
            flag = false;
            mesage = "请选择外观状况";
        }
        // The message is non-empty exactly when flag is false, so a toast appears only on failure.
        if (mesage.length() > 0) {
            ToastUtils.showToast(this, mesage);
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning without result data leaves the current selection unchanged.
        if (data != null) {
            // Every returning screen is expected to put its value under the "result" key.
            String result = data.getExtras().getString("result");
            // Codes 100–102 also require RESULT_OK, while 103–106 accept any result code as long
            // as data came back.
            if (requestCode == 100 && resultCode == RESULT_OK) {//车辆使用属性
                carProp = result;
                car_property_tv.setText(result);
            } else if (requestCode == 101 && resultCode == RESULT_OK) {//过户次数
                carTransCount = result;
                transfer_num_tv.setText(result);
            } else if (requestCode == 102 && resultCode == RESULT_OK) {//车身颜色
                carColor = result;
                car_out_color_tv.setText(result);
            } else if (requestCode == 103) {//事故等级
                accidentLevel = result;
                indanger_level_tv.setText(result);
            } else if (requestCode == 104) {//车辆工况
                car_con = result;
                work_condition_tv.setText(result);
            } else if (requestCode == 105) {//车辆内饰
                innerCon = result;
                car_interior_tv.setText(result);
            } else if (requestCode == 106) {//外观状况
                appearanceCon = result;
                surface_condition_tv.setText(result);
            } else if (requestCode == 107 || requestCode == 108) {//加载查询结果
                String useType = data.getExtras().getString("useType");
                excuteQueryResult(useType, result);
            }
        }
    }


    /**
     * 拼接查询结果Url
     */
    public void excuteQueryResult(String useType, String result) {

        // showHint only starts an asynchronous request here; its response arrives after finish()
        // below has run.
        showHint();

        String url_car_configure = AppConfig.APP_HTTP_H5CONFIG_CONFIGPAGE + "?vehicleKey=" + vehiclekey;
        ArrayList<String> urls = new ArrayList<String>();
        // The returned URL is used unchanged as the first page, with the configuration page
        // second, as in the already-searched path.
        urls.add(result);
        urls.add(url_car_configure);

        Intent intent = new Intent(this, ResultDetailtH5Activity.class);
        intent.putExtra("from", "PrecisePriceActivity");
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("default_select", "0");
        intent.putExtra("evalueType", 1);
        intent.putExtra("shareUrl", shareUrl);
        intent.putExtra("vehiclename", vehiclename);
        startActivity(intent);
        // As in isHasSearched, finishing here means Back skips the form.
        finish();
    }

    /**
     * @Description 获取弹框提示信息
     */
    private void showHint() {
        // The request carries no parameters, only the URL.
        OkHttpUtils.post().url(AppConfig.APP_HTTP_GET_BULLET)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            // The value is discarded, but a missing "message" still throws and
                            // skips the toast.
                            jsonObject.getString("message");
                            if (code == 200) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                                String bulletText = jsonObject1.getString("bulletText");
                                int useable = jsonObject1.getInt("useable");
                                // bulletText is shown only when useable is 0; any other value
                                // shows nothing.
                                if (useable == 0) {
                                    ToastUtils.showToast(PrecisePriceActivity.this, bulletText);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));

    }


    /**
     * 初始化时间选择器
     */
    private void initTimePicker() {
        // The selection callback stores the month as "yyyy-MM" and mirrors it on the
        // production-date label.
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                produceDate = getTime(date);
                leave_factory_date_tv.setText(produceDate);
            }
        })
                .setType(new boolean[]{true, true, false, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setLabel("年", "月", "", "", "", "")
                .build();
    }

    /**
     * Formats with the default locale, zero-padding the month, so the third month gives "-03"
     * after the four-digit year.
     */
    public static String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        return format.format(date);
    }


}
