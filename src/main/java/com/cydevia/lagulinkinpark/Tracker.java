/*
 * Logs one analytics event per call, named after its category, only when the static instance is
 * set and analytics is enabled.
 */
package com.cydevia.lagulinkinpark;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Sends usage events to the analytics service while analytics is on. */
final class Tracker {
    static FirebaseAnalytics firebaseAnalytics;

    private Tracker() {}

    static void trackEvent(String category, String action, String label) {
        // Read once into a local so that the null check and the logging use the same instance.
        FirebaseAnalytics analytics = firebaseAnalytics;
        if (analytics == null || !AnalyticsHelper.isEnabled()) return;
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        // For example, category "Audio" logs "audio_event" with the three strings as parameters.
        analytics.logEvent(category.toLowerCase() + "_event", params);
    }
}
