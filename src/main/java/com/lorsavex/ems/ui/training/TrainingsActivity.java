package com.lorsavex.ems.ui.training;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.models.Training;

// SKELETON (compile only): [catalogue] fills it.
public class TrainingsActivity extends BaseActivity {

    public void goExerciceActivity(Training training) {
    }

    public void goExerciceDemoActivity(Training training) {
    }
}
