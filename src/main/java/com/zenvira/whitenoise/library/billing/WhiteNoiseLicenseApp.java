/*
 * Application base that re-checks the license on create, on launch and on each return to the
 * foreground. When the helper's callback reports state 561, it disables the app by stopping
 * playback, deactivating the audio session and stopping the media service.
 */
package com.zenvira.whitenoise.library.billing;

import com.zenvira.library.Log;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.WhiteNoiseCoreApp;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public abstract class WhiteNoiseLicenseApp extends WhiteNoiseCoreApp {

    public static final String TAG = "WhiteNoiseLicenseApp";

    private void checkLicense() {

        LicenseHelper helper = LicenseHelper.sharedInstance(this);
        // Debug is switched off before every check.
        helper.setDebug(false);

        // Disable the app if this device is not licensed.
        helper.checkAccess(state -> {
            // Any other state leaves the app running.
            if (state == 561) {
                disableApp();
            }
        });
    }

    // Disables the app.  Called when a non-licensed device is detected.
    public void disableApp() {

        // Stop any playback and release the audio session.

        Log.d(TAG,"The app has been disabled.");

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Playback is stopped only when the engine reports that it is playing.
        if (engine.isPlaying()) {
            engine.stopSound();
        }

        SimpleAudioSession audioSession = SimpleAudioSession.sharedInstance(this);
        audioSession.setIgnoreRemoteEvents(true);
        audioSession.setActive(false);

        SimpleServiceUtils.stopService(this);
    }


    @Override
    protected synchronized void onAppEnteredForeground() {
        // The license check starts before the base class's foreground handling runs.
        checkLicense();

        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
        checkLicense();
        super.onAppLaunched();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        checkLicense();
    }
}
