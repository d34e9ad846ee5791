package com.cydevia.lagulinkinpark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the layout, the toolbar and up navigation, and adds the
 * settings entry to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final int MENU_SETTINGS = Menu.FIRST + 900;

    /** Sets the screen's layout; called before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called when the toolbar's colours are known; -1 for a colour that is not. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {}

    /** Called when an ad may be loaded after the screen is shown. */
    public void onDelayedAdLoad() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Adds the settings entry when asked to, after the screen has inflated its own menu. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addSettings) {
        if (addSettings) {
            menu.add(Menu.NONE, MENU_SETTINGS, Menu.CATEGORY_SECONDARY, R.string.settings);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen can go up to a parent screen. */
    public static class ActivityNavigationHelper {
        /** True when one of the screen's parent classes is part of the app. */
        public boolean canNavigateUp(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) return false;
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(className))) return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
