/*
 * Runs the global control page of a multi-vest session. One set of play, pause, stop and
 * plus/minus buttons acts on every Training in the list taken from the host
 * ExerciseMultipleActivity. The activity sends each vest its program, start and stop commands and
 * potency level, addressed by the vest index it looks up for each training. A training's status
 * moves between 0 after stop, 1 running, 2 paused and 3 waiting to join, and the grid adapter
 * redraws after each change. The activity reports progress through updateStatus and
 * updateTimeText, which fill the ten-segment bar and the minute:second text and mirror both to the
 * cast presentation service when one exists.
 */
package com.lorsavex.ems.ui.training.multiple;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.ui.chromecast.ExercisePresentationService;
import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleGlobalLocalFragment;
import com.lorsavex.ems.ui.training.adapters.GlobalGridAdapter;
import com.lorsavex.ems.utils.PreferencesManager;

import java.util.ArrayList;

/**
 * The online global page. It extends the local one only so that ExerciseMultipleActivity (a local
 * session activity too) can hold it; it overrides every member.
 */
public class ExerciseMultipleGlobalFragment extends ExerciseMultipleGlobalLocalFragment {

    /**
     * Delay in milliseconds between the repeating grid refreshes posted in loadGlobalParticipants.
     */
    private static final int UPDATE_TIME = 1000;
    private ImageButton btnPlayGlobal, btnStopGlobal, btnMinusGlobal, btnPlusGlobal, btnPauseGlobal;
    private RecyclerView gridGlobal;
    private TextView txtTime;

    private ArrayList<Training> trainings = new ArrayList<>();
    /**
     * Scratch value, overwritten with the looked-up index before each per-training command; it
     * holds no state between calls.
     */
    private int vestIndex = 0;
    private Training trainingGlobal;

    private GlobalGridAdapter globalGridAdapter;
    private View rootView;
    private ImageView imgTime1, imgTime2, imgTime3, imgTime4, imgTime5, imgTime6, imgTime7, imgTime8, imgTime9, imgTime10;
    /**
     * Only ever set to 0, by the stop handler, which then writes it as every training's level.
     */
    private int globalPotency = 0;
    private RelativeLayout linearTime;
    /**
     * Timestamps from SystemClock.elapsedRealtime of the last accepted plus and minus clicks, used
     * to drop repeat taps within 200 ms.
     */
    private long mLastClickPlus;
    private long mLastClickMinus;

    public ExerciseMultipleGlobalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bindUi, setListeners and loadGlobalParticipants read the views found from rootView, so
        // it must be inflated first.
        rootView = inflater.inflate(R.layout.fragment_multiple_global, container, false);
        trainingGlobal = ((ExerciseMultipleActivity) getActivity()).getTrainingGlobal();
        trainings = ((ExerciseMultipleActivity) getActivity()).getTrainings();
        bindUi();
        setListeners();
        loadGlobalParticipants();
        // Runs after loadGlobalParticipants because updateTimeText can trigger the stop handler,
        // which uses globalGridAdapter.
        updateTimeText(trainingGlobal.getTime());
        return rootView;
    }

    public static ExerciseMultipleGlobalFragment newInstance() {

        return new ExerciseMultipleGlobalFragment();
    }

    public void bindUi() {
        gridGlobal = rootView.findViewById(R.id.gridGlobal);
        btnPlayGlobal = rootView.findViewById(R.id.btnPlay);
        btnStopGlobal = rootView.findViewById(R.id.btnStop);
        btnPlusGlobal = rootView.findViewById(R.id.btnPlus);
        btnMinusGlobal = rootView.findViewById(R.id.btnMinus);
        btnPauseGlobal = rootView.findViewById(R.id.btnPause);
        imgTime1 = rootView.findViewById(R.id.imgTime1);
        imgTime2 = rootView.findViewById(R.id.imgTime2);
        imgTime3 = rootView.findViewById(R.id.imgTime3);
        imgTime4 = rootView.findViewById(R.id.imgTime4);
        imgTime5 = rootView.findViewById(R.id.imgTime5);
        imgTime6 = rootView.findViewById(R.id.imgTime6);
        imgTime7 = rootView.findViewById(R.id.imgTime7);
        imgTime8 = rootView.findViewById(R.id.imgTime8);
        imgTime9 = rootView.findViewById(R.id.imgTime9);
        imgTime10 = rootView.findViewById(R.id.imgTime10);
        txtTime = rootView.findViewById(R.id.txtTime);
        linearTime = rootView.findViewById(R.id.linearTime);

    }

    public void setListeners() {
        btnPlayGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Global control is refused while a normal session is running; the user only sees
                // a toast.
                if (((ExerciseMultipleActivity) getActivity()).isStartNormal())
                    Toast.makeText(getActivity(), R.string.exercise_normal_started, Toast.LENGTH_LONG).show();
                else {
                    ((ExerciseMultipleActivity) getActivity()).setMaxForceIndividual(false);
                    ((ExerciseMultipleActivity) getActivity()).createConnections();
                }

            }
        });

        btnStopGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((ExerciseMultipleActivity) getActivity()).isStartNormal())
                    Toast.makeText(getActivity(), R.string.exercise_normal_started, Toast.LENGTH_LONG).show();
                else {
                    // Each vest gets a stop command and then a level of 0 through setPotencyLevel.
                    globalPotency = 0;
                    for (Training training : trainings) {
                        training.setTrainingStatus(0);
                        vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                        ((ExerciseMultipleActivity) getActivity()).sendStopButton(vestIndex);
                        training.setLevel(0, globalPotency);
                        ((ExerciseMultipleActivity) getActivity()).setPotencyLevel(vestIndex, training);

                    }
                    ((ExerciseMultipleActivity) getActivity()).setStartGlobal(false);
                    globalGridAdapter.notifyDataSetChanged();
                    updateTimeText(trainingGlobal.getTime());
                    updatePotencyUi();
                    // updatePauseUi(0) lights all ten segments and updateEstimulationUi(100) then
                    // greys them all, so the bar ends fully grey; the cast display receives both
                    // calls in that order.
                    updatePauseUi(0);
                    updateEstimulationUi(100);

                    btnPlayGlobal.setVisibility(View.VISIBLE);
                    btnPauseGlobal.setVisibility(View.GONE);
                }
            }
        });

        btnPauseGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike stop, pause does not check for a normal session and leaves the global
                // start flag set. A later doPlay therefore takes its resume branch: status 3 and
                // the remaining global time.
                for (Training training : trainings) {
                    training.setTrainingStatus(2);
                    vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                    // Here the zero level is sent before the stop command, the reverse of the stop
                    // handler's order.
                    training.setLevel(0, 0);
                    ((ExerciseMultipleActivity) getActivity()).setPotencyLevel(vestIndex, training);
                    ((ExerciseMultipleActivity) getActivity()).sendStopButton(vestIndex);
                }
                btnPlayGlobal.setVisibility(View.VISIBLE);
                btnPauseGlobal.setVisibility(View.GONE);
                globalGridAdapter.notifyDataSetChanged();
                updatePotencyUi();

            }
        });
        btnPlusGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps less than 200 ms after the last accepted one are ignored.
                if ((SystemClock.elapsedRealtime() - mLastClickPlus) < 200) return;
                mLastClickPlus = SystemClock.elapsedRealtime();
                for (Training training : trainings) {
                    // Each vest steps from its own level, so vests keep their differences. A vest
                    // at 100 computes 101 and stays at 100.
                    int level = training.getLevel(0) + 1;
                    if (level > 100) {
                        level = 100;
                    }
                    training.setLevel(0, level);
                    vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                    ((ExerciseMultipleActivity) getActivity()).setPotencyLevel(vestIndex, training);
                }

                updatePotencyUi();
            }
        });

        btnMinusGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - mLastClickMinus) < 200) return;
                mLastClickMinus = SystemClock.elapsedRealtime();
                for (Training training : trainings) {
                    // Mirror of plus: a vest at 0 computes -1 and is held at 0.
                    int level = training.getLevel(0) - 1;
                    if (level < 0) {
                        level = 0;
                    }
                    training.setLevel(0, level);
                    vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                    ((ExerciseMultipleActivity) getActivity()).setPotencyLevel(vestIndex, training);
                }

                updatePotencyUi();
            }
        });

        linearTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when the stored user has the global-time permission;
                // otherwise the tap does nothing.
                if (PreferencesManager.getInstance(getContext()).getUser().getUserPmissions().isTimeGlobal())
                    ((ExerciseMultipleActivity) getActivity()).showTimeDialog(trainingGlobal, 1);
            }
        });
    }

    /**
     * Two branches. If the global session is already marked started, the vests resume: they are
     * set to status 3 with the activity's remaining global time. Otherwise they start fresh with
     * status 1 and the full configured time. In both branches every vest receives its program
     * before any vest receives a start command. With an empty list no command is sent and the
     * start flag stays unchanged.
     */
    public void doPlay() {
        if (((ExerciseMultipleActivity) getActivity()).isStartGlobal()) {
            for (Training training : trainings) {
                training.setTrainingStatus(3);
                training.setTime(((ExerciseMultipleActivity) getActivity()).getTimeGlobalRemaining());
                vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                ((ExerciseMultipleActivity) getActivity()).sendProgram(vestIndex, training);
            }
            for (Training training : trainings) {
                vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                ((ExerciseMultipleActivity) getActivity()).sendStartProgram(vestIndex);
                ((ExerciseMultipleActivity) getActivity()).setStartGlobal(true);
            }
        } else {
            for (Training training : trainings) {
                training.setTrainingStatus(1);
                training.setTime(trainingGlobal.getTime());
                vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                ((ExerciseMultipleActivity) getActivity()).sendProgram(vestIndex, training);
            }
            for (Training training : trainings) {
                vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                ((ExerciseMultipleActivity) getActivity()).sendStartProgram(vestIndex);
                ((ExerciseMultipleActivity) getActivity()).setStartGlobal(true);
            }

        }
        // Runs after the status changes so that, on a fresh start, the first status-1 training is
        // reported to the activity.
        updateVestIndexGlobal();
        btnPlayGlobal.setVisibility(View.GONE);
        btnPauseGlobal.setVisibility(View.VISIBLE);
        globalGridAdapter.notifyDataSetChanged();

    }

    public void loadGlobalParticipants() {
        GridLayoutManager gridLayoutManager;
        // Three grid columns on phones and four on tablets, as judged by EmsApp.isTablet.
        if (!EmsApp.isTablet(getActivity()))
            gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        else
            gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        gridGlobal.setLayoutManager(gridLayoutManager);
        // The adapter gets this fragment, so grid items can call back into it, for example
        // updatePotencyClickDevice or updateRestartDevice.
        globalGridAdapter = new GlobalGridAdapter(trainings, getActivity(), this, 0);
        gridGlobal.setAdapter(globalGridAdapter);

        // Refresh the grid every second once any participant has a BLE device
        for (Training training : trainings) {
            // Only one repeating refresh is posted, no matter how many vests have a BLE device; it
            // reposts itself every second until the view is destroyed.
            if (training.getDevice().getDeviceBle() != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        globalGridAdapter.notifyDataSetChanged();
                        handler.postDelayed(this, UPDATE_TIME);
                    }
                }, UPDATE_TIME);
                break;
            }
        }
    }

    public void stopAllUsers() {
        // Goes through the stop click handler, so while a normal session runs this call only shows
        // the toast and stops nothing.
        btnStopGlobal.callOnClick();
    }

    /**
     * Play is shown unless at least one training has status 1; paused (2), stopped (0) and waiting
     * (3) trainings all count as paused here. For example, statuses 3 and 2 show play.
     */
    public void updateControlsUi() {
        boolean isPaused = true;
        for (Training training : trainings) {
            if (training.getTrainingStatus() == 1)
                isPaused = false;
        }
        if (isPaused) {
            btnPlayGlobal.setVisibility(View.VISIBLE);
            btnPauseGlobal.setVisibility(View.GONE);
        } else {
            btnPlayGlobal.setVisibility(View.GONE);
            btnPauseGlobal.setVisibility(View.VISIBLE);
            // Only in the running case is the global vest index refreshed, from the first status-1
            // training.
            updateVestIndexGlobal();
        }
    }

    public void updatePotencyUi() {
        globalGridAdapter.notifyDataSetChanged();

    }

    /**
     * The ten segments light red from the left as progress stays under 100, 90, …, 10. For
     * example, 50 lights segments 1 to 5 (50 < 60) and greys 6 to 10 (50 is not < 50). 0 lights
     * all ten and 100 greys all ten.
     */
    public void updateEstimulationUi(int progress) {
        // The cast service may not be running; getInstance then gives null and only the local bar
        // is updated.
        ExercisePresentationService presentationService = (ExercisePresentationService) CastRemoteDisplayLocalService.getInstance();
        if (presentationService != null)
            presentationService.updateEstimulationUi(progress);

        if (progress == 100) {
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (progress < 100)
            imgTime1.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 90)
            imgTime2.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime2.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 80)
            imgTime3.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime3.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 70)
            imgTime4.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime4.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 60)
            imgTime5.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime5.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 50)
            imgTime6.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime6.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 40)
            imgTime7.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime7.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 30)
            imgTime8.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime8.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 20)
            imgTime9.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime9.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 10)
            imgTime10.setImageResource(R.drawable.img_progress_global_red);
        else
            imgTime10.setImageResource(R.drawable.img_progress_grey_h);
    }

    /**
     * Same thresholds as updateEstimulationUi but with the pause drawables. The last two segments
     * use the separate img_progress_global_100 image. For example, 0 lights all ten and 95 lights
     * only the first.
     */
    public void updatePauseUi(int progress) {
        ExercisePresentationService presentationService = (ExercisePresentationService) CastRemoteDisplayLocalService.getInstance();
        if (presentationService != null)
            presentationService.updatePauseUi(progress);
        if (progress == 100) {
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (progress < 100)
            imgTime1.setImageResource(R.drawable.img_progress_global);
        else
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 90)
            imgTime2.setImageResource(R.drawable.img_progress_global);
        else
            imgTime2.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 80)
            imgTime3.setImageResource(R.drawable.img_progress_global);
        else
            imgTime3.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 70)
            imgTime4.setImageResource(R.drawable.img_progress_global);
        else
            imgTime4.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 60)
            imgTime5.setImageResource(R.drawable.img_progress_global);
        else
            imgTime5.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 50)
            imgTime6.setImageResource(R.drawable.img_progress_global);
        else
            imgTime6.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 40)
            imgTime7.setImageResource(R.drawable.img_progress_global);
        else
            imgTime7.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 30)
            imgTime8.setImageResource(R.drawable.img_progress_global);
        else
            imgTime8.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 20)
            imgTime9.setImageResource(R.drawable.img_progress_global_100);
        else
            imgTime9.setImageResource(R.drawable.img_progress_grey_h);

        if (progress < 10)
            imgTime10.setImageResource(R.drawable.img_progress_global_100);
        else
            imgTime10.setImageResource(R.drawable.img_progress_grey_h);

    }

    /**
     * Ignored unless the global session is marked started. status is a position within the current
     * phase, turned into a percentage of that phase's length from trainingGlobal. For example,
     * status 30 with a stimulation time of 60 gives (int)(30/60f*100) = 50.
     */
    public void updateStatus(int timeRemaining, boolean isStimulationRunning, int status) {
        if (((ExerciseMultipleActivity) getActivity()).isStartGlobal()) {
            updateTimeText(timeRemaining);
            int estimulation = trainingGlobal.getEstimulationTime();
            int pause = trainingGlobal.getPauseTime();
            if (isStimulationRunning) {
                int progress = (int) (status / (float) estimulation * 100);
                updateEstimulationUi(progress);
                // While status is under 200 in a stimulation phase, waiting trainings (status 3)
                // are promoted to 1 and each gets its program and a start command. This is how
                // vests paused or restarted mid-session rejoin.
                if (status < 200) {
                    for (Training training : trainings) {
                        if (training.getTrainingStatus() == 3) {
                            training.setTrainingStatus(1);
                            vestIndex = ((ExerciseMultipleActivity) getActivity()).getVestIndexUser(training);
                            ((ExerciseMultipleActivity) getActivity()).sendProgram(vestIndex, training);
                            ((ExerciseMultipleActivity) getActivity()).sendStartProgram(vestIndex);
                        }
                    }
                }

            } else {
                int progress = (int) (status / (float) pause * 100);
                updatePauseUi(progress);
            }
        }
    }


    /**
     * Formats seconds as zero-padded minutes and seconds. For example, 125 gives minutes 2 and
     * seconds 5, shown as "02:05", and 600 gives "10:00". Minutes are not capped at two digits.
     */
    public void updateTimeText(int time) {
        ExercisePresentationService presentationService = (ExercisePresentationService) CastRemoteDisplayLocalService.getInstance();
        if (presentationService != null)
            presentationService.updateTime(time);
        // A remaining time of 1 or less counts as finished in a running global session: the stop
        // handler runs and results are sent, so this call also ends the session, not only the text.
        if (time > 1) {
            int minutes = time / 60;
            String minutesS = "";
            if (minutes < 10)
                minutesS = "0";
            int seconds = time % 60;
            String secondsS = "";
            if (seconds < 10)
                secondsS = "0";
            txtTime.setText(minutesS + minutes + ":" + secondsS + seconds);
        } else if (((ExerciseMultipleActivity) getActivity()).isStartGlobal()) {
            // The stop handler runs first, so the vests get stop and zero-level commands before
            // the activity sends the training results.
            btnStopGlobal.callOnClick();
            ((ExerciseMultipleActivity) getActivity()).sendResultsTraining();
        }
    }

    /**
     * Reports only the first training with status 1 to the activity; if none is running, nothing
     * is sent and the activity keeps its previous value.
     */
    public void updateVestIndexGlobal() {
        for (Training training : trainings) {
            if (training.getTrainingStatus() == 1) {
                ((ExerciseMultipleActivity) getActivity()).setVestIndexGlobal(training);
                return;
            }
        }
    }

    public void updatePotencyClickDevice(Training training, int potency) {
        // The training is found with indexOf, so it must match a list element under
        // Training.equals; with no match, get(-1) throws. Only the local level and grid change
        // here, and no command is sent to the vest.
        int index = trainings.indexOf(training);
        trainings.get(index).setLevel(0, potency);
        updatePotencyUi();
    }

    public void updateStopDevice(Training training) {
        for (Training entry : trainings) {
            // Matched by uid rather than by object identity, and only the first match is changed.
            // The vest gets no command here; only its local status becomes paused (2) with level
            // 0.
            if (entry.getUid().equals(training.getUid())) {
                entry.setTrainingStatus(2);
                entry.setLevel(0, 0);
                globalGridAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * context is cast to ExerciseMultipleActivity, so callers must pass that activity.
     */
    public void updateRestartDevice(Training training, Context context) {
        // Runs before this training's status changes, so it reports a vest that was already
        // running, not the one being restarted.
        updateVestIndexGlobal();
        // The restarted vest takes the activity's remaining global time, not the full configured
        // time.
        training.setTime(((ExerciseMultipleActivity) context).getTimeGlobalRemaining());
        boolean noneRunning = true;
        for (Training entry : trainings) {
            if (entry.getTrainingStatus() == 1)
                noneRunning = false;
        }
        // If no vest is running, this one is set to 1 and started at once. Otherwise it is set to
        // 3 and waits for updateStatus to start it early in the next stimulation phase. The status
        // change is applied to every list entry with the same uid.
        if (noneRunning) {
            for (Training entry : trainings) {
                if (entry.getUid().equals(training.getUid()))
                    entry.setTrainingStatus(1);
            }
            vestIndex = ((ExerciseMultipleActivity) context).getVestIndexUser(training);
            ((ExerciseMultipleActivity) context).sendProgram(vestIndex, training);
            ((ExerciseMultipleActivity) context).sendStartProgram(vestIndex);
        } else {
            for (Training entry : trainings) {
                if (entry.getUid().equals(training.getUid()))
                    entry.setTrainingStatus(3);
            }
        }

        updateControlsUi();
        globalGridAdapter.notifyDataSetChanged();
    }

    public void updateForceMaxForce(String deviceBleAddress, int maxForce) {
        // Matches vests by BLE address. Trainings without a BLE device are skipped, and every
        // matching training is updated, not just the first.
        for (Training training : trainings) {
            if (training.getDevice().getDeviceBle() != null) {
                if (training.getDevice().getDeviceBle().getAddress().equals(deviceBleAddress)) {
                    training.setForceMaxForce(maxForce);
                }
            }
        }
    }
}
