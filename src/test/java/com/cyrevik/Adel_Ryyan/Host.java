package com.cyrevik.Adel_Ryyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The Android host's part in tests: binds the app's services as the system would, starts the
 * screen with the manifest's launcher intent and runs the playlist manager's queued requests.
 */
final class Host {
    static AudioService audioService;
    static AudioCacheService cacheService;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the services that the screen binds and hands their binders to its binds.
     */
    static void bindServices() {
        Application app = app();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.example.player.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    static ActivityController<Audio23676> screen() {
        bindServices();
        return open();
    }

    /**
     * Starts the screen as the launcher does, with the services already bound.
     */
    static ActivityController<Audio23676> open() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<Audio23676> controller = Robolectric.buildActivity(Audio23676.class, launcher).setup().visible();
        idle();
        return controller;
    }

    /**
     * Runs the requests that were sent to the playlist manager, each on a new manager as the
     * system would, and delivers its answers. Other started services are dropped.
     *
     * @return The number of requests run
     */
    static int runPlaylistManager() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!Audio23676_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) continue;
            Robolectric.buildService(Audio23676_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            idle();
            count++;
        }
        return count;
    }
}
