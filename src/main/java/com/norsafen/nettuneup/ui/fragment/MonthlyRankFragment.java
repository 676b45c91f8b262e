/*
 * Builds a list of launchable, internet-using apps ranked by the traffic each used since the 1st
 * of the month, on mobile or Wi-Fi depending on the TYPE argument. LoadData shows a grant button
 * when usage access is missing. Otherwise it installs a fresh adapter, shows the progress bar and
 * starts the getMonthlyDataUsages task. The task collects app UIDs from the package manager, sums
 * per-UID bytes from NetworkStatsManager on API 23 and later or from TrafficStats before that,
 * drops apps with zero usage and sorts the rest largest first. onPostExecute then fills the
 * adapter or shows an empty-month message. The grant button opens a guide dialog that leads to the
 * usage-access settings and restarts MainActivity once access is granted.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.adapter.DataUsageAdapter;
import com.norsafen.nettuneup.communication.adapter.SlidingImage_Adapter;
import com.norsafen.nettuneup.communication.models.DataUsage;
import com.norsafen.nettuneup.ui.activity.MainActivity;
import com.norsafen.nettuneup.utils.Constants;
import com.norsafen.nettuneup.utils.PackageManagerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class MonthlyRankFragment extends Fragment {


    /**
     * Read from the argument under AppApplication.monthly; a value equal to
     * AppApplication.monthly_mobile selects mobile traffic, and any other value selects Wi-Fi.
     */
    public String TYPE = "";
    /**
     * The argument key that TYPE is read from, and the TYPE value that selects mobile traffic.
     */
    String typeKey = AppApplication.monthly, mobileType = AppApplication.monthly_mobile;
    /**
     * The task builds its own result list and does not write this one; it is handed to each new
     * DataUsageAdapter and sized in setUserVisibleHint.
     */
    List<DataUsage> dataUsageList;


    DataUsageAdapter adapter;
    RecyclerView rcl_dailyrank;
    /**
     * Passed to querySummary; set to null, which stands for every mobile subscriber, when reading
     * it throws, for example without READ_PHONE_STATE.
     */
    String subscriberId = "";
    TextView txt_DataUsage;
    ProgressBar progressBar;
    Context context;
    Button btn_Grant;
    /**
     * The usage-access watcher registered by the guide's OK, if any; replaced on the next OK and
     * released when the fragment is destroyed.
     */
    private AppOpsManager.OnOpChangedListener usageAccessWatcher;


    private static final int READ_PHONE_STATE_REQUEST = 37;

    /**
     * Empty-state messages, picked by TYPE when no app used traffic in the month.
     */
    String mobiledata = "You have not used mobile data this month",
            wifidata = "You have not used wifi data this month";


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dailyrank, container, false);

        rcl_dailyrank = (RecyclerView) view.findViewById(R.id.rcl_dailyrank);
        txt_DataUsage = (TextView) view.findViewById(R.id.daily_data_text);
        progressBar = (ProgressBar) view.findViewById(R.id.daily_progressBar);
        btn_Grant = (Button) view.findViewById(R.id.daily_grant);

        context = getActivity();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The request is asynchronous, so getSubscriberId below still runs now and may fall back
        // to null.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST);
        }
        try {
            subscriberId = tm.getSubscriberId();
        } catch (Exception e) {
            subscriberId = null;
            e.getMessage();
        }

        // getArguments must be non-null here, or this line throws before any loading starts.
        TYPE = getArguments().getString(typeKey);


        dataUsageList = new ArrayList<>();

        rcl_dailyrank.setLayoutManager(new LinearLayoutManager(getContext()));
        rcl_dailyrank.setItemAnimator(new DefaultItemAnimator());
        // LoadData also runs in onStart and onResume, so one creation can start the background
        // task up to three times; each call builds a new adapter, and each finishing task refills
        // the adapter current at that moment.
        LoadData();

        btn_Grant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button is visible only while usage access is missing, because LoadData hides
                // it otherwise.
                showGuideDialog(getActivity());
            }
        });
        return view;

    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading again on start lets the list reflect access granted while the fragment was
        // stopped.
        LoadData();


    }


    @Override
    public void onResume() {
        super.onResume();
        LoadData();

    }

    @Override
    public void onDestroy() {
        if (usageAccessWatcher != null)
            ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(usageAccessWatcher);
        super.onDestroy();
    }

    public void LoadData() {
        if (!hasPermissionToReadNetworkHistory()) {
            btn_Grant.setVisibility(View.VISIBLE);

        } else {
            btn_Grant.setVisibility(View.GONE);
            // A new adapter over dataUsageList is set before the task starts; onPostExecute clears
            // and fills whichever adapter is current when it runs.
            adapter = new DataUsageAdapter(dataUsageList, getActivity());
            rcl_dailyrank.setAdapter(adapter);
            progressBar.setVisibility(View.VISIBLE);
            // The bar stays visible while the task runs; onPostExecute hides it.
            progressBar.setIndeterminate(false);
            new getMonthlyDataUsages().execute();

        }

    }


    /**
     * Rebinds a fresh adapter over dataUsageList without querying the stats again.
     */
    public void updatePackageData() {
        adapter = new DataUsageAdapter(dataUsageList, getActivity());
        rcl_dailyrank.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Acts only once a load has created the adapter and Constants.packageList is non-null; on
        // becoming visible it rebinds the list or shows the empty message, based on dataUsageList.
        if (visible && adapter != null && Constants.packageList != null) {

            if (dataUsageList.size() > 0) {
                txt_DataUsage.setVisibility(View.GONE);
                adapter = new DataUsageAdapter(dataUsageList, getActivity());
                rcl_dailyrank.setAdapter(adapter);
            } else {
                if (TYPE.equals(mobileType))
                    txt_DataUsage.setText(mobiledata);
                else
                    txt_DataUsage.setText(wifidata);

                txt_DataUsage.setVisibility(View.VISIBLE);


            }


        }
    }

    /**
     * 00:00 today.
     */
    static Calendar midnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }

    /**
     * Start of the ranking's range.
     */
    protected Calendar rangeStart() {
        Calendar monthly_calendar = midnight();
        // 00:00 on the 1st: at 09:10 on the 20th it runs from 00:00 on the 1st to now.
        monthly_calendar.set(Calendar.DAY_OF_MONTH, 1);
        return monthly_calendar;
    }

    // Check permission before getting data usage
    private boolean hasPermissionToReadNetworkHistory() {
        // Returns true without checking below API 23; only API 23 and later consult the app op.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts as access; MODE_DEFAULT or MODE_IGNORED give false.
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
        return true;

    }

    // Go to Settings to grant permission
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestReadNetworkHistoryAccess() {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));

    }

    // Ask for usage access and restart the app once it is granted
    private boolean givePermissionToReadNetworkHistory() {

        // Usage access is only checked from Android 6.0 on
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED)
            return true;
        // Registered before Settings opens; it fires on any change of this op for the package, so
        // the mode is read again, and on the first MODE_ALLOWED the watcher removes itself and
        // restarts MainActivity with the current extras. A watcher from an earlier OK is removed
        // first, so only one restart can follow.
        if (usageAccessWatcher != null) appOps.stopWatchingMode(usageAccessWatcher);
        appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName(),


                usageAccessWatcher = new AppOpsManager.OnOpChangedListener() {

                    @TargetApi(android.os.Build.VERSION_CODES.M)
                    @Override
                    public void onOpChanged(String op, String packageName) {
                        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                                context.getPackageName());
                        if (mode == AppOpsManager.MODE_ALLOWED) {
                            appOps.stopWatchingMode(this);
                            Intent restart = new Intent(getActivity(), MainActivity.class);
                            if (getActivity().getIntent().getExtras() != null) {
                                restart.putExtras(getActivity().getIntent().getExtras());
                            }
                            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(restart);


                        }
                    }
                });
        requestReadNetworkHistoryAccess();

        // The guide dialog's OK handler ignores this false; the list refreshes through onResume
        // after the user returns from Settings.
        return false;


    }

    // Get Data usage details
    public class getMonthlyDataUsages extends AsyncTask<String, String, List<DataUsage>> {

        @Override
        protected List<DataUsage> doInBackground(String... strings) {

            // Receives only apps with nonzero usage and is what the task returns: sorted on
            // success, partly filled or empty if something throws.
            List<DataUsage> rankedList = new ArrayList<DataUsage>();
            try {
                PackageManager pm = context.getPackageManager();

                Calendar monthly_calendar = rangeStart();

                // Every installed app is scanned; apps without a granted INTERNET permission are
                // skipped, and of the rest only those with a launch intent are kept.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                List<DataUsage> packageNames = new ArrayList<DataUsage>(packages.size());
                for (ApplicationInfo packageInfo : packages) {

                    if (pm.checkPermission(Manifest.permission.INTERNET, packageInfo.packageName) == PackageManager.PERMISSION_DENIED) {
                        continue;
                    }

                    if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {

                        DataUsage dataUsage = new DataUsage();
                        dataUsage.setPackageName(packageInfo.packageName);
                        // Usage buckets are matched on this UID later, so apps that share a UID
                        // receive the same bytes.
                        dataUsage.setUid(PackageManagerHelper.getPackageUid(context, packageInfo.packageName));
                        packageNames.add(dataUsage);
                        // The entry is already in the list; an app with a null label is kept with
                        // no name set.
                        CharSequence title = pm.getApplicationLabel(packageInfo); // app name

                        if (title != null)
                            dataUsage.setName(title.toString());


                    }


                }
                Constants.packageList = packageNames;


                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    try {

                        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
                        NetworkStats networkStats;

                        // Mobile and Wi-Fi queries use the same range and subscriber ID; only the
                        // network type differs.
                        if (TYPE.equals(mobileType))
                            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId,
                                    monthly_calendar.getTimeInMillis(),
                                    System.currentTimeMillis());

                        else
                            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, subscriberId,
                                    monthly_calendar.getTimeInMillis(), System.currentTimeMillis());

                        // One Bucket instance is reused; each getNextBucket call overwrites it.
                        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                        while (networkStats.hasNextBucket()) {
                            networkStats.getNextBucket(bucket);

                            // A UID can yield several buckets, so bytes are accumulated: buckets
                            // of 2,000 and 500 bytes for the same UID give 2,500.
                            long usage = bucket.getRxBytes() + bucket.getTxBytes();
                            // Zero-byte buckets are skipped, and every entry whose UID matches is
                            // credited with the full amount.
                            if (usage > 0 && packageNames.size() > 0)
                            for (int i = 0; i < packageNames.size(); i++) {
                                if (packageNames.get(i).getUid() == bucket.getUid()) {
                                    packageNames.get(i).setUsage(packageNames.get(i).getUsage() + usage);
                                }
                            }
                        }

                        // Closed only after the loop completes; an exception before that goes
                        // straight to the catch below.
                        networkStats.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Apps that got no bytes are left out, so the list holds only apps that used
                    // traffic in the range.
                    if (packageNames.size() > 0) {
                        try {

                            for (DataUsage dataUsage : packageNames) {

                                if (dataUsage.getUsage() == 0)
                                    continue;


                                rankedList.add(dataUsage);
                            }


                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                } else {
                    // for phone that have Android lower than marshmallow
                    try {

                        if (packageNames.size() > 0) {


                            for (int i = 0; i < packageNames.size(); i++) {


                                // TrafficStats counts bytes since boot for the UID on all
                                // networks, so on this path neither TYPE nor the month start
                                // affects the figures.
                                long RX = TrafficStats.getUidRxBytes(packageNames.get(i).getUid());
                                long TX = TrafficStats.getUidTxBytes(packageNames.get(i).getUid());


                                // A UID is skipped only when both counts are UNSUPPORTED.
                                if (RX != TrafficStats.UNSUPPORTED || TX != TrafficStats.UNSUPPORTED) {
                                    long usage = RX + TX;
                                    // Example: 4,000 received and 1,000 sent add 5,000 to the
                                    // entry.
                                    if (usage > 0) {
                                        packageNames.get(i).setUsage(usage + packageNames.get(i).getUsage());

                                    }
                                }
                            }
                            try {

                                for (DataUsage dataUsage : packageNames) {

                                    if (dataUsage.getUsage() == 0)
                                        continue;


                                    rankedList.add(dataUsage);
                                }


                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                        }
                    } catch (Exception e) {
                        // This runs on the task's worker thread, so the toast goes to the UI thread.
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "your Mobile not support anykind of data usage manager", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }


                // Sorts largest first by comparing p2 against p1: usages 5, 20 and 10 come out as
                // 20, 10 and 5.
                Collections.sort(rankedList, new Comparator<DataUsage>() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public int compare(DataUsage p1, DataUsage p2) {

                        long a = p2.getUsage();
                        long b = p1.getUsage();
                        // Compares the longs directly instead of subtracting, so very large byte
                        // counts cannot overflow the int result.
                        return a < b ? -1 : a == b ? 0 : 1;
                    }
                });

            } catch (Exception e) {


                e.printStackTrace();

            }

            return rankedList;

        }

        @Override
        protected void onPostExecute(List<DataUsage> dataUsageList) {
            super.onPostExecute(dataUsageList);
            progressBar.setVisibility(View.GONE);

            try {
                if (dataUsageList.size() > 0) {
                    txt_DataUsage.setVisibility(View.GONE);
                    // Clears the adapter and refills it item by item in the sorted order.
                    adapter.RemoveAll();

                    for (DataUsage dataUsage : dataUsageList) {

                        adapter.Add(dataUsage);
                    }

                } else {
                    // Empty result: the message is chosen by TYPE, the same way setUserVisibleHint
                    // does it.
                    if (TYPE.equals(mobileType))
                        txt_DataUsage.setText(mobiledata);
                    else
                        txt_DataUsage.setText(wifidata);

                    txt_DataUsage.setVisibility(View.VISIBLE);


                }
            } catch (Exception e) {
                // Errors while updating the views are logged, and the list keeps whatever it
                // already showed.
                e.printStackTrace();
            }


        }
    }

    // Guide dialog explaining how to grant usage access
    public void showGuideDialog(Activity activity) {

        final Dialog dialog = new Dialog(activity);
        // The same three guide pages as the guide dialog behind the monthly-limit icon.
        final Integer[] guideImages = {R.drawable.explaination1, R.drawable.explaination2, R.drawable.explaination3};
        ArrayList<Integer> guideImageArray = new ArrayList<Integer>();

        for (int i = 0; i < guideImages.length; i++)
            guideImageArray.add(guideImages[i]);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps are ignored; only the two buttons close the dialog.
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
                // Starts the settings flow unless access is already allowed, then closes the
                // dialog either way.
                givePermissionToReadNetworkHistory();
                dialog.dismiss();
            }

        });

        dialog.show();
    }
}
