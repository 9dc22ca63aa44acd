/*
 * Reuses the parameter_item row layout to list name and value pairs from ParamItem2 entries,
 * hiding the unit field. The caller's list is held by reference and is not copied. Taps reach an
 * optional listener as the row's adapter position, through the same holder-creation path as the
 * other list adapters.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class ParameterInfoAdapter extends RecyclerView.Adapter<ParameterInfoAdapter.ParameterInfoViewHolder> {

    private ArrayList<ParamItem2> parameters;
    /**
     * Holders capture this listener when they are created, so it needs to be set before the
     * RecyclerView creates rows.
     */
    private ParameterInfoClickListener listener;

    public ParameterInfoAdapter(ArrayList<ParamItem2> params) {
        this.parameters = params;

    }

    @Override
    public void onBindViewHolder(@NonNull ParameterInfoViewHolder holder, int position) {
        final ParamItem2 currentItem = parameters.get(position);

        holder.nameView.setText(currentItem.getName());
        holder.valueView.setText(currentItem.getValue());
        // INVISIBLE keeps the unit's space in the layout, so names and values line up with rows
        // that show units. Nothing in this adapter ever makes the unit visible again.
        holder.unitView.setVisibility(View.INVISIBLE);

    }

    @Override
    @NonNull
    public ParameterInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.parameter_item, parent, false);
        return new ParameterInfoViewHolder(view, this.listener);
    }

    public void setOnItemClickListener(ParameterInfoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return parameters.size();
    }

    public interface ParameterInfoClickListener
    {
        void onItemClick(int pos);
    }

    public static class ParameterInfoViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView valueView;
        public TextView unitView;

        public ParameterInfoViewHolder(View itemView, final ParameterInfoClickListener listener)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.param_name);
            valueView = itemView.findViewById(R.id.param_value);
            unitView = itemView.findViewById(R.id.param_unit);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reports the tap only when a listener exists and the holder still has a valid
                    // adapter position.
                    if( listener != null )
                    {
                        int pos = getAdapterPosition();
                        if ( pos != RecyclerView.NO_POSITION )
                        {
                            listener.onItemClick(pos);
                        }
                    }


                }
            });

        }

    }

}
