/*
 * Tests MainActivity on its own: which section each tab shows, whether it starts the limit alarm
 * service, which permissions it asks for, and how it fills the shared Wi-Fi scan list.
 * Contas.wifis is static and outlives any one activity, so setUp clears it to keep one test's scan
 * list from reaching another. section() reports the class of the fragment now in the main
 * container, which is how the tab test tells sections apart.
 */
package com.norsafen.nettuneup.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.communication.services.NotificationIntentService;
import com.norsafen.nettuneup.preferences.PreferencesManager;
import com.norsafen.nettuneup.ui.activity.MainActivity;
import com.norsafen.nettuneup.ui.fragment.HomeFragment;
import com.norsafen.nettuneup.ui.fragment.MobileDataFragment;
import com.norsafen.nettuneup.ui.fragment.WifiDataFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 3: the main screen's sections, alarm, permissions and scan receiver. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Contas.wifis = null;
    }

    private Class<?> section(MainActivity main) {
        // The fragment currently in the main container: the section the user sees.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass();
    }

    @Test
    public void tabsSwitchTheSectionsAndHomeComesBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeFragment.class, section(main));
        TabLayout tabs = main.findViewById(R.id.main_tab_layout);
        tabs.getTabAt(1).select();
        assertEquals(WifiDataFragment.class, section(main));
        tabs.getTabAt(2).select();
        assertEquals(MobileDataFragment.class, section(main));
        tabs.getTabAt(0).select();
        assertEquals(HomeFragment.class, section(main));
    }

    @Test
    public void limitAlarmStartsOnlyWhenNotificationsAreOn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the default preferences, building main starts NotificationIntentService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), service.getComponent().getClassName());

        // getNextStartedService consumed the first start, so the null below refers only to this
        // second build.
        new PreferencesManager(app).setNotificationload(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bothPermissionsAreAskedAndADenialNamesThem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both permissions are asked in one request, phone state first.
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertArrayEquals(asked, request.requestedPermissions);
        // Both are denied; the toast names them in the order they were asked.
        main.onRequestPermissionsResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions denied: READ_PHONE_STATE, ACCESS_COARSE_LOCATION",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanResultsFillTheListWhileMainLives() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two networks with different BSSIDs, so each list entry can be told apart.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:02", "[ESS]", -70, 2437)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper delivers the broadcast to main's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // One entry per scan result, in order: the second is Cafe's.
        assertEquals(2, Contas.wifis.length);
        assertTrue(Contas.wifis[1].contains("00:00:00:00:00:02"));

        // Once main is destroyed, a new scan broadcast no longer fills the list, so the receiver
        // only works while main exists.
        main.destroy();
        Contas.wifis = null;
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Contas.wifis);
    }
}
