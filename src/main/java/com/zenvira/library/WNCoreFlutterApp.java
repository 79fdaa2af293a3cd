package com.zenvira.library;

import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.library.AppSettings;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class WNCoreFlutterApp extends CoreFlutterApp {
    public static final String TAG = "WNCoreFlutterApp";

    /**
     * Audio is stopped only when the controller decides to shut down for this screen state and the
     * engine may not play in the background. The service is unbound in every case.
     */
    private void handleAppBackground() {
        ServiceController controller = ServiceController.sharedInstance(this);
        boolean screenLocked = !ScreenLockHelper.sharedInstance().isScreenOn(this);
        if (controller.shouldShutdown(screenLocked)) {
            // Check if app is allowed to play in background
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            if (!engine.isBGAudioAllowed()) {
                Log.d(TAG, "Stopping audio and removing all events for engine background limitations.");
                engine.stopSound(false);
                engine.removeAllEvents();

                SimpleAudioSession sas = SimpleAudioSession.sharedInstance(this);
                // Remote events are ignored before the session stops.
                sas.setIgnoreRemoteEvents(true);
                sas.stopSession();
            }
        }
        controller.unbindFromService(screenLocked);
    }

    /**
     * Shared by launch and foreground. The remote-control setting is reapplied after the session
     * starts, because backgrounding may have forced it to ignore.
     */
    private void handleAppForeground() {
        ServiceController.sharedInstance(this).bindService();
        SimpleAudioSession sas = SimpleAudioSession.sharedInstance(this);
        sas.startSession();

        AppSettings appSettings = AppSettings.sharedInstance(this);
        boolean bypassRemoteControls = appSettings.getBooleanForKey("disable_remote_controls", false);
        sas.setIgnoreRemoteEvents(bypassRemoteControls);
    }

    @Override
    protected synchronized void onAppEnteredBackground() {
        Log.d(TAG, "Detected app entered background at application level and disconnecting service.");
        handleAppBackground();
        super.onAppEnteredBackground();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        handleAppForeground();
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
        handleAppForeground();
        super.onAppLaunched();
    }
}
