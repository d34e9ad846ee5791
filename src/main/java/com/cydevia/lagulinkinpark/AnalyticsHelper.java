/*
 * Holds a process-wide flag for whether usage events are collected and mirrors each change into
 * Firebase Analytics collection; enable needs a Context, while disable goes through the instance
 * Tracker holds.
 */
package com.cydevia.lagulinkinpark;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Turns the collection of usage events on and off. */
final class AnalyticsHelper {
    private static volatile boolean enabled;

    private AnalyticsHelper() {}

    static void enable(Context context) {
        enabled = true;
        if (context != null) FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    static void disable() {
        enabled = false;
        if (Tracker.firebaseAnalytics != null) Tracker.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        // The shared instance is dropped once its collection has been switched off.
        Tracker.firebaseAnalytics = null;
    }

    static boolean isEnabled() { return enabled; }
}
