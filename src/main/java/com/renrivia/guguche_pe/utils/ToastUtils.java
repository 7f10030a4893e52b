/*
 * Shows short toasts from any thread, keeping one static Toast whose text is replaced on each
 * call, so a new message replaces the current one rather than queuing behind it. Calls made off
 * the main thread are posted through the given Activity's runOnUiThread.
 */
package com.renrivia.guguche_pe.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;
    public static void showToast(final Activity ctx, final String msg){
        String curThread= Thread.currentThread().getName();
        // The current thread is identified by its name, "main".
        if ("main".equals(curThread)){
            if (toast==null){
                // The Toast is built on the application, not the Activity passed in, and later
                // calls reuse that Toast.
                toast=Toast.makeText(ctx.getApplicationContext(),msg,Toast.LENGTH_SHORT);
            }else{
                toast.setText(msg);
            }
            toast.show();
        }else{
            ctx.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     if (toast==null){
                        toast = Toast.makeText(ctx.getApplicationContext(),msg,Toast.LENGTH_SHORT);
                     }else{
                         toast.setText(msg);
                     }
                     toast.show();
                 }
             });
        }
    }
}
