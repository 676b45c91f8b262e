/*
 * RecyclerView adapter for a WiFi network list in which the row at position 0 is the current
 * connection and later rows are other networks. The constructor reads the already security-scanned
 * SSIDs from preferences once. Binding row 0 marks its model as configured when its SSID matches
 * one of them, and for every row that configured flag picks the icon variant. isDuplicate lets a
 * caller skip a network before add, which refreshes the whole list.
 */
package com.norsafen.nettuneup.communication.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.models.WifiModel;
import com.norsafen.nettuneup.preferences.PreferencesManager;

import java.util.ArrayList;

public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.MyViewHolder> {

    private Context mContext;
    private ArrayList<WifiModel> wifiModelList;
    /**
     * Read only in the constructor, so SSIDs scanned after the adapter is built are not seen until
     * a new adapter is made.
     */
    ArrayList<String> scannedWifiList;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView text_header_title, text_wifi_name ,text_wifi_security_testing,text_footer_title;
        public TextView  view_line;
        ImageView img_wifi_status, img_wifi_status_right;
        MyViewHolder(View view) {
            super(view);
            text_header_title = view.findViewById(R.id.text_header_title);
            text_wifi_name = view.findViewById(R.id.text_wifi_name);
            view_line = view.findViewById(R.id.view_line);
            text_footer_title = view.findViewById(R.id.text_footer_title);
            text_wifi_security_testing = view.findViewById(R.id.text_wifi_security_testing);
            img_wifi_status = view.findViewById(R.id.img_wifi_status);
            img_wifi_status_right = view.findViewById(R.id.img_wifi_status_right);

        }
    }


    public WifiListAdapter(Context mContext, ArrayList<WifiModel> wifiModelList) {
        this.mContext = mContext;
        this.wifiModelList = wifiModelList;
        scannedWifiList = PreferencesManager.getArrayList(AppApplication.scannedkey);
    }

    public void add(WifiModel wifi) {
       wifiModelList.add(wifi);
       notifyDataSetChanged();
    }
    /**
     * Matches on exact, case-sensitive SSID equality, unlike the normalised match used against
     * scannedWifiList.
     */
    public boolean isDuplicate(WifiModel wifi) {
        for (WifiModel listed : wifiModelList)
            if (listed.getSsid().equals(wifi.getSsid())) return true;
        return false;
    }
    public void RemoveAll(){
        wifiModelList.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WifiListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifi_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiListAdapter.MyViewHolder holder, int position) {
        WifiModel wifiModel = wifiModelList.get(position);
        if(AppApplication.IsNotNull(wifiModel) && AppApplication.IsNotNull(wifiModel.getSsid())) {
            holder.text_wifi_name.setText(wifiModel.getSsid());
            // Rows are recycled, so each branch below resets the visibility of the views it uses
            // or hides.
            holder.img_wifi_status_right.setVisibility(View.GONE);

            if(position==0){
                // Case-insensitive match against the localized wifi_off text. That placeholder row
                // shows only its name and the disconnected icon.
                if(wifiModel.getSsid().toLowerCase().equals(mContext.getString(R.string.wifi_off).toLowerCase())){
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_disconnect);
                    holder.img_wifi_status_right.setVisibility(View.GONE);
                    holder.text_wifi_security_testing.setVisibility(View.GONE);
                    holder.text_header_title.setVisibility(View.GONE);
                    holder.view_line.setVisibility(View.GONE);
                    holder.text_footer_title.setVisibility(View.GONE);
                }else{
                    holder.text_header_title.setText(R.string.connetedwifi);
                    holder.text_footer_title.setText(R.string.available_network);
                    holder.text_header_title.setVisibility(View.VISIBLE);
                    holder.text_footer_title.setVisibility(View.VISIBLE);
                    holder.view_line.setVisibility(View.GONE);
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_connect);
                    holder.img_wifi_status_right.setVisibility(View.GONE);

                    // A real connection, not the not-connected placeholder, is marked configured
                    // when its SSID matches a scanned one after lower-casing, trimming and
                    // removing double quotes, so HomeNet wrapped in quote marks matches homenet.
                    // The flag is set on the model itself, so it stays true for later binds.
                    if(AppApplication.IsNotNull(wifiModel.getSsid()) && !wifiModel.getSsid().equals(mContext.getString(R.string.wifi_not_connected))){
                        if(AppApplication.IsNotNull(scannedWifiList) ){
                            for (String s: scannedWifiList) {
                                if (wifiModel.getSsid().toLowerCase().trim().replaceAll("\"","").equals(s.toLowerCase().trim().replaceAll("\"","")))
                                    wifiModel.setConfigurationStatus(true);
                            }
                        }
                    }
                    // A configured connection shows the tested icon; otherwise the
                    // security-testing prompt is shown.
                    if(wifiModel.isConfigurationStatus()){
                        holder.img_wifi_status.setImageResource(R.drawable.wifi_security_tested);
                        holder.text_wifi_security_testing.setVisibility(View.GONE);
                    }
                    else {
                        holder.text_wifi_security_testing.setVisibility(View.VISIBLE);
                    }

                    // The not-connected placeholder never shows the testing prompt, overriding the
                    // branch above.
                    if (wifiModel.getSsid().equals(mContext.getString(R.string.wifi_not_connected))){
                        holder.img_wifi_status_right.setVisibility(View.GONE);
                        holder.text_wifi_security_testing.setVisibility(View.GONE);
                    }

                }
            }else if(position==1){
                holder.text_header_title.setVisibility(View.GONE);
                holder.text_footer_title.setVisibility(View.GONE);
                holder.text_wifi_security_testing.setVisibility(View.GONE);
                holder.view_line.setVisibility(View.GONE);
            }else{
                holder.text_header_title.setVisibility(View.GONE);
                holder.text_footer_title.setVisibility(View.GONE);
                holder.text_wifi_security_testing.setVisibility(View.GONE);
                holder.view_line.setVisibility(View.GONE);
            }
            // Row 0 keeps the icon chosen above and skips the signal-level icons.
            if(position==0){
                return;
            }

            // Level -50 and above uses the plain icons, below -50 down to -60 the _three icons,
            // below -60 down to -70 the _two icons, and anything lower the _one icons. Each has a
            // pwd_saved variant when the model is configured and a disconnect variant otherwise,
            // so -65 unconfigured shows wifi_disconnect_two. For these rows the flag is whatever
            // the model already carries, since only row 0 is checked against scannedWifiList.
            if (wifiModel.getLevel()>=-50){
                if (wifiModel.isConfigurationStatus()){
                    holder.img_wifi_status.setImageResource (R.drawable.wifi_pwd_saved);
                }else {
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_disconnect);
                }
            }
            else if(wifiModel.getLevel() < -50 && wifiModel.getLevel() >= -60){
                 if (wifiModel.isConfigurationStatus()){
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_pwd_saved_three);
                }else {
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_disconnect_three);
                }

            }
            else if(wifiModel.getLevel() < -60 && wifiModel.getLevel() >= -70){
                 if (wifiModel.isConfigurationStatus()){
                    holder.img_wifi_status.setImageResource (R.drawable.wifi_pwd_saved_two);
                }else {
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_disconnect_two);
                }

            }else{
                 if (wifiModel.isConfigurationStatus()){
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_pwd_saved_one);
                }else {
                    holder.img_wifi_status.setImageResource(R.drawable.wifi_disconnect_one);
                }

            }
        }
    }
    @Override
    public int getItemCount() {
        return  wifiModelList.size();
    }
}
