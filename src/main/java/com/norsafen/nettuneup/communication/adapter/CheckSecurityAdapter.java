/*
 * RecyclerView adapter that shows a list of WiFi security check steps, each row pairing a step
 * name with an icon that marks it as done or still pending. The adapter keeps the caller's list
 * rather than a copy. Add appends a step and refreshes every row.
 */
package com.norsafen.nettuneup.communication.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.models.WifiSecurityScanData;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class CheckSecurityAdapter extends RecyclerView.Adapter<CheckSecurityAdapter.CheckSecurityAdapterHolder> {
    private List<WifiSecurityScanData> dataList;
    Context context;

    public CheckSecurityAdapter(List<WifiSecurityScanData> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }

    public void Add(WifiSecurityScanData data) {
        dataList.add(data);
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list but sends no change notification. Rows stay on screen until a later
     * notify call, such as the one in Add.
     */
    public void RemoveAll(){
        dataList.clear();
    }

    @NonNull
    @Override
    public CheckSecurityAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wifisecurity_check, parent, false);

        return new CheckSecurityAdapterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CheckSecurityAdapterHolder holder, int position) {
        WifiSecurityScanData data = dataList.get(position);
        try {
            // Imagedata 1 shows the check mark and 0 shows the refresh icon. Any other value
            // leaves whatever icon the recycled holder last had.
            if (data.getImagedata() == 1)
                holder.iv_icon.setImageResource(R.drawable.check_right);
            else if (data.getImagedata() == 0)
                holder.iv_icon.setImageResource(R.drawable.ic_refresh);
        }catch (Exception e){
            e.printStackTrace();
        }
        holder.tv_data.setText(data.getName());

    }


    @Override
    public int getItemCount() {

        return dataList.size();
    }


    public class CheckSecurityAdapterHolder extends RecyclerView.ViewHolder {
        public TextView tv_data;
        public GifImageView iv_icon;

        CheckSecurityAdapterHolder(View view) {
            super(view);
            tv_data = (TextView) view.findViewById(R.id.txt_chk_one);

            // GifImageView extends ImageView and can also display GIF drawables.
            iv_icon =  view.findViewById(R.id.iv_chk_first);

        }


    }
}
