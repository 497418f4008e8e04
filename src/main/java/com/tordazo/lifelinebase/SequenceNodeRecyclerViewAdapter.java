/*
 * Binds the story's nodes to rows of row_sequence_node: each row holds a text view and a spinner
 * view, and a node of TYPE_SPINNER shows the spinner while any other node shows its value as text.
 * The list is held by reference, so whoever changes it must notify the adapter.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordazo.lifelineengine.data.SequenceNode;

import java.util.List;

/**
 * One row per visible node: a message shows its text, the spinner node a progress spinner.
 */
public class SequenceNodeRecyclerViewAdapter extends RecyclerView.Adapter<SequenceNodeRecyclerViewAdapter.ViewHolder>
{
    private final Context context;
    private final List<SequenceNode> nodes;

    public SequenceNodeRecyclerViewAdapter(Context context, List<SequenceNode> nodes)
    {
        this.context = context;
        this.nodes = nodes;
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView text;
        final View spinner;

        ViewHolder(View row)
        {
            super(row);
            text = row.findViewById(R.id.node_text);
            spinner = row.findViewById(R.id.node_spinner);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_sequence_node, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        boolean spinner = nodes.get(position).getType() == SequenceNode.TYPE_SPINNER;
        // Both visibilities are set on every bind because a recycled row may last have shown the
        // other kind.
        holder.spinner.setVisibility(spinner ? View.VISIBLE : View.GONE);
        holder.text.setVisibility(spinner ? View.GONE : View.VISIBLE);
        // Set for the spinner too (the factory-made spinner's value is empty), so hidden text
        // never keeps an older row's text.
        holder.text.setText(nodes.get(position).getProcessedValue());
    }

    @Override
    public int getItemCount()
    {
        return nodes.size();
    }
}
