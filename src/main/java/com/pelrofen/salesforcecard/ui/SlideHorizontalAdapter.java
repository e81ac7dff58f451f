/*
 * RecyclerView adapter that shows each string in a label item, whose width is set to itemWidth
 * when the item is created. It also listens for selection changes, turning the label white when
 * selected and dark grey otherwise. Label clicks are passed to an optional listener along with the
 * item's position.
 */
package com.pelrofen.salesforcecard.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.R;

import java.util.ArrayList;

public class SlideHorizontalAdapter extends RecyclerView.Adapter<SlideHorizontalAdapter.LabelViewHolder>
        implements SlideHorizontalView.OnItemSelectStateListener{
    private ArrayList<String> items;
    private int itemWidth;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SlideHorizontalAdapter(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public void onItemSelectStateChanged(boolean selected, RecyclerView.ViewHolder holder) {
        // Holders of any other type are ignored.
        if (holder instanceof LabelViewHolder) {
            ((LabelViewHolder) holder).label.setTextColor(selected ? Color.WHITE : 0xFF4B4B4B);
        }
    }

    public int getItemWidth() {
        return itemWidth;
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_label, parent, false);
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        // itemWidth needs to be set before holders are created. Holders made earlier keep their
        // old width, and the field's default of 0 applies until it is set.
        params.width = itemWidth;
        itemView.setLayoutParams(params);
        return new LabelViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, final int position) {
        holder.label.setText(items.get(position));
        // A new click listener is attached on each bind, replacing the one from the holder's
        // previous item.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after binding still
                // receives clicks.
                if(SlideHorizontalAdapter.this.itemClickListener != null){
                    SlideHorizontalAdapter.this.itemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    /**
     * Keeps a reference to the label so binding does not look it up in the item's views again.
     */
    static class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        LabelViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
        }
    }
}
