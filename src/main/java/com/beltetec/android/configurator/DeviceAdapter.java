/*
 * Binds Device objects to device_item rows: name, address, type, signal strength as a decimal
 * number, coloured status text, and a selection check box whose visibility comes from the device's
 * state. Row taps are sent out as adapter positions through DeviceClickListener, which each holder
 * takes when it is made. Check box changes are sent out as the Device itself through
 * DeviceCheckedChangeListener, which is looked up at the moment of the change. The adapter only
 * reports changes and never updates the Device.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private ArrayList<Device> devices;
    /**
     * Passed to each holder at creation, so it must be set before rows are first laid out.
     */
    private DeviceClickListener listener;
    /**
     * Read when a box changes, not when the row is bound, so setting it later still reaches every
     * row.
     */
    private DeviceCheckedChangeListener checkedListener;

    public DeviceAdapter(ArrayList<Device> devices) {
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // The lambda below captures this Device rather than the position, so a change is reported
        // for the item bound here even if positions shift before the next bind.
        final Device currentItem = devices.get(position);

        holder.nameView.setText(currentItem.getName());
        holder.addressView.setText(currentItem.getAddress());
        holder.typeView.setText(currentItem.getType());
        holder.rssiView.setText(String.valueOf(currentItem.getRssi()));
        holder.statusView.setText(currentItem.getStatus());
        holder.statusView.setTextColor(currentItem.getMessageColor());
        // The listener is detached while the recycled box takes this row's state.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(currentItem.isSelected());
        holder.checkBox.setVisibility(currentItem.getState());
        // A new listener is attached on every bind, replacing the one left by the row this holder
        // showed before.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (checkedListener != null) {
                checkedListener.onItemCheckedChanged(currentItem, isChecked);
            }
        });
    }

    @Override
    @NonNull
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.device_item, parent, false);
        return new DeviceViewHolder(view, this.listener);
    }

    public void setOnItemClickListener(DeviceClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemCheckedChangeListener(DeviceCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public interface DeviceClickListener
    {
        void onItemClick(int pos);
    }

    public interface DeviceCheckedChangeListener
    {
        void onItemCheckedChanged(Device device, boolean isChecked);
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView addressView;
        public TextView typeView;
        public TextView rssiView;
        public TextView statusView;
        public CheckBox checkBox;

        public DeviceViewHolder(View itemView, final DeviceClickListener listener)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.device_name);
            addressView = itemView.findViewById(R.id.device_address);
            typeView = itemView.findViewById(R.id.device_type);
            rssiView = itemView.findViewById(R.id.device_rssi);
            statusView = itemView.findViewById(R.id.device_status);
            checkBox = itemView.findViewById(R.id.device_check);

            itemView.setOnClickListener(v -> {
                if ( listener != null )
                {
                    // NO_POSITION comes back while the row is being removed or the data is
                    // changing, and such taps are dropped.
                    int pos = getAdapterPosition();
                    if ( pos != RecyclerView.NO_POSITION )
                    {
                        listener.onItemClick(pos);
                    }
                }
            });
        }

    }

}
