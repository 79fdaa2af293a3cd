/*
 * Runs StartApp's launch-and-print flow with WNCoreFlutterApp as the application, starting
 * FlutterCoreActivity directly instead of the manifest's launcher activity.
 */
package com.zenvira.host;

import android.content.Intent;

import com.zenvira.library.FlutterCoreActivity;
import com.zenvira.library.WNCoreFlutterApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command's host for the Flutter flavour: WNCoreFlutterApp is the application and
 * FlutterCoreActivity the screen it shows, printed as StartApp prints its screens.
 */
@Config(application = WNCoreFlutterApp.class)
public class StartFlutterApp extends StartApp {
    @Override
    protected Intent launchIntent() {
        // An explicit intent, so StartApp's metadata lookup and its show call both resolve to
        // FlutterCoreActivity.
        return new Intent(RuntimeEnvironment.getApplication(), FlutterCoreActivity.class);
    }
}
