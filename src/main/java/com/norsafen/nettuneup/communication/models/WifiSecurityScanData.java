package com.norsafen.nettuneup.communication.models;

/**
 * One step of the Wi-Fi security check: its name and state (1 passed, 0 in progress, 2 not
 * reached).
 */
public class WifiSecurityScanData {
    private final String name;
    private final int imagedata;

    public WifiSecurityScanData(String name, int imagedata) {
        this.name = name;
        this.imagedata = imagedata;
    }

    public String getName() {
        return name;
    }

    public int getImagedata() {
        return imagedata;
    }
}
