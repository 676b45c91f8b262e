/*
 * Checks stored Wi-Fi and mobile data limits against this month's device-wide traffic and posts a
 * notification when a limit is reached. Each start command reads the "NetTuneUp" shared
 * preferences and then, on a new background thread, decodes each limit from JSON into LimitData.
 * It measures usage with loadData, passes the limit and the byte total to
 * AppApplication.isGreterOrNot, and calls sendNotification when that returns true. For the Wi-Fi
 * limit, getWifiName must first report a connection. Limits whose month field is not 2 are erased
 * instead of checked.
 */
package com.norsafen.nettuneup.communication.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.models.LimitData;
import com.norsafen.nettuneup.preferences.PreferencesManager;
import com.norsafen.nettuneup.ui.activity.MainActivity;
import com.google.gson.Gson;

import java.util.Calendar;

@SuppressLint("Wakelock")
public class NotificationsServices extends Service {


    /**
     * Assigned on each onStartCommand before the worker thread starts; the thread reads and writes
     * through them.
     */
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The preferences come from the application context rather than from this service.
            pref = AppApplication.appContext.getSharedPreferences("NetTuneUp", Context.MODE_PRIVATE);
            editor = pref.edit();
            // Stats queries and JSON parsing run off the main thread; onStartCommand returns at
            // once without waiting for the check.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // When this returns false, no limit is checked or cleared.
                        if (PreferencesManager.getNotificationload()) {
                            Gson gson = new Gson();
                            String limmitData = pref.getString(AppApplication.wifiDatalimit, "");
                            if (AppApplication.IsNotNull(limmitData)) {
                                // Gson fills LimitData by field name; malformed JSON throws into
                                // the catch below, which also skips the mobile check.
                                LimitData data = gson.fromJson(limmitData, LimitData.class);
                                if (AppApplication.IsNotNull(data)) {
                                    // Only a stored month of 2 is compared; any other value
                                    // overwrites the saved Wi-Fi limit with an empty string.
                                    if (data.getMonth() == 2) {
                                        String wifiname = getWifiName();
                                        // Usage is compared only while a Wi-Fi connection reports
                                        // an SSID; that name is not matched against
                                        // data.getWifiName().
                                        if (AppApplication.IsNotNull(wifiname)) {
                                            // The total covers all device traffic over Wi-Fi since
                                            // monthStart, not only the current connection.
                                            long total = loadData(true);
                                            if (AppApplication.isGreterOrNot(data, total)) {
                                                sendNotification("Your wifi Limit is over");
                                            }
                                        }
                                    } else {
                                        editor.putString(AppApplication.wifiDatalimit, "");
                                        editor.apply();
                                    }
                                }
                            }
                            // Runs whatever the Wi-Fi branch did, and needs no active mobile
                            // connection.
                            String mobilelimmitData = pref.getString(AppApplication.mobileDatalimit, "");
                            if (AppApplication.IsNotNull(mobilelimmitData)) {
                                LimitData data = gson.fromJson(mobilelimmitData, LimitData.class);
                                if (AppApplication.IsNotNull(data)) {
                                    if (data.getMonth() == 2) {
                                        long total = loadData(false);
                                        if (AppApplication.isGreterOrNot(data, total)) {
                                            sendNotification("Your Mobile Limit is over");
                                        }
                                    } else {
                                        editor.putString(AppApplication.mobileDatalimit, "");
                                        editor.apply();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions with a null message are dropped without any log.
                        if (AppApplication.IsNotNull(e) && AppApplication.IsNotNull(e.getMessage())) {
                            Log.e(getClass().getName(), e.getMessage());
                        }
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            if (AppApplication.IsNotNull(e) && AppApplication.IsNotNull(e.getMessage())) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Sends an actual notification so the user can click on it and be redirected to the application.
    private void sendNotification(String Text) {
        // startInForeground creates the same channel id with the same importance.
        String channelId = "nettuneupandroidchannel-01";
        String channelName = "nettuneupandroid";
        String channeldesc = "limitnotification";
        int channelPriority = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, channelPriority);
            mChannel.setDescription(channeldesc);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent be used once, and request code 1 keeps it apart from
        // the code-0 intent in startInForeground.
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, resultIntent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notifi)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentTitle(getString(R.string.app_name)).setContentText(Text)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSound(alarmSound).setContentIntent(pIntent).build();
            // On Android O and later the notification is posted through foreground mode with id 1;
            // STOP_FOREGROUND_DETACH leaves the notification on screen after the service leaves
            // the foreground.
            startForeground(1, notification);
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notifi)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentTitle(getString(R.string.app_name)).setContentText(Text)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setSound(alarmSound).setContentIntent(pIntent).build();
            // Id 1 is reused, so a new alert replaces the previous one instead of stacking.
            mNotifyMgr.notify(1, notification);
        }

    }

    /**
     * Puts the service in the foreground with id 1, using a notification on the shared channel
     * with default importance and a tap intent that opens MainActivity.
     */
    private void startInForeground(String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification =
                new NotificationCompat.Builder(this, "nettuneupandroidchannel-01")
                        .setSmallIcon(R.mipmap.ic_launcher_foreground)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(alarmSound).setContentIntent(pendingIntent)
                        .build();
        String channelId = "nettuneupandroidchannel-01";
        String channelName = "nettuneupandroid";
        String channeldesc = "limitnotification";
        int channelPriority = NotificationManager.IMPORTANCE_DEFAULT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, channelPriority);
            mChannel.setDescription(channeldesc);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.createNotificationChannel(mChannel);
        }
        startForeground(1, notification);
    }

    /**
     * Returns the SSID only when Wi-Fi is on and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR; in every other case, including a failed WifiManager lookup, it returns an
     * empty string. The SSID is whatever WifiInfo reports, which is often wrapped in double
     * quotes.
     */
    public String getWifiName() {
        WifiManager manager = null;
        try {
            manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (AppApplication.IsNotNull(manager) && manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return "";
    }

    // Total bytes received and sent since the first day of the current month
    public long loadData(boolean isWifi) {
        // Stays 0 below Android M, without READ_PHONE_STATE, or when anything in the query throws,
        // because the outer catch discards the error.
        long total = 0;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // Remains null, which queries every mobile subscriber, only when
                    // getSubscriberId throws; otherwise its return value is passed to the stats
                    // query.
                    String subscriberId = null;
                    try {
                        subscriberId = telephony.getSubscriberId();
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // Midnight with only the day changed, so the window starts at 00:00 on the
                    // 1st of this month.
                    Calendar monthStart = (Calendar) calendar.clone();
                    monthStart.set(Calendar.DAY_OF_MONTH, 1);
                    final NetworkStatsManager networkStatsManager = (NetworkStatsManager) this.getSystemService(Context.NETWORK_STATS_SERVICE);
                    long received;
                    long transmit;
                    if (isWifi) {
                        // Device-wide summary for the chosen network type from monthStart up to
                        // now; the Wi-Fi and mobile branches differ only in that type.
                        final NetworkStats.Bucket summaryBucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI,
                                subscriberId,
                                monthStart.getTimeInMillis(), System.currentTimeMillis());
                        received = summaryBucket.getRxBytes();
                        transmit = summaryBucket.getTxBytes();
                    } else {
                        final NetworkStats.Bucket summaryBucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
                                subscriberId,
                                monthStart.getTimeInMillis(), System.currentTimeMillis());
                        received = summaryBucket.getRxBytes();
                        transmit = summaryBucket.getTxBytes();
                    }
                    // Raw bytes, received plus sent, with no conversion to KB or MB.
                    total = received + transmit;
                }
            }
        } catch (Exception e) {
        }
        return total;
    }
}
