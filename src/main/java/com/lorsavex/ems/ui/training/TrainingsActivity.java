/*
 * Reads the participants, demo flag and server type from the intent. It sets a default result and
 * fills the list with trainings, either parsed from a raw JSON resource or delivered by an API
 * event. goExerciceActivity and goExerciceDemoActivity start the exercise screen for a result. Any
 * OK result with data is passed on as this screen's result, and the screen then closes.
 */
package com.lorsavex.ems.ui.training;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.events.TrainingsEvent;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleLocalActivity;
import com.lorsavex.ems.ui.training.adapters.TrainingsAdapter;
import com.lorsavex.ems.ui.training.multiple.ExerciseMultipleActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The training catalogue. Server type 0 loads the trainings from the API, type 1 (local mode) from
 * res/raw/trainings.json. The chosen training opens the exercise, whose returned participants go
 * back to the participant screen that started the catalogue.
 */
public class TrainingsActivity extends BaseActivity {

    private RecyclerView listTrainings;
    private ArrayList<User> participants;
    private boolean demoMode;
    private int serverType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainings);
        listTrainings = findViewById(R.id.listTrainings);
        listTrainings.setLayoutManager(new LinearLayoutManager(this));

        // An unchecked cast. The field is null when the extra is absent, and that null is passed
        // on to the adapter and the exercise screen.
        participants = (ArrayList<User>) getIntent().getSerializableExtra("android.support.compat.intent.extra.EXTRA_STUDENTS");
        demoMode = getIntent().getBooleanExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", false);
        // A missing extra defaults to 0, the API path.
        serverType = getIntent().getIntExtra("android.support.compat.intent.extra.EXTRA_SERVER_TYPE", 0);

        // Leaving without a session hands the participants back unchanged.
        setResult(RESULT_OK, new Intent().putExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS", participants));

        if (serverType == 1) {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Training>, so Gson
            // builds Training objects rather than maps.
            ArrayList<Training> trainings = new Gson().fromJson(new InputStreamReader(getResources().openRawResource(R.raw.trainings)),
                    new TypeToken<ArrayList<Training>>() {}.getType());
            loadTrainings(trainings);
        } else {
            // The answer comes back as a TrainingsEvent handled below.
            EmsApi.getInstance().doGetTrainingsTask();
        }
    }

    @Subscribe
    public void onTrainingsEvent(TrainingsEvent event) {
        // Removing the sticky copy, if there is one, keeps a later registration from loading the
        // same list again.
        EventBus.getDefault().removeStickyEvent(event);
        loadTrainings(event.getTrainings());
    }

    public void loadTrainings(ArrayList<Training> trainings) {
        // Each load builds a new adapter with the current participants, demo flag and server type.
        listTrainings.setAdapter(new TrainingsAdapter(trainings, this, demoMode, participants, serverType));
    }

    public void goExerciceActivity(Training training) {
        // Server type 1 opens the local exercise screen and any other value opens the online one.
        Intent intent = new Intent(this, serverType == 1 ? ExerciseMultipleLocalActivity.class : ExerciseMultipleActivity.class);
        intent.putExtra("android.support.compat.intent.extra.EXTRA_TRAINING", training);
        intent.putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", participants);
        // The request code is not checked in onActivityResult, so any OK result with data is
        // forwarded.
        startActivityForResult(intent, 1);
    }

    public void goExerciceDemoActivity(Training training) {
        // Demo runs always use the online exercise screen, whatever the server type.
        Intent intent = new Intent(this, ExerciseMultipleActivity.class);
        intent.putExtra("android.support.compat.intent.extra.EXTRA_TRAINING", training);
        intent.putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", participants);
        intent.putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled exercise or a null intent keeps the catalogue open, and the result set in
        // onCreate stays in place.
        if (resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
