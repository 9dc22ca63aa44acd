/*
 * Lists self-test results in RecyclerView rows, each showing a status item's label and value from
 * the selftest_item layout. The caller's list is held by reference, so edits to the items show up
 * only after the adapter is notified. The rows are display only and have no click handling.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class SelfTestAdapter extends RecyclerView.Adapter<SelfTestAdapter.StatusViewHolder> {

    private ArrayList<StatusItem> items;

    public SelfTestAdapter(ArrayList<StatusItem> statusItems) {
        this.items = statusItems;
    }


    @Override
    public void onBindViewHolder(@NonNull StatusViewHolder holder, int position) {
        // Each status item fills both fields on every bind, because the RecyclerView reuses
        // holders and they would otherwise show stale text.
        final StatusItem currentItem = items.get(position);

        holder.fieldView.setText(currentItem.getLabel());
        holder.statusView.setText(currentItem.getValue());
    }

    @Override
    @NonNull
    public StatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.selftest_item, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This is an inner, non-static class, so each holder keeps a reference to its adapter
     * instance.
     */
    public class StatusViewHolder extends RecyclerView.ViewHolder {
        public TextView statusView;
        public TextView fieldView;

        public StatusViewHolder(@NonNull View itemView) {
            super(itemView);
            fieldView = itemView.findViewById(R.id.text_status_field);
            statusView = itemView.findViewById(R.id.text_status);

        }

    }

}
