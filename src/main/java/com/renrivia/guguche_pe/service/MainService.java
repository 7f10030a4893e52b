/*
 * Watches network connectivity for as long as the service exists and rebroadcasts only changes
 * between connected and disconnected. onCreate registers MyBroadCastReceiver for
 * CONNECTIVITY_ACTION, and onDestroy unregisters it. For each event, the receiver works out the
 * new state, compares it with oldNetWorkFlag, and sends AT_NET_CONNECTED or AT_NET_DISSCONNECT
 * only when the state has changed. onBind returns null, so clients cannot bind to the service.
 */
package com.renrivia.guguche_pe.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class MainService extends Service implements Runnable {

    private MyBroadCastReceiver receiver;
    /**
     * Holds the state from the previous connectivity event. Starting at false means the first
     * event that finds a connected network sends AT_NET_CONNECTED.
     */
    public boolean oldNetWorkFlag = false;
    public boolean newNetWorkFlag = false;

    /**
     * Static, so it is shared across instances; it is reset to false each time onCreate runs.
     */
    public static  boolean showNetErrDialog;
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        showNetErrDialog=false;

        Thread t = new Thread(this, "MainService_Thread");
        t.start();

        registerReceiver();
        Log.e("tag", "注册广播");
    }




    private void registerReceiver() {
        // Kept in a field so that onDestroy unregisters the same instance.
        receiver = new MyBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, intentFilter);
    }




    @Override
    public void run() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers a destroy that comes before the receiver was created.
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
    }

    public class MyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.e("tag", action);
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // Calls the enclosing service's getSystemService from the inner receiver.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo currentNetwork = connectivityManager.getActiveNetworkInfo();
                // Having no active network counts as disconnected, the same as a network that is
                // not connected or not available.
                if(currentNetwork != null)
                {
                    if(currentNetwork.isConnected() && currentNetwork.isAvailable())
                    {
                        newNetWorkFlag = true ;
                    } else {
                        newNetWorkFlag = false ;
                    }
                } else {
                    newNetWorkFlag = false ;
                }

                Intent intentNetAction = new Intent();
                // Only a change of state sends anything: connected to disconnected sends
                // AT_NET_DISSCONNECT, disconnected to connected sends AT_NET_CONNECTED, and two
                // events in the same state send nothing.
                if (oldNetWorkFlag && !newNetWorkFlag) {
                    intentNetAction.putExtra("ACTION", BroadcastActions.AT_NET_DISSCONNECT);
                    // The name is set both as the Intent action, for IntentFilter matching, and as
                    // the ACTION extra, alongside an empty DATA extra.
                    intentNetAction.setAction(BroadcastActions.AT_NET_DISSCONNECT);
                    intentNetAction.putExtra("DATA", "");
                    sendBroadcast(intentNetAction);
                } else if (!oldNetWorkFlag && newNetWorkFlag) {
                    intentNetAction.putExtra("ACTION", BroadcastActions.AT_NET_CONNECTED);
                    intentNetAction.setAction(BroadcastActions.AT_NET_CONNECTED);
                    intentNetAction.putExtra("DATA", "");
                    sendBroadcast(intentNetAction);
                }
                // Updated after the comparison. Without it, oldNetWorkFlag would stay false and
                // every connected event would broadcast AT_NET_CONNECTED again.
                oldNetWorkFlag = newNetWorkFlag;
            }
        }
    }
}
