/*
 * Binds each Training in a shared list to a grid cell that shows the user's short name, photo,
 * current potency and max force, with play or pause controls, and turns taps on those controls
 * into calls on the hosting activity. serverType picks the host: 0 casts the context to
 * ExerciseMultipleActivity and the fragment to ExerciseMultipleGlobalFragment, 1 uses the local
 * activity and fragment, and any other value skips those calls. Potency edits read and write level
 * 0 of the Training, clamp it to 0..100 and push it out through setPotencyLevel. Press-and-hold
 * runs BtnPlusPotency or BtnMinusPotency on one shared Handler, and touch release stops them.
 */
package com.lorsavex.ems.ui.training.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleGlobalLocalFragment;
import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleLocalActivity;
import com.lorsavex.ems.ui.training.multiple.ExerciseMultipleActivity;
import com.lorsavex.ems.ui.training.multiple.ExerciseMultipleGlobalFragment;
import com.lorsavex.ems.utils.ImageUtils;
import com.lorsavex.ems.utils.autoButtons.AutoButtonsUtils;
import com.lorsavex.ems.utils.autoButtons.BtnMinusPotency;
import com.lorsavex.ems.utils.autoButtons.BtnPlusPotency;

import java.util.ArrayList;

public class GlobalGridAdapter extends RecyclerView.Adapter<GlobalGridAdapter.ViewHolder> {

    /**
     * The adapter's list, which clicks read and change in place; the play handler scans every
     * entry in it.
     */
    private ArrayList<Training> trainings;
    private Context context;
    private Fragment globalFragment;
    /**
     * 0 or 1 selects the activity and fragment types that context and globalFragment are cast to,
     * so the caller must pass objects of the matching types or the casts throw ClassCastException.
     */
    private int serverType;
    /**
     * Scratch values shared by every cell; each handler overwrites them before use, so they hold
     * no per-row state.
     */
    private int vestIndex = 0;
    private int potency = 0;
    /**
     * The runners started by the most recent holds; touch release stops them through these
     * references, and a null check covers taps made before any hold.
     */
    private BtnMinusPotency btnMinusPotency;
    private BtnPlusPotency btnPlusPotency;
    /**
     * One handler for both repeat runners, bound to the Looper of the thread that builds the
     * adapter; clearing it before each new post drops anything still pending from an earlier hold.
     */
    private Handler btnPlusMinusHandler = new Handler();

    public GlobalGridAdapter(ArrayList<Training> trainings, Context context, Fragment globalFragment, int serverType) {
        this.trainings = trainings;
        this.context = context;
        this.globalFragment = globalFragment;
        this.serverType = serverType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_global_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Set the data to textview and imageview.
        if (trainings.get(position).getUser().getLastName() != null && !trainings.get(position).getUser().getLastName().isEmpty())
            holder.txtName.setText(trainings.get(position).getUser().getName() + " " + trainings.get(position).getUser().getLastName().charAt(0) + ".");
        else
            holder.txtName.setText(trainings.get(position).getUser().getName());

        // A null image path becomes empty, so the request uses the base address alone instead of
        // appending the text null.
        String imagePath = trainings.get(position).getUser().getImage() != null ? trainings.get(position).getUser().getImage() : "";

        ImageUtils.loadImageProfileFromUrl(holder.imgUser, "https://api.cloud-service.example" + imagePath);

        switch (serverType) {
            case 0:
                vestIndex = ((ExerciseMultipleActivity) context).getVestIndexUser(trainings.get(position));
                break;

            case 1:
                vestIndex = ((ExerciseMultipleLocalActivity) context).getVestIndexUser(trainings.get(position));
                break;
        }

        // The shown potency is level 0 of the Training; status 2 below replaces the text with 0 on
        // screen without changing the model.
        holder.txtPotency.setText(trainings.get(position).getLevel(0) + "");

        // The max-force box appears only when the device has a BLE link; INVISIBLE rather than
        // GONE keeps its space in the layout.
        if (trainings.get(position).getDevice().getDeviceBle() != null) {
            holder.relativeMaxForce.setVisibility(View.VISIBLE);
            holder.txtForce.setText(trainings.get(position).getForceMaxForce() + "");
        } else {
            holder.relativeMaxForce.setVisibility(View.INVISIBLE);
        }

        // Status 0 hides both buttons, 2 offers play, and 1 or 3 offer pause; any other value
        // leaves whatever visibility the recycled view already had.
        switch (trainings.get(position).getTrainingStatus()) {
            case 0: // Nothing.
                holder.btnPauseUser.setVisibility(View.GONE);
                holder.btnPlayUser.setVisibility(View.GONE);
                break;

            case 2: // Stop/Pause
                holder.txtPotency.setText("0");
                holder.btnPauseUser.setVisibility(View.GONE);
                holder.btnPlayUser.setVisibility(View.VISIBLE);
                break;

            case 1: // Play
            case 3: // Queued while another user plays
                holder.btnPauseUser.setVisibility(View.VISIBLE);
                holder.btnPlayUser.setVisibility(View.GONE);
                break;

        }

        // Pausing first sends the Training's current level to the vest, then the stop command, and
        // only afterwards zeroes the level locally.
        holder.btnPauseUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (serverType) {
                    case 0:
                        vestIndex = ((ExerciseMultipleActivity) context).getVestIndexUser(trainings.get(position));
                        ((ExerciseMultipleActivity) context).setPotencyLevel(vestIndex, trainings.get(position));
                        ((ExerciseMultipleActivity) context).sendStopButton(vestIndex);
                        break;

                    case 1:
                        vestIndex = ((ExerciseMultipleLocalActivity) context).getVestIndexUser(trainings.get(position));
                        ((ExerciseMultipleLocalActivity) context).setPotencyLevel(vestIndex, trainings.get(position));
                        ((ExerciseMultipleLocalActivity) context).sendStopButton(vestIndex);
                        break;
                }

                // The zero level and status 2 are written only to the Training; the vest received
                // the pre-pause level and a stop command above.
                holder.txtPotency.setText("0");
                trainings.get(position).setLevel(0, 0);

                trainings.get(position).setTrainingStatus(2);

                holder.btnPauseUser.setVisibility(View.GONE);
                holder.btnPlayUser.setVisibility(View.VISIBLE);

                // Lets the hosting fragment refresh its shared controls from the changed status.
                switch (serverType) {
                    case 0:
                        ((ExerciseMultipleGlobalFragment) globalFragment).updateControlsUi();
                        break;

                    case 1:
                        ((ExerciseMultipleGlobalLocalFragment) globalFragment).updateControlsUi();
                        break;

                }
            }
        });

        // Play copies the remaining global time into the Training, then starts it only if no
        // training in the list has status 1; otherwise it marks it 3 (queued) and sends nothing to
        // the vest. The scan includes this training itself.
        holder.btnPlayUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean noneRunning = true;
                switch (serverType) {
                    case 0:
                        trainings.get(position).setTime(((ExerciseMultipleActivity) context).getTimeGlobalRemaining());

                        for (Training other : trainings) {
                            if (other.getTrainingStatus() == 1)
                                noneRunning = false;
                        }

                        if (noneRunning) {
                            trainings.get(position).setTrainingStatus(1);
                            vestIndex = ((ExerciseMultipleActivity) context).getVestIndexUser(trainings.get(position));
                            ((ExerciseMultipleActivity) context).sendProgram(vestIndex, trainings.get(position));
                            ((ExerciseMultipleActivity) context).sendStartProgram(vestIndex);
                        } else {
                            trainings.get(position).setTrainingStatus(3);
                        }
                        break;

                    case 1:
                        trainings.get(position).setTime(((ExerciseMultipleLocalActivity) context).getTimeGlobalRemaining());

                        for (Training other : trainings) {
                            if (other.getTrainingStatus() == 1) {
                                noneRunning = false;
                            }
                        }

                        if (noneRunning) {
                            trainings.get(position).setTrainingStatus(1);
                            vestIndex = ((ExerciseMultipleLocalActivity) context).getVestIndexUser(trainings.get(position));
                            ((ExerciseMultipleLocalActivity) context).sendProgram(vestIndex, trainings.get(position));
                            ((ExerciseMultipleLocalActivity) context).sendStartProgram(vestIndex);
                        } else {
                            trainings.get(position).setTrainingStatus(3);
                        }
                        break;

                }

                // Pause is shown for both outcomes, started or queued, matching how statuses 1 and
                // 3 are drawn at bind time.
                holder.btnPauseUser.setVisibility(View.VISIBLE);
                holder.btnPlayUser.setVisibility(View.GONE);

                switch (serverType) {
                    case 0:
                        ((ExerciseMultipleGlobalFragment) globalFragment).updateControlsUi();
                        break;

                    case 1:
                        ((ExerciseMultipleGlobalLocalFragment) globalFragment).updateControlsUi();
                        break;
                }
            }
        });

        // A tap steps potency up by one; incrementPotency does the clamping and sending.
        holder.btnPlusUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                incrementPotency(holder, position);
            }
        });

        // Release or cancel ends a running auto-increment; returning false lets the button still
        // process the event for its click and long-click listeners.
        holder.btnPlusUser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (btnPlusPotency != null)
                        btnPlusPotency.setAutoIncrement(false);
                }
                return false;
            }
        });

        // A hold starts a BtnPlusPotency runner on the shared handler. Returning false leaves the
        // long press unconsumed, so the framework also delivers a click on release, which adds one
        // more step.
        holder.btnPlusUser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Reads this cell's potency; at MAX_AUTO_POTENCY or above no repeat is started.
                if (trainings.get(position).getLevel(0) >= AutoButtonsUtils.MAX_AUTO_POTENCY) {
                    if (btnPlusPotency != null)
                        btnPlusPotency.setAutoIncrement(false);
                } else {
                    // Pending callbacks from either a plus or a minus hold are removed before the
                    // new runner is posted.
                    btnPlusMinusHandler.removeCallbacksAndMessages(null);
                    btnPlusPotency = new BtnPlusPotency(null, 1, btnPlusMinusHandler, context, GlobalGridAdapter.this, holder, position, serverType);
                    btnPlusPotency.setAutoIncrement(true);
                    btnPlusMinusHandler.post(btnPlusPotency);
                }

                return false;
            }
        });

        holder.btnMinusUser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (btnMinusPotency != null)
                        btnMinusPotency.setAutoDecrement(false);
                }
                return false;
            }
        });

        holder.btnMinusUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decrementPotency(holder, position);
            }
        });

        // Unlike the plus hold, this starts with no bound check on the current level;
        // decrementPotency clamps at 0 instead.
        holder.btnMinusUser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                btnPlusMinusHandler.removeCallbacksAndMessages(null);
                btnMinusPotency = new BtnMinusPotency(null, 1, btnPlusMinusHandler, context, GlobalGridAdapter.this, holder, position, serverType);
                btnMinusPotency.setAutoDecrement(true);
                btnPlusMinusHandler.post(btnMinusPotency);
                return false;
            }
        });

        // Tapping the photo asks the host activity to open the single-user page for this adapter
        // position.
        holder.imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (serverType) {
                    case 0:
                        ((ExerciseMultipleActivity) context).goPageIndividual(position);
                        break;

                    case 1:
                        ((ExerciseMultipleLocalActivity) context).goPageIndividual(position);
                        break;
                }
            }
        });
    }

    /**
     * Reads level 0, adds one, clamps to 100, then shows it, stores it and sends it to the vest
     * through the host. For example, 100 becomes 101, is clamped back to 100, and 100 is sent
     * again.
     */
    public void incrementPotency(ViewHolder holder, int position) {
        vestIndex = getVestIndexUser(trainings.get(position));
        potency = trainings.get(position).getLevel(0);

        // When AutoButtonsUtils accepts the value before the increment, a running auto-increment
        // is told to stop, but this call still applies its own step below.
        if (AutoButtonsUtils.checkPlusPotencyValue(potency) && btnPlusPotency != null)
            btnPlusPotency.setAutoIncrement(false);

        potency++;

        if (potency > 100)
            potency = 100;

        holder.txtPotency.setText(potency + "");
        trainings.get(position).setLevel(0, potency);

        setPotencyLevel(vestIndex, trainings.get(position));
    }

    /**
     * Mirrors incrementPotency with a floor of 0: level 0 drops to -1, is clamped back to 0, and 0
     * is still sent to the vest.
     */
    public void decrementPotency(ViewHolder holder, int position) {
        vestIndex = getVestIndexUser(trainings.get(position));
        potency = trainings.get(position).getLevel(0);

        // A running auto-decrement is stopped when checkMinusPotencyValue accepts the current
        // value; the step below still runs once.
        if (AutoButtonsUtils.checkMinusPotencyValue(potency) && btnMinusPotency != null)
            btnMinusPotency.setAutoDecrement(false);

        potency--;

        if (potency < 0)
            potency = 0;

        holder.txtPotency.setText(potency + "");
        trainings.get(position).setLevel(0, potency);

        setPotencyLevel(vestIndex, trainings.get(position));
    }

    /**
     * Forwards the Training's levels for the given vest to the host activity chosen by serverType;
     * other serverType values send nothing.
     */
    public void setPotencyLevel(int vestIndex, Training training) {
        switch (serverType) {
            case 0:
                ((ExerciseMultipleActivity) context).setPotencyLevel(vestIndex, training);
                break;

            case 1:
                ((ExerciseMultipleLocalActivity) context).setPotencyLevel(vestIndex, training);
                break;
        }
    }

    /**
     * Asks the host activity for the training's vest index and stores it in the shared field; for
     * a serverType other than 0 or 1 it returns whatever index was last stored, which starts at 0.
     */
    public int getVestIndexUser(Training training) {
        switch (serverType) {
            case 0:
                vestIndex = ((ExerciseMultipleActivity) context).getVestIndexUser(training);
                break;

            case 1:
                vestIndex = ((ExerciseMultipleLocalActivity) context).getVestIndexUser(training);
                break;
        }

        return vestIndex;
    }

    @Override
    public int getItemCount() {
        return trainings.size();
    }

    /**
     * Looks up the cell's views once per inflated layout, so binding does not repeat the
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private static View mView;

        private TextView txtName;
        private TextView txtPotency;
        private ImageView imgUser;
        private ImageButton btnPauseUser, btnPlayUser;
        private ImageButton btnPlusUser;
        private ImageButton btnMinusUser;

        private RelativeLayout relativeMaxForce;
        private TextView txtForce;

        public ViewHolder(View view) {
            super(view);

            mView = view;

            txtName = mView.findViewById(R.id.txtName);
            txtPotency = mView.findViewById(R.id.txtPotency);
            imgUser = mView.findViewById(R.id.imgUser);
            btnPauseUser = mView.findViewById(R.id.btnPauseUser);
            btnPlayUser = mView.findViewById(R.id.btnPlayUser);
            btnPlusUser = mView.findViewById(R.id.btnPlusUser);
            btnMinusUser = mView.findViewById(R.id.btnMinusUser);

            relativeMaxForce = mView.findViewById(R.id.relativeMaxForce);
            txtForce = mView.findViewById(R.id.txtForce);
        }
    }

}
