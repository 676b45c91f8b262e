/*
 * Plain holder for one usage limit: the limit value as text, a month number, whether the value is
 * in MB, whether it applies to Wi-Fi, and a network name. NotificationsServices stores it as Gson
 * JSON in shared preferences and reads it back.
 */
package com.norsafen.nettuneup.communication.models;

public class LimitData {

    /**
     * Gson matches JSON keys to these exact field names, so renaming a field makes limits saved
     * earlier load with that field left at its default.
     */
    public String Limit;
    public int Month;
    public boolean isMB;
    public boolean FromWifi;
    public String WifiName;

    public LimitData() {
    }

    public LimitData(String limit, int month, boolean isMB, boolean fromWifi, String wifiName) {
        Limit = limit;
        Month = month;
        this.isMB = isMB;
        FromWifi = fromWifi;
        WifiName = wifiName;
    }

    public String getLimit() {
        return Limit;
    }

    public void setLimit(String limit) {
        Limit = limit;
    }

    public int getMonth() {
        return Month;
    }

    public void setMonth(int month) {
        Month = month;
    }

    public boolean isMB() {
        return isMB;
    }

    public void setMB(boolean isMB) {
        this.isMB = isMB;
    }

    public boolean isFromWifi() {
        return FromWifi;
    }

    public void setFromWifi(boolean fromWifi) {
        this.FromWifi = fromWifi;
    }

    public String getWifiName() {
        return WifiName;
    }

    public void setWifiName(String wifiName) {
        this.WifiName = wifiName;
    }
}
