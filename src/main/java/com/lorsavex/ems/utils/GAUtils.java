/*
 * Sends a Google Analytics screen-view hit through the application's Tracker, setting the screen
 * name and a category field first; a null activity sends nothing.
 */
package com.lorsavex.ems.utils;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorsavex.ems.EmsApp;

public class GAUtils {
    public static void trackScreen(Activity currentActivity, String screenName, String category) {
        if (currentActivity != null) {
            // Requires the application object to be an EmsApp, or the cast throws.
            EmsApp app = (EmsApp) currentActivity.getApplication();
            Tracker tracker = app.getTracker();
            tracker.set(category, category);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }
}
