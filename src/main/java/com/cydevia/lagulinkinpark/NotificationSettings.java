/*
 * Binds the analytics switch so that each change calls AndromoApplication.configureAnalytics with
 * true unless the new value is Boolean.TRUE, and returning true lets the preference store that new
 * value; nothing happens when the screen has no such preference.
 */
package com.cydevia.lagulinkinpark;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/** Makes the settings screen's choices take effect as soon as they change. */
final class NotificationSettings {
    private NotificationSettings() {}

    static void bind(PreferenceFragmentCompat fragment) {
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AndromoApplication.configureAnalytics(!Boolean.TRUE.equals(newValue));
                    return true;
                }
            });
        }
    }
}
