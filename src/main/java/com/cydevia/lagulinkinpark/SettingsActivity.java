/*
 * Hosts AndromoPreferencesFragment as the whole content of the screen.
 */
package com.cydevia.lagulinkinpark;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Shows the app's settings. */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation: after recreation the fragment manager restores the fragment
        // itself, and adding one would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
