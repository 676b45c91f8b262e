/*
 * Shows a boost screen with a random percentage from 0 to 29, a random sample of installed apps
 * with their labels and icons, and a RAMBooster that starts scanning as soon as the screen opens.
 * An AsyncTask reads the installed apps off the main thread. Back on the main thread, it copies
 * its picks into the list the RecyclerView adapter shows. The boost button asks the booster to
 * clean, then hands over to AnalysisActivity and closes this screen. The on-screen back button
 * only closes the screen, while the system back key offers to end the whole app.
 */
package com.norsafen.nettuneup.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.adapter.NetworkBossterAdapter;
import com.norsafen.nettuneup.communication.contas.Contas;
import com.norsafen.nettuneup.communication.models.DataUsageModel;
import com.norsafen.nettuneup.utils.Adds;
import com.gardatix.speed.booster.RAMBooster;
import com.gardatix.speed.booster.interfaces.CleanListener;
import com.gardatix.speed.booster.interfaces.ScanListener;
import com.gardatix.speed.booster.utils.ProcessInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class NetworkBoostActivity extends AppCompatActivity {
    RecyclerView rcl_boost;
    TextView text_percentage_boost, text_app_count;
    Button btn_boost_newtwork, btn_back_network_booster;
    private RAMBooster booster;
    private  String TAG="Booster.Test";
    /**
     * Used only once, to draw rand_applist while the activity is being constructed.
     */
    Random appCountRandom=new Random();
    ArrayList<DataUsageModel> dataUsageModelArrayList = new ArrayList<>();
    /**
     * This is a value from 0 to 29. The background task picks apps until it holds rand_applist + 1
     * entries, and the count label shows the same number plus one.
     */
    int rand_applist = appCountRandom.nextInt(30);
    ProgressBar progressBar;
    NetworkBossterAdapter adapter;
    Adds adds;
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_boost);

        rcl_boost = findViewById(R.id.recylerView_boost_nework);
        text_percentage_boost = findViewById(R.id.text_percentage_boost);
        text_app_count = findViewById(R.id.text_app_count);
        btn_boost_newtwork = findViewById(R.id.btn_boost_newtwork);
        btn_back_network_booster = findViewById(R.id.btn_back_network_booster);
        progressBar = findViewById(R.id.network_progressBar);

        // A second random value from 0 to 29, unrelated to rand_applist; it is written to the
        // shared Contas.BOOST_Percentage field and shown with a percent sign, so 17 gives "17%".
        Random rand = new Random();
        int k = rand.nextInt(30);

        // The bar stays visible until onPostExecute hides it once the app list is ready.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);

        adds = new Adds(this);

        Contas.BOOST_Percentage = k;
        text_percentage_boost.setText(k + "%");

        // The task picks the apps in the background. onPostExecute puts them in
        // dataUsageModelArrayList, which the adapter below wraps, and refreshes the adapter.
        new AsyncTaskRunner().execute();

        // Building the adapter after starting the task still works: onPostExecute runs on the main
        // thread, so it cannot run before onCreate has returned and the adapter exists.
        adapter = new NetworkBossterAdapter(dataUsageModelArrayList);

        rcl_boost.setLayoutManager(new LinearLayoutManager(this));
        rcl_boost.setItemAnimator(new DefaultItemAnimator());
        rcl_boost.setAdapter(adapter);

        booster = new RAMBooster(this);

        booster.setDebug(true);
        booster.setScanListener(new ScanListenerImpl());
        booster.setCleanListener(new CleanListenerImpl());
        // The scan starts at once and its listener only logs the result; cleaning waits for the
        // boost button.
        booster.startScan(true);

        btn_back_network_booster.setOnClickListener(new BackClickListener());
        btn_boost_newtwork.setOnClickListener(new BoostClickListener());
    }

    //     This function converts bytes (or bits when b is false) into the fitting unit (B, KB, MB or GB)
    public static String bytesHoomanRedable(long bytes, boolean b) {
        // Units step by powers of 1024 and integer division truncates, so 1536 gives "1 KB" and
        // 1048575 gives "1023 KB".
        if(b){
            if (bytes < 1024L) {
                return String.valueOf(bytes) + " B";
            }

            else if (bytes >= 1024L && bytes < 1048576L) {
                return String.valueOf(bytes /  1024L) + " KB";
            }

            else if (bytes >= 1048576L && bytes < 1073741824L) {
                return String.valueOf(bytes /  1048576L) + " MB";
            }
            else if (bytes < 1073741824L) {
                return "???";
            }
            else
            {
                return String.valueOf(bytes /  1073741824L) + " GB";
            }
        }
        else
        {
            // The value is multiplied by 8 before the same 1024 steps, so 200 becomes 1600 bit and
            // is shown as "1 Kbit".
            bytes=bytes*8;
            if (bytes < 1024L) {
                return String.valueOf(bytes) + " bit";
            }

            else if (bytes >= 1024L && bytes < 1048576L) {
                return String.valueOf(bytes /  1024L) + " Kbit";
            }

            else if (bytes >= 1048576L && bytes < 1073741824L) {
                return String.valueOf(bytes /  1048576L) + " Mbit";
            }
            else if (bytes < 1073741824L) {
                return "???";
            }
            else
            {
                return String.valueOf(bytes /  1073741824L) + " Gbit";
            }
        }

    }


    @Override
    public void onBackPressed() {
        // The dialog cannot be dismissed by tapping outside it; Yes finishes every activity in
        // this task and then ends the process, and No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Do you want to Exit?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAffinity();
                System.exit(0);

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only logs: the process names found by the scan go to the debug log, and nothing else here
     * reads them.
     */
    class ScanListenerImpl implements ScanListener {
        @Override
        public void onStarted() {
            Log.d(TAG, "Scan started");
        }

        @Override
        public void onFinished(long availableRam, long totalRam, List<ProcessInfo> processes) {
            Log.d(TAG, String.format(Locale.US, "Scan finished, available RAM: %dMB, total RAM: %dMB", availableRam, totalRam));
            List<String> strings = new ArrayList<>();
            for (ProcessInfo info : processes) {
                strings.add(info.getProcessName());
            }
            Log.d(TAG, String.format(Locale.US, "Going to clean founded processes: %s", Arrays.toString(strings.toArray())));

        }
    }

    /**
     * Logs the clean run and, when it ends, clears the booster field.
     */
    class CleanListenerImpl implements CleanListener{
        @Override
        public void onStarted() {
            Log.d(TAG,"Clean started");
        }

        @Override
        public void onFinished(long availableRam, long totalRam) {
            Log.d(TAG,String.format(Locale.US,"Clean finished, available RAM: %dMB, total RAM: %dMB",availableRam,totalRam));
            booster = null;
        }
    }

    /**
     * Closes only this screen, unlike the system back key, which asks before ending the app.
     */
    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Lists the installed apps on a worker thread and picks a random handful; onPostExecute then
     * publishes the picks on the main thread.
     */
    @SuppressLint({"DefaultLocale", "StaticFieldLeak"})
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {
        /**
         * The apps picked in the background; only the UI thread changes the adapter's list.
         */
        ArrayList<DataUsageModel> selection = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            // Each installed app is looked up again by package name, and the returned info
            // supplies the label and icon for one model.
            ArrayList<DataUsageModel> dataUsageModelArrayList_temp = new ArrayList<>();
            PackageManager packageManager = getPackageManager();
            for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
                ApplicationInfo ai = null;
                try {
                    ai = packageManager.getApplicationInfo(applicationInfo.packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String appname = (String) packageManager.getApplicationLabel(ai);
                Drawable appIcon = packageManager.getApplicationIcon(ai);
                DataUsageModel dataUsageModel = new DataUsageModel();
                dataUsageModel.setAppicon(appIcon);
                dataUsageModel.setAppname(appname);
                dataUsageModelArrayList_temp.add(dataUsageModel);
            }


            // With more than 4 apps a random sample is taken; with 4 or fewer, all of them are
            // shown unchanged.
            if (dataUsageModelArrayList_temp.size() > 4) {

                // The loop runs once per app and adds one random pick per pass while the selection
                // holds at most rand_applist entries, so it ends with min(app count, rand_applist
                // + 1) entries. Picks are drawn with replacement, so one app can appear more than
                // once. Example: 50 apps and rand_applist 9 give 10 entries; 8 apps and
                // rand_applist 20 give only 8.
                for (int i = 0; i < dataUsageModelArrayList_temp.size(); i++) {
                    if (selection.size() <= rand_applist) {
                        selection.add(dataUsageModelArrayList_temp.get(new Random().nextInt(dataUsageModelArrayList_temp.size())));
                    }
                }
            } else {
                selection.addAll(dataUsageModelArrayList_temp);
            }
            // The ad call is posted to the main thread because doInBackground runs on a worker
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adds.showAdd(1000);
                }
            });
            // The result carries nothing; onPostExecute reads selection instead.
            return "";
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // The list is cleared and refilled in place rather than replaced, so the list object
            // handed to the adapter in onCreate is the one that changes before
            // notifyDataSetChanged.
            dataUsageModelArrayList.clear();
            dataUsageModelArrayList.addAll(selection);
            // The count is the number of apps the list shows.
            text_app_count.setText(dataUsageModelArrayList.size() + " App");
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Starts cleaning, then opens AnalysisActivity with the label "Boosting" and the boosting flag
     * set, and closes this screen.
     */
    class BoostClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            booster.startClean();
            Intent intent = new Intent(NetworkBoostActivity.this, AnalysisActivity.class);
            intent.putExtra(Contas.TAG_ANALYSIS, "Boosting");
            intent.putExtra(Contas.TAG_IS_BOOSTING, true);
            startActivity(intent);
            finish();
        }
    }

}
