/*
 * Handles the string result of each HTTP request made with this callback. Transport errors and
 * unreadable bodies become toasts. In a parsed body, "code" chooses between a re-login dialog
 * (502), a toast of the server message (504) or passing the raw text to the caller's CallBack. The
 * static flag alertDialogVisiable is shared by all instances, so when several requests get 502 at
 * once only one dialog is shown.
 */
package com.renrivia.guguche_pe.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.renrivia.guguche_pe.activity.LoginActivity;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class OkhttpStringCallback extends StringCallback {

    private Context context;
    private CallBack mCallBack;

    /**
     * Set after the dialog is shown and cleared in either button handler; the dialog cannot be
     * cancelled, so a button is the only way to clear it.
     */
    private static boolean alertDialogVisiable =false;

    public OkhttpStringCallback(Context cnt,CallBack callBack) {

        this.context = cnt;
        this.mCallBack = callBack;
    }

    /*** 提供设置回调的方法 */
    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    public void getBackString(String data) {
        // mCallBack must be set by the constructor or by setCallBack before a response arrives.
        mCallBack.backString(data);
    }

    @Override
    public void onBefore(Request request, int id) {

    }

    @Override
    public void onAfter(int id) {

    }

    /**
     * A failed request ends here with a fixed toast; the CallBack is not called, so the caller
     * gets nothing back.
     */
    @Override
    public void onError(Call call, Exception e, int id) {
        //全局处理错误请求
        Toast.makeText(context,"服务器开小差了，请稍后再试",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String response, int id) {
        if(response == null){
            Toast.makeText(context,"网络获取错误",Toast.LENGTH_SHORT).show();
        }else {
            //全局处理返回数据
            try {
                // The body must be a JSON object with int "code" and string "message"; otherwise
                // the exception is logged and toasted, and the callback does not run.
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                String msg = jsonObject.getString("message");
                if(code == 502){
                    showErrDialog();
                }else if(code == 504){
                    Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
                }else {
                    // Any other code passes the whole unparsed body, so the caller parses it
                    // again; for example, a body with code 200 arrives as the same text.
                    getBackString(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context,"网络获取错误",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void inProgress(float progress, long total, int id) {

    }

    public void showErrDialog() {
        // A dialog needs a screen: an answer to the application's own request (the stored user's
        // refresh at start) leaves it to the screens' requests, which get the same 502.
        if(!alertDialogVisiable && context instanceof Activity){
            final AlertDialog  alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("提示");
            alertDialog.setMessage("您的账号在其他设备登录，请重新登录");
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Both buttons clear the saved "is_login" flag and the in-memory
                    // MyTabFragment.is_login before starting the next screen, so that screen sees
                    // the user as logged out.
                    SharedPrefsUtils.setBooleanPreference(context, "is_login", false);
                    MyTabFragment.is_login = false;
                    Intent intent = new Intent(context,MainActivity.class);
                    context.startActivity(intent);
                    alertDialogVisiable  = false;
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "重新登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SharedPrefsUtils.setBooleanPreference(context, "is_login", false);
                    MyTabFragment.is_login = false;
                    Intent intent = new Intent(context,LoginActivity.class);
                    // The "from" extra carries this class's name to LoginActivity.
                    intent.putExtra("from","OkhttpStringCallback");
                    context.startActivity(intent);
                    alertDialogVisiable  = false;
                }
            });
            alertDialog.show();
            alertDialogVisiable = true;
        }
    }
}
