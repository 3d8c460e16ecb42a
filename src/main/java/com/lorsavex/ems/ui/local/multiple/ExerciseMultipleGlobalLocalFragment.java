/*
 * Fragment that shows the trainings of a multi-vest session in a grid and drives them together:
 * play, stop, pause and one-step potency changes apply to every Training, and each command reaches
 * its vest through the hosting ExerciseMultipleLocalActivity using the index from
 * getVestIndexUser. The activity owns the trainings list and the global Training; onCreateView
 * fetches both and the fragment changes them in place. The activity's global-start flag gates the
 * stop path, the clock and updateStatus. Phase progress arrives through updateStatus, which
 * redraws the mm:ss clock and a ten-cell bar, and single-device events arrive through the update*
 * methods. Training statuses in use are 0 after stop, 1 running, 2 paused and 3 waiting for the
 * next stimulation phase.
 */
package com.lorsavex.ems.ui.local.multiple;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.ui.training.adapters.GlobalGridAdapter;

import java.util.ArrayList;

public class ExerciseMultipleGlobalLocalFragment extends Fragment {

    /**
     * Period of the repeating grid refresh posted on the handler. It is passed to postDelayed, so
     * it is in milliseconds.
     */
    private final static int UPDATE_TIME = 1000;
    private RecyclerView gridGlobal;
    private GlobalGridAdapter globalGridAdapter;
    private ImageButton btnPlayGlobal, btnStopGlobal, btnPlusGlobal, btnMinusGlobal, btnPauseGlobal;
    private ImageView imgTime1, imgTime2, imgTime3, imgTime4, imgTime5, imgTime6, imgTime7, imgTime8, imgTime9, imgTime10;
    private TextView txtTime;
    /**
     * The empty list is replaced in onCreateView by the activity's list, which the grid adapter
     * also reads.
     */
    private ArrayList<Training> trainings = new ArrayList<>();
    private RelativeLayout linearTime;
    /**
     * Time of the last accepted plus or minus click, on SystemClock.elapsedRealtime, used to drop
     * clicks that come too soon after it.
     */
    private long mLastClickPlus;
    private long mLastClickMinus;
    private Training trainingGlobal;
    private View rootView;
    /**
     * Scratch value that each loop overwrites with the current training's vest index before
     * sending a command.
     */
    private int vestIndex = 0;
    /**
     * Only the stop handler writes this field, and it passes the value as the new level. The plus
     * and minus handlers declare a local variable with the same name, so they leave this field
     * unchanged.
     */
    private int globalPotency = 0;
    /**
     * A Handler built with no argument binds to the looper of the thread that creates the
     * fragment. The repeating grid refreshes run there.
     */
    protected final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_multiple_global, container, false);
        // These casts throw ClassCastException if the host activity is of any other type.
        trainingGlobal = ((ExerciseMultipleLocalActivity) getActivity()).getTrainingGlobal();
        trainings = ((ExerciseMultipleLocalActivity) getActivity()).getTrainings();

        // Order matters here: setListeners and loadGlobalParticipants use the views that bindUi
        // looks up.
        bindUi();
        setListeners();
        loadGlobalParticipants();
        // Runs after bindUi because it writes to txtTime. A stored time of 1 or less triggers the
        // stop handler only while a global session runs.
        updateTimeText(trainingGlobal.getTime());

        return rootView;
    }

    public static ExerciseMultipleGlobalLocalFragment newInstance() {
        return new ExerciseMultipleGlobalLocalFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the grid refreshes bindUi posted for this view.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Must run before any other method here, because every view field stays null until this method
     * fills it.
     */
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
            public void onClick(View view) {
                // Global play is refused while a normal per-user session runs. Otherwise the
                // activity turns off individual max force and opens the connections.
                if (((ExerciseMultipleLocalActivity)getActivity()).isStartNormal()) {
                    Toast.makeText(getActivity(), R.string.exercise_normal_started, Toast.LENGTH_LONG).show();
                } else {
                    ((ExerciseMultipleLocalActivity) getActivity()).setMaxForceIndividual(false);
                    ((ExerciseMultipleLocalActivity) getActivity()).createConnections();
                }
            }
        });

        btnStopGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((ExerciseMultipleLocalActivity)getActivity()).isStartNormal()) {
                    Toast.makeText(getActivity(), R.string.exercise_normal_started, Toast.LENGTH_LONG).show();
                } else {

                    // Every training is set to status 0, its vest gets a stop command, and level 0
                    // is set and pushed to the vest.
                    globalPotency = 0;

                    for (Training training : trainings) {
                        training.setTrainingStatus(0);
                        vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                        ((ExerciseMultipleLocalActivity) getActivity()).sendStopButton(vestIndex);
                        training.setLevel(0, globalPotency);
                        ((ExerciseMultipleLocalActivity) getActivity()).setPotencyLevel(vestIndex, training);
                    }

                    ((ExerciseMultipleLocalActivity) getActivity()).setStartGlobal(false);
                    globalGridAdapter.notifyDataSetChanged();
                    updateTimeText(trainingGlobal.getTime());
                    updatePotencyUi();
                    updatePauseUi(0);
                    // With 100 every threshold test fails, so all ten cells end grey and replace
                    // what updatePauseUi just drew.
                    updateEstimulationUi(100);
                    btnPlayGlobal.setVisibility(View.VISIBLE);
                    btnPauseGlobal.setVisibility(View.GONE);
                }
            }
        });

        // Unlike stop, pause has no check for a normal session and leaves the global-start flag
        // set. Each vest gets level 0 first, then a stop command, and status 2 marks it paused.
        btnPauseGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Training training : trainings) {
                    training.setTrainingStatus(2);

                    vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                    training.setLevel(0, 0);
                    ((ExerciseMultipleLocalActivity) getActivity()).setPotencyLevel(vestIndex, training);
                    ((ExerciseMultipleLocalActivity) getActivity()).sendStopButton(vestIndex);
                }

                btnPlayGlobal.setVisibility(View.VISIBLE);
                btnPauseGlobal.setVisibility(View.GONE);
                globalGridAdapter.notifyDataSetChanged();
                updatePotencyUi();
            }
        });

        btnPlusGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /** Avoid double click */
                if (SystemClock.elapsedRealtime() - mLastClickPlus < 300L) {
                    return;
                }
                mLastClickPlus = SystemClock.elapsedRealtime();

                for (Training training : trainings) {
                    // Each training steps from its own level, so different levels keep their gap
                    // until the cap. Example: 99 and 40 become 100 and 41, then 100 and 42.
                    int globalPotency = training.getLevel(0) + 1;
                    if (globalPotency > 100) {
                        globalPotency = 100;
                    }
                    training.setLevel(0, globalPotency);
                    vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                    ((ExerciseMultipleLocalActivity) getActivity()).setPotencyLevel(vestIndex, training);
                }
                updatePotencyUi();
            }
        });

        btnMinusGlobal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickMinus < 300L) {
                    return;
                }
                mLastClickMinus = SystemClock.elapsedRealtime();

                for (Training training : trainings) {
                    // Lowers each training's level by one with a floor of 0, and pushes the new
                    // level to its vest.
                    int globalPotency = training.getLevel(0) - 1;
                    if (globalPotency < 0) {
                        globalPotency = 0;
                    }
                    training.setLevel(0, globalPotency);
                    vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                    ((ExerciseMultipleLocalActivity) getActivity()).setPotencyLevel(vestIndex, training);
                }
                updatePotencyUi();
            }
        });

        linearTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ExerciseMultipleLocalActivity) getActivity()).showTimeDialog(trainingGlobal, 1);
            }
        });
    }

    /**
     * Reads the activity's flag to tell a resume from a first start. In both cases every program
     * is sent in the first loop and every start command in the second.
     */
    public void doPlay() {
        // If start
        if (((ExerciseMultipleLocalActivity) getActivity()).isStartGlobal()) {
            for (Training training : trainings) {
                // Reset training one by one
                training.setTrainingStatus(3);
                training.setTime(((ExerciseMultipleLocalActivity) getActivity()).getTimeGlobalRemaining());

                vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                ((ExerciseMultipleLocalActivity) getActivity()).sendProgram(vestIndex, training);
            }
            for (Training training : trainings) {
                vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                ((ExerciseMultipleLocalActivity) getActivity()).sendStartProgram(vestIndex);
                ((ExerciseMultipleLocalActivity) getActivity()).setStartGlobal(true);
            }

        } else {
            for (Training training : trainings) {
                // Reset training one by one
                training.setTrainingStatus(1);
                training.setTime(trainingGlobal.getTime());
                vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                ((ExerciseMultipleLocalActivity) getActivity()).sendProgram(vestIndex, training);
                ((ExerciseMultipleLocalActivity) getActivity()).setStartGlobal(true);
            }
            for (Training training : trainings) {
                vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                ((ExerciseMultipleLocalActivity) getActivity()).sendStartProgram(vestIndex);
                ((ExerciseMultipleLocalActivity) getActivity()).setStartGlobal(true);
            }
        }

        // Registers the first status-1 training with the activity. In the resume branch every
        // training has just been set to 3, so this finds none.
        updateVestIndexGlobal();
        btnPlayGlobal.setVisibility(View.GONE);
        btnPauseGlobal.setVisibility(View.VISIBLE);
        globalGridAdapter.notifyDataSetChanged();
    }

    /** Load global participants */
    public void loadGlobalParticipants() {
        GridLayoutManager gridLayoutManager;
        // The grid uses 3 columns on phones and 4 on tablets.
        if (!EmsApp.isTablet(getActivity())) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        }

        gridGlobal.setLayoutManager(gridLayoutManager);
        globalGridAdapter = new GlobalGridAdapter(trainings, getActivity(), this, 1);
        gridGlobal.setAdapter(globalGridAdapter);

        // Posts one repeating refresh for each training that has a BLE device, and each refresh
        // posts itself again. Three such trainings give three separate loops, each notifying once
        // per second, while none gives no periodic refresh. getDevice() must not be null.
        for (Training training : trainings) {
            if (training.getDevice().getDeviceBle() != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        globalGridAdapter.notifyDataSetChanged();

                        /**
                         * Repeat the grid adapter update every UPDATE_TIME milliseconds
                         */
                        handler.postDelayed(this, UPDATE_TIME);
                    }
                }, UPDATE_TIME);
            }
        }
    }

    /**
     * Reuses the stop handler, including its refusal while a normal session runs.
     */
    public void stopAllUsers() {
        btnStopGlobal.callOnClick();
    }

    /**
     * Shows play only when no training has status 1. Otherwise it shows pause and updates which
     * training the activity holds as the global one.
     */
    public void updateControlsUi() {
        boolean noneRunning = true;
        for (Training training : trainings) {
            if (training.getTrainingStatus() == 1) {
                noneRunning = false;
            }
        }
        if (noneRunning) {
            btnPlayGlobal.setVisibility(View.VISIBLE);
            btnPauseGlobal.setVisibility(View.GONE);
        } else {
            btnPlayGlobal.setVisibility(View.GONE);
            btnPauseGlobal.setVisibility(View.VISIBLE);
            updateVestIndexGlobal();
        }
    }

    public void updatePotencyUi() {
        // Modify all the potency to the grid
        globalGridAdapter.notifyDataSetChanged();
    }

    /**
     * Cell k (1 to 10) turns red when percentage is below 110 − 10k, so the bar empties as the
     * phase goes on. Example: at 35, cells 1–7 are red and cells 8–10 grey.
     */
    public void updateEstimulationUi(int percentage) {
        // Global
        if (percentage == 100) {
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);
        }

        if (percentage < 100) {
            imgTime1.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 90) {
            imgTime2.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime2.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 80) {
            imgTime3.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime3.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 70) {
            imgTime4.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime4.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 60) {
            imgTime5.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime5.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 50) {
            imgTime6.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime6.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 40) {
            imgTime7.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime7.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 30) {
            imgTime8.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime8.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 20) {
            imgTime9.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime9.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 10) {
            imgTime10.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime10.setImageResource(R.drawable.img_progress_grey_h);
        }
    }

    /**
     * Uses the same thresholds as the stimulation bar. Cells 1–8 take img_progress_global and
     * cells 9–10 take img_progress_global_100.
     */
    public void updatePauseUi(int percentage) {
        if (percentage == 100) {
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 100) {
            imgTime1.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime1.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 90) {
            imgTime2.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime2.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 80) {
            imgTime3.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime3.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 70) {
            imgTime4.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime4.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 60) {
            imgTime5.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime5.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 50) {
            imgTime6.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime6.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 40) {
            imgTime7.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime7.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 30) {
            imgTime8.setImageResource(R.drawable.img_progress_global);
        } else {
            imgTime8.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 20) {
            imgTime9.setImageResource(R.drawable.img_progress_global_100);
        } else {
            imgTime9.setImageResource(R.drawable.img_progress_grey_h);
        }
        if (percentage < 10) {
            imgTime10.setImageResource(R.drawable.img_progress_global_100);
        } else {
            imgTime10.setImageResource(R.drawable.img_progress_grey_h);
        }
    }

    /**
     * Does nothing unless a global session runs. The percentage is elapsedTime over the current
     * phase's total, for example 3000 of 4000 gives 75, which makes cells 1–3 coloured.
     */
    public void updateStatus(int time, boolean estimulating, int elapsedTime) {
        if (!((ExerciseMultipleLocalActivity) getActivity()).isStartGlobal()) {
            return;
        }
        updateTimeText(time);
        int totalEstimulationTime = trainingGlobal.getEstimulationTime();
        int totalPauseTime = trainingGlobal.getPauseTime();

        if (estimulating) {
            // With a total of 0, Java's float-to-int cast turns 0/0 (NaN) into 0, so every cell is
            // coloured. Any positive elapsed value gives Infinity, which becomes
            // Integer.MAX_VALUE, so every cell is grey.
            int percentageEstimulation = (int) (((float) elapsedTime / (float) totalEstimulationTime) * 100f);
            updateEstimulationUi(percentageEstimulation);
            // While elapsedTime is below 200 in a stimulation phase, each status-3 training is set
            // to 1 and gets its program and a start command. Because its status changes, later
            // updates in the same window do not send them again.
            if (elapsedTime < 200) {
                for (Training training : trainings) {
                    if (training.getTrainingStatus() == 3) {
                        training.setTrainingStatus(1);
                        vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
                        ((ExerciseMultipleLocalActivity) getActivity()).sendProgram(vestIndex, training);
                        ((ExerciseMultipleLocalActivity) getActivity()).sendStartProgram(vestIndex);
                    }
                }
            }
        } else {
            int percentagePause = (int) (((float) elapsedTime / (float) totalPauseTime) * 100f);
            updatePauseUi(percentagePause);
        }
    }

    public void updateTimeText(int time) {
        // A time of 1 second or less ends a running global session: it fires the stop button, which
        // resets every vest and redraws the time. Example: 125 is shown as "02:05".
        if (time > 1) {
            // Minutes have no upper limit: 3600 shows as "60:00". A time of 1 or less with no
            // session running leaves the old text in place.
            int minutes = time / 60;
            String zeroMin = "";
            if (minutes < 10) {
                zeroMin = "0";
            }
            int seconds = time % 60;
            String zeroSec = "";
            if (seconds < 10) {
                zeroSec = "0";
            }
            txtTime.setText(zeroMin + minutes + ":" + zeroSec + seconds);
        } else if (((ExerciseMultipleLocalActivity) getActivity()).isStartGlobal()) {
            btnStopGlobal.callOnClick();
        }
    }

    /**
     * Passes the first status-1 training in list order to the activity's static setter. If no
     * training has status 1, nothing changes.
     */
    public void updateVestIndexGlobal() {
        for (Training training : trainings) {
            if (training.getTrainingStatus() == 1) {
                ExerciseMultipleLocalActivity.setVestIndexGlobal(training);
                break;
            }
        }
    }

    /********************************************************
     *  UPDATES
     ********************************************************/

    /**
     * Update a potency updated from a specific device
     */
    public void updatePotencyClickDevice(Training training, int potency) {
        // Finds the training through equals. If it is not in the list, indexOf returns −1 and get
        // throws IndexOutOfBoundsException.
        trainings.get(trainings.indexOf(training)).setLevel(0, potency);

        updatePotencyUi();
    }

    /** Stop a device **/
    public void updateStopDevice(Training training) {
        // Matches by uid and changes only the first match, locally: it sets status 2 and level 0
        // and redraws, without sending anything to the vest.
        for (Training trainingAux : trainings) {
            if (trainingAux.getUid().equals(training.getUid())) {
                trainingAux.setTrainingStatus(2);
                trainingAux.setLevel(0, 0);
                globalGridAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /** Restart a device   **/
    public void updateRestartDevice(Training training, Context context) {
        /** Update controls */
        updateVestIndexGlobal();
        // The context must be the host activity, or this cast throws.
        ExerciseMultipleLocalActivity activity = ((ExerciseMultipleLocalActivity) context);
        // The remaining global time goes on the passed object, which is also the object sent to
        // the vest below.
        training.setTime(activity.getTimeGlobalRemaining());
        // If no training is running, the restarted one gets status 1 and starts at once. Otherwise
        // it gets status 3 and joins at the start of the next stimulation phase through
        // updateStatus.
        boolean noneRunning = true;
        for (Training trainingAux : trainings) {
            if (trainingAux.getTrainingStatus() == 1) {
                noneRunning = false;
            }
        }
        if (noneRunning) {
            for (Training trainingAux : trainings) {
                if (trainingAux.getUid().equals(training.getUid())) {
                    trainingAux.setTrainingStatus(1);
                }
            }
            vestIndex = ExerciseMultipleLocalActivity.getVestIndexUser(training);
            activity.sendProgram(vestIndex, training);
            activity.sendStartProgram(vestIndex);
        } else {
            for (Training trainingAux : trainings) {
                if (trainingAux.getUid().equals(training.getUid())) {
                    trainingAux.setTrainingStatus(3);
                }
            }
        }
        // Runs after the status change, so the play and pause buttons reflect the restarted
        // training.
        updateControlsUi();
        globalGridAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the max force on every training whose BLE device has this address. It does not stop at
     * the first match, and it skips trainings with no BLE device.
     */
    public void updateForceMaxForce(String address, int maxForce) {
        for (Training training : trainings) {
            if (training.getDevice().getDeviceBle() != null) {
                if (training.getDevice().getDeviceBle().getAddress().equals(address)) {
                    training.setForceMaxForce(maxForce);
                }
            }
        }
    }

}
