package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import b.j0_2;

import java.util.ArrayList;

public class SelfTestAdapter extends RecyclerView.Adapter<SelfTestAdapter.StatusViewHolder> {

    private ArrayList<StatusItem> items;

    public SelfTestAdapter(ArrayList<StatusItem> statusItems) {
        this.items = statusItems;
    }


    @Override
    public void onBindViewHolder(@j0_2 StatusViewHolder holder, int position) {
        final StatusItem currentItem = items.get(holder.j());

        holder.fieldView.setText(currentItem.getLabel());
        holder.statusView.setText(currentItem.getValue());
    }

    @Override
    @j0_2
    public StatusViewHolder onCreateViewHolder(@j0_2 ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.selftest_item, parent, false);
        return new StatusViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        public TextView statusView;
        public TextView fieldView;

        public StatusViewHolder(@j0_2 View itemView) {
            super(itemView);
            fieldView = (TextView) itemView.findViewById(R.id.text_status_field);
            statusView = (TextView) itemView.findViewById(R.id.text_status);

        }

    }

}
