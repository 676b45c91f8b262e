package com.norsafen.nettuneup.communication.models;

/**
 * One app's row in a usage ranking: its package, label, uid and the bytes it used in the range.
 */
public class DataUsage {
    private String packageName;
    private String name;
    private int uid;
    private long usage;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getUsage() {
        return usage;
    }

    public void setUsage(long usage) {
        this.usage = usage;
    }
}
