/*
 * Plays a fixed five-row security check for the Wi-Fi name passed in the intent; each row's state
 * changes only on a timer, and nothing here inspects the network. postDealy chains the stages
 * through one Handler, with a counter choosing which stage to post and after what delay. Each
 * stage updates the rows and then calls postDealy again. The last stage appends the network name
 * to a saved list and moves on to the completion screen, and leaving early cancels whatever is
 * still queued.
 */
package com.norsafen.nettuneup.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.adapter.CheckSecurityAdapter;
import com.norsafen.nettuneup.communication.models.WifiSecurityScanData;
import com.norsafen.nettuneup.preferences.PreferencesManager;
import com.norsafen.nettuneup.utils.Adds;

import java.util.ArrayList;
import java.util.List;

public class ScanWifiSecurityActivity extends BaseActivity {

    ImageView ivBack;
    RecyclerView rv_chk_wifi_sec;
    /**
     * Row captions, in the order the rows appear and are advanced.
     */
    List<String> scan_text;
    /**
     * The three state codes 0, 1 and 2 that a row can carry; CheckSecurityAdapter decides how each
     * is drawn.
     */
    List<Integer> imageshown;
    CheckSecurityAdapter checkSecurityAdapter;
    List<WifiSecurityScanData> wifiSecurityScanDataList;
    Adds adds;

    /**
     * Index of the next stage postDealy will post; it grows by one on every call.
     */
    int count=0;

    /**
     * Runs every stage, so that leaving the screen can drop the ones still pending.
     */
    Handler handler=new Handler();

    /**
     * Stays null when the intent has no WIFINAME extra; Sixth checks it before saving.
     */
    String WIFINAME="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check);

        ivBack=findViewById(R.id.acheck_Back);
        rv_chk_wifi_sec=findViewById(R.id.rv_chk_wifi_sec);
        rv_chk_wifi_sec.setLayoutManager(new LinearLayoutManager(this));
        rv_chk_wifi_sec.setItemAnimator(new DefaultItemAnimator());

        WIFINAME=getIntent().getStringExtra("WIFINAME");

        scan_text=new ArrayList<>();
        scan_text.add("Analyzing network status");
        scan_text.add("Checking ROUTER hijacking");
        scan_text.add("Checking DNS hijacking");
        scan_text.add("Checking ARP cheating");
        scan_text.add("Checking SSL hijacking");

        imageshown = new ArrayList<>();
        imageshown.add(0);
        imageshown.add(1);
        imageshown.add(2);

        // At the start row 0 has state 0 and every other row has state 2. Each stage moves the
        // state 0 marker one row down and sets the row it leaves to 1, until Fifth sets the last
        // row to 1.
        wifiSecurityScanDataList=new ArrayList<>();
        wifiSecurityScanDataList.add(new WifiSecurityScanData(scan_text.get(0),imageshown.get(0)));
        wifiSecurityScanDataList.add(new WifiSecurityScanData(scan_text.get(1),imageshown.get(2)));
        wifiSecurityScanDataList.add(new WifiSecurityScanData(scan_text.get(2),imageshown.get(2)));
        wifiSecurityScanDataList.add(new WifiSecurityScanData(scan_text.get(3),imageshown.get(2)));
        wifiSecurityScanDataList.add(new WifiSecurityScanData(scan_text.get(4),imageshown.get(2)));

        adds=new Adds(this);

        checkSecurityAdapter=new CheckSecurityAdapter(wifiSecurityScanDataList,this);

        rv_chk_wifi_sec.setAdapter(checkSecurityAdapter);

        ivBack.setOnClickListener(new BackClickListener());


        // Called once here to start the chain; every later call comes from the stage that just
        // ran, so an extra call would post a stage early and shift the order.
        postDealy();

    }


    public void postDealy()
    {
        // count picks the stage and its delay: 2000, 6000, 6000, 3000, 6000 and 1000 ms for stages
        // 0 to 5, about 24 seconds in all. From count 6 on nothing is posted, and Sixth does not
        // call back, which ends the chain.
        if (count==0)
        handler.postDelayed(new First(),2000);
        else if (count==1)
            handler.postDelayed(new Second(),6000);
        else if (count==2)
            handler.postDelayed(new Third(),6000);
        else if (count==3)
            handler.postDelayed(new Fourth(),3000);
        else if (count==4)
            handler.postDelayed(new Fifth(),6000);
        else if (count==5)
            handler.postDelayed(new Sixth(),1000);


        count=count+1;

    }


    /**
     * Stages run on the main thread, because the handler was built there while the activity was
     * constructed, so they can update the adapter directly.
     */
    class First implements Runnable
    {
        @Override
        public void run() {
            wifiSecurityScanDataList.set(0,new WifiSecurityScanData(scan_text.get(0),imageshown.get(1)));
            wifiSecurityScanDataList.set(1,new WifiSecurityScanData(scan_text.get(1),imageshown.get(0)));

            checkSecurityAdapter.notifyDataSetChanged();
            postDealy();
        }
    }

    class Second implements Runnable
    {
        @Override
        public void run() {
            wifiSecurityScanDataList.set(1,new WifiSecurityScanData(scan_text.get(1),imageshown.get(1)));
            wifiSecurityScanDataList.set(2,new WifiSecurityScanData(scan_text.get(2),imageshown.get(0)));

            checkSecurityAdapter.notifyDataSetChanged();
            postDealy();
        }
    }

    class Third implements Runnable
    {
        @Override
        public void run() {
            wifiSecurityScanDataList.set(2,new WifiSecurityScanData(scan_text.get(2),imageshown.get(1)));
            wifiSecurityScanDataList.set(3,new WifiSecurityScanData(scan_text.get(3),imageshown.get(0)));

            checkSecurityAdapter.notifyDataSetChanged();
            postDealy();
        }
    }

    class Fourth implements Runnable
    {
        @Override
        public void run() {
            wifiSecurityScanDataList.set(2,new WifiSecurityScanData(scan_text.get(2),imageshown.get(1)));
            wifiSecurityScanDataList.set(3,new WifiSecurityScanData(scan_text.get(3),imageshown.get(1)));
            // The last row now takes the state 0 marker.
            wifiSecurityScanDataList.set(4,new WifiSecurityScanData(scan_text.get(4),imageshown.get(0)));

            checkSecurityAdapter.notifyDataSetChanged();
            postDealy();
        }
    }

    class Fifth implements Runnable
    {
        @Override
        public void run() {
            wifiSecurityScanDataList.set(2,new WifiSecurityScanData(scan_text.get(2),imageshown.get(1)));
            wifiSecurityScanDataList.set(3,new WifiSecurityScanData(scan_text.get(3),imageshown.get(1)));
            wifiSecurityScanDataList.set(4,new WifiSecurityScanData(scan_text.get(4),imageshown.get(1)));

            checkSecurityAdapter.notifyDataSetChanged();
            postDealy();
            // This stage already runs on the main thread, so runOnUiThread runs the ad call right
            // away, after Sixth has been queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adds.showAdd(2000);
                }
            });

        }
    }

    class Sixth implements Runnable
    {
        @Override
        public void run() {

            // With a name, it is appended to the list saved under scannedkey, even if already
            // present; when no list is saved yet, a new one is started with just this name.
            if(AppApplication.IsNotNull(WIFINAME)){
                ArrayList<String> arrayList = PreferencesManager.getArrayList(AppApplication.scannedkey);
            if (AppApplication.IsNotNull(arrayList))
            {
                arrayList.add(WIFINAME);
                PreferencesManager.saveArrayList(arrayList,AppApplication.scannedkey);
            }
            else {
                arrayList=new ArrayList<>();
                arrayList.add(WIFINAME);
            }

            PreferencesManager.saveArrayList(arrayList,AppApplication.scannedkey);

            }
            // The completion screen opens whether or not a name was saved.
            startActivity(new Intent(ScanWifiSecurityActivity.this,ScannCompeleteActivity.class));
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // A screen left early neither saves the network nor opens the completion screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Closes only this screen; onDestroy then drops the stages still queued.
     */
    class BackClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Same exit dialog as the boost screen: Yes finishes every activity in the task and ends
        // the process, and No only closes the dialog.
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
}
