// Stands in for the Alipay SDK's PayTask (a billing service that talks to the Alipay app): it
// takes no payment and answers "user cancelled" (6001) unless a test sets payAnswersPaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Test-only: only test code may set this, to make pay() answer paid (9000). */
    public static volatile boolean payAnswersPaid = false;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        if (payAnswersPaid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
