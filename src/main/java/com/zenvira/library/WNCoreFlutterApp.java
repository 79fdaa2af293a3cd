/*
 * Hooks the app-level background, foreground and launch events of CoreFlutterApp, calling the
 * WhiteNoiseCoreApp handlers before the superclass. A launch is treated like entering the
 * foreground. The overrides are synchronized on the application instance.
 */
package com.zenvira.library;

import com.zenvira.whitenoise.library.WhiteNoiseCoreApp;

public class WNCoreFlutterApp extends CoreFlutterApp {
    public static final String TAG = "WNCoreFlutterApp";

    @Override
    protected synchronized void onAppEnteredBackground() {
        Log.d(TAG, "Detected app entered background at application level and disconnecting service.");
        WhiteNoiseCoreApp.handleAppBackground(this);
        super.onAppEnteredBackground();
    }

    @Override
    protected synchronized void onAppEnteredForeground() {
        WhiteNoiseCoreApp.handleAppForeground(this);
        super.onAppEnteredForeground();
    }

    @Override
    protected synchronized void onAppLaunched() {
        WhiteNoiseCoreApp.handleAppForeground(this);
        super.onAppLaunched();
    }
}
