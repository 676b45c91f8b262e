/*
 * Drives the data-limit alert end to end. A limit is saved through MainActivity's dialog or
 * written straight into preferences, usage records go into FakeNetworkStats, and
 * NotificationsServices is started so the text of its foreground notification can be read. setUp
 * must install the fake netstats service before anything looks it up, then put the device in a
 * state where usage can be read. Records build up within a test, so each check sees every record
 * added so far, and the expected alert changes only as those totals cross the limit.
 */
package com.norsafen.nettuneup;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.norsafen.nettuneup.communication.models.LimitData;
import com.norsafen.nettuneup.communication.services.AutoSyncAlarm;
import com.norsafen.nettuneup.communication.services.NotificationIntentService;
import com.norsafen.nettuneup.communication.services.NotificationsServices;
import com.norsafen.nettuneup.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LimitAlertTest {
    /**
     * Byte sizes for usage records, matching the dialog's MB and GB units: GB is 1024 * 1024 *
     * 1024 = 1073741824, a long because MB is.
     */
    static final long MB = 1024 * 1024, GB = 1024 * MB;
    Application app;
    FakeNetworkStats stats;
    /**
     * Start of today and of the 1st of this month; a record at month - 1 falls one millisecond
     * into last month and is outside the monthly window.
     */
    long today, month;

    @Before
    public void setUp() {
        // Installed first so that every later lookup of the netstats service reaches this fake.
        stats = FakeNetworkStats.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_COARSE_LOCATION);
        // The SIM reports the fake's SUBSCRIBER, so mobile queries made for this SIM get the
        // fake's mobile records; any other id would get none of them.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(FakeNetworkStats.SUBSCRIBER);
        // Usage-stats access is set to allowed for this app's uid and package, as the user would
        // grant it in settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // AsyncTasks run on the calling thread, so their work is finished when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        today = FakeNetworkStats.midnight(false);
        month = FakeNetworkStats.midnight(true);
    }

    /**
     * Replaces the Wi-Fi connection with one to "Home" in the given state; the Wi-Fi test treats
     * COMPLETED as connected and DISCONNECTED as not.
     */
    void wifi(SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setSupplicantState(state);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Starts MainActivity and saves a limit through the given section's limit dialog. */
    void saveLimit(int section, int limitIcon, String limit, int unit) {
        // setup() creates, starts and resumes the activity, so its tabs and limit icons exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tab_layout)).getTabAt(section).select();
        // The click opens the limit dialog, which getLatestDialog then returns.
        activity.findViewById(limitIcon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_limit)).setText(limit);
        // unit is the id of a radio button in the dialog, such as R.id.radio_mb or R.id.radio_gb.
        dialog.findViewById(unit).performClick();
        dialog.findViewById(R.id.btn_limit_save).performClick();
    }

    /** One start of the limit check, waiting for its thread: the text of the latest alert, if any. */
    String check(ServiceController<NotificationsServices> service) throws InterruptedException {
        // Snapshot of live threads: any thread missing from it afterwards is taken as the check's,
        // and each one is joined for up to 10 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        service.startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(10000);
        }
        // This is the service's most recent foreground notification over its whole life, so null
        // means no alert has been shown yet.
        Notification alert = shadowOf(service.get()).getLastForegroundNotification();
        return alert == null ? null : String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void alarmStartsTheCheckThatAlertsOnceThisMonthsMobileUseIsAboveTheLimit() throws Exception {
        // Tab 2 is the mobile section: this saves a monthly mobile limit of 1 MB.
        saveLimit(2, R.id.img_monthly_limit, "1", R.id.radio_mb);
        // Saving the limit starts NotificationIntentService, which this test then creates by hand.
        Intent alarmService = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), alarmService.getComponent().getClassName());
        Robolectric.buildService(NotificationIntentService.class, alarmService).create();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The alarm repeats every 60000 ms, one minute.
        assertEquals(60000, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        // Robolectric delivers broadcasts only to receivers with intent filters: deliver it as the system would.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // getReceiverInfo throws NameNotFoundException for an undeclared component, so this checks
        // that the alarm's receiver is declared.
        app.getPackageManager().getReceiverInfo(broadcast.getComponent(), 0);
        new AutoSyncAlarm().onReceive(app, broadcast);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationsServices.class.getName(), started.getComponent().getClassName());
        // Same check, for the service the receiver started.
        app.getPackageManager().getServiceInfo(started.getComponent(), 0);
        ServiceController<NotificationsServices> service = Robolectric.buildService(NotificationsServices.class, started).create();
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false); // unreadable: all SIMs count

        // Of these three records, only the 0.5 MB of mobile use today is inside this month's
        // mobile window: Wi-Fi and last month's use don't count.
        stats.add(false, 10101, MB / 2, 0, today);
        stats.add(true, 10101, 5 * MB, 0, today); // Wi-Fi
        stats.add(false, 10101, 5 * MB, 0, month - 1); // last month
        assertNull(check(service));
        stats.add(false, 10101, 0, MB / 2, month); // 1 MB in all: not above the limit
        assertNull(check(service));
        // Mobile use this month is now 0.5 + 0.5 + 1 = 2 MB, above the 1 MB limit.
        stats.add(false, 10101, MB, 0, today);
        assertEquals("Your Mobile Limit is over", check(service));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, app.getSystemService(NotificationManager.class)
                .getNotificationChannel("nettuneupandroidchannel-01").getImportance()); // shown, not blocked
    }

    @Test
    public void wifiLimitInGbAlertsOnlyWhileConnectedAndAboveTheLimit() throws Exception {
        wifi(SupplicantState.COMPLETED);
        // Tab 1 is the Wi-Fi section; the limit is 1 GB.
        saveLimit(1, R.id.img_wifi_limit, "1", R.id.radio_gb);
        ServiceController<NotificationsServices> service = Robolectric.buildService(NotificationsServices.class).create();

        // This month's Wi-Fi use is only 2 MB: the 2 GB of mobile use and last month's 2 GB of
        // Wi-Fi don't count.
        stats.add(true, 10101, 2 * MB, 0, today);
        stats.add(false, 10101, 2 * GB, 0, today); // mobile
        stats.add(true, 10101, 2 * GB, 0, month - 1); // last month
        assertNull(check(service));
        // Wi-Fi use reaches 1 GB + 2 MB, above the limit, yet no alert comes while the network is
        // disconnected.
        stats.add(true, 10101, GB, 0, month);
        wifi(SupplicantState.DISCONNECTED);
        assertNull(check(service));
        wifi(SupplicantState.COMPLETED);
        assertEquals("Your wifi Limit is over", check(service));
    }

    @Test
    public void withNotificationsOffNothingIsCheckedAndOnALimitOfAnotherMonthIsErased() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("NetTuneUp", 0);
        // Notifications are off, and both limits are stored directly as JSON, as the app saves
        // them.
        prefs.edit().putBoolean(AppApplication.notificationkey, false)
                .putString(AppApplication.wifiDatalimit, new Gson().toJson(new LimitData("1", 1, true, true, "Home")))
                .putString(AppApplication.mobileDatalimit, new Gson().toJson(new LimitData("1", 2, true, false, "")))
                .commit();
        wifi(SupplicantState.COMPLETED);
        stats.add(true, 10101, 2 * MB, 0, today);
        stats.add(false, 10101, 2 * MB, 0, today);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With notifications off, building MainActivity starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        ServiceController<NotificationsServices> service = Robolectric.buildService(NotificationsServices.class).create();

        // With notifications off, the check raises no alert and leaves the stored Wi-Fi limit as
        // it was.
        assertNull(check(service));
        assertEquals(1, new Gson().fromJson(prefs.getString(AppApplication.wifiDatalimit, ""), LimitData.class).getMonth());

        prefs.edit().putBoolean(AppApplication.notificationkey, true).commit();
        // Once notifications are on, the 2 MB of mobile use raises the mobile alert and the stored
        // Wi-Fi limit is erased.
        assertEquals("Your Mobile Limit is over", check(service));
        assertEquals("", prefs.getString(AppApplication.wifiDatalimit, ""));
    }
}
