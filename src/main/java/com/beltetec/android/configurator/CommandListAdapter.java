/*
 * Shows a list of CommandItem rows in a RecyclerView through the parameter_item layout, with the
 * name in the name column, the description in the value column and the unit column hidden. A tap
 * on a row is reported as its adapter position through CommandClickListener, which each view
 * holder receives once, when it is created.
 */
package com.beltetec.android.configurator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CommandListAdapter extends RecyclerView.Adapter<CommandListAdapter.CommandViewHolder> {

    private ArrayList<CommandItem> commands;
    private CommandClickListener listener;

    public CommandListAdapter(ArrayList<CommandItem> commands) {
        // The caller's list is kept, not copied, so changes to it show once the caller notifies
        // the adapter.
        this.commands = commands;
    }

    @Override
    public void onBindViewHolder(@NonNull CommandViewHolder holder, int position) {
        final CommandItem currentItem = commands.get(position);

        holder.nameView.setText(currentItem.getName());
        holder.valueView.setText(currentItem.getDescription());
        // INVISIBLE, unlike GONE, keeps the unit column's space in the row.
        holder.unitView.setVisibility(View.INVISIBLE);
    }

    @Override
    @NonNull
    public CommandViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.parameter_item, parent, false);
        return new CommandViewHolder(view, this.listener);
    }

    /**
     * Holders take the listener when they are created, so it must be set before the list first
     * lays out rows; holders made earlier keep the listener they were given.
     */
    public void setOnItemClickListener(CommandClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return commands.size();
    }

    public interface CommandClickListener
    {
        void onItemClick(int pos);
    }

    public static class CommandViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView valueView;
        public TextView unitView;

        public CommandViewHolder(View itemView, final CommandClickListener listener)
        {
            super(itemView);

            nameView = itemView.findViewById(R.id.param_name);
            valueView = itemView.findViewById(R.id.param_value);
            unitView = itemView.findViewById(R.id.param_unit);

            itemView.setOnClickListener(v -> {
                if ( listener != null )
                {
                    // The position is read at tap time and is NO_POSITION while the row is being
                    // removed or the data is changing, so such taps are dropped.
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
