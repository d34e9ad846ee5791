package com.cydevia.lagulinkinpark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the device's part for the app under Robolectric: the real services answer the binds and
 * starts that Robolectric only records, and MediaPlayer gets the media info a device would read
 * from the file.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<Audio498308> controller;

    AppRunner() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Starts the app's launcher screen through its lifecycle and runs what it starts. */
    Audio498308 start() {
        controller = Robolectric.buildActivity(Audio498308.class).setup();
        run();
        return controller.get();
    }

    /** Delivers every service start the app made to the real service, until none is left. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) break;
            deliver(intent);
        }
        View decor = controller != null ? controller.get().getWindow().getDecorView() : null;
        if (decor != null) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Robolectric records the screen's binds with the starts; the binders above answer them.
        if (intent.filterEquals(new Intent(app, AudioCacheService.class))
                || "com.cydevia.lagulinkinpark.audio.action.START".equals(intent.getAction())) return;
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            try {
                Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
