/*
 * Binds a list of firmware items to RecyclerView rows, filling four text views in each row from
 * the item's id, name, time and stage. The adapter keeps the caller's list itself rather than a
 * copy, so changes to that list appear only after the caller notifies the adapter. A tap on a row
 * travels from its view holder to an optional listener as the row's adapter position.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class FirmwareAdapter extends RecyclerView.Adapter<FirmwareAdapter.FirmwareViewHolder> {

    private ArrayList<FirmwareItem> firmwares;
    /**
     * Each holder gets this listener when it is created, so set it before the list lays out rows.
     * Holders made earlier keep whatever listener was set at that time, possibly null.
     */
    private FirmwareClickListener listener;

    public FirmwareAdapter(ArrayList<FirmwareItem> firmwares) {
        this.firmwares = firmwares;

    }

    @Override
    public void onBindViewHolder(@NonNull FirmwareViewHolder holder, int position) {
        final FirmwareItem currentItem = firmwares.get(position);

        holder.idView.setText(currentItem.getId());
        holder.nameView.setText(currentItem.getName());
        holder.timeView.setText(currentItem.getTime());
        holder.stageView.setText(currentItem.getStage());
    }

    @Override
    @NonNull
    public FirmwareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.firmware_item, parent, false);
        return new FirmwareViewHolder(view, this.listener);
    }

    public void setOnItemClickListener(FirmwareClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return firmwares.size();
    }

    public interface FirmwareClickListener
    {
        void onItemClick(int pos);
    }

    public static class FirmwareViewHolder extends RecyclerView.ViewHolder {

        public TextView idView;
        public TextView nameView;
        public TextView timeView;
        public TextView stageView;

        public FirmwareViewHolder(View itemView, final FirmwareClickListener listener)
        {
            super(itemView);

            idView = itemView.findViewById(R.id.firmware_id);
            nameView = itemView.findViewById(R.id.firmware_name);
            timeView = itemView.findViewById(R.id.firmware_time);
            stageView = itemView.findViewById(R.id.firmware_stage);

            itemView.setOnClickListener(v -> {
                onItemClicked(listener, v);
            });

        }

        /**
         * Nothing happens when there is no listener. Nothing happens either when the position is
         * NO_POSITION, which RecyclerView reports for a row whose item was removed or whose layout
         * is still pending.
         */
        private void onItemClicked(final FirmwareClickListener listener, View v) {
            if ( listener != null )
            {
                int pos = getAdapterPosition();
                if ( pos != RecyclerView.NO_POSITION )
                {
                    listener.onItemClick(pos);
                }
            }
        }

    }

}
