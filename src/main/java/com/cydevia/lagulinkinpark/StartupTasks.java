package com.cydevia.lagulinkinpark;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/** What runs once each time the app starts. */
final class StartupTasks {
    private StartupTasks() {}

    /** Applies the stored analytics choice: on unless it was turned off. */
    static void run(Application application) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("enable_analytics_fa", true);
        AndromoApplication.configureAnalytics(!enabled);
    }
}
