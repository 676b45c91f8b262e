/*
 * Tests the home screen's Wi-Fi list, its on/off switch, the join dialogs, the traffic counters
 * and the security check flow. setUp connects to "Home" and stores "Home" and "Saved" as
 * configurations. It feeds seven scan results in which "Far" appears twice at different levels,
 * and it queues AsyncTasks in loads. idle() runs the queued loads and then advances the main
 * looper 100 ms, while seconds() only advances the clock. Rows are read after measuring and laying
 * out the RecyclerView at 480×2000. Taps are real down and up touch events, each preceded by a
 * one-second pause.
 */
package com.norsafen.nettuneup.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.preferences.PreferencesManager;
import com.norsafen.nettuneup.ui.activity.MainActivity;
import com.norsafen.nettuneup.ui.activity.ScanWifiSecurityActivity;
import com.norsafen.nettuneup.ui.activity.ScannCompeleteActivity;
import com.norsafen.nettuneup.ui.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home (jobs 4 to 9): current network "Home" (saved), scanned with four others, one per band. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /** The list loads; each load's scan broadcast asks for the next, so they run one at a time. */
    private final List<Runnable> loads = new ArrayList<>();
    private WifiManager wifi;
    /**
     * Network id that addNetwork returned for "Saved", compared against the id a tap enables.
     */
    private int savedId;

    @Before
    public void setUp() {
        // AsyncTasks are only queued here; idle() runs them.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both byte counters start at 1000, and the counter test adds to this baseline, so its
        // expected readings are the added amounts.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi must start on: with it off, the list shows just the single wifi_off row, as the
        // switch test shows.
        wifi.setWifiEnabled(true);
        connect(SupplicantState.COMPLETED);
        // "Home" is both current and saved, while only "Saved" keeps its id for later checks.
        save("Home");
        savedId = save("Saved");
        // Levels run from Home -40 down to Far -80, and Far also appears at -52. The capability
        // strings give WPA2 for Home, Saved and Mid, open for Open, WEP for Museum and WPA for
        // Far.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", -40, "[WPA2-PSK-CCMP][ESS]"),
                scan("Saved", -45, "[WPA2-PSK-CCMP][ESS]"), scan("Mid", -55, "[WPA2-PSK-CCMP][ESS]"),
                scan("Open", -65, "[ESS]"), scan("Museum", -75, "[WEP][ESS]"),
                scan("Far", -80, "[WPA-PSK-TKIP][ESS]"), scan("Far", -52, "[WPA-PSK-TKIP][ESS]")));
    }

    @Test
    public void listShowsCurrentNetworkThenScannedByBandAndSavedState() {
        RecyclerView rv = list(start());
        assertEquals(6, rv.getAdapter().getItemCount()); // Far, seen by two access points, once
        assertEquals("Home", name(rv, 0));
        // The current network heads the list with the connected header, the security-testing label
        // and the connected icon, since "Home" has not been checked yet.
        assertEquals(app.getString(R.string.connetedwifi), text(rv, 0, R.id.text_header_title));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.text_wifi_security_testing).getVisibility());
        assertEquals(R.drawable.wifi_connect, icon(rv, 0));
        // Rows follow Home in falling signal order. "Saved" gets the saved icon whatever its
        // level, and the rest get bars by level: Mid -55 three, Open -65 two, Museum -75 one. Far
        // shows one bar, as its -80 result would, not its stronger -52 one.
        String[] names = {"Saved", "Mid", "Open", "Museum", "Far"};
        int[] icons = {R.drawable.wifi_pwd_saved, R.drawable.wifi_disconnect_three,
                R.drawable.wifi_disconnect_two, R.drawable.wifi_disconnect_one, R.drawable.wifi_disconnect_one};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], name(rv, i + 1));
            assertEquals(names[i], icons[i], icon(rv, i + 1));
        }
    }

    @Test
    public void switchTurnsWifiOffAndOnAgain() {
        Activity a = start();
        // Clicking the switch queues a reload, and idle() runs it.
        a.findViewById(R.id.simpleSwitch).performClick();
        idle();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.wifi_off), name(list(a), 0));
        // With Wi-Fi off, the heading falls back to "Mobile Network".
        assertEquals("Mobile Network", ((TextView) a.findViewById(R.id.text_wifi_name)).getText().toString());

        a.findViewById(R.id.simpleSwitch).performClick();
        idle();
        assertTrue(wifi.isWifiEnabled());
        // The scan results stay in the shadow WifiManager, so turning Wi-Fi back on lists the same
        // six rows.
        assertEquals(6, list(a).getAdapter().getItemCount());
        assertEquals("Home", name(list(a), 0));
    }

    @Test
    public void tapsJoinSavedSecuredAndOpenNetworks() {
        RecyclerView rv = list(start());
        tap(rv, "Saved"); // saved: its configuration is enabled, no dialog
        // The saved network is joined by enabling its stored configuration id.
        assertEquals(savedId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertNull(ShadowDialog.getLatestDialog());

        tap(rv, "Mid"); // WPA without configuration: password dialog, an empty one is refused
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.edittext_password);
        TextView cancel = dialog.findViewById(R.id.btn_cancel); // wide enough for its label
        // The cancel label's content width, its width minus its left and right total padding, must
        // be at least the measured width of "CANCEL".
        assertTrue(cancel.getWidth() - cancel.getTotalPaddingLeft() - cancel.getTotalPaddingRight() >= cancel.getPaint().measureText("CANCEL"));
        dialog.findViewById(R.id.btn_connect).performClick();
        // An empty password sets an error on the field, shows a toast and adds no configuration.
        assertEquals(app.getString(R.string.field_reqired), password.getError().toString());
        assertEquals(app.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        assertNull(configured("Mid"));

        tap(rv, "Mid");
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_password)).setText("secret12");
        dialog.findViewById(R.id.btn_connect).performClick();
        WifiConfiguration mid = configured("Mid");
        // The key is stored in quotes, "secret12" becoming "\"secret12\"", and the new
        // configuration is the one enabled.
        assertEquals("\"secret12\"", mid.preSharedKey);
        assertEquals(mid.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        tap(rv, "Museum"); // WEP: the same dialog, its key saved as a WEP key
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_password)).setText("museum");
        dialog.findViewById(R.id.btn_connect).performClick();
        // The WEP key goes into wepKeys[0], quoted the same way.
        assertEquals("\"museum\"", configured("Museum").wepKeys[0]);

        tap(rv, "Open"); // open: joined with no dialog
        // assertSame shows that no new dialog appeared after the WEP one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(configured("Open").networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        connect(SupplicantState.DISCONNECTED);
        // Disconnects and sends "resultsUpdated" so the screen reloads. The top row becomes the
        // not-connected placeholder, and tapping it only shows a toast.
        app.sendBroadcast(new Intent("resultsUpdated"));
        idle();
        assertEquals(app.getString(R.string.wifi_not_connected), name(rv, 0));
        tap(rv, 0);
        assertEquals("Please connect to the Wi-Fi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRetriedPasswordJoinsWithItsNewConfigurationAndTheLiveStateIsReported() {
        // With the link down, tapping the saved network opens the password dialog instead of
        // enabling its stored configuration.
        connect(SupplicantState.DISCONNECTED); // "Saved" holds an old key that does not join
        RecyclerView rv = list(start());
        tap(rv, "Saved");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_password)).setText("right-key");
        dialog.findViewById(R.id.btn_connect).performClick();
        int enabled = shadowOf(wifi).getLastEnabledNetwork().first;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.networkId == enabled) assertEquals("\"right-key\"", c.preSharedKey);
        }
        // A fresh configuration holding the new key is enabled, and the old "Saved" id is left
        // alone.
        assertNotEquals(savedId, enabled);
        connect(SupplicantState.COMPLETED); // the link comes up within the second
        seconds(1);
        // The state is checked a second after the join, and by then it is COMPLETED, so the toast
        // reports connecting.
        assertEquals("Connecting...", ShadowToast.getTextOfLatestToast()); // not "Password is wrong"
    }

    @Test
    public void countersShowBytesSinceStartEverySecond() {
        Activity a = start();
        ShadowTrafficStats.setTotalRxBytes(1000 + 2048);
        ShadowTrafficStats.setTotalTxBytes(1000 + 512);
        seconds(1);
        // 2048 bytes read as "2 KB" and 512 as "512 B", so amounts under 1024 stay in bytes.
        assertEquals("2 KB", text(a, R.id.tv_down_speed));
        assertEquals("512 B", text(a, R.id.tv_upload_speed));
        // 3 × 1048576 = 3145728 bytes show as "3 MB". The reading is the total since start, not
        // the growth over the last second.
        ShadowTrafficStats.setTotalRxBytes(1000 + 3 * 1048576);
        seconds(1);
        assertEquals("3 MB", text(a, R.id.tv_down_speed));
    }

    @Test
    public void menuIconOpensSettings() {
        Activity a = start();
        a.findViewById(R.id.ivMenu).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void securityCheckStoresNetworkAsTested() {
        // The controller is kept so Home can be stopped and restarted around the check.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Activity a = main.get();
        tap(list(a), 0);
        // Pauses and stops Home as a real launch would, so its receiver is unregistered and
        // registered again on restart.
        main.pause().stop();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanWifiSecurityActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Home", intent.getStringExtra("WIFINAME"));

        Activity check = Robolectric.buildActivity(ScanWifiSecurityActivity.class, intent).setup().get();
        RecyclerView rows = check.findViewById(R.id.rv_chk_wifi_sec);
        idle();
        // The first of five checks starts with the refresh icon.
        assertEquals(R.drawable.ic_refresh, icon(rows, 0, R.id.iv_chk_first));
        check.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted dismissal; the check keeps going behind the dialog.
        seconds(0);
        assertFalse(exit.isShowing());
        // At 2 s the first check is done and the second is still running.
        seconds(2);
        assertEquals(R.drawable.check_right, icon(rows, 0, R.id.iv_chk_first));
        assertEquals(R.drawable.ic_refresh, icon(rows, 1, R.id.iv_chk_first));
        // At 23 s all five checks show done, but nothing is stored yet.
        seconds(21);
        for (int i = 0; i < 5; i++) {
            assertEquals(R.drawable.check_right, icon(rows, i, R.id.iv_chk_first));
        }
        assertNull(PreferencesManager.getArrayList(AppApplication.scannedkey));
        seconds(1);
        // One second later "Home" is stored under scannedkey, and the completion screen is
        // started.
        assertEquals(Arrays.asList("Home"), PreferencesManager.getArrayList(AppApplication.scannedkey));
        assertEquals(ScannCompeleteActivity.class.getName(),
                shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        assertTrue(check.isFinishing());

        main.restart().resume(); // back on Home
        idle();
        // Receivers are counted distinct, so the one registered again after restart counts once,
        // and none is left over from before the stop.
        assertEquals(1, shadowOf((Application) app).getRegisteredReceivers().stream() // the stopped start's is gone
                .map(r -> r.broadcastReceiver).filter(r -> r instanceof HomeFragment.WifiScanReceiver).distinct().count());
        RecyclerView rv = list(a);
        // Home now shows the tested icon with no testing label, and tapping it only shows the
        // already-connected toast.
        assertEquals(R.drawable.wifi_security_tested, icon(rv, 0));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.text_wifi_security_testing).getVisibility());
        tap(rv, 0);
        assertEquals("You all ready connected to this Wi-Fi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backArrowStopsTheSecurityCheck() {
        Intent intent = new Intent(app, ScanWifiSecurityActivity.class).putExtra("WIFINAME", "Home");
        ActivityController<ScanWifiSecurityActivity> controller = Robolectric.buildActivity(ScanWifiSecurityActivity.class, intent).setup();
        Activity check = controller.get();
        seconds(2);
        check.findViewById(R.id.acheck_Back).performClick();
        assertTrue(check.isFinishing());
        controller.pause().stop().destroy(); // as the system ends a finished screen
        // The screen is destroyed at 2 s, and 30 s later nothing is stored and no completion
        // screen was started, so the remaining checks stopped with it.
        seconds(30);
        assertNull(PreferencesManager.getArrayList(AppApplication.scannedkey));
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    private void connect(SupplicantState state) {
        // Replaces the connection info with one for "Home" in the given supplicant state.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private int save(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        // Configured SSIDs are stored in quotes, unlike the ScanResult SSIDs below; addNetwork's
        // returned id is handed back to the caller.
        c.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(c);
    }

    private WifiConfiguration configured(String ssid) {
        // Matches on the quoted SSID and returns null when no configuration has it.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) return c;
        }
        return null;
    }

    private static ScanResult scan(String ssid, int level, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        r.capabilities = capabilities;
        return r;
    }

    private void idle() {
        // The queue is copied and cleared before running, so a load queued while these run waits
        // for the next idle() instead of changing the list being walked.
        List<Runnable> pending = new ArrayList<>(loads);
        loads.clear();
        pending.forEach(Runnable::run);
        // 100 ms lets results and broadcasts posted by the loads be delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void seconds(int s) {
        // Only advances the clock: queued loads stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private Activity start() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recylerView_wifi);
    }

    private static View row(RecyclerView rv, int position) {
        // Measures exactly 480×2000 and lays out, so the layout manager binds rows;
        // findViewByPosition returns null for a row that does not fit.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String name(RecyclerView rv, int position) {
        return text(rv, position, R.id.text_wifi_name);
    }

    private static int icon(RecyclerView rv, int position) {
        return icon(rv, position, R.id.img_wifi_status);
    }

    private static int icon(RecyclerView rv, int position, int id) {
        // getCreatedFromResId gives the resource id that the ImageView's drawable was created
        // from.
        return shadowOf(((ImageView) row(rv, position).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A tap as the user makes it: down and up on the row, through the RecyclerView. */
    private void tap(RecyclerView rv, String name) {
        int position = 0;
        while (!name(rv, position).equals(name)) position++;
        tap(rv, position);
    }

    private void tap(RecyclerView rv, int position) {
        seconds(1); // no double tap
        View r = row(rv, position);
        // The touch lands 10 px in from the row's left and halfway down, in RecyclerView
        // coordinates. Down then up 10 ms later makes a click through the list's own touch
        // handling.
        float x = r.getLeft() + 10, y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs any load the tap queued, then lets its results arrive.
        idle();
    }
}
