/*
 * Shows DynamicDataItem rows through the parameter_item layout, one item per row, with its name,
 * value and unit in the three text columns. The caller's list is kept by reference and read on
 * each bind, so a value changed through setValue appears once the caller notifies the adapter of
 * that position. Rows have no click handling.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DynamicDataAdapter extends RecyclerView.Adapter<DynamicDataAdapter.DynamicDataViewHolder> {

    private ArrayList<DynamicDataItem> items;

    public DynamicDataAdapter(ArrayList<DynamicDataItem> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull DynamicDataViewHolder holder, int position) {
        final DynamicDataItem currentItem = items.get(position);

        holder.nameView.setText(currentItem.getName());
        // The value is already text; any number formatting happens before it is stored in the
        // item.
        holder.valueView.setText(currentItem.getValue());
        holder.unitView.setText(currentItem.getUnit());
    }

    @Override
    @NonNull
    public DynamicDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.parameter_item, parent, false);
        return new DynamicDataViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class DynamicDataViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView valueView;
        public TextView unitView;

        public DynamicDataViewHolder(View itemView)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.param_name);
            valueView = itemView.findViewById(R.id.param_value);
            unitView = itemView.findViewById(R.id.param_unit);
        }

    }

}
