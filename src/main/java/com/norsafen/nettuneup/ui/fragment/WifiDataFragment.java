/*
 * Shows this device's wifi data use for today and for the month so far, on a screen with daily and
 * monthly ranking tabs. onCreateView builds the tabs and pager and marks wifi as current in
 * Contas. When READ_PHONE_STATE is held, it reads the subscriber id and fills both totals from
 * NetworkStatsManager; otherwise it only requests that permission. The totals also need usage
 * access, checked through the usage-stats app-op. The info image opens a monthly dialog when
 * access exists. Without access it opens a guide dialog whose OK sends the user to usage-access
 * settings and restarts MainActivity once access is granted.
 */
package com.norsafen.nettuneup.ui.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.adapter.PagerAdapter;
import com.norsafen.nettuneup.communication.adapter.SlidingImage_Adapter;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;

import me.relex.circleindicator.CircleIndicator;

public class WifiDataFragment extends BaseFragment {
    /**
     * Set in onCreateView; every helper here reads it, so none may run before the view is created.
     */
    public Context mContext;
    TextView tv_daily_usage,tv_monthly_usage;
    /**
     * The pager of this fragment's current view; the tab listener moves it.
     */
    public ViewPager wifiPager;
    /**
     * Empty until READ_PHONE_STATE allows reading it; used as the subscriber filter in the usage
     * queries.
     */
    public String subscriberId="";
    /**
     * The usage-access watcher registered by the guide's OK, if any; replaced on the next OK and
     * released when the fragment is destroyed.
     */
    private AppOpsManager.OnOpChangedListener usageAccessWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wifi, container, false);
        TabLayout tabLayout =(TabLayout)view.findViewById(R.id.tab_layout);
        // Tab 0 is daily and tab 1 monthly; tab positions double as pager page indexes.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.daily_rank));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.monthly_rank));

        ImageView btn_explanation =(ImageView)view.findViewById(R.id.img_wifi_limit);

        btn_explanation.setOnClickListener(new ImageClickListener());

        // Records in the shared Contas state that the wifi screen is the current one.
        Contas.currentNetwork="wifi";


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mContext=getContext();
        wifiPager = (ViewPager)view.findViewById(R.id.pager);
        // Given the tab count, so the adapter knows there are two pages, and this fragment's child
        // fragment manager, so the pages live and go with this section.
        final PagerAdapter adapter = new PagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount(), AppApplication.wifi);
        wifiPager.setAdapter(adapter);

        // Two-way sync: swiping the pager selects the matching tab, and tapping a tab moves the
        // pager through TabSelectedListener.
        wifiPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabSelectedListener());
        tv_daily_usage=(TextView)view.findViewById(R.id.wf_dailyDataUsage);
        tv_monthly_usage=(TextView)view.findViewById(R.id.wf_monthlyDataUsage);

        // Without READ_PHONE_STATE only the request is made, and the totals are not loaded in this
        // pass.
        if(!hasPermissionToReadPhoneStats()){
            requestPhoneStateStats();
        }else{
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int permissionCheck = ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        READ_PHONE_STATE_REQUEST);
            }
            // Subscriber id passed to both usage queries.
            subscriberId = tm.getSubscriberId();
            loadData();
        }

        return view;
    }
 // region APP USAGE PERMISSION
    private boolean hasPermissionToReadNetworkHistory() {
        try {
            // Below API 23 this always reports access; otherwise only MODE_ALLOWED for the
            // usage-stats op counts, and any exception counts as no access.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                return true;
            }
            final AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), mContext.getPackageName());
            if (mode != AppOpsManager.MODE_ALLOWED) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestReadNetworkHistoryAccess() {
        try {
            // Opens the system usage-access settings screen; a failure to start it is only
            // printed.
            Intent intent=new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks usage access and, if missing, opens its settings and restarts
     * the main screen once it is granted.
     *
     * @return true if usage access is already available
     */
    private boolean givePermissionToReadNetworkHistory() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }

            final AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), mContext.getPackageName());
            // Already allowed: no settings trip is needed.
            if (mode == AppOpsManager.MODE_ALLOWED) {
                return true;
            }

            // The watcher is registered before the settings screen opens, so a grant made there is
            // not missed. A watcher from an earlier OK is removed first, so only one restart can
            // follow.
            if (usageAccessWatcher != null) appOps.stopWatchingMode(usageAccessWatcher);
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    mContext.getPackageName(), usageAccessWatcher = new AppOpsManager.OnOpChangedListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onOpChanged(String op, String packageName) {
                            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                    android.os.Process.myUid(), mContext.getPackageName());
                            if (mode == AppOpsManager.MODE_ALLOWED) {
                                // Stops watching after the first allowed change, so MainActivity
                                // restarts only once.
                                appOps.stopWatchingMode(this);
                                try {
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    if (getActivity().getIntent().getExtras() != null)
                                        intent.putExtras(getActivity().getIntent().getExtras());
                                    // Carries over the current extras and clears the task, so
                                    // MainActivity starts fresh with access in place.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
            requestReadNetworkHistoryAccess();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // False means access is still pending on the user's choice in settings.
        return false;
    }
    //endregion

    @Override
    public void onDestroy() {
        if (usageAccessWatcher != null)
            ((AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(usageAccessWatcher);
        super.onDestroy();
    }

    public void loadData(){
        try{
            // Totals load only on API 23+ with usage access; otherwise both text views keep their
            // layout text.
            if (hasPermissionToReadNetworkHistory() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Calendar cal = Calendar.getInstance();
                // Midnight today is the start of the daily window.
                cal.set(Calendar.HOUR_OF_DAY, 0);//set hours to zero
                cal.set(Calendar.MINUTE, 0);// set minutes to zero
                cal.set(Calendar.SECOND, 0);//set seconds to zero
                cal.set(Calendar.MILLISECOND, 0);

                // Midnight with only the day set to 1, so the monthly window starts at 00:00 on
                // the 1st.
                Calendar startTime = (Calendar) cal.clone();
                startTime.set(Calendar.DAY_OF_MONTH, 1);

                NetworkStatsManager networkStatsManager = (NetworkStatsManager)mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
                // Device-wide wifi bytes received plus sent, from midnight until now.
                NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, subscriberId,
                        cal.getTimeInMillis(), System.currentTimeMillis());
                long customDailyData= bucket.getRxBytes()+bucket.getTxBytes();

                // Byte counts are formatted for display by AppApplication.bytesHoomanRedable.
                this.tv_daily_usage.setText(AppApplication.bytesHoomanRedable(customDailyData));

                // The same bucket variable is reused for the monthly query, from the first of the
                // month until now.
                bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, subscriberId,
                        startTime.getTimeInMillis(), System.currentTimeMillis());
                customDailyData= bucket.getRxBytes()+bucket.getTxBytes();
                this.tv_monthly_usage.setText(AppApplication.bytesHoomanRedable(customDailyData));

            }
        }catch(Exception ex){
        }

    }

    // region DATA USAGE SETTING FOR WIFI
    private static final int READ_PHONE_STATE_REQUEST = 37;

    // Phone State Stats
    private boolean hasPermissionToReadPhoneStats() {

        // Any result other than PERMISSION_DENIED counts as held.
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED;

    }
    private void requestPhoneStateStats() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_PHONE_STATE},
                READ_PHONE_STATE_REQUEST);

    }

    /**
     * Returns the SSID only when wifi is enabled and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR; any other case gives an empty string.
     */
    public String getWifiName() {
        WifiManager manager = null;
        try {
            manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (AppApplication.IsNotNull(manager)) {
            if (manager.isWifiEnabled()) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {
                    // Maps the low-level supplicant state to a NetworkInfo state so that
                    // connection progress can be tested.
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        return wifiInfo.getSSID();
                    }
                }
            }
        }
        return "";
    }
// endregion

    //region --------Monthly Guide Dialog----------
    public void showGuideDialog(Activity activity){
        final Dialog dialog = new Dialog(activity);

        // Three explanation images are shown as swipeable pages, with a circle indicator that
        // tracks the current page.
        int IMAGES[]={R.drawable.explaination1,R.drawable.explaination2,R.drawable.explaination3};
        ArrayList<Integer> imagesArray = new ArrayList<Integer>();

        for(int i=0;i<IMAGES.length;i++)
            imagesArray.add(IMAGES[i]);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press and outside taps do not close it, so only the two buttons dismiss the dialog.
        dialog.setCancelable(false);

        dialog.setContentView(R.layout.guide);
        ViewPager mPager = (ViewPager)dialog.findViewById(R.id.viewpager);
        CircleIndicator indicator = (CircleIndicator)dialog.findViewById(R.id.indicator);

        mPager.setAdapter(new SlidingImage_Adapter(activity,imagesArray));

        indicator.setViewPager(mPager);
        Button btn_cancel=(Button)dialog.findViewById(R.id.btn_guide_cancel);
        Button btn_ok=(Button)dialog.findViewById(R.id.btn_guide_ok);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the usage-access flow and closes the guide; the returned flag is not used
                // here.
                givePermissionToReadNetworkHistory();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    //endregion

    //region Listeners
    class ImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                // With usage access, the monthly dialog gets the current SSID; without it, the
                // guide explains how to grant access.
                if (hasPermissionToReadNetworkHistory()) {
                    showMonthlyDialog(getActivity(), getWifiName(), true);
                } else {
                    showGuideDialog(getActivity());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tab position equals pager page index, so the selected tab maps directly to a page.
            wifiPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }
    //endregion

}
