/*
 * Preference screen loaded from an XML resource; NotificationSettings.bind runs only after the
 * preferences exist.
 */
package com.cydevia.lagulinkinpark;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.one_signal_preferences);
		NotificationSettings.bind(this);
	}
}
