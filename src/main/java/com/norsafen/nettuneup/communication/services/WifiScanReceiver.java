/*
 * Handles a Wi-Fi scan-results broadcast by copying the text form of each ScanResult into an array
 * and publishing it as Contas.wifis for other code to read. It queries the WifiManager passed to
 * its constructor on every broadcast.
 */
package com.norsafen.nettuneup.communication.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.norsafen.nettuneup.communication.contas.Contas;

import java.util.List;

/**
 * Broadcast Receiver, which collects all available wifi networks on the device
 */
public class WifiScanReceiver extends BroadcastReceiver {

   WifiManager mainWifiObj;
   String[] wifis;

   public WifiScanReceiver(WifiManager mainWifiObj) {
      this.mainWifiObj = mainWifiObj;
   }

   @Override
   public void onReceive(Context c, Intent intent) {
      Log.d("onReceive: ", "onReceive");
      List<ScanResult> wifiScanList = mainWifiObj.getScanResults();
      // A fresh array is built on every broadcast, so an empty scan leaves Contas.wifis as an
      // empty array, not null.
      wifis = new String[wifiScanList.size()];
      for (int i = 0; i < wifiScanList.size(); i++) {
         wifis[i] = ((wifiScanList.get(i)).toString());
      }


      String[] connections = new String[wifiScanList.size()];
      int i = 0;
      for (String eachWifi : wifis) {
         // Keeps the text before the first comma and drops its first five characters.
         connections[i++] = eachWifi.split(",")[0].substring(5).trim();
         Log.d("eachWifi: ", eachWifi);

      }
      Contas.wifis = wifis;
   }
}
