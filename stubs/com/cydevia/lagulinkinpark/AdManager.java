package com.cydevia.lagulinkinpark;

import android.app.Application;

/** Stand-in for the ad service's set-up: there is no ad service here. */
final class AdManager {
    private AdManager() {}

    static void init(Application application) {}
}
