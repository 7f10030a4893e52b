// Stands in for the AMap location SDK's options (a device location service). The stand-in
// client never gets a fix, so the options change nothing.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setNeedAddress(boolean needAddress) {
    }

    public void setOnceLocation(boolean once) {
    }

    public void setWifiActiveScan(boolean activeScan) {
    }

    public void setMockEnable(boolean mockEnable) {
    }

    public void setInterval(long millis) {
    }
}
