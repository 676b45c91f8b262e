/*
 * Shows the device's Wi-Fi state, a list of nearby networks and running traffic byte counts, and
 * lets the user toggle Wi-Fi, join a network or start the booster analysis. Lifecycle callbacks
 * register a broadcast receiver and call loader, which runs AsyncTaskRunner off the main thread.
 * The task puts the current network or a placeholder at index 0 and appends scan results, and
 * onPostExecute refills the adapter. A row tap leads to a toast, ScanWifiSecurityActivity, the
 * password dialog or connectWiFi, and a new connection triggers another load. mRunnable reposts
 * itself every second to show bytes counted since the onStart baselines.
 */
package com.norsafen.nettuneup.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.adapter.WifiListAdapter;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.communication.listener.RecyclerItemClickListener;
import com.norsafen.nettuneup.communication.models.WifiModel;
import com.norsafen.nettuneup.preferences.PreferencesManager;
import com.norsafen.nettuneup.ui.activity.AnalysisActivity;
import com.norsafen.nettuneup.ui.activity.ScanWifiSecurityActivity;
import com.norsafen.nettuneup.ui.activity.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Retained across activity recreation, so fields such as loadWifiTask and the baselines outlive
 * the views, which onCreateView inflates again. Fields bound in onCreateView and onStart are read
 * later by the receiver, the background task and the delayed runnables. loadWifiTask holds the one
 * load that loader lets run at a time.
 */
public class HomeFragment extends BaseFragment {

    ImageView ivMenu;
    public View rootview;
    /**
     * Starts as null and is fetched the first time getWifiName, configureWiFI(String) or
     * connectWiFi needs it, then reused.
     */
    WifiManager manager = null;
    WifiScanReceiver receiverWifi;

    /**
     * Recreated on each onStart. The row click handler reads this list by row position, so it must
     * line up with the rows the adapter shows.
     */
    ArrayList<WifiModel> wifiListA;


    RecyclerView recylerView_wifi;
    WifiListAdapter wifiListAdapter;
    /**
     * Written by the background task with quotes stripped and read on the main thread when a row-0
     * tap opens ScanWifiSecurityActivity.
     */
    public String WIFINAME = "";
    TextView text_wifi_name;
    private static String TAG = "WifiFragment";

    Context mContext;

    Switch simpleSwitch;
    /**
     * Taken from the application context, so it does not hold the Activity. The receiver, the
     * background task and the connection methods all use it.
     */
    WifiManager mainWifi;
    /**
     * The load most recently started by loader. It is null until the first call.
     */
    AsyncTaskRunner loadWifiTask;

    Button btn_booster;

    /**
     * Byte totals taken at the last onStart. mRunnable subtracts them from the current totals.
     */
    private long mStartRx = 0;
    private long mStartTx = 0;

    /**
     * Carries the mRunnable chain. Removing mRunnable from this handler stops the updates.
     */
    private Handler mHandler = new Handler();
    TextView tv_down_speed, tv_upload_speed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance when the activity is recreated. onCreateView still runs again, so
        // view fields are rebound each time.
        setRetainInstance(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootview = inflater.inflate(R.layout.fragment_home, container, false);
        mContext = getActivity();

        mainWifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        btn_booster = (Button) rootview.findViewById(R.id.btn_booster);
        simpleSwitch = (Switch) rootview.findViewById(R.id.simpleSwitch);
        tv_down_speed = (TextView) rootview.findViewById(R.id.tv_down_speed);
        tv_upload_speed = (TextView) rootview.findViewById(R.id.tv_upload_speed);
        text_wifi_name = (TextView) rootview.findViewById(R.id.text_wifi_name);
        ivMenu = (ImageView) rootview.findViewById(R.id.ivMenu);
        recylerView_wifi = (RecyclerView) rootview.findViewById(R.id.recylerView_wifi);

        // A tap on the booster button starts AnalysisActivity only outside the cooldown window.
        btn_booster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Booster cooldown. A stored time of 0 means no boost yet, so it runs at once.
                // Otherwise it runs only if the last boost is older than Fifteen_MINUTES; a boost at
                // 10:00 allows the next after 10:15. Both paths save the current time before
                // starting AnalysisActivity, so the cooldown counts from the tap.
                long lastBoostTime = PreferencesManager.getLong(AppApplication.booster_time);
                if (lastBoostTime > 0) {
                    if (lastBoostTime < (System.currentTimeMillis() - AppApplication.Fifteen_MINUTES)){

                        PreferencesManager.putLong(AppApplication.booster_time, System.currentTimeMillis());

                        Intent analysisIntent = new Intent(getActivity(), AnalysisActivity.class);
                        analysisIntent.putExtra(Contas.TAG_ANALYSIS, "Analysing");
                        analysisIntent.putExtra(Contas.TAG_IS_BOOSTING, false);
                        startActivity(analysisIntent);

                    } else {
                        // Inside the cooldown nothing is saved, so the window still ends fifteen
                        // minutes after the earlier boost. For example, after a boost at 10:00, a
                        // tap at 10:05 only shows this dialog.
                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                        alertDialog.setTitle("Your device is already boosted!");
                        alertDialog.setMessage("Your device has been boosted recently. If data speed slows down, " +
                                "please try boosting again after some time.");
                        alertDialog.setIcon(R.mipmap.ic_launcher);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    PreferencesManager.putLong(AppApplication.booster_time, System.currentTimeMillis());

                    Intent analysisIntent = new Intent(getActivity(), AnalysisActivity.class);
                    analysisIntent.putExtra(Contas.TAG_ANALYSIS, "Analysing");
                    analysisIntent.putExtra(Contas.TAG_IS_BOOSTING, false);
                    startActivity(analysisIntent);
                }
            }
        });

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // The switch state is set before onStart attaches its listener, so this setChecked does
        // not toggle Wi-Fi. When Wi-Fi is off no load starts here, but the loader call in onStart
        // still runs one.
        if (mainWifi.isWifiEnabled()) {
            simpleSwitch.setChecked(true);
            loader();
        } else {
            showToast("wifi is disabled.. enabling it");
            simpleSwitch.setChecked(false);
        }
        return rootview;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on each onStart. The same instance is registered under three
        // filters, so a scan result, an RSSI change or the custom "resultsUpdated" action each
        // reaches onReceive.
        receiverWifi = new WifiScanReceiver();
        mContext = getActivity();
        mContext.registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));


        mContext.registerReceiver(receiverWifi, new IntentFilter(
                "resultsUpdated"));

        mContext.registerReceiver(
                receiverWifi, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

        // A fresh list and adapter drop rows from before the fragment stopped. The next load fills
        // them.
        wifiListA = new ArrayList<>();
        wifiListAdapter = new WifiListAdapter(getActivity(), wifiListA);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recylerView_wifi.setLayoutManager(mLayoutManager);
        recylerView_wifi.setItemAnimator(new DefaultItemAnimator());
        recylerView_wifi.setAdapter(wifiListAdapter);

        // Both branches reload. The background task reads isWifiEnabled itself, so when Wi-Fi is
        // off the list becomes the single wifi_off row.
        simpleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                if (status) {
                    showToast("wifi is enabled.");
                    mainWifi.setWifiEnabled(true);
                    loader();
                } else {
                    showToast("wifi is disabled");
                    mainWifi.setWifiEnabled(false);
                    loader();
                }
            }
        });


        // The branches are tried in order, so a connected and configured row takes the "already
        // connected" toast before the security or password paths are reached.
        recylerView_wifi.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recylerView_wifi, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any exception in the tap handling, such as a stale position or a null SSID or
                // capabilities string, is swallowed, and the tap does nothing.
                try {
                    WifiModel wifiModel = wifiListA.get(position);

                    // Row 0 is the current-network entry or a placeholder from doInBackground.
                    // Placeholders are told apart by comparing the lowercased SSID with the
                    // lowercased string resources.
                    if (position == 0 && wifiModel.getSsid().toLowerCase().equals(getString(R.string.wifi_off).toLowerCase())) {
                        showToast("Please switch on the wifi");
                    } else if (position == 0 && wifiModel.getSsid().toLowerCase().equals(getString(R.string.wifi_not_connected).toLowerCase())) {
                        showToast("Please connect to the Wi-Fi");
                    } else if (position == 0 && wifiModel.isConnectionStatus() && wifiModel.isConfigurationStatus()) {
                        showToast("You all ready connected to this Wi-Fi");
                    } else if (wifiModel.isConnectionStatus() && wifiModel.isConfigurationStatus()) {
                        showToast("You all ready connected to this Wi-Fi");
                    } else if (position == 0 && wifiModel.isConnectionStatus() && !wifiModel.isConfigurationStatus()) {
                        Intent intent = new Intent(getActivity(), ScanWifiSecurityActivity.class);
                        intent.putExtra("WIFINAME", WIFINAME);
                        startActivity(intent);
                    } else {

                        // Capabilities containing "WPA" (which includes WPA2 strings) or "WEP" ask
                        // for a password. Any other string goes straight to connectWiFi with an
                        // empty password.
                        if (wifiModel.getCapabilities().toUpperCase().contains("WPA") || wifiModel.getCapabilities().toUpperCase().contains("WEP")) {
                            showPasswordDialog(getActivity(), wifiModel.getSsid(), wifiModel.getCapabilities());
                        } else {
                            connectWiFi(wifiModel.getSsid(), "", wifiModel.getCapabilities());
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));


        // The menu icon opens the settings screen.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });

        // The baselines are taken on every onStart. TrafficStats reports UNSUPPORTED when the
        // device keeps no counters, and then the updater is not started here.
        mStartRx = TrafficStats.getTotalRxBytes();
        mStartTx = TrafficStats.getTotalTxBytes();
        if (mStartRx == TrafficStats.UNSUPPORTED || mStartTx == TrafficStats.UNSUPPORTED) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("Uh Oh!");
            alert.setMessage("Your device does not support traffic stat monitoring.");
            alert.create().show();
        } else {
            // The first update comes one second after start, and mRunnable keeps the chain going
            // from there.
            mHandler.postDelayed(mRunnable, 1000);
        }


        // Runs even when Wi-Fi is off, so the list shows the wifi_off placeholder instead of
        // staying empty.
        loader();

    }

    /**
     * Keeps the switch in step with the real Wi-Fi state and reloads on every broadcast.
     * setChecked fires the switch listener only when the checked state changes. For example, if
     * Wi-Fi is turned on elsewhere while the switch is unchecked, the listener also runs and calls
     * loader. The second loader call is dropped if the first task is still RUNNING.
     */
    public class WifiScanReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("UseValueOf")
        public void onReceive(Context c, Intent intent) {
            try {
                if (mainWifi.isWifiEnabled()) {
                    simpleSwitch.setChecked(true);
                    loader();
                } else {
                    // The state is only changed when it differs, so the listener does not run
                    // needlessly.
                    if (simpleSwitch.isChecked()) {
                        simpleSwitch.setChecked(false);
                    }
                    loader();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Appends a fixed " MB/s" label to the strings it is given. mRunnable writes the same two
     * TextViews with its own formatting, and the later write wins.
     */
    @SuppressLint("SetTextI18n")
    public void setTransferSpeed(String upSpeed, String downSpeed) {
        tv_upload_speed.setText(upSpeed + " MB/s");
        tv_down_speed.setText(downSpeed + " MB/s");
    }


    /**
     * One-shot reload after the given number of milliseconds, posted on a new Handler rather than
     * mHandler. Removing callbacks from mHandler therefore does not cancel it.
     */
    public void postDealy(long time) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loader();
            }
        }, time);

    }

    /**
     * Sorts and removes duplicates through a TreeSet. For example, ["b", "a", "b"] becomes ["a",
     * "b"]. The comparison is case-sensitive, so "A" and "a" both stay.
     */
    private ArrayList<String> getSSID(ArrayList<String>mArrayList){
        Set<String> set = new TreeSet<>(mArrayList);
        return  new ArrayList<>(set);
    }

    @Override
    public void onPause() {

        // cancel(true) may interrupt the background thread. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so the list is not refilled while the screen is paused.
        loadWifiTask.cancel(true);
        // Stops the per-second counter until onResume posts it again.
        mHandler.removeCallbacks(mRunnable);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Drops what onStart and onResume registered, so a stopped screen reloads nothing; the next
        // onStart registers a new receiver.
        mContext.unregisterReceiver(receiverWifi);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // loadWifiTask is null if no load ever started. The try keeps onDestroy from failing in
        // that case. The receiver is already gone: onStop unregisters it.
        try {

            loadWifiTask.cancel(true);
            mHandler.removeCallbacks(mRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // mContext is refreshed because the retained fragment may now sit in a different Activity
        // instance.
        mContext = getActivity();
        mContext.registerReceiver(receiverWifi, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mContext.registerReceiver(receiverWifi, new IntentFilter(
                "resultsUpdated"));
        mContext.registerReceiver(
                receiverWifi, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        // Restarts the counter that onPause stopped.
        mHandler.postDelayed(mRunnable, 1000);
        super.onResume();
        loader();
    }


    /**
     * Shows totals since the onStart baselines, not per-second rates. For example, with a receive
     * baseline of 1,000,000 and a current total of 1,500,000, the down field shows 500,000 bytes
     * as formatted by bytesHoomanRedable. The runnable reposts itself every 1000 ms until
     * removeCallbacks stops it.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            long downSpeed = TrafficStats.getTotalRxBytes() - mStartRx;
            tv_down_speed.setText(AppApplication.bytesHoomanRedable(downSpeed));
            long upSpeed = TrafficStats.getTotalTxBytes() - mStartTx;
            tv_upload_speed.setText(AppApplication.bytesHoomanRedable(upSpeed));

            mHandler.postDelayed(mRunnable, 1000);

        }
    };

    /**
     * Returns the SSID as WifiInfo reports it, which for UTF-8 names is wrapped in double quotes,
     * so callers strip them. Returns "" when Wi-Fi is off, no connection info exists, or the
     * supplicant state maps to anything but CONNECTED or OBTAINING_IPADDR.
     */
    public String getWifiName(Context context) {
        if (manager == null) {
            try {
                manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            } catch (Exception e) {

                e.printStackTrace();

            }

        }
        if (manager != null && manager.isWifiEnabled()) {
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

    // Async Task to load wifi list
    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskRunner extends AsyncTask<String, String, List<WifiModel>> {

        @Override
        protected List<WifiModel> doInBackground(String... params) {
            List<WifiModel> wifiList = new ArrayList<>();
            try {
                // startScan only requests a scan. getScanResults below returns the results already
                // held, and newer ones arrive later through SCAN_RESULTS_AVAILABLE_ACTION, which
                // triggers the receiver and another load.
                mainWifi.startScan();
                List<WifiModel> conList = new ArrayList<>();
                // Quotes are stripped so the name compares with unquoted scan SSIDs. For example,
                // "\"Home\"" becomes "Home".
                String wifiName = getWifiName(getContext()).trim().replaceAll("\"", "");
                WIFINAME = wifiName;
                List<ScanResult> scanResults = mainWifi.getScanResults();
                // May return null. That case leaves conList empty, so no row is marked configured.
                List<WifiConfiguration> configuredNetworks = mainWifi.getConfiguredNetworks();
                if (mainWifi.isWifiEnabled()) {

                    if (configuredNetworks != null) {
                        for (int i = 0; i < configuredNetworks.size(); i++) {
                            // Saved SSIDs are kept in their stored form, quotes included. Each
                            // comparison strips the quotes.
                            WifiModel model = new WifiModel(configuredNetworks.get(i).SSID, true);
                            conList.add(model);
                        }
                    } else {
                        conList = new ArrayList<>();
                    }

                    boolean isConnected = false;
                    // isConnected is true when the current name matches any saved SSID after
                    // lowercasing, trimming and removing quotes. For example, saved "\"Home\"" and
                    // current "home" match.
                    for (int i = 0; i < conList.size(); i++) {
                        if (conList.get(i).getSsid().toLowerCase().trim().replaceAll("\"", "").equals(wifiName.toLowerCase().trim())) {
                            isConnected = true;
                        }
                    }
                    // An empty name means no CONNECTED or OBTAINING_IPADDR state, so row 0 becomes
                    // the wifi_not_connected placeholder.
                    if (wifiName.trim().equals("")) {
                        WifiModel model = new WifiModel(getActivity().getString(R.string.wifi_not_connected), false);
                        wifiList.add(0, model);

                    } else {
                        WifiModel wifiModel = new WifiModel(wifiName, isConnected);
                        wifiList.add(0, wifiModel);
                    }

                    // Always true here, since one row was just added. A scan result is skipped
                    // only when its SSID equals row 0's SSID exactly, case included. Several
                    // access points with the same SSID are all added here and left to the
                    // adapter's duplicate check.
                    if (wifiList.size() > 0) {
                        for (int i = 0; i < scanResults.size(); i++) {
                            if (!wifiList.get(0).getSsid().equals(scanResults.get(i).SSID)) {
                                WifiModel model = new WifiModel();
                                model.setSsid(scanResults.get(i).SSID);
                                model.setLevel(scanResults.get(i).level);
                                model.setCapabilities(scanResults.get(i).capabilities);
                                // A scan row is marked configured when its SSID matches any saved
                                // SSID after lowercasing, trimming and removing quotes.
                                if (conList.size() > 0) {

                                    String configuredssid = scanResults.get(i).SSID;
                                    for (int k = 0; k < conList.size(); k++) {
                                        String compareSSID = conList.get(k).getSsid();
                                        if (AppApplication.IsNotNull(compareSSID) && AppApplication.IsNotNull(configuredssid)) {
                                            if (compareSSID.toLowerCase().trim().replaceAll("\"", "").equals(configuredssid.toLowerCase().trim().replaceAll("\"", ""))) {
                                                model.setConfigurationStatus(true);
                                            }

                                        }


                                    }
                                }


                                if (AppApplication.IsNotNull(model.getSsid())) {
                                    wifiList.add(model);
                                }
                            }
                        }


                    }

                } else {
                    // When Wi-Fi is off, the list holds only this placeholder.
                    WifiModel model = new WifiModel(getActivity().getString(R.string.wifi_off), true);
                    wifiList.add(0, model);
                }
            } catch (Exception e) {
                try {
                    if (mainWifi.isWifiEnabled()) {
                        WifiModel model = new WifiModel(getActivity().getString(R.string.wifi_not_connected), false);
                        wifiList.add(0, model);
                    } else {
                        WifiModel model = new WifiModel(getActivity().getString(R.string.wifi_off), true);
                        wifiList.add(0, model);
                    }
                } catch (Exception e1) {

                }


            }

            return wifiList;
        }

        @Override
        protected void onPostExecute(List<WifiModel> wifiList) {
            super.onPostExecute(wifiList);
            try {
                // Runs on the main thread, so the adapter and views can be changed here.
                if (AppApplication.IsNotNull(wifiList)) {
                    if (AppApplication.IsNotNull(rootview)) {
                        // Looked up again because the retained fragment may have inflated a new
                        // root view since the task started.
                        text_wifi_name = (TextView) rootview.findViewById(R.id.text_wifi_name);
                    }
                    // An empty result leaves the adapter's current rows untouched. Any non-empty
                    // result replaces them all.
                    if (wifiList.size() > 0) {
                        wifiListAdapter.RemoveAll();
                        // The header shows "Mobile Network" for the wifi_off placeholder and row
                        // 0's text otherwise, which may be the wifi_not_connected placeholder
                        // string.
                        if (wifiList.get(0).getSsid().toLowerCase().equals(mContext.getString(R.string.wifi_off).toLowerCase())) {

                            if (AppApplication.IsNotNull(text_wifi_name)) {
                                text_wifi_name.setText("Mobile Network");
                            }
                        } else {
                            if (AppApplication.IsNotNull(text_wifi_name)) {
                                text_wifi_name.setText(wifiList.get(0).getSsid());
                            }
                        }

                        // Rows are added in list order, so row 0 of the adapter matches index 0
                        // here unless isDuplicate rejects an earlier row.
                        for (WifiModel model : wifiList) {
                            if (AppApplication.IsNotNull(model.getSsid())) {
                                if (!wifiListAdapter.isDuplicate(model)) {
                                    wifiListAdapter.add(model);
                                }
                            }

                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * At most one load runs at a time. A call while the task is RUNNING is dropped, not queued.
     * THREAD_POOL_EXECUTOR keeps the load from waiting behind other AsyncTasks on the serial
     * executor that plain execute() uses from Honeycomb on. Exceptions are logged, and no load
     * starts.
     */
    public void loader() {
        try {
            if (loadWifiTask == null || loadWifiTask.getStatus() != AsyncTask.Status.RUNNING) {
                loadWifiTask = new AsyncTaskRunner();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    loadWifiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    loadWifiTask.execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Show password enter dialog*/
    public void showPasswordDialog(Activity mContext, final String ssid, final String capabilities) {

        Dialog dialog;
        Button btn_cancel, btnConnect;
        EditText editTextPassword;
        CheckBox checkBoxPassword;
        if (!configureWiFI(ssid)) {
            dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.layout_password_dailog);
            TextView textView_wifi_name = (TextView) dialog.findViewById(R.id.textview_wifi_name);
            textView_wifi_name.setText("WI-FI : " + ssid);
            editTextPassword = (EditText) dialog.findViewById(R.id.edittext_password);
            btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btnConnect = (Button) dialog.findViewById(R.id.btn_connect);
            checkBoxPassword = (CheckBox) dialog.findViewById(R.id.checkbox_show_password);
            // Switches the field between plain and masked text without clearing what was typed.
            checkBoxPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                    if (status) {
                        editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            });
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String actualPassword = editTextPassword.getText().toString();
                    if (actualPassword.trim().isEmpty()) {
                        editTextPassword.setError(getString(R.string.field_reqired));
                        showToast(getString(R.string.enter_password));
                    } else {
                        connectWiFi(ssid, actualPassword, capabilities);
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
    }

    /* Activate already configured wifi */
    public boolean configureWiFI(String SSID) {
        boolean isConnected = false;
        WifiManager mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();

        for (WifiConfiguration w : list) {
            if (w.SSID != null && w.SSID.equals("\"" + SSID + "\"")) {

                // disconnect, then enableNetwork with attemptConnect true, which disables the
                // other saved networks, then reconnect. Each result is only logged.
                boolean isDisconnected = mainWifi.disconnect();
                Log.v(TAG, "isDisconnected : " + isDisconnected);
                boolean isEnabled = mainWifi.enableNetwork(w.networkId, true);
                Log.v(TAG, "isEnabled : " + isEnabled);
                boolean isReconnected = mainWifi.reconnect();
                Log.v(TAG, "isReconnected : " + isReconnected);
                if (manager == null) {
                    try {
                        manager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                }

                if (manager.isWifiEnabled()) {
                    WifiInfo wifiInfo = manager.getConnectionInfo();
                    if (wifiInfo != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                        if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                            return true;
                        } else if (state == NetworkInfo.DetailedState.DISCONNECTED) {
                            return isConnected;
                        } else if (state == NetworkInfo.DetailedState.BLOCKED) {
                            return isConnected;
                        }
                    }
                }
                return isConnected;
            }
        }
        return isConnected;
    }

    /* Write new wifi configuration */
    private void OPEN(String SSID) {

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + SSID + "\"";
        conf.hiddenSSID = true;
        conf.priority = 12245933;
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = mainWifi.addNetwork(conf);
        mainWifi.disconnect();
        mainWifi.enableNetwork(netId, true);
        mainWifi.reconnect();

        loader();
    }

    /* Network configuration */
    public void configureWiFI(String SSID, String password) {

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = String.format("\"%s\"", SSID);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);
        int netId = mainWifi.addNetwork(wifiConfig);
        mainWifi.disconnect();
        mainWifi.enableNetwork(netId, true);
        mainWifi.reconnect();

        loader();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs because onCreateView called setHasOptionsMenu(true).
        inflater.inflate(R.menu.home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds a configuration from the capabilities string, adds it, enables the new entry and
     * schedules status toasts. WEP is tested before WPA, so a string that contains both is
     * configured as WEP. Any exception, such as a null capabilities string, is logged, and nothing
     * connects.
     */
    public void connectWiFi(String SSID, String actualPassword, String capabilities) {

        try {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + SSID + "\"";
            conf.status = WifiConfiguration.Status.ENABLED;
            // This priority applies to every branch. configureWiFI(String, String) and OPEN set no
            // priority or a different one.
            conf.priority = 40;
            boolean isWep = false;
            boolean isWpa = false;
            if (capabilities.toUpperCase().contains("WEP")) {
                // WEP Network
                Log.v("rht", "Configuring WEP");
                isWep = true;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // A key of 10, 26 or 58 hex digits is stored bare as a hex WEP key, and anything
                // else is quoted as text. "1A2B3C4D5E" stays as is, while "secret" becomes
                // "\"secret\"" and "12345" becomes "\"12345\"".
                int keyLength = actualPassword.length();
                if ((keyLength == 10 || keyLength == 26 || keyLength == 58) && actualPassword.matches("^[0-9a-fA-F]+$")) {
                    conf.wepKeys[0] = actualPassword;
                } else {
                    conf.wepKeys[0] = "\"".concat(actualPassword).concat("\"");
                }

                conf.wepTxKeyIndex = 0;

            } else if (capabilities.toUpperCase().contains("WPA")) {
                // WPA Network
                Log.v(TAG, "Configuring WPA");
                isWpa = true;
                Toast.makeText(mContext, "Connecting...", Toast.LENGTH_SHORT).show();
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                // The password goes in quoted, so it is taken as a passphrase. For example,
                // abc12345 becomes "\"abc12345\"".
                conf.preSharedKey = "\"" + actualPassword + "\"";
            } else {
                // OPEN Network
                Log.v(TAG, "Configuring OPEN network");
                // Used for any capabilities string without WEP or WPA, including the empty string.
                // No key or password is set.
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.clear();
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            }


            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // addNetwork returns the new entry's id, or -1 when it fails. With -1 no saved entry
            // has that id, so the loop below enables nothing.
            int netId = wifiManager.addNetwork(conf);
            Log.v(TAG, "Add result " + netId);
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();

            // The entry just added is enabled, not an earlier configuration of the same SSID.
            for (WifiConfiguration w : list) {
                if (w.SSID != null && w.SSID.equals("\"" + SSID + "\"") && w.networkId == netId) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(w.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }


            // The same lazy fetch as in getWifiName. This one uses the fragment context instead of
            // the one passed in.
            if (manager == null) {
                try {
                    manager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                } catch (Exception e) {

                    e.printStackTrace();

                }

            }

            // The status toasts are scheduled only when Wi-Fi is enabled. Otherwise the method
            // ends with nothing shown.
            if (manager.isWifiEnabled()) {
                final WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {


                    // All five checks run after the same 1000 ms delay, in posting order. Each
                    // reads the supplicant state the connection has then and shows a toast for one
                    // state only.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(manager.getConnectionInfo().getSupplicantState());
                            if (state == NetworkInfo.DetailedState.SCANNING) {
                                Toast.makeText(mContext, "SCANNING", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1000);


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(manager.getConnectionInfo().getSupplicantState());
                            if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
                                Toast.makeText(mContext, "AUTHENTICATING", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1000);


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(manager.getConnectionInfo().getSupplicantState());
                            if (state == NetworkInfo.DetailedState.CONNECTING) {
                                Toast.makeText(mContext, "CONNECTING", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1000);


                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(manager.getConnectionInfo().getSupplicantState());
                            if (state == NetworkInfo.DetailedState.CONNECTED) {
                                Toast.makeText(mContext, "CONNECTED", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1000);


                    // Decides how a DISCONNECTED state after one second is read. For WEP or WPA it
                    // is treated as a wrong password, and the dialog opens again. For an open
                    // network it only shows "Not CONNECTED".
                    final boolean isPasswordProtected = isWep || isWpa;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(manager.getConnectionInfo().getSupplicantState());
                            if (state == NetworkInfo.DetailedState.DISCONNECTED) {
                                if (isPasswordProtected) {
                                    Toast.makeText(mContext, "Password is wrong", Toast.LENGTH_SHORT).show();
                                    showPasswordDialog(getActivity(), SSID, capabilities);
                                } else {
                                    Toast.makeText(mContext, "Not CONNECTED", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, 1000);

                } else {
                    // With no connection info, a protected network goes straight back to the
                    // password dialog. An open one gets no message.
                    if (isWep || isWpa) {
                        showPasswordDialog(getActivity(), SSID, capabilities);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
