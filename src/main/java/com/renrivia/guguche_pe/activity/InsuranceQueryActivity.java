/*
 * Collects an insurance query (policy type, insurer, policy number, ID number and an optional
 * remark), posts it to the server, and opens a results page on success. Tapping the insurer row
 * fetches the insurer list and shows it in SelectInsuranceCompanyActivity. The user's choice comes
 * back as an Otto bus event that fills id and name, which is why the activity registers on the bus
 * in onCreate and unregisters in onDestroy. The policy number is typed on an in-layout key panel
 * instead of the system keyboard. Losing focus, the confirm button, stopping the screen and the
 * back key all close that panel.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.widget.MyRadioGroup;
import com.renrivia.guguche_pe.widget.RichEditText;
import com.renrivia.guguche_pe.widget.SKeyboardView;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceQueryActivity extends BaseActivity implements MyRadioGroup.OnCheckedChangeListener,View.OnClickListener {

    private MyRadioGroup insurance_type_mrg;
    private LinearLayout query_btn;
    private LinearLayout lin_keyboard;
    private SKeyboardView keyboardView;
    private Button btn_confirm;
    private EditText idcard_et,remak_et;
    private RichEditText insurance_num_et;
    private LinearLayout insurance_company_ll;
    private TextView company_tv;

    /**
     * All three start empty. insuranceType is set by the radio group, and id and name by the bus
     * event. checkValue treats an empty insuranceType or name as not yet chosen, and all three are
     * sent as they are in the query.
     */
    private String insuranceType = "", id="", name = "";
    private int height = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the system keyboard from opening on its own, since the policy number uses the key
        // panel wired in setSubView. ADJUST_PAN pans the window instead of resizing it when an
        // input gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setContentView(R.layout.activity_insurance_query);

        // Registration must come before any insurer is chosen, because the selection screen's
        // result only arrives through otherAction. It lasts until onDestroy, so a choice made
        // while this screen is stopped still lands.
        BusProvider.getInstance().register(this);


        initView();
        setSubView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the key panel so it is not left open when the user comes back to this screen.
        insurance_num_et.hide(true);
    }

    private void initView() {
        initToolBar("查保险",true);

        insurance_type_mrg = (MyRadioGroup) findViewById(R.id.insurance_type_mrg);
        insurance_company_ll = (LinearLayout) findViewById(R.id.insurance_company_ll);
        company_tv = (TextView) findViewById(R.id.company_tv);
        insurance_num_et = (RichEditText) findViewById(R.id.insurance_num_et);
        idcard_et = (EditText) findViewById(R.id.idcard_et);
        remak_et = (EditText) findViewById(R.id.remak_et);
        query_btn = (LinearLayout) findViewById(R.id.query_btn);
        lin_keyboard = (LinearLayout) findViewById(R.id.lin_keyboard);
        keyboardView = (SKeyboardView) findViewById(R.id.keyboard_view);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);


        insurance_num_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Only losing focus hides the panel; gaining focus leaves its visibility to the
                // field itself.
                if (b == false) {
                    insurance_num_et.hide(true);
                }
            }
        });
        insurance_type_mrg.setOnCheckedChangeListener(this);
        insurance_company_ll.setOnClickListener(this);
        query_btn.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

    }

    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        // Any other checked id leaves insuranceType unchanged, so it stays empty until one of
        // these two buttons is picked.
        switch (checkedId){
            case R.id.shangyexian_rb:     //商业险
                insuranceType="1";
                break;
            case R.id.jiaoqiangxian_rb:  //交强险
                insuranceType="2";
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.insurance_company_ll:

                // Only starts the fetch; the chosen insurer arrives later through otherAction.
                getInsuranceList();

                insurance_num_et.hide(true);
                break;
            case R.id.query_btn:

                String insurance_num = insurance_num_et.getRealText();
                String idcard = idcard_et.getText().toString().trim();
                String remark = remak_et.getText().toString().trim();
                // Nothing is sent unless every check passes; checkValue shows its own prompt when
                // a check fails.
                if(true==checkValue(insurance_num, idcard)){
                    postInsurance(insurance_num, idcard, remark);
                }
                break;
            case R.id.btn_confirm:
                insurance_num_et.hide(true);

                break;
        }
    }

    /**
     * Sends the static login fields from MyTabFragment together with the chosen insurer id and
     * type, so those fields must already be filled when the query runs.
     */
    public void postInsurance(String insurance_num, String idcard, String remark) {
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_POST_INSRUANCE)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("companyId", id)
                .addParams("policyNo", insurance_num)
                .addParams("identifyNo", idcard)
                .addParams("insuranceType", insuranceType)
                .addParams("comment", remark)
                .build()
                .execute(new OkhttpStringCallback(InsuranceQueryActivity.this, new CallBack() {
                    @Override
                    public void backString(final String backdata) {
                        dismissProgressbar();
                        if (backdata != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                // Any other code toasts the server's message. A reply that is not
                                // valid JSON, or lacks code, url or message, only prints a stack
                                // trace and leaves the screen as it is.
                                if (jsonObject.getInt("code")==200){
                                    String url = jsonObject.getString("url");
                                    ArrayList<String> urls = new ArrayList<>();
                                    // Two variants of the same url differ only in the type
                                    // parameter. For example "q?p=1" gives "q?p=1&type=0" and
                                    // "q?p=1&type=1", so the returned url is expected to carry a
                                    // query string already.
                                    urls.add(url + "&type=0");
                                    urls.add(url + "&type=1");

                                    Intent intent = new Intent(InsuranceQueryActivity.this,ResultDetailtH5Activity.class);
                                    intent.putExtra("from","InsuranceQueryActivity");
                                    intent.putExtra("companyName",name);
                                    intent.putStringArrayListExtra("urls",urls);
                                    // Put as a String extra, so the receiver has to read it with
                                    // getStringExtra.
                                    intent.putExtra("default_select", "0");
                                    startActivity(intent);



                                }else {
                                    Toast.makeText(InsuranceQueryActivity.this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }));

    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one prompt shows.
     * Example: with a type and insurer chosen, policy number "12345" (5 chars) passes the empty
     * check but fails the under-ten check, so the method returns false and shows that prompt. The
     * ID number is only checked for being empty. The insurer is judged by name, not id.
     */
    private boolean checkValue(String insurance_num,String idcard){
        boolean flag=true;
        String message="";

        if(insuranceType.length()==0){
            flag=false;
            message="请选择保险类型";
        }else if(name.length()==0){
            flag=false;
            message="请选择保险公司";
        }else if(insurance_num.length()==0){
            flag=false;
            message="请填写保单号";
        }else if(insurance_num.length()<10){
            flag=false;
            message="保单号不能小于十位";
        }else if(idcard.length()==0){
            flag=false;
            message="请填写身份证号";
        }

        // message is set exactly when flag becomes false, so a toast appears only on failure.
        if(message.length()>0)
            ToastUtils.showToast(this, message);

        return flag;
    }

    /**
     * Shows the progress bar and asks for the insurer list with no parameters. On code 200 it
     * hands the raw result string to the selection screen; an empty result opens nothing. The
     * progress bar is dismissed as soon as any reply arrives.
     */
    public void getInsuranceList(){

        creatProgressBar();

        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_INSRUANCE_COMPANIES)
                .build()
                .execute(new OkhttpStringCallback(InsuranceQueryActivity.this, new CallBack() {


                    @Override
                    public void backString(final String backdata) {
                        dismissProgressbar();

                        if(backdata != null) {
                            try {

                                JSONObject jsonObject=new JSONObject(backdata);
                                if(jsonObject.getInt("code")==200){

                                    String result_arr = jsonObject.getString("result");

                                    if(result_arr.length()>0){
                                        Intent intent = new Intent(InsuranceQueryActivity.this,SelectInsuranceCompanyActivity.class);
                                        // Passed as JSON text; parsing it is left to the receiving
                                        // screen.
                                        intent.putExtra("data", result_arr);
                                        startActivity(intent);
                                    }

                                }else{
                                    Toast.makeText(InsuranceQueryActivity.this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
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

            // Events from any other sender fall through to default and are ignored.
            switch (callfrom){
                case "SelectInsuranceCompanyActivity":

                    JSONObject parameter = new JSONObject(callParameter);

                    // getString throws on a missing key. Because id is assigned first, a parameter
                    // without "name" stores the new id while name and the label keep their
                    // previous values.
                    id = parameter.getString("id");
                    name = parameter.getString("name");
                    if (name != null) {
                        company_tv.setText(name);
                    }

                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setSubView() {
        // Binds the policy-number field to the panel container and its keyboard view; that
        // container's visibility is what onKeyDown checks.
        insurance_num_et.setEditView(lin_keyboard, keyboardView,false,true);
    }

    /**
     * 重写键盘按键事件
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true in both branches, so the base class never sees it. A press with the
        // key panel open only closes the panel, and a press with it closed finishes the activity.
        boolean isRet = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {             //返回键监听
            if (lin_keyboard.getVisibility() == View.VISIBLE) {
                insurance_num_et.hide(true);
            } else {
                finish();
            }
        } else {
            isRet = super.onKeyDown(keyCode, event);
        }

        return isRet;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus no longer holds this activity.
        BusProvider.getInstance().unregister(this);
    }
}
