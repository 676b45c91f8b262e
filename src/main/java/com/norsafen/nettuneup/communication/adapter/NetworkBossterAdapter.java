/*
 * RecyclerView adapter that shows app usage rows from DataUsageModel items whose icon, name and
 * usage text are already prepared, so binding only copies them into the row views. The list is
 * held by reference, and the adapter has no methods that change it; any change must come through
 * the list the caller passed in, followed by a notify call on the adapter.
 */
package com.norsafen.nettuneup.communication.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.models.DataUsageModel;

import java.util.ArrayList;

public class NetworkBossterAdapter extends RecyclerView.Adapter<NetworkBossterAdapter.NetworkBossteViewHolder> {
    private ArrayList<DataUsageModel> dataUsageModelArrayList;

    public NetworkBossterAdapter(ArrayList<DataUsageModel> dataUsageModelArrayList) {
        this.dataUsageModelArrayList = dataUsageModelArrayList;
    }

    @NonNull
    @Override
    public NetworkBossteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.netwok_usage_row, parent, false);

        return new NetworkBossteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull NetworkBossteViewHolder holder, int position) {
        // RecyclerView asks only for positions below getItemCount, which is the list's size.
        DataUsageModel model = dataUsageModelArrayList.get(position);
        holder.iv_app.setImageDrawable(model.getAppicon());
        holder.tv_appname.setText(model.getAppname());
        holder.tv_usage.setText(model.getAppUsage());
    }

    @Override
    public int getItemCount() {
        return dataUsageModelArrayList.size();
    }

    public class NetworkBossteViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_appname , tv_usage;
        ImageView iv_app;

        NetworkBossteViewHolder(View view) {
            super(view);
            tv_appname = (TextView) view.findViewById(R.id.tv_appname);
            tv_usage = (TextView) view.findViewById(R.id.tv_usage);
            iv_app = (ImageView) view.findViewById(R.id.iv_app);

        }


    }
}
