/*
 * Binds parameter items to RecyclerView rows, each showing a name, a value and a unit in text
 * views found once per holder. The adapter holds the caller's list by reference, so the caller
 * must notify it after the list changes. A tap on a row is forwarded to an optional listener with
 * the row's adapter position.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ParameterAdapter extends RecyclerView.Adapter<ParameterAdapter.ParameterViewHolder> {

    private ArrayList<ParamItem> parameters;
    /**
     * This listener is copied into each holder when the holder is created. Calling
     * setOnItemClickListener after rows exist leaves those rows with the old listener, possibly
     * null.
     */
    private ParameterClickListener listener;

    public ParameterAdapter(ArrayList<ParamItem> params) {
        this.parameters = params;

    }

    @Override
    public void onBindViewHolder(@NonNull ParameterViewHolder holder, int position) {
        final ParamItem currentItem = parameters.get(position);

        holder.nameView.setText(currentItem.getName());
        holder.valueView.setText(currentItem.getValue());
        holder.unitView.setText(currentItem.getUnit());
    }

    @Override
    @NonNull
    public ParameterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.parameter_item, parent, false);
        return new ParameterViewHolder(view, this.listener);
    }

    public void setOnItemClickListener(ParameterClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return parameters.size();
    }


    public interface ParameterClickListener
    {
        void onItemClick(int pos);
    }

    public static class ParameterViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView valueView;
        public TextView unitView;

        public ParameterViewHolder(View itemView, final ParameterClickListener listener)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.param_name);
            valueView = itemView.findViewById(R.id.param_value);
            unitView = itemView.findViewById(R.id.param_unit);

            itemView.setOnClickListener(v -> {
                onItemClicked(listener, v);
            });

        }

        /**
         * The tap is dropped when there is no listener, or when the position is NO_POSITION
         * because the item was removed or a layout is pending.
         */
        private void onItemClicked(final ParameterClickListener listener, View v) {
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
