package com.lorsavex.ems.ui.training.multiple;

import com.lorsavex.ems.ui.local.multiple.ExerciseMultipleNormalLocalFragment;

/**
 * The individual page of the online session: the local page, hosted by ExerciseMultipleActivity
 * (a local session activity too), whose participant grid is told it is online.
 */
public class ExerciseMultipleNormalFragment extends ExerciseMultipleNormalLocalFragment {

    @Override
    protected int getServerType() {
        // Returns 0, the server type the participant grid takes as online.
        return 0;
    }
}
