/*
 * Holds app-wide static state and helpers: preference key strings, the latest list of scanned
 * Wi-Fi entries written by WifiScanReceiver, one shared loading dialog driven by showDialog and
 * dismissDialog, and private helpers that ask NetworkStatsHelper for mobile and Wi-Fi byte counts
 * and format them as kilobytes. Every field is static, so all callers read and overwrite the same
 * values.
 */
package com.norsafen.nettuneup.communication.contas;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.norsafen.nettuneup.communication.models.DataUsageModel;
import com.norsafen.nettuneup.utils.NetworkStatsHelper;

import java.util.ArrayList;

public class Contas {

    public static String currentNetwork = "wifi";
    public static String TERMS_OF_USE_STATUS = "terms_of_use";
    public static String TAG_WIFI_LIMIT = "tag_wifiLimit";
    public static String TAG_WIFI_LIMIT_IS_MB = "tag_wifiLimit_isMB";
    public static String TAG_MONTHLY_LIMIT = "tag_monthlyLimit";
    public static String TAG_MONTHLY_LIMIT_IS_MB = "tag_monthlyLimit_isMB";
    public static String TAG_IS_BOOSTING = "tag_isBosting";
    public static int BOOST_Percentage = 2;
    public static String TAG_ANALYSIS = "tag_analysis";
    /**
     * Stays null until WifiScanReceiver handles its first scan broadcast; after that, each new
     * scan replaces the whole array.
     */
    public static String[] wifis;
    public static int EXTRA_LOCATION_PERMISSION = 3;
    /**
     * One dialog at a time, bound to the screen that showDialog was last called from; a call from
     * another screen makes a new one.
     */
    private static ProgressDialog progressDialog;

    private static ArrayList<DataUsageModel> dataUsageModelArrayList = new ArrayList<>();

    public static ArrayList<DataUsageModel> getPakagesInfoUsingHashMap(Context context) {
        return null;
    }

    @SuppressLint("MissingPermission")
    private static String getSubscriberId(Context context, int networkType) {
        // Only mobile networks get a subscriber id; any other type, or a missing TelephonyManager,
        // yields an empty string.
        if (ConnectivityManager.TYPE_MOBILE == networkType) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getSubscriberId();
            }
        }
        return "";
    }

    public static void showDialog(Context context) {
        try {
            // Created lazily for each new screen; later calls from the same screen only re-show
            // the existing instance when it is hidden, so repeated calls never stack dialogs.
            if (progressDialog == null || progressDialog.getOwnerActivity() != context) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            } else {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            // Any exception while creating or showing the dialog is printed and swallowed, so
            // callers never see it.
            e.printStackTrace();
        }
    }

    public static void dismissDialog() {
        try {
            // Does nothing when showDialog has never run or the dialog is already hidden.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static String fillData(int type, Context context) {
        NetworkStatsHelper networkStatsHelper = new NetworkStatsHelper((NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE), type);
        return fillNetworkStatsPackage(networkStatsHelper, context);
    }

    // Returns "mobileKB,wifiKB" as whole kilobytes
    @TargetApi(Build.VERSION_CODES.M)
    private static String fillNetworkStatsPackage(NetworkStatsHelper networkStatsHelper, Context context) {
        long totalDataUsageMobile = (networkStatsHelper.getPackageRxBytesMobile(context) + networkStatsHelper.getPackageTxBytesMobile(context));
        long totalDataUsageWifi = (networkStatsHelper.getPackageRxBytesWifi() + networkStatsHelper.getPackageTxBytesWifi());

        // Integer division truncates, so 3,000,000 bytes becomes 2929 KB and anything under 1024
        // bytes becomes 0.
        totalDataUsageMobile = totalDataUsageMobile / 1024;


        totalDataUsageWifi = totalDataUsageWifi / 1024;

        return totalDataUsageMobile + "," + totalDataUsageWifi;
    }
}
