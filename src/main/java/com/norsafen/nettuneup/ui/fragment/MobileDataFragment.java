/*
 * Shows the device's mobile-data totals for today and for the current month, and hosts a two-tab
 * pager of per-app rankings. onCreateView builds the tabs and pager, then either asks for
 * READ_PHONE_STATE or reads the subscriber ID and calls loadData. loadData queries
 * NetworkStatsManager only when usage access is granted and the device runs Android 6.0 or later.
 * Without usage access, the monthly-limit icon opens a guide dialog whose OK button opens the
 * usage-access settings and watches the app op, so that MainActivity is restarted once access is
 * granted. The tab listener drives this view's pager.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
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

public class MobileDataFragment extends BaseFragment {
    /**
     * Reassigned on every onCreateView, so it refers to the pager of this fragment's current view;
     * TabSelectedListener moves it when a tab is tapped.
     */
    public ViewPager mobilePager;
    TextView tv_monthly_usage, tv_daily_usage;
    /**
     * Request code sent with the READ_PHONE_STATE request so its result can be told apart from
     * other permission results.
     */
    private static final int READ_PHONE_STATE_REQUEST = 37;
    /**
     * Selects the mobile subscriber for querySummaryForDevice; stays empty unless READ_PHONE_STATE
     * was already held when the view was created.
     */
    public String subscriberId = "";
    public Context mContext;
    /**
     * The usage-access watcher registered by the guide's OK, if any; replaced on the next OK and
     * released when the fragment is destroyed.
     */
    private AppOpsManager.OnOpChangedListener usageAccessWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile, container, false);
        ImageView img_monthlyset = (ImageView) view.findViewById(R.id.img_monthly_limit);
        // Tapping the monthly-limit icon opens the limit dialog when usage access is held,
        // otherwise the guide dialog.
        img_monthlyset.setOnClickListener(new MonthlyLimitClickListener());
        // Sets the static Contas field to mobile each time this view is created.
        Contas.currentNetwork = "mobile";
        mContext = getContext();
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        // Add tabs
        tabLayout.addTab(tabLayout.newTab().setText(R.string.daily_rank));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.monthly_rank));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mobilePager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter gets the tab count, which is 2 here, and AppApplication.mobile, and uses this
        // fragment's child fragment manager, so the pages live and go with this section.
        final PagerAdapter adapter = new PagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount(), AppApplication.mobile);
        mobilePager.setAdapter(adapter);
        // Pager and tabs are linked both ways: swiping selects the matching tab here, and
        // TabSelectedListener moves the pager when a tab is tapped.
        mobilePager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabSelectedListener());

        tv_daily_usage = (TextView) view.findViewById(R.id.mf_dailyDataUsage);
        tv_monthly_usage = (TextView) view.findViewById(R.id.mf_monthlyDataUsage);

        // Without READ_PHONE_STATE only the permission request is made, so nothing is loaded on
        // this pass and both totals keep the layout's initial text.
        if (!hasPermissionToReadPhoneStats()) {
            requestPhoneStateStats();
        } else {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST);
            }
            // Reached only after the phone-state check passed, because getSubscriberId needs
            // READ_PHONE_STATE.
            subscriberId = tm.getSubscriberId();
            loadData();
        }

        return view;
    }

    // Check permission before getting data usage
    private boolean hasPermissionToReadNetworkHistory() {
        try {
            // Below API 23 this reports access as granted; loadData still skips its query there
            // because it also requires API 23.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            final AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), mContext.getPackageName());
            // Only MODE_ALLOWED counts as access; MODE_DEFAULT, MODE_IGNORED or any exception give
            // false.
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {

            e.printStackTrace();

            return false;

        }
    }

    // Go to Settings to grant permission
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestReadNetworkHistoryAccess() {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // If no activity handles this intent, the exception is logged and nothing opens.
            startActivity(intent);
        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    class MonthlyLimitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Access is re-checked on every tap, so a grant made in Settings takes effect without
            // rebuilding the fragment.
            if (hasPermissionToReadNetworkHistory()) {
                showMonthlyDialog(getActivity(), "", false);
            } else
                showGuideDialog(getActivity());

        }
    }

    // Ask for usage access and restart the app once it is granted
    private boolean givePermissionToReadNetworkHistory() {
        try {
            // Returns true at once below API 23 or when access is already allowed; otherwise it
            // opens Settings and returns false, a result the guide dialog's OK handler ignores.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            final AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), mContext.getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED)
                return true;
            // The watcher is registered before Settings opens so a grant made there is seen; it
            // fires on any change of this op for the package, hence the mode is read again inside.
            // A watcher from an earlier OK is removed first, so only one restart can follow.
            if (usageAccessWatcher != null) appOps.stopWatchingMode(usageAccessWatcher);
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getPackageName(),
                    usageAccessWatcher = new AppOpsManager.OnOpChangedListener() {
                        @TargetApi(android.os.Build.VERSION_CODES.M)
                        @Override
                        public void onOpChanged(String op, String packageName) {
                            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                                    mContext.getPackageName());
                            if (mode == AppOpsManager.MODE_ALLOWED) {
                                // Removes itself on the first allowed mode, so toggling access
                                // again later does not restart the app a second time.
                                appOps.stopWatchingMode(this);
                                try {
                                    Intent restart = new Intent(getActivity(), MainActivity.class);

                                    // Copies the current launch intent's extras so MainActivity
                                    // starts again with the same input.
                                    if (getActivity().getIntent().getExtras() != null) {
                                        restart.putExtras(getActivity().getIntent().getExtras());
                                    }
                                    restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                    // Failures here, such as getActivity returning null after the
                                    // fragment is detached, are logged and not rethrown.
                                    startActivity(restart);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            requestReadNetworkHistoryAccess();
            return false;
        } catch (Exception e) {

            e.printStackTrace();

            return false;

        }


    }

    @Override
    public void onDestroy() {
        if (usageAccessWatcher != null)
            ((AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(usageAccessWatcher);
        super.onDestroy();
    }

    // Load data usage details
    public void loadData() {
        try {
            if (hasPermissionToReadNetworkHistory()) {

                // Both totals come from NetworkStatsManager, which exists only from API 23, so
                // older devices show no figures.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Time Initialize
                    Calendar daily_calendar = Calendar.getInstance();
                    // Daily window starts at local midnight: at 14:35 on the 9th it begins at
                    // 00:00:00.000 on the 9th.
                    daily_calendar.set(Calendar.HOUR_OF_DAY, 0);
                    daily_calendar.set(Calendar.MINUTE, 0);
                    daily_calendar.set(Calendar.SECOND, 0);
                    daily_calendar.set(Calendar.MILLISECOND, 0);
                    // Midnight with only the day reset, so the monthly window starts at 00:00 on
                    // the 1st.
                    Calendar monthly_calendar = (Calendar) daily_calendar.clone();
                    monthly_calendar.set(Calendar.DAY_OF_MONTH, 1);

                    try {

                        NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
                        // querySummaryForDevice returns a single bucket summing all received and
                        // sent bytes on mobile for this subscriber within the range.
                        NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId,
                                daily_calendar.getTimeInMillis(), System.currentTimeMillis());
                        long rxBytes = bucket.getRxBytes();
                        long txBytes = bucket.getTxBytes();
                        // Example: 3,000,000 received plus 500,000 sent gives 3,500,000 bytes
                        // before formatting with AppApplication.bytesHoomanRedable.
                        long total_bytes = rxBytes + txBytes;
                        tv_daily_usage.setText(AppApplication.bytesHoomanRedable(total_bytes));
                        // The daily text is already set, so if the monthly query fails the daily
                        // figure stays shown and the monthly one is left unchanged.
                        bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId,
                                monthly_calendar.getTimeInMillis(), System.currentTimeMillis());
                        rxBytes = bucket.getRxBytes();
                        txBytes = bucket.getTxBytes();
                        total_bytes = rxBytes + txBytes;
                        tv_monthly_usage.setText(AppApplication.bytesHoomanRedable(total_bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            // Reached only by failures outside the inner query block; the user sees a toast
            // instead of a crash.
            showToast("Please grant the permission");
        }

    }

    private boolean hasPermissionToReadPhoneStats() {
        // Anything other than PERMISSION_DENIED counts as held; checkSelfPermission returns only
        // GRANTED or DENIED, so this matches a granted check.
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED;
    }

    private void requestPhoneStateStats() {
        // The request is asynchronous, so onCreateView returns without waiting for the user's
        // answer.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST);
    }


    public void showGuideDialog(Activity activity) {

        final Dialog dialog = new Dialog(activity);
        // Three guide images, shown in this order as pages of the dialog's pager.
        final Integer[] guideImages = {R.drawable.explaination1, R.drawable.explaination2, R.drawable.explaination3};
        ArrayList<Integer> guideImageArray = new ArrayList<Integer>();

        for (int i = 0; i < guideImages.length; i++)
            guideImageArray.add(guideImages[i]);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and outside taps are ignored; only the two buttons close
        // the dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.guide);
        ViewPager viewPager = (ViewPager) dialog.findViewById(R.id.viewpager);
        CircleIndicator indicator = (CircleIndicator) dialog.findViewById(R.id.indicator);
        viewPager.setAdapter(new SlidingImage_Adapter(activity, guideImageArray));

        // Bound after the adapter is set, so the indicator shows one dot per guide image.
        indicator.setViewPager(viewPager);

        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_guide_cancel);
        Button btn_ok = (Button) dialog.findViewById(R.id.btn_guide_ok);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the usage-access settings unless access is already allowed, then dismisses
                // the dialog whatever the result.
                givePermissionToReadNetworkHistory();
                dialog.dismiss();
            }

        });

        dialog.show();
    }


    class TabSelectedListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tab position is used directly as the page index: 0 is the tab labelled daily_rank, 1
            // the one labelled monthly_rank.
            mobilePager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }
}
