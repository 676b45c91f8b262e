/*
 * Hosts three sections under tabs and keeps exactly one of them in the container at a time.
 * onCreate builds the tabs, schedules the limit alarm and registers the Wi-Fi scan receiver that
 * onDestroy unregisters. It also attaches a headless fragment that asks for phone-state and
 * location permissions. Selecting a tab, a grant through the headless fragment, or a grant of a
 * section's own request all call showSection with the remembered tab. showSection rebuilds that
 * section from scratch so it reads again with the new permissions.
 */
package com.norsafen.nettuneup.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.services.WifiScanReceiver;
import com.norsafen.nettuneup.ui.fragment.HomeFragment;
import com.norsafen.nettuneup.ui.fragment.MobileDataFragment;
import com.norsafen.nettuneup.ui.fragment.PermissionHeadlessFragment;
import com.norsafen.nettuneup.ui.fragment.WifiDataFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: Home, Wi-Fi data and Mobile data, one at a time under three tabs. It starts the
 * limit alarm, asks for the runtime permissions the sections read with, and keeps the Wi-Fi scan
 * receiver registered while it lives.
 */
public class MainActivity extends BaseActivity implements PermissionHeadlessFragment.PermissionCallback {

    /**
     * Results with this code belong to the headless fragment; any other code reaching
     * onRequestPermissionsResult is handled as a section's own request.
     */
    private static final int PERMISSION_REQUEST_CODE = 11;
    /**
     * Same order as the rationale strings passed to checkPermissions: the phone-state text first,
     * the location text second.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionHeadlessFragment permissionFragment;
    private WifiScanReceiver wifiScanReceiver;
    /**
     * Tab index: 0 Home, 1 Wi-Fi, 2 Mobile. It is kept so permission callbacks can rebuild the tab
     * on screen.
     */
    private int currentSection = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TabLayout tabLayout = findViewById(R.id.main_tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_home));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_wifi));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_mobile));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSection(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the open tab does nothing, so its section is not rebuilt.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        ((AppApplication) getApplication()).setAlarmForNotification();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiScanReceiver = new WifiScanReceiver(wifiManager);
        registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager restores the headless fragment under its tag, so a
        // new one is added only when none is found.
        permissionFragment = (PermissionHeadlessFragment) fragmentManager.findFragmentByTag(PermissionHeadlessFragment.TAG);
        if (permissionFragment == null) {
            permissionFragment = new PermissionHeadlessFragment();
            // commitNow attaches the fragment synchronously, so checkPermissions below runs on an
            // attached fragment.
            fragmentManager.beginTransaction().add(permissionFragment, PermissionHeadlessFragment.TAG).commitNow();
        }
        // Set on every create so callbacks reach this activity instance, including when the
        // fragment was restored.
        permissionFragment.setPermissionCallback(this);
        permissionFragment.checkPermissions(PERMISSIONS, new String[]{
                getString(R.string.rationale_phone_state), getString(R.string.rationale_location)}, PERMISSION_REQUEST_CODE);

        // A grant known at once has already shown the section.
        if (fragmentManager.findFragmentById(R.id.main_container) == null) {
            showSection(currentSection);
        }
    }

    /**
     * Replaces whatever the container holds with a new section; a section's pages go with it.
     */
    private void showSection(int position) {
        currentSection = position;
        Fragment section;
        // Any position other than 1 or 2 falls back to Home.
        if (position == 1) {
            section = new WifiDataFragment();
        } else if (position == 2) {
            section = new MobileDataFragment();
        } else {
            section = new HomeFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // getFragments also lists the headless permission fragment, which has to survive, so it is
        // skipped. Everything else, including the previous section, goes in the same transaction.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != permissionFragment) {
                transaction.remove(fragment);
            }
        }
        // Committing now lets the new section exist when this returns. Allowing state loss lets it
        // run from permission callbacks that may come after the activity saved its state.
        transaction.add(R.id.main_container, section).commitNowAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            permissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The sections ask for READ_PHONE_STATE on the activity; a grant shows them again.
            showSection(currentSection);
        }
    }

    @Override
    public void allPermissionGranted(int requestCode) {
        showSection(currentSection);
    }

    @Override
    public void permissionStatus(int requestCode, List<String> permissionGranted, List<String> permissionDenied) {
        // A partial grant still rebuilds the section so it can use what was granted.
        if (!permissionGranted.isEmpty()) {
            showSection(currentSection);
        }
        if (!permissionDenied.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String permission : permissionDenied) {
                // Keeps the text after the last dot, e.g. android.permission.READ_PHONE_STATE
                // becomes READ_PHONE_STATE.
                names.add(permission.substring(permission.lastIndexOf('.') + 1));
            }
            Toast.makeText(this, getString(R.string.permissions_denied, TextUtils.join(", ", names)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(wifiScanReceiver);
        super.onDestroy();
    }
}
