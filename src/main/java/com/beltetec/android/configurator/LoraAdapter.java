/*
 * Shows scanned devices as RecyclerView rows, each with address, signal strength, source and time
 * text and a background color taken from the entry. setItems can swap the whole list, which
 * replaces the reference and redraws every row. Taps pass from each holder to an optional listener
 * as the row's adapter position.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class LoraAdapter extends RecyclerView.Adapter<LoraAdapter.LoraViewHolder> {

    private ArrayList<ScanEntry> devices;
    /**
     * Holders receive this listener at creation, so it must be set before rows are created;
     * holders built earlier keep the listener they were given.
     */
    private LoraClickListener listener;

    public LoraAdapter(ArrayList<ScanEntry> items) {
        this.devices = items;

    }

    public void setItems(ArrayList<ScanEntry> items)
    {
        this.devices = items;
        // Every row is redrawn, because the adapter does not track which entries differ between
        // the old list and the new one.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull LoraViewHolder holder, int position) {
        ScanEntry currentItem = devices.get(position);

        holder.addressView.setText(currentItem.getAddress());
        holder.rssiView.setText(currentItem.getRssi());
        holder.sourceView.setText(currentItem.getSource());
        holder.timeView.setText(currentItem.getTime());
        // setBackgroundColor takes the color value itself, so getColor must return a color int and
        // not a resource id.
        holder.cardView.setBackgroundColor(currentItem.getColor());
    }

    @Override
    @NonNull
    public LoraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.lora_item, parent, false);
        return new LoraViewHolder(view, this.listener);
    }

    public void setOnItemClickListener(LoraClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public interface LoraClickListener
    {
        void onItemClick(int pos);
    }

    public static class LoraViewHolder extends RecyclerView.ViewHolder {

        public TextView addressView;
        public TextView rssiView;
        public TextView sourceView;
        public TextView timeView;
        public RelativeLayout cardView;

        public LoraViewHolder(View itemView, final LoraClickListener listener)
        {
            super(itemView);

            addressView = itemView.findViewById(R.id.lora_address);
            rssiView = itemView.findViewById(R.id.lora_rssi);
            sourceView = itemView.findViewById(R.id.lora_source);
            timeView = itemView.findViewById(R.id.lora_time);
            cardView = itemView.findViewById(R.id.lora_card);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps are ignored without a listener, or while the row has no adapter
                    // position after a removal or a pending update.
                    if( listener != null )
                    {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION)
                        {
                            listener.onItemClick(pos);
                        }
                    }

                }
            });

        }

    }
}
