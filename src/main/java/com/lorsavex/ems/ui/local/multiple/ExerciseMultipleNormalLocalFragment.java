/*
 * Shows one participant of a multi-vest session, using the training and participant lists owned by
 * the host activity. `position` indexes both lists, and `vestIndex` is derived from the chosen
 * training. Play, pause, stop, potency and zone controls change that Training object in place and
 * then ask the activity to send the values to `vestIndex`. Status 0 means stopped, 1 running and 2
 * paused, as set by stop, play and pause. Play and stop are refused while the global run is on.
 * Play sets the activity's individual-run flag and stop clears it. updateStatus and updateTimeText
 * act only while that flag is set.
 */
package com.lorsavex.ems.ui.local.multiple;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.training.adapters.ParticipantsGridAdapter;
import com.lorsavex.ems.utils.SpacesItemDecoration;

import java.util.ArrayList;

/**
 * The individual page of a session: one participant, picked in the grid, run on its own vest.
 * The training and participant lists are the activity's (same indexes).
 */
public class ExerciseMultipleNormalLocalFragment extends Fragment {

    /**
     * This stays null until onCreateView runs. loadLevelsValue checks it before touching the level
     * texts.
     */
    private View rootView;
    private RecyclerView gridParticipants;
    private ParticipantsGridAdapter participantsGridAdapter;
    private ImageButton btnPlay, btnPause, btnStop, btnPlus, btnMinus;
    private TextView txtTime, txtPotency, txtForce;
    private View linearTime;
    /**
     * Bar i holds the view R.id.imgTime(i+1), filled in bindUi.
     */
    private ImageView[] imgTimes = new ImageView[10];
    /** Zone level texts by zone index 1..10 (0 unused). */
    private TextView[] txtLevels = new TextView[11];
    private ArrayList<Training> trainings;
    private ArrayList<User> participants;
    /** Index into trainings and participants of the participant shown. */
    private int position = 0;
    /** That participant's vest in the server's list. */
    private int vestIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_multiple_normal, container, false);
        trainings = getExerciseActivity().getTrainings();
        participants = getExerciseActivity().getParticipants();
        bindUi();
        setListeners();
        // Sets the selected flag on the first participant before the grid adapter is created, so
        // its first drawing already has a selection.
        participants.get(position).setSelected(true);
        // The grid uses eight columns with spacing 8.
        gridParticipants.setLayoutManager(new GridLayoutManager(getActivity(), 8));
        gridParticipants.addItemDecoration(new SpacesItemDecoration(8));
        participantsGridAdapter = new ParticipantsGridAdapter(participants, getActivity(), this, getServerType());
        gridParticipants.setAdapter(participantsGridAdapter);
        // This runs last because updateVestIndex needs the bound views and the grid adapter it
        // notifies.
        updateVestIndex(position);
        return rootView;
    }

    /** 1 local, 0 online: how ParticipantsGridAdapter casts this page. */
    protected int getServerType() {
        return 1;
    }

    /**
     * Any host must be ExerciseMultipleLocalActivity, or this cast throws ClassCastException.
     */
    private ExerciseMultipleLocalActivity getExerciseActivity() {
        return (ExerciseMultipleLocalActivity) getActivity();
    }

    public void bindUi() {
        gridParticipants = rootView.findViewById(R.id.gridParticipants);
        btnPlay = rootView.findViewById(R.id.btnPlay);
        btnPause = rootView.findViewById(R.id.btnPause);
        btnStop = rootView.findViewById(R.id.btnStop);
        btnPlus = rootView.findViewById(R.id.btnPlus);
        btnMinus = rootView.findViewById(R.id.btnMinus);
        txtTime = rootView.findViewById(R.id.txtTime);
        txtPotency = rootView.findViewById(R.id.txtPotency);
        txtForce = rootView.findViewById(R.id.txtForce);
        linearTime = rootView.findViewById(R.id.linearTime);
        int[] bars = {R.id.imgTime1, R.id.imgTime2, R.id.imgTime3, R.id.imgTime4, R.id.imgTime5, R.id.imgTime6,
                R.id.imgTime7, R.id.imgTime8, R.id.imgTime9, R.id.imgTime10};
        for (int i = 0; i < bars.length; i++) {
            imgTimes[i] = rootView.findViewById(bars[i]);
        }
        // One row per zone, in the order of Training's levels (leg 1 .. aux2 10).
        LinearLayout linearZones = rootView.findViewById(R.id.linearZones);
        // The array needs at least ten entries, since row zone reads zones[zone - 1].
        String[] zones = getResources().getStringArray(R.array.exercise_zones);
        for (int zone = 1; zone <= 10; zone++) {
            View row = getLayoutInflater().inflate(R.layout.item_zone_level, linearZones, false);
            ((TextView) row.findViewById(R.id.txtZone)).setText(zones[zone - 1]);
            txtLevels[zone] = row.findViewById(R.id.txtLevel);
            // A final copy of the loop variable, so each row's listeners use their own zone.
            final int index = zone;
            row.findViewById(R.id.btnZonePlus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the current level at click time, adds one and leaves clamping to
                    // updateLevelValue. At 100 the value stays 100 but is still sent.
                    updateLevelValue(index, getTraining().getLevel(index) + 1);
                }
            });
            row.findViewById(R.id.btnZoneMinus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateLevelValue(index, getTraining().getLevel(index) - 1);
                }
            });
            linearZones.addView(row);
        }
    }

    public void setListeners() {
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refused while the global page runs, as the global page refuses while this runs.
                if (getExerciseActivity().isStartGlobal()) {
                    getExerciseActivity().showInfoGlobal();
                    return;
                }
                Training training = getTraining();
                // The individual-run flag is set before anything is sent. updateStatus then
                // accepts progress for this vest, and updateTimeText may stop the run.
                getExerciseActivity().setStartNormal(true);
                getExerciseActivity().createConnectionIndividual();
                // A paused program is restarted with its levels; otherwise the whole program is sent.
                if (training.getTrainingStatus() == 2) {
                    getExerciseActivity().restartProgram(vestIndex);
                    getExerciseActivity().sendChannelsLevel(vestIndex, training);
                    getExerciseActivity().setPotencyLevel(vestIndex, training);
                } else {
                    getExerciseActivity().sendProgram(vestIndex, training);
                    getExerciseActivity().sendStartProgram(vestIndex);
                }
                // Status 1 makes updateButtonsUi swap play for pause.
                training.setTrainingStatus(1);
                updateButtonsUi();
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Training training = getTraining();
                // Unlike play and stop, pause does not check the global run and leaves the
                // individual-run flag set, so progress for this vest is still shown.
                training.setTrainingStatus(2);
                // Potency is zeroed and sent before the stop command.
                training.setLevel(0, 0);
                getExerciseActivity().setPotencyLevel(vestIndex, training);
                getExerciseActivity().sendStopButton(vestIndex);
                updatePotencyPagerUi();
                updateButtonsUi();
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getExerciseActivity().isStartGlobal()) {
                    getExerciseActivity().showInfoGlobal();
                    return;
                }
                Training training = getTraining();
                training.setTrainingStatus(0);
                // Stop sends the stop command first and the zero potency after it, the reverse of
                // pause.
                training.setLevel(0, 0);
                getExerciseActivity().sendStopButton(vestIndex);
                getExerciseActivity().setPotencyLevel(vestIndex, training);
                // The flag is cleared before updateTimeText. Otherwise a training time of 1 or
                // less would make updateTimeText click stop again from inside this handler.
                getExerciseActivity().setStartNormal(false);
                updateTimeText(training.getTime());
                // updatePauseUi(0) lights every bar, and the next call with 100 turns every bar
                // grey, so the bars end grey.
                updatePauseUi(0);
                updateEstimulationUi(100);
                updatePotencyPagerUi();
                updateButtonsUi();
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePotencyValue(getTraining().getLevel(0) + 1);
            }
        });

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePotencyValue(getTraining().getLevel(0) - 1);
            }
        });

        // Mode 0: the potency dialog's answer comes back to this page.
        txtPotency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showPotencyDialog(0, getTraining().getLevel(0));
            }
        });

        linearTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showTimeDialog(getTraining(), 0);
            }
        });

        // Each settings dialog receives the Training shown at the moment of the click.
        rootView.findViewById(R.id.btnRamp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showRampDialog(getTraining());
            }
        });
        rootView.findViewById(R.id.btnFrequency).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showFrequencyDialog(getTraining());
            }
        });
        rootView.findViewById(R.id.btnRelax).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showRelaxDialog(getTraining());
            }
        });
        rootView.findViewById(R.id.btnImpulseTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showImpulseTimeDialog(getTraining());
            }
        });
        rootView.findViewById(R.id.btnImpulseType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showImpulseTypeDialog(getTraining());
            }
        });
        rootView.findViewById(R.id.btnStandard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getExerciseActivity().showStandardDialog(getTraining());
            }
        });
    }

    /**
     * Shows the participant at this index: its vest, values, levels and time, and tells the
     * activity (battery, firmware and force readings follow it).
     */
    public void updateVestIndex(int position) {
        // `position` is stored first because getTraining, and so every later line, reads it.
        this.position = position;
        vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(getTraining());
        getExerciseActivity().setPositionSelected(position);
        getExerciseActivity().updateValuesDetails(getTraining());
        participantsGridAdapter.notifyDataSetChanged();
        // The force text shows only when the training's device has a BLE sensor. getDevice must
        // return a device here.
        txtForce.setVisibility(getTraining().getDevice().getDeviceBle() != null ? View.VISIBLE : View.GONE);
        updateForceMaxForce(getTraining().getForceMaxForce());
        updateTimeText(getTraining().getTime());
        updatePotencyPagerUi();
        loadLevelsValue();
        updateButtonsUi();
    }

    public int getVestIndex() {
        return vestIndex;
    }

    public Training getTraining() {
        return trainings.get(position);
    }

    public void updatePotencyPagerUi() {
        // Potency is shown as a plain number.
        txtPotency.setText(getTraining().getLevel(0) + "");
    }

    /** Pause shows while the participant's program runs, play otherwise. */
    public void updateButtonsUi() {
        if (getTraining().getTrainingStatus() == 1) {
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);
        }
    }

    public void callOnclickButtonStopChangeTime() {
        // callOnClick runs the stop handler with its own checks, so while the global run is on
        // this shows the global info instead of stopping.
        btnStop.callOnClick();
    }

    /** The main potency, kept within 0..100 and sent to the vest. */
    public void updatePotencyValue(int potency) {
        // Example: 105 becomes 100 and -1 becomes 0. The value is sent even when it did not
        // change.
        getTraining().setLevel(0, Math.max(0, Math.min(100, potency)));
        getExerciseActivity().setPotencyLevel(vestIndex, getTraining());
        updatePotencyPagerUi();
    }

    /** A zone level (1..10), kept within 0..100 and sent to the vest with the other zones. */
    public void updateLevelValue(int zone, int level) {
        // Example: 3 at zone 4 minus one sets 2 and sends all zone levels, not only zone 4.
        getTraining().setLevel(zone, Math.max(0, Math.min(100, level)));
        getExerciseActivity().sendChannelsLevel(vestIndex, getTraining());
        loadLevelsValue();
    }

    /** Progress of any vest: only this participant's vest, in an individual run, moves the page. */
    public void updateStatus(int time, boolean estimulating, int elapsedTime, int vestIndex) {
        // The parameter shadows the field, so it is compared with `this.vestIndex` to drop reports
        // for other vests.
        if (!getExerciseActivity().isStartNormal() || vestIndex != this.vestIndex) {
            return;
        }
        updateTimeText(time);
        if (estimulating) {
            // Example: 6 s elapsed of 8 s of stimulation gives 75, which leaves bars 0 to 2 red. A
            // zero stimulation or pause time makes the float division infinite or NaN, which the
            // int cast turns into Integer.MAX_VALUE or 0.
            updateEstimulationUi((int) (((float) elapsedTime / (float) getTraining().getEstimulationTime()) * 100f));
        } else {
            updatePauseUi((int) (((float) elapsedTime / (float) getTraining().getPauseTime()) * 100f));
        }
    }

    /** A potency set with a vest's own buttons. */
    public void updatePotencyClickDevice(Training training, int potency) {
        // The vest's value is stored without clamping or sending. The text is redrawn only when
        // that Training is the same object as the one shown.
        training.setLevel(0, potency);
        if (training == getTraining()) {
            updatePotencyPagerUi();
        }
    }

    /** The same ten bars as the global page: bar i turns red below 100 - 10 i percent. */
    public void updateEstimulationUi(int percentage) {
        // Example: at 35 percent, bars 0 to 6 are red (the limit for bar 6 is 40) and bars 7 to 9
        // are grey.
        for (int i = 0; i < 10; i++) {
            imgTimes[i].setImageResource(percentage < 100 - 10 * i ? R.drawable.img_progress_global_red : R.drawable.img_progress_grey_h);
        }
    }

    /** The pause bars, the last two with their own image, as on the global page. */
    public void updatePauseUi(int percentage) {
        for (int i = 0; i < 10; i++) {
            // Bars 8 and 9 use the _100 image and bars 0 to 7 the plain one.
            int image = i < 8 ? R.drawable.img_progress_global : R.drawable.img_progress_global_100;
            imgTimes[i].setImageResource(percentage < 100 - 10 * i ? image : R.drawable.img_progress_grey_h);
        }
    }

    /** Before the page is shown there is nothing to load; the page loads the levels itself. */
    public void loadLevelsValue() {
        if (rootView == null) {
            return;
        }
        for (int zone = 1; zone <= 10; zone++) {
            txtLevels[zone].setText(getTraining().getLevel(zone) + "");
        }
    }

    public void updateForceMaxForce(int force) {
        // The value is appended directly to the label string.
        txtForce.setText(getString(R.string.exercise_force) + force);
    }

    /** mm:ss; 1 s or less ends a running individual run, as on the global page. */
    public void updateTimeText(int time) {
        if (time > 1) {
            // Example: 125 s shows "02:05". At 1 s or less the text keeps its last value.
            txtTime.setText(String.format("%02d:%02d", time / 60, time % 60));
        } else if (getExerciseActivity().isStartNormal()) {
            btnStop.callOnClick();
        }
    }
}
