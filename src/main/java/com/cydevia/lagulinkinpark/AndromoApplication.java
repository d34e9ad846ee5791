/*
 * Application subclass that keeps the application context and resources in static fields and
 * installs MultiDex before onCreate. On creation it configures the rating prompt, writes the
 * install time only on the first start, and adds one to the stored launch count on every start.
 * configureAnalytics reads the static context, so it should run after onCreate has set it.
 */
package com.cydevia.lagulinkinpark;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import rating.prompt.core.RatePreferences;
import rating.prompt.core.RatePrompt;

public class AndromoApplication extends AirBopApplication
{
	/**
	 * Null until onCreate runs; getAppContext and configureAnalytics both read it.
	 */
	private static Context appContext;
	private static Resources appResources;

	public static Context getAppContext()
	{
		return appContext;
	}

	// Passing true turns analytics off and stores that choice; false turns it on.
	static void configureAnalytics(boolean disable)
	{
		if (disable)
		{
			AnalyticsHelper.disable();

			// Before onCreate there is no context, so analytics is still disabled but the choice
			// is not saved.
			if (appContext != null)
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
				if (preferences != null)
				{
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putBoolean("enable_analytics_fa", false);
					prefsEditor.apply();
				}
			}
		}
		else
		{
			AnalyticsHelper.enable(appContext);
			// Tracker's shared field gets the Firebase instance for the same context that was
			// passed to enable.
			Tracker.firebaseAnalytics = FirebaseAnalytics.getInstance(AndromoApplication.appContext);
		}
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Installed in attachBaseContext so classes from secondary dex files can load before
		// onCreate runs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		appResources = getResources();
		appContext = getApplicationContext();

		AdManager.init(this);

		RatePrompt ratePrompt = RatePrompt.getInstance(this);
		ratePrompt.installDays = 1;
		ratePrompt.launchTimes = 0;
		ratePrompt.remindInterval = 7;
		ratePrompt.dialogOptions.messageResId = R.string.rate_popup_text;

		// A stored install date of 0 means none was saved yet, so only the first start writes the
		// current time.
		if (ratePrompt.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0) == 0)
		{
			SharedPreferences.Editor prefsEditor = RatePreferences.getEditor(ratePrompt.context);
			prefsEditor.putLong("android_rate_install_date", new Date().getTime());
			prefsEditor.apply();
		}

		// Adds one to the saved count on each start: a stored 4 becomes 5.
		int launchTimes = RatePreferences.getLaunchTimes(ratePrompt.context) + 1;
		SharedPreferences.Editor prefsEditor = RatePreferences.getEditor(ratePrompt.context);
		prefsEditor.putInt("android_rate_launch_times", launchTimes);
		prefsEditor.apply();

		StartupTasks.run(this);
	}
}
