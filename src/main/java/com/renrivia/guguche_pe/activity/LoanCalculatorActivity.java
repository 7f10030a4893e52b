/*
 * Lets the user enter a loan amount in units of ten thousand, an annual interest rate, a term
 * picked from a list and a repayment method, then opens a result screen. The term picker writes
 * `time` and the radio group writes `loanType`. The query click reads both along with the two text
 * fields and validates them in `checkInputInfo`. If all are present, it builds two result URLs
 * that differ only in `type` and passes them to `ResultDetailtH5Activity`, together with the
 * chosen method.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.OptionsPickerView;
import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.utils.EditextUtils;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.widget.MyRadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoanCalculatorActivity extends BaseActivity implements MyRadioGroup.OnCheckedChangeListener {
    private EditText money_et;
    private EditText interest_rate_et;
    private LinearLayout time_ll;
    private LinearLayout query_btn;

    private TextView time_tv;
    private MyRadioGroup payment_method_mrg;
    private OptionsPickerView pvOptions;
    private List<String> times;
    /**
     * Term in months as a string, e.g. "36"; it stays empty until the picker reports a selection.
     */
    private String time = "";
    /**
     * Becomes 0 or 1 only through onCheckedChanged.
     */
    private int loanType = -1;  //-1:未选择还款方式
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_calculator);
        // Must be loaded before initOptionPicker, which hands this list to the picker.
        times = Arrays.asList(getResources().getStringArray(R.array.times_array));
        initView();
        initOptionPicker();
    }


    private void initView() {
        initToolBar("贷款计算器", true);

        money_et = (EditText) findViewById(R.id.money_et);
        time_tv = (TextView) findViewById(R.id.time_tv);
        interest_rate_et = (EditText) findViewById(R.id.interest_rate_et);
        time_ll = (LinearLayout) findViewById(R.id.time_ll);
        payment_method_mrg = (MyRadioGroup) findViewById(R.id.payment_method_mrg);
        query_btn = (LinearLayout) findViewById(R.id.query_btn);
        // The amount field is configured with 10000.0 and 2 decimals, and the rate field with 10.0
        // and 2.
        EditextUtils.setCustomSizeAndTwoDecimal(money_et, 10000.0, 2);
        EditextUtils.setCustomSizeAndTwoDecimal(interest_rate_et, 10.0, 2);
        time_ll.setOnClickListener(listener);
        query_btn.setOnClickListener(listener);
        payment_method_mrg.setOnCheckedChangeListener(this);
    }


    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.query_btn:
                    //查询
                    String interest="",money="",month="";
                    interest = interest_rate_et.getText().toString().trim();
                    money=money_et.getText().toString().trim();
                    month=time;
                    if (checkInputInfo(money,month,interest,loanType)){
                        // The amount is typed in ten-thousands, so an input of 12.5 becomes
                        // 125000.0 in the URL.
                        double money_num = Double.parseDouble(money)*10000;
                        String url = AppConfig.APP_ACCURATE_GETAVERAGETOH5 ;
                        ArrayList<String> urls = new ArrayList<>();
                        // The type=1 URL is always first and the type=0 URL second, whichever
                        // method was chosen. The chosen method travels separately as
                        // default_select.
                        urls.add(url +"?invest="+money_num+"&yearRate="+interest+"&totalMonth="+month+"&type=1");
                        urls.add(url +"?invest="+money_num+"&yearRate="+interest+"&totalMonth="+month+"&type=0");
                        Intent intent = new Intent(LoanCalculatorActivity.this, ResultDetailtH5Activity.class);
                        intent.putExtra("from","LoanCalculatorActivity");
                        intent.putStringArrayListExtra("urls",urls);
                        intent.putExtra("default_select",loanType+"");
                        startActivity(intent);
                    }
                    break;
                case R.id.time_ll:
                    // pvOptions is already built in onCreate, so it is non-null by the time the
                    // user can click.
                    pvOptions.show();
                    break;

            }

        }
    };




    //必填项验证 ,贷款金额 期限 利率 还款方式
    private boolean checkInputInfo(String money ,String time ,String interest_rate,int loanType) {
        // The fields are checked in a fixed order, and only the first missing one is reported in
        // the toast.
        boolean flag=true;
        String message = "";
        if (money.length() == 0) {
            flag = false;
            message = "请输入贷款金额";
        } else if (time.length() == 0) {
            flag=false ;
            message = "请选择贷款期限";
        } else if (interest_rate.length() == 0) {
            flag=false ;
            message = "请输入贷款利率";
        }else if (loanType == -1) {
            flag=false ;
            message = "请选择还款方式";
        }
        if (message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        // Any other checked id leaves loanType at its previous value.
        switch (checkedId){
            case R.id.method1_rb:
                loanType = 0;
                break;
            case R.id.method2_rb:
                loanType = 1;
                break;
        }
    }



    private void initOptionPicker(){//条件选择器初始化

        pvOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3,View v) {
                time_tv.setText(times.get(options1));
                // The month count comes from the list position, not from the displayed text.
                // Position 2 gives (2+1)*12 = 36, so the array is expected to list whole years
                // starting at one.
                time = ((options1+1)*12)+"";
            }
        })
                .setSubmitText("确定")//确定按钮文字
                .setCancelText("取消")//取消按钮文字
                .setSelectOptions(2)//设置默认选中项
                .build();
        pvOptions.setPicker(times);
    }



}
