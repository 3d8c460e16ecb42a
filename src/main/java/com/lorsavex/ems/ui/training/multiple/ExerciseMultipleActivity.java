package com.lorsavex.ems.ui.training.multiple;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.ui.chromecast.ExercisePresentationService;
import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleLocalActivity;
import com.lorsavex.ems.utils.ColorTheme;
import com.lorsavex.ems.utils.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The online session: the local one with the online pages, the online preferences and theme, the
 * web API for zones, standard values and results, and the cast display.
 */
public class ExerciseMultipleActivity extends ExerciseMultipleLocalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the online pages are in place while the base activity
        // is created.
        fragmentNormal = new ExerciseMultipleNormalFragment();
        fragmentGlobal = new ExerciseMultipleGlobalFragment();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ArrayList<Device> getAllDevices() {
        // Online sessions read their devices from the online preferences, not the local ones.
        return PreferencesManager.getInstance(this).getAllDevices();
    }

    @Override
    public void loadToolbar() {
        super.loadToolbar();
        // The toolbar and status bar take the online colour theme.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorTheme.getPrimaryColor(this)));
        // The status bar colour can only be set from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ColorTheme.getPrimaryDarkColor(this));
        }
    }

    /**
     * Choosing the route starts the presentation of this session; it gets the session's values
     * as soon as it is created, before its presentation.
     */
    @Override
    public void setMediaRoute() {
        MediaRouteButton mediaRouteButton = findViewById(R.id.media_route_button);
        mediaRouteButton.setOnRouteSelectedListener(new MediaRouteButton.OnRouteSelectedListener() {
            @Override
            public void onRouteSelected() {
                CastRemoteDisplayLocalService.startService(ExerciseMultipleActivity.this, ExercisePresentationService.class,
                        new CastRemoteDisplayLocalService.Callbacks() {
                            @Override
                            public void onServiceCreated(CastRemoteDisplayLocalService service) {
                                ((ExercisePresentationService) service).saveDefaultValues(getTrainings(), getTrainingGlobal().getTime(),
                                        ExerciseMultipleActivity.this, getTrainingGlobal().getTitle());
                            }
                        });
            }
        });
    }

    /** Every 30 s: the zones of the participants whose levels changed go to the web API. */
    @Override
    public void sendConfigUser() {
        // Index i pairs each training with the participant at the same index, so both lists must
        // keep the same order.
        for (int i = 0; i < getTrainings().size(); i++) {
            Training training = getTrainings().get(i);
            if (training.isChangeLevel()) {
                // The flag is cleared before sending, so each change is sent once per 30 s round.
                training.setChangeLevel(false);
                // Level 0 is the potency, as in setPotencyLevel.
                EmsApi.getInstance().doSendUserConfig(training, getParticipants().get(i), training.getLevel(0));
            }
        }
    }

    @Override
    public void onConfirmationStandard(int option) {
        // Only option 2 also stores the standard values on the web API. Every option then goes on
        // to the local handling.
        if (option == 2) {
            EmsApi.getInstance().saveStandardValues(fragmentNormal.getTraining());
        }
        super.onConfirmationStandard(option);
    }

    /** A potency change also shows on the running presentation. */
    @Override
    public void setPotencyLevel(int indexTraining, Training training) {
        super.setPotencyLevel(indexTraining, training);
        // getInstance is null when no presentation runs, so the potency only reaches a cast
        // display that was started.
        ExercisePresentationService presentationService = (ExercisePresentationService) CastRemoteDisplayLocalService.getInstance();
        if (presentationService != null) {
            presentationService.updatePotency(training.getLevel(0), training.getUid());
        }
    }

    @Override
    public void onConfirmationEnd(boolean confirmed) {
        // Declining leaves the session running, with nothing sent or stopped.
        if (confirmed) {
            sendResultsTraining();
        }
    }

    /**
     * Ends the session: posts its results (training, time, and each participant's zone levels and
     * maximum force) unless it is a demo, then stops every vest and returns the participants.
     */
    public void sendResultsTraining() {
        // Demo sessions skip the post but are still stopped.
        if (!getIntent().getBooleanExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", false)) {
            try {
                JSONArray users = new JSONArray();
                for (Training training : getTrainings()) {
                    // One entry per training: the user's id, all zone levels and the maximum
                    // force.
                    users.put(new JSONObject().put("id", training.getUser().getId())
                            .put("levels", new JSONArray(training.getLevels())).put("max_force", training.getForceMaxForce()));
                }
                EmsApi.getInstance().doSendResults(new JSONObject().put("training", getTrainingGlobal().getIdTraining())
                        .put("time", getTrainingGlobal().getTime()).put("users", users));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stopAll();
    }

    @Override
    public void stopAll() {
        // The cast presentation is stopped before the base stop.
        CastRemoteDisplayLocalService.stopService();
        super.stopAll();
    }
}
