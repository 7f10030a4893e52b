// Stands in for the AMap location SDK's client (a device location service; the served versions
// either throw a checked exception from the constructor or never answer off a phone). There is
// no GPS, WiFi or cell information here, so each start answers the listener, on the main
// thread, with error 13 "no fix" and no city.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    static final int ERROR_NO_FIX = 13;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AMapLocationListener listener;
    private volatile boolean started;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        started = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AMapLocationListener l = listener;
                if (started && l != null) {
                    l.onLocationChanged(new AMapLocation(ERROR_NO_FIX,
                            "no location fix: no GPS, WiFi or cell information"));
                }
            }
        });
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        listener = null;
    }
}
