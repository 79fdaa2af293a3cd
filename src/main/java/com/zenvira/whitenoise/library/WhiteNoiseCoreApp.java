package com.zenvira.whitenoise.library;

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
        config.openRemoteConfig(success -> onAppConfigRefreshed());

        // Scene artwork, the playback notification's too, loads through Picasso.
        PicassoHelper.setupPicasso(this);

        // The splash shows the INIT_UPDATE progress and waits for INIT_COMPLETE.
        WhiteNoiseEngine.setInitInBackground(true);
    }

    private void handleAppForeground() {
        ServiceController.sharedInstance(this).bindService();
        SimpleAudioSession sas = SimpleAudioSession.sharedInstance(this);
        sas.startSession();
        sas.setIgnoreRemoteEvents(AppSettings.sharedInstance(this).getBooleanForKey("disable_remote_controls", false));
    }

    private void handleAppBackground() {
        ServiceController controller = ServiceController.sharedInstance(this);
        boolean screenLocked = !ScreenLockHelper.sharedInstance().isScreenOn(this);
        if (controller.shouldShutdown(screenLocked)) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            if (!engine.isBGAudioAllowed()) {
                Log.d(TAG, "Stopping audio and removing all events for engine background limitations.");
                engine.stopSound(false);
                engine.removeAllEvents();
                SimpleAudioSession sas = SimpleAudioSession.sharedInstance(this);
                sas.setIgnoreRemoteEvents(true);
                sas.stopSession();
            }
        }
        controller.unbindFromService(screenLocked);
    }

    @Override
    protected synchronized void onAppLaunched() {
        handleAppForeground();
        super.onAppLaunched();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        handleAppForeground();
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppEnteredBackground() {
        handleAppBackground();
        super.onAppEnteredBackground();
    }
}
