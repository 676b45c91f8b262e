/*
 * Robolectric tests drive MainActivity's Wi-Fi and Mobile sections end to end. setUp fakes the
 * network-stats service, grants the runtime permissions, runs AsyncTasks inline and installs five
 * launchable apps, four of them with INTERNET. Each test records traffic per network, uid, bytes
 * received, bytes sent and time. It then opens a section and reads the totals and the daily and
 * monthly rankings off the screen. Expected texts depend on whether today is the 1st: the day and
 * month ranges then start at the same instant, so traffic stamped at the month's start also counts
 * for today.
 */
package com.norsafen.nettuneup;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norsafen.nettuneup.communication.models.LimitData;
import com.norsafen.nettuneup.ui.activity.MainActivity;
import com.norsafen.nettuneup.ui.fragment.DailyRankFragment;
import com.norsafen.nettuneup.ui.fragment.MonthlyRankFragment;
import com.norsafen.nettuneup.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;


@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {
    static final long MB = 1024 * 1024;
    Application app;
    FakeNetworkStats stats;
    long today, month;
    /**
     * True on the 1st of the month, when today's midnight equals the month's start and both ranges
     * cover the same traffic.
     */
    boolean firstDay;

    @Before
    public void setUp() {
        stats = FakeNetworkStats.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_PHONE_STATE, ACCESS_COARSE_LOCATION);
        // Mobile traffic is recorded under FakeNetworkStats.SUBSCRIBER, so the phone reports the
        // same id and mobile queries match it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(FakeNetworkStats.SUBSCRIBER);
        // Runs AsyncTasks on the calling thread, so each section's loading finishes before the
        // test reads the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The static list outlives a single test in the same process; clearing it keeps one test's
        // ranking load out of the next.
        Constants.packageList = null;
        install("Alpha", 10101, true);
        install("Beta", 10102, true);
        install("Gamma", 10103, true);
        install("Delta", 10104, true);
        install("Echo", 10105, false); // without INTERNET, so never ranked
        // Midnight today and midnight on the 1st, the starts of the daily and monthly ranges.
        today = FakeNetworkStats.midnight(false);
        month = FakeNetworkStats.midnight(true);
        firstDay = today == month;
    }

    void install(String name, int uid, boolean internet) {
        PackageInfo p = new PackageInfo();
        // E.g. Alpha becomes org.example.alpha, labelled Alpha and owning uid 10101.
        p.packageName = "org.example." + name.toLowerCase();
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.uid = uid;
        p.applicationInfo.nonLocalizedLabel = name;
        if (internet) {
            // Only apps installed with internet true get INTERNET requested and granted; Echo gets
            // no permissions at all.
            p.requestedPermissions = new String[]{INTERNET};
            p.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app.getPackageManager()).installPackage(p);
        // A launcher activity for the package, answered to a MAIN/LAUNCHER query limited to that
        // package.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = p.packageName;
        launcher.activityInfo.name = p.packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(p.packageName), launcher);
    }

    void usageAccess(int mode) {
        // Sets the usage-stats app-op for this app's own uid. These tests use MODE_DEFAULT for
        // access not granted and MODE_ALLOWED for granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    MainActivity section(int tab) {
        // setup() takes the activity through create, start, resume and visible, which shows Home
        // before the tab switch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tab_layout)).getTabAt(tab).select();
        // Idling runs the work posted by the tab switch and by the section's loading.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View rankTab(MainActivity activity, boolean monthly) {
        Fragment section = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment f : section.getChildFragmentManager().getFragments()) {
            // DailyRankFragment extends MonthlyRankFragment, so both pass the first instanceof.
            // The Daily check tells them apart: monthly true wants the one that is not daily.
            if (f instanceof MonthlyRankFragment && (f instanceof DailyRankFragment) != monthly) return f.getView();
        }
        return null;
    }

    /** The ranking shown by the section's daily or monthly tab: its rows, or its "not used" text. */
    String ranking(MainActivity activity, boolean monthly) {
        View tab = rankTab(activity, monthly);
        RecyclerView list = tab.findViewById(R.id.rcl_dailyrank);
        TextView none = tab.findViewById(R.id.daily_data_text);
        // When the not-used text is visible it is the whole result and the list is ignored.
        if (none.getVisibility() == View.VISIBLE) return none.getText().toString();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row renders as name, space, usage and "; ", e.g. "Beta 3 MB; ".
            rows.append(((TextView) row.findViewById(R.id.tv_appname)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_usage)).getText()).append("; ");
        }
        return rows.toString();
    }

    @Test
    public void wifiSectionShowsTodaysAndThisMonthsWifiUseAndRanksAppsLargestFirst() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Arguments are Wi-Fi or not, uid, bytes received, bytes sent, time. Alpha uses 1 + 1 = 2
        // MB and Beta 3 MB today, and Gamma 4 + 1 = 5 MB at the month's start.
        stats.add(true, 10101, MB, MB, today);
        stats.add(true, 10102, 3 * MB, 0, today);
        stats.add(true, 10103, 4 * MB, MB, month); // 00:00 on the 1st
        stats.add(true, 10103, 100 * MB, 0, month - 1); // last month
        stats.add(false, 10104, 50 * MB, 0, today); // mobile

        MainActivity activity = section(1);

        // Today is Alpha 2 + Beta 3 = 5 MB; on the 1st Gamma's 5 MB also falls in today, giving 10
        // MB. The month holds all three, 10 MB, without last month's 100 MB or Delta's mobile 50
        // MB.
        assertEquals(firstDay ? "10 MB" : "5 MB", text(activity, R.id.wf_dailyDataUsage));
        assertEquals("10 MB", text(activity, R.id.wf_monthlyDataUsage));
        // Rows come largest first, and Gamma heads the daily list only on the 1st.
        assertEquals((firstDay ? "Gamma 5 MB; " : "") + "Beta 3 MB; Alpha 2 MB; ", ranking(activity, false));
        assertEquals("Gamma 5 MB; Beta 3 MB; Alpha 2 MB; ", ranking(activity, true));
    }

    @Test
    public void mobileSectionShowsMobileTotalsAndSaysWhenNoListedAppUsedMobileData() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Echo's 6 + 1 = 7 MB counts in the totals, but Echo lacks INTERNET and uid 1000 belongs
        // to no installed app, so neither is ranked.
        stats.add(false, 10105, 6 * MB, MB, today);
        stats.add(false, 1000, 3 * MB, 0, month); // the system's, no app's
        stats.add(false, 10102, 100 * MB, 0, month - 1);
        stats.add(true, 10101, 50 * MB, 0, today);

        MainActivity activity = section(2);

        // Today is 7 MB, plus uid 1000's 3 MB on the 1st. The month is 7 + 3 = 10 MB, without
        // Beta's earlier 100 MB or Alpha's Wi-Fi 50 MB.
        assertEquals(firstDay ? "10 MB" : "7 MB", text(activity, R.id.mf_dailyDataUsage));
        assertEquals("10 MB", text(activity, R.id.mf_monthlyDataUsage));
        // No ranked app has mobile traffic, so both tabs show their not-used text instead of rows.
        assertEquals("You have not used mobile data today", ranking(activity, false));
        assertEquals("You have not used mobile data this month", ranking(activity, true));
    }

    @Test
    public void aGrantOfTheSectionsPhoneStateRequestShowsTheSectionAgain() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // With READ_PHONE_STATE denied, the section requests it itself, using code 37 as asserted
        // below.
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        stats.add(true, 10101, 4 * MB, 0, today);
        MainActivity activity = section(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(37, request.requestCode);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // 37 is not MainActivity's own code 11, so the grant takes the branch that rebuilds the
        // current section, which then reads Alpha's 4 MB.
        activity.onRequestPermissionsResult(37, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("4 MB", text(activity, R.id.wf_dailyDataUsage));
    }

    @Test
    public void aGrantInSettingsRestartsTheMainScreenOnceFromTheSectionOnScreen() {
        // Without usage access, the grant button and the limit icons open the guide instead of
        // their own actions.
        usageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity activity = section(1);
        assertGuideOpensSettings(rankTab(activity, false).findViewById(R.id.daily_grant));
        assertGuideOpensSettings(activity.findViewById(R.id.img_wifi_limit));
        ((TabLayout) activity.findViewById(R.id.main_tab_layout)).getTabAt(2).select();
        // Switching to Mobile replaces the Wi-Fi section, so its earlier guide openings are gone
        // by the time access is granted.
        shadowOf(Looper.getMainLooper()).idle();
        assertGuideOpensSettings(activity.findViewById(R.id.img_monthly_limit));
        // Opened twice on purpose: two openings still have to yield a single restart.
        assertGuideOpensSettings(activity.findViewById(R.id.img_monthly_limit));
        // Once the looper idles, the test expects the grant to start MainActivity anew.
        usageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(Looper.getMainLooper()).idle();
        // Each settings intent was consumed inside assertGuideOpensSettings, so the next started
        // activity is the restart itself.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity()); // once, from the mobile section alone
    }

    @Test
    public void withoutUsageAccessLimitIconsAndGrantButtonOpenTheGuideWhoseOkOpensUsageAccessSettings() {
        usageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity wifi = section(1);
        View grant = rankTab(wifi, false).findViewById(R.id.daily_grant);
        // Without usage access the daily tab shows its grant button.
        assertEquals(View.VISIBLE, grant.getVisibility());

        assertGuideOpensSettings(grant);
        assertGuideOpensSettings(wifi.findViewById(R.id.img_wifi_limit));
        // A fresh activity on the Mobile tab supplies the third trigger.
        assertGuideOpensSettings(section(2).findViewById(R.id.img_monthly_limit));
    }

    void assertGuideOpensSettings(View trigger) {
        // Each call takes one started intent off the application's queue, so later checks see only
        // what came after it.
        trigger.performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.btn_guide_ok).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // OK must also dismiss the guide.
        assertFalse(guide.isShowing());
    }

    @Test
    public void withUsageAccessLimitIconOpensLimitDialogThatRefusesAnEmptyLimitAndStoresAMonthlyOne() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // A connected network named Home; the asserted saved name carries quotes, "Home", as
        // WifiInfo reports the SSID.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(home).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(home);
        section(1).findViewById(R.id.img_wifi_limit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText limit = dialog.findViewById(R.id.edittext_limit);
        // Idling lets the dialog lay out, so the save button has a measured width.
        shadowOf(Looper.getMainLooper()).idle();
        TextView save = dialog.findViewById(R.id.btn_limit_save); // wide enough for its label
        // The button's text area, its width minus both total paddings, must hold the measured
        // width of SAVE.
        assertTrue(save.getWidth() - save.getTotalPaddingLeft() - save.getTotalPaddingRight() >= save.getPaint().measureText("SAVE"));

        // Saving with the field blank must set the required error and leave the dialog open.
        dialog.findViewById(R.id.btn_limit_save).performClick();
        assertEquals("This field is required", String.valueOf(limit.getError()));
        assertTrue(dialog.isShowing());

        limit.setText("1.5");
        // Choosing GB leaves radio_mb unchecked, so isMB is saved as false.
        dialog.findViewById(R.id.radio_gb).performClick();
        dialog.findViewById(R.id.btn_limit_save).performClick();
        assertFalse(dialog.isShowing());
        LimitData saved = new Gson().fromJson(app.getSharedPreferences("NetTuneUp", 0)
                .getString(AppApplication.wifiDatalimit, ""), LimitData.class);
        // The stored JSON reads back as limit 1.5, month 2, GB, Wi-Fi and the quoted network name.
        assertEquals("1.5 2 false true \"Home\"", saved.getLimit() + " " + saved.getMonth() + " "
                + saved.isMB() + " " + saved.isFromWifi() + " " + saved.getWifiName());
    }
}
