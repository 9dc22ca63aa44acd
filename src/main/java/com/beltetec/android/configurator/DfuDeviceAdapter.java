/*
 * Shows DfuDeviceItem rows through the parameter_item layout, reusing its three columns for
 * address, status and progress. Rows have no click handling. The caller's list is kept by
 * reference and read on each bind, so item changes appear once the caller notifies the adapter.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DfuDeviceAdapter extends RecyclerView.Adapter<DfuDeviceAdapter.DfuDeviceViewHolder> {

    private ArrayList<DfuDeviceItem> devices;

    public DfuDeviceAdapter(ArrayList<DfuDeviceItem> devices) {
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(@NonNull DfuDeviceViewHolder holder, int position) {
        final DfuDeviceItem currentItem = devices.get(position);

        holder.addressView.setText(currentItem.getAddress());
        holder.statusView.setText(currentItem.getStatus());
        // The item's colour is an ARGB int for setTextColor, not a resource id.
        holder.statusView.setTextColor(currentItem.getColor());
        // The progress int is printed with a space and a percent sign, so 42 shows as "42 %"; no
        // range is checked.
        holder.progressView.setText(currentItem.getProgress() + " %");
    }

    @Override
    @NonNull
    public DfuDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.parameter_item, parent, false);
        return new DfuDeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static class DfuDeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView addressView;
        public TextView statusView;
        public TextView progressView;

        public DfuDeviceViewHolder(View itemView)
        {
            super(itemView);

            addressView = itemView.findViewById(R.id.param_name);
            statusView = itemView.findViewById(R.id.param_value);
            progressView = itemView.findViewById(R.id.param_unit);
        }

    }

}
