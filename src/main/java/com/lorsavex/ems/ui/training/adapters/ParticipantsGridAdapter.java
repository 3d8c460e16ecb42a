/*
 * Shows a grid of users, each with a short name, a photo or the default picture, and a marker on
 * the selected user, and lets a tap make one user the only selected one. On a tap it clears every
 * user's selected flag, sets the tapped one, and passes the position to the host fragment's
 * updateVestIndex. The fragment is cast to ExerciseMultipleNormalFragment when serverType is 0 and
 * to ExerciseMultipleNormalLocalFragment when it is 1.
 */
package com.lorsavex.ems.ui.training.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleNormalLocalFragment;
import com.lorsavex.ems.ui.training.multiple.ExerciseMultipleNormalFragment;
import com.lorsavex.ems.utils.ImageUtils;

import java.util.ArrayList;

public class ParticipantsGridAdapter extends RecyclerView.Adapter<ParticipantsGridAdapter.ViewHolder> {

    /**
     * Users are shown from this list and changed in place by taps; the selected flag is the only
     * field this adapter writes.
     */
    private ArrayList<User> participant;
    private Context context;
    private Fragment fragment;
    private int serverType;

    public ParticipantsGridAdapter(ArrayList<User> participant, Context context, Fragment fragment, int serverType) {
        this.participant = participant;
        this.context = context;
        this.fragment = fragment;
        this.serverType = serverType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // Set the data to textview and imageview.
        if (participant.get(position).getLastName() != null && !participant.get(position).getLastName().isEmpty())
            holder.txtName.setText(participant.get(position).getName() + " " + participant.get(position).getLastName().charAt(0) + ".");
        else
            holder.txtName.setText(participant.get(position).getName());

        // Without an image the default picture is shown.
        if (participant.get(position).getImage() != null)
            ImageUtils.loadImageFromUrl(holder.imgUser, "https://api.cloud-service.example" + participant.get(position).getImage());
        else
            holder.imgUser.setImageResource(R.drawable.img_user_default);

        // The marker follows the model flag; GONE is set explicitly because a recycled cell may
        // still show an earlier user's marker.
        if (participant.get(position).isSelected())
            holder.imgSelected.setVisibility(View.VISIBLE);
        else
            holder.imgSelected.setVisibility(View.GONE);

        // Taps do nothing when the fragment is null. Only the selection flags change here; the
        // markers reflect them when the cells are next bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    // Clearing all flags before setting one leaves exactly one user selected. For
                    // example, tapping position 2 after position 0 leaves only user 2 flagged.
                    for (User u : participant)
                        u.setSelected(false);

                    participant.get(position).setSelected(true);

                    switch (serverType) {
                        case 0:
                            ((ExerciseMultipleNormalFragment) fragment).updateVestIndex(position);
                            break;

                        case 1:
                            ((ExerciseMultipleNormalLocalFragment) fragment).updateVestIndex(position);
                            break;

                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return participant.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private static View mView;

        private TextView txtName;
        private ImageView imgUser;
        private ImageView imgSelected;

        public ViewHolder(View view) {
            super(view);

            mView = view;

            txtName = mView.findViewById(R.id.txtName);
            imgUser = mView.findViewById(R.id.imgUser);
            imgSelected = mView.findViewById(R.id.imgSelected);
        }
    }
}
