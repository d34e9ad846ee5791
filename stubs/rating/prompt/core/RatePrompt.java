package rating.prompt.core;

import android.content.Context;

/**
 * Replacement for the rating prompt library: it holds the prompt's settings, which
 * RatePreferences' counters are measured against. No prompt is shown here.
 */
public final class RatePrompt {
    private static RatePrompt instance;

    public final Context context;
    public int installDays = 10;
    public int launchTimes = 10;
    public int remindInterval = 1;
    public final DialogOptions dialogOptions = new DialogOptions();

    private RatePrompt(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized RatePrompt getInstance(Context context) {
        if (instance == null) instance = new RatePrompt(context);
        return instance;
    }

    public static final class DialogOptions {
        public int messageResId;
    }
}
