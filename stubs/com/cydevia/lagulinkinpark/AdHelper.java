package com.cydevia.lagulinkinpark;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service's content ads: no ad is shown, the ad's place stays empty. */
final class AdHelper {
    private AdHelper() {}

    static void loadContentAd(Activity activity, LinearLayout layout) {}

    static void refresh() {}
}
