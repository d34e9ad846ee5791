package com.cydevia.lagulinkinpark;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Loads the preferences from XML first, so NotificationSettings binds to existing entries.
	 */
	@Override
	public final void a()
	{
		addPreferencesFromResource(R.xml.one_signal_preferences);
		NotificationSettings.bind(this);
	}
}
