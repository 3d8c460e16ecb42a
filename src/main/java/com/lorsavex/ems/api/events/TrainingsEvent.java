/*
 * Carries the list of trainings as one event; the list reference is kept as given, not copied.
 */
package com.lorsavex.ems.api.events;

import com.lorsavex.ems.models.Training;

import java.util.ArrayList;

public class TrainingsEvent {
    private ArrayList<Training> trainings;

    public TrainingsEvent(ArrayList<Training> trainings) {
        this.trainings = trainings;
    }

    public ArrayList<Training> getTrainings() { return trainings; }
}
