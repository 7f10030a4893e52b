/*
 * Checks connectivity and, separately, asks the user to fix it. checkNet answers through
 * ConnectivityManager. checkNetShowDialog opens a two-button dialog whose positive button opens
 * the system wireless settings; the dialog does not check the network itself.
 */
package com.renrivia.guguche_pe.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

public class NetUtil {
    /**
     * True when there is an active, connected network of any type.
     */
    public static boolean checkNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline; a network that is present
        // but still connecting also gives false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user there is no network and offers the system network settings.
     */
    public static void checkNetShowDialog(final Context context) {
        // Needs an activity context with an AppCompat theme to show the window; the cancel button
        // has no listener and just dismisses.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("当前网络不可用，请连接网络")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
