package com.cydevia.lagulinkinpark;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base, which can't be had here. It
 * registers for no push messages.
 */
public class AirBopApplication extends Application {
}
