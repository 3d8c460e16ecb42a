/*
 * Binds a list of Training objects to cast-screen cells, one cell per list position, reading every
 * value straight from the list passed in. RecyclerView inflates each cell once through ViewHolder,
 * which looks up its views a single time, and onBindViewHolder refills those views for whichever
 * position the cell is reused for. The list is held by reference, so a caller that changes it has
 * to notify the adapter for the screen to follow.
 */
package com.lorsavex.ems.ui.chromecast.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;

import java.util.ArrayList;

/**
 * One cell per participant on the cast screen: name, main potency and, with a force sensor, the
 * force total and maximum.
 */
public class ParticipantsChromecastAdapter extends RecyclerView.Adapter<ParticipantsChromecastAdapter.ViewHolder> {

    private ArrayList<Training> trainings;
    private Context context;

    public ParticipantsChromecastAdapter(ArrayList<Training> trainings, Context context) {
        this.trainings = trainings;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the cell itself; the parent is still
        // passed so the item layout's params apply.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant_chromecast, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Training training = trainings.get(position);
        holder.txtName.setText(training.getUser().getName());
        // Level index 0 is turned into text by concatenation, so setText gets a String and not an
        // int that would be taken as a resource id.
        holder.txtPotency.setText(training.getLevel(0) + "");
        holder.txtForceTotal.setText(context.getString(R.string.cast_force_total, training.getForceTotal()));
        holder.txtForceMax.setText(context.getString(R.string.cast_force_max, training.getForceMax()));
        // GONE, not INVISIBLE, so a participant without a BLE sensor takes no space for the force
        // block; the force texts above are filled in either way.
        holder.layoutForce.setVisibility(training.getDevice().getDeviceBle() != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return trainings.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtPotency, txtForceTotal, txtForceMax;
        View layoutForce;

        public ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtPotency = itemView.findViewById(R.id.txtPotency);
            txtForceTotal = itemView.findViewById(R.id.txtForceTotal);
            txtForceMax = itemView.findViewById(R.id.txtForceMax);
            layoutForce = itemView.findViewById(R.id.layoutForce);
        }
    }
}
