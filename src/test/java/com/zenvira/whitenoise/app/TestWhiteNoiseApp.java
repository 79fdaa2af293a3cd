/*
 * Subclasses the app so a FirebaseApp exists under test; Firebase must be set up before
 * super.onCreate() runs.
 */
package com.zenvira.whitenoise.app;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric's application for the app (found by its name): on a device FirebaseInitProvider
 * initializes Firebase before the application starts, and Robolectric starts no providers.
 */
public class TestWhiteNoiseApp extends WhiteNoiseApp {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
