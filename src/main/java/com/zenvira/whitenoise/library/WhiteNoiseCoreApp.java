/*
 * Ties app setup and lifecycle together. onCreate starts Firebase, Remote Config with a refresh
 * callback, Picasso and the engine's background init. Launch and foreground both bind the service
 * and restart the audio session. Going to the background may stop sound and always unbinds. In
 * each lifecycle hook, the shared static helpers run before the superclass callback.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;

/**
 * The WhiteNoise application: starts Firebase, Remote Config and the engine's background init,
 * binds the playback service and starts the audio session on launch and foreground, and lets the
 * service go on background.
 */
public class WhiteNoiseCoreApp extends CoreApp {
    public static final String TAG = "WhiteNoiseCoreApp";

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseUtils.init(this, false, true);

        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(this);
        config.init(false);
        // onAppConfigRefreshed runs when the fetch completes, whatever its success flag.
        config.openRemoteConfig(success -> onAppConfigRefreshed());

        // Scene artwork, the playback notification's too, loads through Picasso.
        PicassoHelper.setupPicasso(this);

        // The splash shows the INIT_UPDATE progress and waits for INIT_COMPLETE.
        WhiteNoiseEngine.setInitInBackground(true);
    }

    /**
     * Shared by launch and foreground, here and in WNCoreFlutterApp. The remote-control setting is
     * reapplied after the session starts, because backgrounding may have forced it to ignore.
     */
    public static void handleAppForeground(Context context) {
        // The service is bound before the session starts. The remote-control flag is read from
        // settings each time and defaults to false, which keeps remote controls honored.
        ServiceController.sharedInstance(context).bindService();
        SimpleAudioSession sas = SimpleAudioSession.sharedInstance(context);
        sas.startSession();

        AppSettings appSettings = AppSettings.sharedInstance(context);
        boolean bypassRemoteControls = appSettings.getBooleanForKey("disable_remote_controls", false);
        sas.setIgnoreRemoteEvents(bypassRemoteControls);
    }

    /**
     * Audio is stopped only when the controller decides to shut down for this screen state and the
     * engine may not play in the background. The service is unbound in every case.
     */
    public static void handleAppBackground(Context context) {
        ServiceController controller = ServiceController.sharedInstance(context);
        boolean screenLocked = !ScreenLockHelper.sharedInstance().isScreenOn(context);
        // Example: with the screen off, shouldShutdown gets true. Only if it agrees and the engine
        // disallows background audio are sound stopped, events removed and the session ended.
        if (controller.shouldShutdown(screenLocked)) {
            // Check if app is allowed to play in background
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            if (!engine.isBGAudioAllowed()) {
                Log.d(TAG, "Stopping audio and removing all events for engine background limitations.");
                engine.stopSound(false);
                engine.removeAllEvents();

                SimpleAudioSession sas = SimpleAudioSession.sharedInstance(context);
                // Remote events are ignored before the session stops.
                sas.setIgnoreRemoteEvents(true);
                sas.stopSession();
            }
        }
        // Unbinding happens on every path and gets the same screen state the shutdown check used.
        controller.unbindFromService(screenLocked);
    }

    /**
     * These three hooks are synchronized on the app instance, so launch, foreground and background
     * handling never run at the same time.
     */
    @Override
    protected synchronized void onAppLaunched() {
        handleAppForeground(this);
        super.onAppLaunched();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        handleAppForeground(this);
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppEnteredBackground() {
        handleAppBackground(this);
        super.onAppEnteredBackground();
    }
}
