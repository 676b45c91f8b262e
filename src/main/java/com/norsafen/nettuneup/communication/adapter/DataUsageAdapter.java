/*
 * RecyclerView adapter that lists apps with their data usage, one row per DataUsage entry. Each
 * row gets the app icon from PackageManager by package name, the app name, and the usage byte
 * count formatted by AppApplication.bytesHoomanRedable (for example, 1536 bytes becomes 1.5 KB).
 * Add appends and refreshes, while RemoveAll only clears the shared list.
 */
package com.norsafen.nettuneup.communication.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsafen.nettuneup.AppApplication;
import com.norsafen.nettuneup.R;
import com.norsafen.nettuneup.communication.models.DataUsage;

import java.util.List;

public class DataUsageAdapter extends RecyclerView.Adapter<DataUsageAdapter.DataUsageAdapterHolder> {
    private List<DataUsage> dataUsagesList;
    Context context;

    public DataUsageAdapter(List<DataUsage> dataUsagesList, Context context) {
        this.dataUsagesList = dataUsagesList;
        this.context = context;
    }

    public void Add(DataUsage dataUsage) {
        dataUsagesList.add(dataUsage);
        notifyDataSetChanged();
    }

    public void RemoveAll(){
        dataUsagesList.clear();
    }

    @NonNull
    @Override
    public DataUsageAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_data_usage, parent, false);

        return new DataUsageAdapterHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DataUsageAdapterHolder holder, int position) {
        DataUsage model = dataUsagesList.get(position);
        try {
            // If the package is not installed, the lookup throws NameNotFoundException. The stack
            // trace is printed and the row keeps whatever icon it had before recycling.
            holder.iv_app.setImageDrawable(context.getPackageManager().getApplicationIcon(model.getPackageName()));
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        holder.tv_appname.setText(model.getName());
        holder.tv_usage.setText(AppApplication.bytesHoomanRedable(model.getUsage()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows instead of calling size on null.
        return AppApplication.IsNotNull(dataUsagesList)&&dataUsagesList.size()>0 ? dataUsagesList.size() : 0 ;
    }

    public class DataUsageAdapterHolder extends RecyclerView.ViewHolder {
        public TextView tv_appname , tv_usage;
        ImageView iv_app;

        DataUsageAdapterHolder(View view) {
            super(view);
            tv_appname = (TextView) view.findViewById(R.id.tv_appname);
            tv_usage = (TextView) view.findViewById(R.id.tv_usage);
            iv_app = (ImageView) view.findViewById(R.id.iv_app);
        }


    }
}
