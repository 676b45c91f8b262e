/*
 * Stand-in for the ads SDK's InterstitialAd. There is no ad network here, so a load never
 * completes: isLoaded stays false and show is never reached. Only the members that Adds calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // No ad network: nothing is loaded.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Never reached: isLoaded is always false.
    }
}
