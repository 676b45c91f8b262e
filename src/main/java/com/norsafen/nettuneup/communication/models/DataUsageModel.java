package com.norsafen.nettuneup.communication.models;

import android.graphics.drawable.Drawable;

/**
 * One app row of the boost screen: icon, name and a usage text.
 */
public class DataUsageModel {
    private Drawable appicon;
    private String appname;
    private String appUsage;

    public Drawable getAppicon() {
        return appicon;
    }

    public void setAppicon(Drawable appicon) {
        this.appicon = appicon;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppUsage() {
        return appUsage;
    }
}
