/*
 * Hosts a Flutter view inside an activity by forwarding Android lifecycle callbacks and
 * plugin-registry calls to one FlutterActivityDelegate, which is built with this activity as both
 * host and view factory. The three delegate fields are the same object seen through three
 * interfaces. Most callbacks run the superclass step first and then the delegate. Back presses and
 * activity results go to the delegate first and reach the superclass only when the delegate
 * reports them unhandled. In onCreate, the delegate must set up its view before the generated
 * plugins are registered against this registry.
 */
package com.zenvira.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zenvira.whitenoise.library.CoreActivity;

import io.flutter.app.FlutterActivityDelegate;
import io.flutter.app.FlutterActivityEvents;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.view.FlutterNativeView;
import io.flutter.view.FlutterView;

public class FlutterCoreActivity extends CoreActivity implements FlutterView.Provider, PluginRegistry, FlutterActivityDelegate.ViewFactory {
    private static final String TAG = "FlutterCoreActivity";
    /**
     * The delegate is created at construction, before onCreate, so every callback below can rely
     * on it being non-null. Passing this twice makes the activity both the host and the
     * ViewFactory.
     */
    private final FlutterActivityDelegate delegate = new FlutterActivityDelegate(this, this);
    private final FlutterActivityEvents eventDelegate = delegate;
    private final FlutterView.Provider viewProvider = delegate;
    private final PluginRegistry pluginRegistry = delegate;

    @Override
    public FlutterView createFlutterView(Context context) {
        // Returning null makes the delegate fall back to building its own default FlutterView.
        return null;
    }

    @Override
    public FlutterNativeView createFlutterNativeView() {
        return null;
    }

    @Override
    public boolean retainFlutterNativeView() {
        // False means the native view is not kept alive when the activity is destroyed.
        return false;
    }

    @Override
    public FlutterView getFlutterView() {
        return viewProvider.getFlutterView();
    }

    public final boolean hasPlugin(String key) {
        return pluginRegistry.hasPlugin(key);
    }

    public final Registrar registrarFor(String pluginKey) {
        return pluginRegistry.registrarFor(pluginKey);
    }

    public final <T> T valuePublishedByPlugin(String pluginKey) {
        return pluginRegistry.valuePublishedByPlugin(pluginKey);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true result means a plugin consumed the result, so the superclass never sees it.
        if (!eventDelegate.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (!eventDelegate.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        eventDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes after the delegate's onCreate, which is where the view and its plugin
        // registry are set up.
        eventDelegate.onCreate(savedInstanceState);
        // Register generated plugins
        GeneratedPluginRegistrant.registerWith(this);
    }

    public void onDestroy() {
        super.onDestroy();
        eventDelegate.onDestroy();
    }

    public void onLowMemory() {
        eventDelegate.onLowMemory();
    }

    protected void onNewIntent(Intent intent) {
        eventDelegate.onNewIntent(intent);
    }

    public void onPause() {
        super.onPause();
        eventDelegate.onPause();
    }

    public void onPostResume() {
        super.onPostResume();
        eventDelegate.onPostResume();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        eventDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        eventDelegate.onResume();
    }

    public void onStart() {
        super.onStart();
        eventDelegate.onStart();
    }

    public void onStop() {
        super.onStop();
        eventDelegate.onStop();
    }

    public void onTrimMemory(int level) {
        eventDelegate.onTrimMemory(level);
    }

    public void onUserLeaveHint() {
        eventDelegate.onUserLeaveHint();
    }
}
