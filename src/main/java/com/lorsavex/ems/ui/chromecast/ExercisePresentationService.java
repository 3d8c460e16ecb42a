/*
 * Runs a Cast remote-display service that shows a training session on the cast screen. The screen
 * shows a title, a countdown, a four-column grid of participants and a ten-bar progress strip.
 * saveDefaultValues must run before the display is created, because the presentation's onCreate
 * binds the views into this service's fields and at once reads the saved title, time, context and
 * participants. The other update methods then write to those shared view fields, so they rely on a
 * presentation having been created. A single Handler drives a one-second timer that adds each
 * participant's latest max-force reading to their total, and dismissing the presentation cancels
 * it.
 */
package com.lorsavex.ems.ui.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastPresentation;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.ui.chromecast.adapters.ParticipantsChromecastAdapter;
import com.lorsavex.ems.utils.SpacesItemDecoration;

import java.util.ArrayList;

public class ExercisePresentationService extends CastRemoteDisplayLocalService {
    private final static String TAG = "ExercisePresentation";

    /**
     * Holds the presentation currently shown, or null once it is dismissed or fails to show.
     */
    public CastPresentation mPresentation;

    private TextView txtTime;
    private TextView txtTitle;

    private RecyclerView gridParticipants;
    private ParticipantsChromecastAdapter participantsChromecastAdapter;
    /**
     * This list is built by saveDefaultValues and holds the same Training objects as the caller's
     * list, so changes made here show up in those objects too.
     */
    private ArrayList<Training> participantsChromecast;
    /**
     * This context comes from saveDefaultValues, not from the service, and is used to build the
     * grid's layout manager and adapter.
     */
    private Context context;

    private String title;
    private int time;
    /**
     * The force timer is the only thing this Handler runs, so removeCallbacksAndMessages(null)
     * stops it completely.
     */
    private final Handler handler = new Handler();

    /**
     * These ten bars form the progress strip. Bar 1 reacts to the highest percentage and bar 10 to
     * the lowest.
     */
    private ImageView imgTime1;
    private ImageView imgTime2;
    private ImageView imgTime3;
    private ImageView imgTime4;
    private ImageView imgTime5;
    private ImageView imgTime6;
    private ImageView imgTime7;
    private ImageView imgTime8;
    private ImageView imgTime9;
    private ImageView imgTime10;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onCreatePresentation(Display display) {
        createPresentation(display);
    }

    @Override
    public void onDismissPresentation() {
        dismissPresentation();
    }

    private void dismissPresentation() {
        // The timer is cancelled before the presentation goes, so it stops refreshing an adapter
        // whose views are no longer shown.
        handler.removeCallbacksAndMessages(null);
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }

    private void createPresentation(Display display) {
        // Any earlier presentation and its timer are removed first, so only one presentation and
        // one timer exist at a time.
        dismissPresentation();
        mPresentation = new FirstScreenPresentation(this, display);
        try {
            mPresentation.show();
        } catch (WindowManager.InvalidDisplayException ex) {
            // If the display is invalid, the service is reset to having no presentation and no
            // timer.
            Log.e(TAG, "Unable to show presentation", ex);
            dismissPresentation();
        }
    }

    /**
     * This is an inner class, not a static one, so bindUi fills the enclosing service's view
     * fields that the update methods use.
     */
    private class FirstScreenPresentation extends CastPresentation {

        public FirstScreenPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must be set before bindUi, or findViewById would find no views.
            setContentView(R.layout.cast_exercise);

            bindUi();
            // This must follow bindUi, because it writes to txtTitle, txtTime and the grid.
            loadParticipants();
        }

        public void bindUi() {
            gridParticipants = findViewById(R.id.gridParticipants);
            txtTitle = findViewById(R.id.txtTitle);
            txtTime = findViewById(R.id.txtTime);

            imgTime1 = findViewById(R.id.imgTime1);
            imgTime2 = findViewById(R.id.imgTime2);
            imgTime3 = findViewById(R.id.imgTime3);
            imgTime4 = findViewById(R.id.imgTime4);
            imgTime5 = findViewById(R.id.imgTime5);
            imgTime6 = findViewById(R.id.imgTime6);
            imgTime7 = findViewById(R.id.imgTime7);
            imgTime8 = findViewById(R.id.imgTime8);
            imgTime9 = findViewById(R.id.imgTime9);
            imgTime10 = findViewById(R.id.imgTime10);
        }
    }

    private void loadParticipants() {
        // A null title or participant list here means saveDefaultValues was not called before the
        // presentation was created.
        txtTitle.setText(title);
        updateTime(time);

        gridParticipants.setHasFixedSize(true);
        // The grid uses four columns, so eight participants fill two rows.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        gridParticipants.setLayoutManager(layoutManager);
        gridParticipants.setNestedScrollingEnabled(false);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.micro_margin);
        participantsChromecastAdapter = new ParticipantsChromecastAdapter(participantsChromecast, context);
        gridParticipants.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        gridParticipants.setAdapter(participantsChromecastAdapter);

        // This loop only checks whether any participant has a BLE device. It breaks after the
        // first match, so at most one timer is posted, and that timer updates every participant.
        // With no BLE devices, no timer runs.
        for (Training training : participantsChromecast) {
            if (training.getDevice().getDeviceBle() != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Training training : participantsChromecast) {
                            // Every second each participant's total grows by its latest max-force
                            // reading, e.g. total 200 with reading 15 becomes 215. The timer
                            // reposts itself until the presentation is dismissed.
                            training.setForceTotal(training.getForceTotal() + training.getForceMaxForce());
                        }
                        participantsChromecastAdapter.notifyDataSetChanged();
                        // Reposting itself makes the task repeat every second until
                        // dismissPresentation clears the handler.
                        handler.postDelayed(this, 1000);
                    }
                }, 1000);
                break;
            }
        }
    }

    // Update time count
    public void updateTime(int timeLeft) {
        // Values of 1 or below leave the last text showing. For 125, minutes is 2, shown as "02",
        // and seconds is 5, shown as "05", giving "02:05". Minutes above 99 show three digits.
        if (timeLeft > 1) {
            int minutes = timeLeft / 60;

            String minutesDisplay = "";
            if (minutes < 10) {
                minutesDisplay = "0";
            }
            minutesDisplay = minutesDisplay + minutes;

            int seconds = timeLeft % 60;

            String secondsDisplay = "";
            if (seconds < 10) {
                secondsDisplay = "0";
            }
            secondsDisplay = secondsDisplay + seconds;

            txtTime.setText(minutesDisplay + ":" + secondsDisplay);
        }
    }

    // Save values shown on the presentation
    public void saveDefaultValues(ArrayList<Training> trainings, int time, Context context, String title) {
        // A new list is built so later changes to the caller's list, such as adding or removing
        // entries, do not affect the grid, though the Training objects are shared.
        participantsChromecast = new ArrayList<>();
        participantsChromecast.addAll(trainings);
        this.context = context;
        this.title = title;
        this.time = time;
    }

    /**
     * This sets slot 0 of the level on every participant whose uid matches. Participants with a
     * null uid are skipped. Before saveDefaultValues it does nothing, and after that it assumes
     * the adapter already exists.
     */
    public void updatePotency(int level, String deviceUid) {
        if (participantsChromecast != null) {
            for (Training training : participantsChromecast) {
                if (training.getUid() != null && training.getUid().equals(deviceUid)) {
                    training.setLevel(0, level);
                }
            }

            participantsChromecastAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This matches participants by BLE address. It stores the reading that the timer adds to
     * totals, and raises the peak when the reading is higher: a peak of 30 with a reading of 42
     * becomes 42. It does no refresh of its own, so the new values appear on the timer's next
     * tick.
     */
    public void updateMaxForce(int maxForce, String address) {
        for (Training training : participantsChromecast) {
            if (training.getDevice().getDeviceBle() != null && training.getDevice().getDeviceBle().getAddress().equals(address)) {
                training.setForceMaxForce(maxForce);

                if (maxForce > training.getForceMax()) {
                    training.setForceMax(maxForce);
                }
            }
        }
    }

    /**
     * percentage runs on a 0 to 100 scale: each of the ten bars turns red once it drops below its
     * threshold, from 100 down to 10. Example: 45 lights bars 1 to 6.
     */
    public void updateEstimulationUi(int percentage) {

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

        // At the extremes, 0 turns all ten bars red and 100 or more leaves all ten grey.
        if (percentage < 10) {
            imgTime10.setImageResource(R.drawable.img_progress_global_red);
        } else {
            imgTime10.setImageResource(R.drawable.img_progress_grey_h);
        }
    }

    /**
     * This uses the same thresholds as updateEstimulationUi but with non-red drawables. Bars 1 to
     * 8 use img_progress_global and bars 9 and 10 use img_progress_global_100. For 15, bars 1 to 8
     * show global, bar 9 shows global_100 and bar 10 stays grey.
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

        // Only the last two bars switch to the _100 drawable when they light, while bars 1 to 8
        // use the plain global one.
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
}
