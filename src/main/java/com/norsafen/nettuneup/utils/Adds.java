package com.norsafen.nettuneup.utils;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Adds {
    /**
     * Each screen's own, so a destroyed screen is not kept reachable by a later one.
     */
    public Context context;
    public InterstitialAd mInterstitialAd;
    /**
     * Created on the thread that loads this class, so delayed shows run on that thread's looper.
     */
    private static final Handler mHandler = new Handler();

    public Adds(Context context){
        this.context = context;
        initialise(context);
    }


    /**
     * Sets the listener after the first load, so each close triggers a fresh load for the next
     * show.
     */
    private void initialise(Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }
    private void requestNewInterstitial() {
        // A loaded ad is kept for the next show instead of being replaced by a new load.
        if (mInterstitialAd.isLoaded()) return;
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
    public void showAdd(long timeDelay){
        requestNewInterstitial();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shows only if an ad finished loading within the delay; otherwise this call shows
                // nothing.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        }, timeDelay);
        requestNewInterstitial();
    }
}
