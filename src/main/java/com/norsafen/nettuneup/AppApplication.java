/*
 * Application class that initialises preferences, applies the stored interface language at
 * start-up and keeps a static application context. It also holds static helpers used across the
 * app: preference key names, a null-or-empty check, byte formatting, a data-limit comparison and
 * recursive file deletion. onCreate initialises preferences before loadLanguage reads the LANG
 * value from them, and appContext is set only once onCreate has run. setAlarmForNotification
 * starts the notification service only when the stored flag allows it.
 */
package com.norsafen.nettuneup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.norsafen.nettuneup.communication.models.LimitData;
import com.norsafen.nettuneup.communication.services.NotificationIntentService;
import com.norsafen.nettuneup.preferences.PreferencesManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class AppApplication extends MultiDexApplication {

    public static Context appContext;
    /**
     * 15 × 60 × 1000 = 900,000 milliseconds.
     */
    public static final long Fifteen_MINUTES = 15 * 60 * 1000; // 15 minutes
    /**
     * Preference keys and value tags. PagerAdapter compares its type against mobile and passes the
     * daily or monthly key with the matching mobile or WiFi tag to its fragments.
     */
    public static String wifi = "WIFI";
    public static String scannedkey = "scannedWIFILIST";
    public static String notificationkey = "isNotificationLoad";
    public static String booster_time = "BOOSTER_TIME";
    public static String mobileDatalimit = "MOBILE_DATA_LIMIT";
    public static String wifiDatalimit = "WIFI_DATA_LIMIT";
    public static String mobile = "MOBILE";
    public static String daily = "DAILY";
    public static String monthly = "MONTHLY";
    public static String daily_wifi = "WIFI_DAILY_DATA";
    public static String daily_mobile = "MOBILE_DAILY_DATA";
    public static String monthly_wifi = "WIFI_MONTHLY_DATA";
    public static String monthly_mobile = "MOBILE_MONTHLY_DATA";
    public static String isAggreed = "IS_AGGREED_TERMS";

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        PreferencesManager preferencesManager = new PreferencesManager(this);
        preferencesManager.init();
        appContext = this;
        loadLanguage();
    }
    /**
     * Deletes every entry in the parent of the cache directory, which is the app's data directory,
     * except the one named lib. Per-entry results from deleteFile are ignored, so a failed entry
     * does not stop the rest.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if(appDir.exists()){
            String[] children = appDir.list();
            for(String s : children){
                if (!s.equals("lib")) {
                    deleteFile(new File(appDir, s));

                }
            }
        }
    }
    // Deletes a file, or a directory together with everything inside it.
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        // Children are removed depth first because File.delete removes only an empty directory.
        // The first child that fails ends the walk with false, and what was already removed stays
        // gone.
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String child : children) {
                    if (!deleteFile(new File(file, child))) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Returns false for null, for the string "null" and for the empty string. It returns true for
     * anything else, including non-string objects such as lists.
     */
    public static boolean IsNotNull(Object data) {
        if (data == null || data.equals("null") || data.equals("")) {
            return false;
        }
        return true;
    }
    public static String bytesHoomanRedable(long value){
        if (value <= 0)
            return "0";

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the whole number of powers of 1024 in value. For 1536,
        // log10(1536)/log10(1024) ≈ 1.06 truncates to 1, so the result is 1536/1024 = 1.5, shown
        // as "1.5 KB". Values up to 1023 stay in B.
        int digitGroups = (int) (Math.log10(value) / Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(value/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    /**
     * Returns true only when totalDataUsed, in bytes, is strictly above the limit. The limit
     * string is read as megabytes when isMB is set and as gigabytes otherwise: "2" in MB gives 2 ×
     * 1,048,576 = 2,097,152 bytes, so 3,000,000 used returns true and exactly 2,097,152 returns
     * false. Zero or negative usage, or a missing limit, returns false.
     */
    public static boolean isGreterOrNot(LimitData limitData, long totalDataUsed){
        boolean value = false;
        if(totalDataUsed<=0)
            return false;

            if (IsNotNull(limitData) && IsNotNull(limitData.getLimit()))
            {
                if (limitData.isMB())
                {
                    double mb = Math.pow(1024,2);
                    long limit = (long) (Double.parseDouble(limitData.getLimit())*mb);
                    if (limit<totalDataUsed)
                        value =true;
                }
                else
                {
                    double gb = Math.pow(1024,3);
                    long limit = (long) (Double.parseDouble(limitData.getLimit())*gb);
                    if (limit<totalDataUsed)
                        value =true;
                }
            }

        return value;
    }
    /**
     * Sets the default locale and rewrites the base context's resource configuration, so strings
     * resolved afterwards use the new language. Screens already shown are not redrawn here.
     */
    public void setLangRecreate(String lang) {
        Configuration config = getBaseContext().getResources().getConfiguration();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    public void loadLanguage()
    {
        // Only en and zh are kept. Any other stored value, such as fr, is overwritten with en
        // before en is applied.
        String s = PreferencesManager.getString("LANG");

        if (s.equals("en")) {
            setLangRecreate("en");
        }
         else if (s.equals("zh")) {
            setLangRecreate("zh");
        }
        else
        {
            PreferencesManager.putString("LANG","en");
            setLangRecreate("en");
        }
    }
    public void setAlarmForNotification()
    {

        // The service is started only when the stored notification flag is true and no running
        // instance is found, so a running instance is not started again.
        if (PreferencesManager.getNotificationload())
        {
            if(!isMyServiceRunning(NotificationIntentService.class))
            {
                startService(new Intent(getApplicationContext(), NotificationIntentService.class));
            }
        }
    }

    /**
     * Walks the running services reported by ActivityManager and matches them on fully qualified
     * class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
