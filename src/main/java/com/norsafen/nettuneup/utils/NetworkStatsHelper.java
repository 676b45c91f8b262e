/*
 * Totals one uid's received or sent bytes on mobile or Wi-Fi through NetworkStatsManager. Each
 * public getter runs one detail query over all recorded history, from time 0 up to now, and sums
 * the chosen direction across the returned buckets. Mobile queries are keyed by the SIM's
 * subscriber id.
 */
package com.norsafen.nettuneup.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * One app's bytes received and sent over mobile data and Wi-Fi, from NetworkStatsManager's
 * per-uid details up to now.
 */
@TargetApi(Build.VERSION_CODES.M)
public class NetworkStatsHelper {

    private final NetworkStatsManager networkStatsManager;
    private final int packageUid;

    public NetworkStatsHelper(NetworkStatsManager networkStatsManager, int packageUid) {
        this.networkStatsManager = networkStatsManager;
        this.packageUid = packageUid;
    }

    public long getPackageRxBytesMobile(Context context) {
        return sum(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), true);
    }

    public long getPackageTxBytesMobile(Context context) {
        return sum(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context), false);
    }

    public long getPackageRxBytesWifi() {
        // Wi-Fi stats are not tied to a subscriber, so an empty id is passed.
        return sum(ConnectivityManager.TYPE_WIFI, "", true);
    }

    public long getPackageTxBytesWifi() {
        return sum(ConnectivityManager.TYPE_WIFI, "", false);
    }

    private long sum(int networkType, String subscriberId, boolean received) {
        long bytes = 0;
        NetworkStats networkStats = networkStatsManager.queryDetailsForUid(networkType, subscriberId,
                0, System.currentTimeMillis(), packageUid);
        // One Bucket object is reused; getNextBucket overwrites it on each pass.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            // E.g. buckets with 2 MB and 3 MB received give 5 MB for a received total.
            bytes += received ? bucket.getRxBytes() : bucket.getTxBytes();
        }
        // Closing releases the query once its buckets are read.
        networkStats.close();
        return bytes;
    }

    @SuppressLint("MissingPermission")
    private String getSubscriberId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId needs READ_PHONE_STATE at run time; the lint suppression only silences
        // the check.
        return tm.getSubscriberId();
    }
}
