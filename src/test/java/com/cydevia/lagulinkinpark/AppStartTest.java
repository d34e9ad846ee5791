/*
 * Robolectric tests of what happens at app start: the rating prompt's launch count and install
 * date, the stored analytics choice, and the settings switch turning event logging off and on.
 * Each test either reruns AndromoApplication.onCreate or drives the real screens through
 * AppRunner, then reads back shared preferences or the logged events.
 */
package com.cydevia.lagulinkinpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rating.prompt.core.RatePrompt;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void eachStartCountsALaunchAndKeepsTheInstallDate() {
        AndromoApplication app = (AndromoApplication) AndromoApplication.getAppContext();
        SharedPreferences rate = RatePrompt.getInstance(app).context.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = rate.getLong("android_rate_install_date", 0);
        int launches = rate.getInt("android_rate_launch_times", 0);
        // The install date is already stored by the application start Robolectric makes before
        // each test runs.
        assertNotEquals(0, installDate);

        app.onCreate();

        assertEquals(installDate, rate.getLong("android_rate_install_date", 0));
        // A second onCreate must add exactly one launch and leave the install date as it was.
        assertEquals(launches + 1, rate.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void analyticsStaysOffWhenStoredOff() {
        AndromoApplication app = (AndromoApplication) AndromoApplication.getAppContext();
        // Analytics starts enabled because the stored preference defaults to true.
        assertTrue(AnalyticsHelper.isEnabled());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_analytics_fa", false).commit();

        // Rerunning onCreate applies the false value just stored.
        app.onCreate();

        assertFalse(AnalyticsHelper.isEnabled());
    }

    @Test
    public void settingsScreenSwitchesAnalytics() {
        AppRunner runner = new AppRunner();
        Audio498308 screen = runner.start();
        MenuItem settings = null;
        // The settings item is found by its title rather than by an id.
        for (int i = 0; i < shadowOf(screen).getOptionsMenu().size(); i++) {
            MenuItem item = shadowOf(screen).getOptionsMenu().getItem(i);
            if (screen.getString(R.string.settings).contentEquals(item.getTitle())) settings = item;
        }
        assertTrue(shadowOf(screen).clickMenuItem(settings.getItemId()));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // The started intent is replayed into a real SettingsActivity, whose onCreate places the
        // preferences fragment at android.R.id.content.
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        FirebaseAnalytics events = FirebaseAnalytics.getInstance(runner.app);

        // The switch starts on, so this click turns analytics off, and the tap on row 0 must then
        // log nothing.
        analytics.performClick();
        int logged = events.events.size();
        screen.onItemClick(0);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(runner.app).getBoolean("enable_analytics_fa", true));
        assertEquals(logged, events.events.size());

        // Switched back on, the tap on row 1 must log exactly one event whose action is Play.
        analytics.performClick();
        screen.onItemClick(1);

        assertEquals(logged + 1, events.events.size());
        assertEquals("Play", events.events.get(logged).getString("action"));
    }
}
