/*
 * Shows trainings as list rows with a title and a picture, applying ColorTheme colors on each
 * bind. A tap opens the training's exercise screen through the hosting TrainingsActivity, and
 * picks the demo screen only when serverType is 0 and demo mode is on. A long press shows the
 * training's information dialog instead. The context passed in must be a TrainingsActivity, since
 * both listeners cast it.
 */
package com.lorsavex.ems.ui.training.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.dialogs.DialogTrainingInformation;
import com.lorsavex.ems.ui.training.TrainingsActivity;
import com.lorsavex.ems.utils.ColorTheme;
import com.lorsavex.ems.utils.ImageUtils;

import java.util.ArrayList;

public class TrainingsAdapter extends RecyclerView.Adapter<TrainingsAdapter.ViewHolder> {

    private ArrayList<Training> trainings;
    private Context context;
    private boolean demoMode;
    private ArrayList<User> participants;
    /**
     * Sets what a tap does: 0 follows demoMode, 1 always opens the normal screen, and any other
     * value makes a tap do nothing.
     */
    private int serverType;

    public TrainingsAdapter(ArrayList<Training> trainings, Context context, boolean demoMode, ArrayList<User> participants, int serverType) {
        this.trainings = trainings;
        this.context = context;
        this.demoMode = demoMode;
        this.participants = participants;
        this.serverType = serverType;
    }

    @Override
    public int getItemCount() {
        return trainings.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Listeners are set again on every bind and read the training at the position given to
        // this call.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (serverType){
                    case 0:
                        if(demoMode){
                            ((TrainingsActivity)context).goExerciceDemoActivity(trainings.get(position));
                        }else{
                            ((TrainingsActivity)context).goExerciceActivity(trainings.get(position));
                        }
                        break;
                    case 1:
                        ((TrainingsActivity)context).goExerciceActivity(trainings.get(position));
                        break;
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogTrainingInformation.newInstance(trainings.get(position)).show(((TrainingsActivity) context).getSupportFragmentManager(), DialogTrainingInformation.class.getSimpleName());
                // Returning true marks the long press as handled, so the plain click listener does
                // not also fire for it.
                return true;
            }
        });
        // Colors are read on every bind, so each row takes the theme values current at the moment
        // it is bound.
        holder.txtName.setTextColor(ColorTheme.getPrimaryColor(context));
        holder.linearItem.setBackgroundColor(ColorTheme.getLightBackgroundColor(context));

        holder.txtName.setText(trainings.get(position).getTitle());

        // An empty image string shows the default picture. A string containing "http" is treated as
        // a URL, and anything else is resolved as a drawable resource name. getImage must not be null.
        if (!trainings.get(position).getImage().equals("")) {
            // Any value with "http" anywhere in it goes to the URL loader; a bare name is first
            // turned into a resource id by ImageUtils.getImageIdByName.
            if (trainings.get(position).getImage().contains("http")) {
                ImageUtils.loadImageFromUrl(holder.imgSection, trainings.get(position).getImage());
            } else {
                ImageUtils.loadImageFromDrawable(holder.imgSection, ImageUtils.getImageIdByName(trainings.get(position).getImage(), context));
            }
        } else {
            holder.imgSection.setImageResource(R.drawable.img_user_default);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so viewType is not checked and every row uses the item_training
        // layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_training, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private static View mView;
        private TextView txtName;
        private RelativeLayout linearItem;
        private ImageView imgSection;

        /**
         * Finds the row's views once, so each bind only sets text, colors and images.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;

            linearItem = mView.findViewById(R.id.linearItem);
            txtName = mView.findViewById(R.id.txtName);
            imgSection = mView.findViewById(R.id.imgSection);
        }
    }
}
