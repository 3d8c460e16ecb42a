/*
 * Shows a single-choice color picker. Each row is filled with its color and shows a check image
 * when that color is marked selected. The selection state is kept on the Color objects in the
 * caller's list, not in the adapter. A tap clears every flag, marks the tapped color, and rebinds
 * all rows, so the previous row's check disappears and at most one color stays marked.
 */
package com.lorsavex.ems.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Color;

import java.util.ArrayList;

public class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {

    //Context
    private Context context;
    //List Colors
    private ArrayList<Color> colors;

    public ColorsAdapter(ArrayList<Color> colors, Context context) {
        this.colors = colors;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // getColorPrimary is passed to ContextCompat.getColor, so it must be a color resource id,
        // not a packed ARGB value.
        holder.linearColor.setBackgroundColor(ContextCompat.getColor(context, colors.get(position).getColorPrimary()));

        // Both branches set visibility because row views are recycled. Without the GONE branch, a
        // reused row could keep the check from an earlier color.
        if (colors.get(position).isSelected()) {
            holder.imgSelected.setVisibility(View.VISIBLE);
        } else {
            holder.imgSelected.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps the selection to one color, even if the list arrived with
                // several colors marked.
                clearSelected();
                colors.get(position).setSelected(true);
                // A full refresh is needed because the row that loses its check may be anywhere in
                // the list, not only at the tapped position.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Only the flags are reset here, with no notify. A caller that uses this directly must refresh
     * the adapter itself for the checks to disappear on screen.
     */
    public void clearSelected() {
        for (Color color : colors) {
            color.setSelected(false);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;

        private View linearColor;
        private ImageView imgSelected;

        public ViewHolder(View v) {
            super(v);
            mView = v;

            linearColor = mView.findViewById(R.id.linearColor);
            imgSelected = mView.findViewById(R.id.imgSelected);
        }
    }
}
