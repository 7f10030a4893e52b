/*
 * Runs a purchase form: on start it loads a product list from the server into a grid, and typing a
 * 17-character VIN triggers a lookup that fills the brand, series, model and engine fields. On
 * submit, the inputs are validated and the chosen driving-licence photo is uploaded; the URL the
 * server returns is then sent with the form as an order, and a successful reply opens
 * RechargeActivity with the order id. Every network reply arrives through a CallBack. Product-grid
 * and car-field refreshes are routed through the handler, while the string fields act as shared
 * state between the listeners and the requests. checkInputInfor must run before makeOrder, because
 * it copies the input values into those fields.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.YanBaoProductAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.GlideImageLoader;
import com.renrivia.guguche_pe.utils.KeyBoardUtils;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.StringUtil;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.widget.ClearEditText;
import com.renrivia.guguche_pe.widget.MyGridView;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyYanbaoActivity extends BaseActivity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Set in onCreate to the screen being created, so it points at the most recent instance until
     * another one replaces it.
     */
    public static BuyYanbaoActivity instance;

    private ClearEditText name_et, phone_et, email_et, idcard_et, car_card_et, vin_et, miles_et;
    private ClearEditText car_brand_et, car_family_et, car_type_et, fadongji_num_et;
    private ImageView driving_license_img;
    private LinearLayout upload_img_ll, buy_now_ll;
    private MyGridView gridview;
    private RadioGroup radio_group_sex, radio_group_car_type;

    /**
     * Each row maps cash, id, originalCash, productcode and productname to strings; the adapter is
     * built on this same list, so rows appended here appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> productData = new ArrayList<Map<String, Object>>();
    private YanBaoProductAdapter adapter;
    /**
     * Message codes read by the handler: one refreshes the product grid, the other refreshes the
     * car-detail fields.
     */
    private final int UPDATE_PRODUCT_VIEW = 1000;
    private final int UPDATE_CAR_INFO_VIEW = 1001;

    private String userSex = "";
    private String carType = "";
    /**
     * Filled by the VIN lookup; vin is also overwritten by checkInputInfor when the form is
     * submitted.
     */
    private String cx = "", cxi = "", fdjxh = "", msg = "", pp = "", sign = "", vin = "";
    //用户提交数据
    private String drivingLicenseImageName = "", drivingLicenseImagePath = "";
    private String name = "", phone = "", email = "", idcard = "", carCard = "", miles = "";
    private String productName = "";
    /**
     * Id of the selected product, sent as funId and passed on as productid; it stays empty until
     * the product list loads or a row is tapped.
     */
    private String id = "";
    /**
     * Request code that onActivityResult matches to recognise the licence-photo pick.
     */
    private int IMG_DRIVING_LICENSE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyBoardUtils.HideKeyboardAlways(this);
        setContentView(R.layout.activity_buy_yanbao);
        instance = this;
        // The picker is configured before the view exists, so any tap on the upload area finds it
        // ready.
        initImagePicker();
        initView();
        // initData runs after initView because its reply reaches the handler, which uses the
        // adapter created in initView.
        initData();
    }

    private void initView() {
        initToolBar("延保合同", true);
        gridview = (MyGridView) findViewById(R.id.gridview);
        name_et = (ClearEditText) findViewById(R.id.name_et);
        radio_group_sex = (RadioGroup) findViewById(R.id.radio_group_sex);
        phone_et = (ClearEditText) findViewById(R.id.phone_et);
        email_et = (ClearEditText) findViewById(R.id.email_et);
        idcard_et = (ClearEditText) findViewById(R.id.idcard_et);
        car_card_et = (ClearEditText) findViewById(R.id.car_card_et);
        vin_et = (ClearEditText) findViewById(R.id.vin_et);
        car_brand_et = (ClearEditText) findViewById(R.id.car_brand_et);
        car_family_et = (ClearEditText) findViewById(R.id.car_family_et);
        car_type_et = (ClearEditText) findViewById(R.id.car_type_et);
        fadongji_num_et = (ClearEditText) findViewById(R.id.fadongji_num_et);
        miles_et = (ClearEditText) findViewById(R.id.miles_et);
        radio_group_car_type = (RadioGroup) findViewById(R.id.radio_group_car_type);
        upload_img_ll = (LinearLayout) findViewById(R.id.upload_img_ll);
        driving_license_img = (ImageView) findViewById(R.id.driving_license_img);
        buy_now_ll = (LinearLayout) findViewById(R.id.buy_now_ll);

        adapter = new YanBaoProductAdapter(this, productData);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);

        vin_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This runs after every edit, so a lookup fires each time the trimmed text reaches
                // exactly 17 characters: typing the 17th character triggers it, an 18th does not,
                // and deleting back to 17 triggers it again.
                if (vin_et.getText().toString().trim().length() == 17) {
                    vin = vin_et.getText().toString().trim();
                    getCarInfo();
                }
            }
        });
        radio_group_sex.setOnCheckedChangeListener(this);
        radio_group_car_type.setOnCheckedChangeListener(this);
        upload_img_ll.setOnClickListener(listener);
        buy_now_ll.setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.upload_img_ll://上传图片
                    selectImage();
                    break;
                case R.id.buy_now_ll://立即购买
                    buyYanbao();
                    break;
            }
        }
    };

    /**
     * 获取车辆信息
     */
    private void getCarInfo() {
        // Posts the VIN and, on a readable reply, stores the car details and asks the handler to
        // refresh the fields; unreadable JSON is only logged, so the fields and the view keep
        // their old values.
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_GET_VININFO)
                .addParams("vin", vin)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if (code == 200) {
                                JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                                cx = jsonObject1.getString("cx");
                                cxi = jsonObject1.getString("cxi");
                                fdjxh = jsonObject1.getString("fdjxh");
                                pp = jsonObject1.getString("pp");
                                sign = jsonObject1.getString("sign");
                            } else {
                                // A failed lookup clears the car an earlier VIN found.
                                cx = cxi = fdjxh = pp = sign = "";
                            }
                            handler.sendEmptyMessage(UPDATE_CAR_INFO_VIEW);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * refreshes below run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PRODUCT_VIEW:
                    adapter.notifyDataSetChanged();
                    // The first row is highlighted here so the highlight matches the default id
                    // chosen below.
                    adapter.setSelectItem(0);
                    // The first product's id is taken as the default funId, so an order can be
                    // placed without tapping the grid; its name goes with it to the payment
                    // screen. An empty product list leaves both unset.
                    if (productData.size() > 0) {
                        id = (String) productData.get(0).get("id");
                        productName = (String) productData.get(0).get("productname");
                    }
                    break;
                case UPDATE_CAR_INFO_VIEW:
                    updateCarInfoView();
                    break;
            }
        }
    };

    /**
     * Fetches the product list once and appends every row; a non-200 or unreadable reply leaves
     * the grid empty without any message.
     */
    private void initData() {
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_YANBAO_PRODUCTINFO)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if (code == 200) {
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("cash", jsonObject1.getString("cash"));
                                    map.put("id", jsonObject1.getString("id"));
                                    map.put("originalCash", jsonObject1.getString("originalCash"));
                                    map.put("productcode", jsonObject1.getString("productcode"));
                                    map.put("productname", jsonObject1.getString("productname"));
                                    productData.add(map);
                                }
                                handler.sendEmptyMessage(UPDATE_PRODUCT_VIEW);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Copies whatever the last lookup stored, so after a failed lookup the four fields are
     * blanked.
     */
    private void updateCarInfoView() {
        //根据vin加载信息
        car_brand_et.setText(pp);
        car_family_et.setText(cxi);
        car_type_et.setText(cx);
        fadongji_num_et.setText(fdjxh);
    }

    /**
     * position indexes productData directly because the adapter is backed by that list; the id
     * parameter shadows the field, hence this.id.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        productName = (String) productData.get(position).get("productname");
        this.id = (String) productData.get(position).get("id");
        adapter.setSelectItem(position);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
        // One listener serves both radio groups; the button ids differ, so the checked id alone
        // tells sex from use type, and unknown ids change nothing.
        switch (i) {
            case R.id.radioButton_boy:
                userSex = "男";
                break;
            case R.id.radioButton_girl:
                userSex = "女";
                break;
            case R.id.radioButton_personal:
                carType = "个人";
                break;
            case R.id.radioButton_company:
                carType = "公司";
                break;
        }
    }

    /**
     * 立即购买--延保合同
     */
    private void buyYanbao() {
        // The steps run in a fixed order: validate, show progress, upload the photo, then
        // makeOrder. The progress bar is dismissed on a non-200 or unreadable upload reply or in
        // makeOrder's reply.
        if (checkInputInfor()) {
            // The progress bar stays up across both requests and is closed in the upload reply or
            // in makeOrder's reply.
            creatProgressBar();
            OkHttpUtils
                    .post()
                    .url(AppConfig.APP_HTTP_PIC_UPLOADING)
                    .addFile("file", drivingLicenseImageName, new File(drivingLicenseImagePath))
                    .build()
                    .execute(new OkhttpStringCallback(this, new CallBack() {
                        @Override
                        public void backString(String backdata) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                int code = jsonObject.getInt("code");
                                String message = jsonObject.getString("message");
                                if (code == 200) {
                                    String result = jsonObject.getString("result");
                                    // The upload's result string is what makeOrder sends as
                                    // drivingLicenseImg.
                                    makeOrder(result);
                                } else {
                                    dismissProgressbar();
                                    ToastUtils.showToast(BuyYanbaoActivity.this, message);
                                }
                            } catch (JSONException e) {
                                // An unreadable upload reply closes the progress bar without a
                                // toast, so nothing tells the user why the order stopped.
                                e.printStackTrace();
                                dismissProgressbar();
                            }
                        }
                    }));
        }
    }

    /**
     * name, phone, email, idcard, carCard, vin and miles hold the values captured by the last
     * checkInputInfor. pp, cxi, cx and fdjxh come from the VIN lookup and stay empty unless the
     * last lookup succeeded.
     */
    private void makeOrder(String picturl) {
        // Every text field is sent exactly as checkInputInfor captured it; the account fields come
        // from static values on MyTabFragment.
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_GET_ORDER)
                .addParams("name", name)//姓名
                .addParams("useType", carType)//使用性质
                .addParams("phone", phone)//电话
                .addParams("email", email)//邮箱
                .addParams("idcard", idcard)//身份证
                .addParams("carno", carCard)//车牌号
                .addParams("vin", vin)//车辆识别代码
                .addParams("brand", pp)//品牌
                .addParams("carSerise", cxi)//车系
                .addParams("models", cx)//车型
                .addParams("engine", fdjxh)//发动机型号
                .addParams("drivingLicenseImg", picturl)//行驶证图片
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("mileage", miles)//里程
                .addParams("funId", id)//套餐id
                .addParams("sex", userSex)//性别
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        // Dismissed before parsing, so the bar closes on readable and unreadable
                        // replies alike.
                        dismissProgressbar();
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if (code == 200) {
                                //下单成功，直接去支付
                                String result = jsonObject.getString("result");
                                Intent goPay = new Intent(BuyYanbaoActivity.this, RechargeActivity.class);
                                // RechargeActivity receives the product id, the order id from the
                                // reply (pid), the product name, a fixed functionid of "4" and the
                                // origin tag.
                                goPay.putExtra("productid", id);
                                goPay.putExtra("pid", result);
                                goPay.putExtra("productName", productName);
                                goPay.putExtra("functionid", "4");
                                goPay.putExtra("from", "BuyYanbaoActivity");
                                startActivity(goPay);
                            } else {
                                ToastUtils.showToast(BuyYanbaoActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * 检查输入框数据
     */
    private boolean checkInputInfor() {
        // The checks run in a fixed order and stop at the first failure, so only one tip is shown;
        // for example, an empty name with no sex picked shows only the name tip.
        boolean flag = true;
        String tip = "";
        name = name_et.getText().toString();
        phone = phone_et.getText().toString();
        email = email_et.getText().toString();
        idcard = idcard_et.getText().toString();
        carCard = car_card_et.getText().toString();
        // Taken untrimmed here, unlike the VIN watcher, so the 17-character check counts any
        // surrounding spaces.
        vin = vin_et.getText().toString();
        miles = miles_et.getText().toString();
        if (name.length() == 0) {
            flag = false;
            tip = "请填写真实姓名";
        } else if (userSex.length() == 0) {
            flag = false;
            tip = "请选择性别";
        } else if (phone.length() != 11 || !StringUtil.isPhone(phone)) {
            flag = false;
            tip = "请填写正确的手机号";
        } else if (email.length() == 0 || !StringUtil.isEmail(email)) {
            flag = false;
            tip = "请填写正确的邮箱";
        } else if (StringUtil.IDCardValidate(idcard).length() != 0) {
            flag = false;
            tip = "请填写正确的身份证号";
        } else if (carCard.length() == 0) {
            flag = false;
            tip = "请填写车牌号";
        } else if (vin.length() != 17) {
            flag = false;
            tip = "请填写正确的车辆识别代码";
        } else if (miles.length() == 0) {
            flag = false;
            tip = "请填写当前里程数";
        } else if (carType.length() == 0) {
            flag = false;
            tip = "请选择车辆类型";
        } else if (drivingLicenseImagePath.length() == 0) {
            flag = false;
            tip = "请上传行驶证照片";
        }
        // tip is set exactly when flag becomes false, so the toast appears only on failure.
        if (tip.length() > 0)
            Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
        return flag;
    }

    /**
     * 选择图片
     */
    private void selectImage() {
        Intent intent = new Intent(BuyYanbaoActivity.this, ImageGridActivity.class);
        startActivityForResult(intent, IMG_DRIVING_LICENSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a picker result carrying images is handled; a cancelled pick leaves the earlier
        // photo in place.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null) {
                if (requestCode == IMG_DRIVING_LICENSE) {
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                    // setSelectLimit(1) in initImagePicker means the first item is the one picked.
                    drivingLicenseImagePath = images.get(0).path;
                    drivingLicenseImageName = images.get(0).name;

                    // The picked photo is shown in the preview through the picker's Glide loader,
                    // which is then made visible.
                    ImagePicker.getInstance().getImageLoader().displayImage(this, drivingLicenseImagePath, driving_license_img, 0, 0);
                    driving_license_img.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(this, "选择图片出现错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        // ImagePicker is a shared singleton, so clear() drops state left by other screens before
        // this screen's settings apply: one image, no crop, camera offered.
        imagePicker.clear();
        imagePicker.setImageLoader(new GlideImageLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(false);
        imagePicker.setSelectLimit(1);
    }
}
