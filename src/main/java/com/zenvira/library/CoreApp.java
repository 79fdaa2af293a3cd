/*
 * Tracks whether the app is in use by counting started activities, and announces launch,
 * background, foreground and config-refresh events as local broadcasts. onCreate sets up crash
 * reporting, logging, a default exception handler, Utils and ScreenLockHelper. It then registers
 * lifecycle callbacks that keep the count and the top activity. The first non-splash start sends
 * the launch action. When the count falls to zero, or memory trimming reports the UI hidden,
 * checkAppBackground may send background, and the next non-splash start after that sends
 * foreground. Static fields also hold the app instance and an optional ad controller.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.SplashActivity;

import ads.core.controller.AdController;
import ads.core.controller.AdControllerFactory;

public class CoreApp extends Application {
    public final static String TAG = "CoreApp";

    public final static String ACTION_APP_BACKGROUND = "com.zenvira.whitenoise.APP_BACKGROUND";
    public final static String ACTION_APP_FOREGROUND = "com.zenvira.whitenoise.APP_FOREGROUND";
    public final static String ACTION_APP_VOLUME_UP = "com.zenvira.whitenoise.APP_VOLUME_UP";
    public final static String ACTION_APP_VOLUME_DOWN = "com.zenvira.whitenoise.APP_VOLUME_DOWN";
    public final static String ACTION_APP_LAUNCHED = "com.zenvira.whitenoise.APP_LAUNCHED";
    public final static String ACTION_APP_CONFIG_REFRESHED = "com.zenvira.whitenoise.APP_CONFIG_REFRESHED";

    private static CoreApp _sharedApp = null;

    /**
     * Stays null until setAdController; until then getAdController returns the factory default on
     * every call instead of caching it.
     */
    private static AdController _sharedAdController = null;

    public static CoreApp getApp() {
        return _sharedApp;
    }

    public static void setApp(CoreApp app) {
        _sharedApp = app;
    }

    public CoreApp() {
        // The framework builds the Application before any activity, so getApp is set from then on.
        CoreApp.setApp(this);
    }

    public static AdController getAdController() {
        if (_sharedAdController != null) {
            return _sharedAdController;
        }

        return AdControllerFactory.defaultController();
    }

    public static void setAdController(AdController controller) {
        _sharedAdController = controller;
    }

    /**
     * Guards against repeating a background or foreground broadcast; mNewLaunch stays true from
     * onCreate until the first non-splash activity starts.
     */
    private boolean mInBackground = false;
    private boolean mNewLaunch = false;
    /**
     * Activities started but not yet stopped; zero means none is showing.
     */
    private int mActivityCount = 0;

    private Activity mTopActivity = null;

    private boolean checkAppBackground() {
        boolean doCallback = false;
        if (!mInBackground) {
            ScreenLockHelper helper = ScreenLockHelper.sharedInstance();
            boolean restricted = Utils.isBackgroundRestricted(this);
            boolean screenOn = helper.isScreenOn(this);
            // When the helper reports the screen off and the app is not restricted, nothing is
            // sent and mInBackground stays false, so a later start sends no foreground either.
            if (screenOn || restricted) {
                Log.i(TAG, "Notifying app moved to background (screenOn: " + screenOn + " restricted: " + restricted + ").");
                mInBackground = true;
                onAppEnteredBackground();
                doCallback = true;
            }
        }

        return doCallback;
    }

    private boolean checkAppForeground() {
        boolean doCallback = false;
        // Fires only after a background broadcast, so ordinary switches between activities send
        // nothing.
        if (mInBackground) {
            mInBackground = false;
            onAppEnteredForeground();
            doCallback = true;
        }

        return doCallback;
    }

    protected synchronized void onAppLaunched() {
        Log.d(TAG, "App Launched.");
        notifyApp(ACTION_APP_LAUNCHED);
    }

    protected synchronized void onAppEnteredBackground() {
        Log.d(TAG, "App Entered Background.");
        notifyApp(ACTION_APP_BACKGROUND);
    }

    protected synchronized void onAppEnteredForeground() {
        Log.d(TAG, "App Entered Foreground.");
        notifyApp(ACTION_APP_FOREGROUND);
    }

    protected synchronized void onAppConfigRefreshed() {
        Log.d(TAG, "App Remote Config Refreshed.");
        notifyApp(ACTION_APP_CONFIG_REFRESHED);
    }

    private void notifyApp(String action) {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get it.
        Intent intent = new Intent(action);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }

    private void setTopActivity(Activity activity) {
        mTopActivity = activity;
    }

    private void clearTopIfEqual(Activity activity) {
        // When A opens B, B starts before A stops, so A's stop must not clear B; only the current
        // top is cleared.
        if (mTopActivity != null && mTopActivity.equals(activity)) {
            mTopActivity = null;
        }
    }

    public Activity getTopActivity() {
        return mTopActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseUtils.initCrashlytics();

        Log.init(this, true);

        //Hook our exception handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            // Skipped when a CustomExceptionHandler is already the default, so an existing one is
            // kept rather than replaced by a second.
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        Utils.init(this, "google");
        Utils.registerDataDir(this);

        // Makes the first non-splash start send a launch broadcast instead of a foreground one.
        mNewLaunch = true;
        ScreenLockHelper helper = ScreenLockHelper.sharedInstance();
        helper.register(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                setTopActivity(activity);

                mActivityCount++;
                Log.d(TAG, "Started: Activity count is " + mActivityCount);

                // A SplashActivity still counts and becomes top, but sends neither launch nor
                // foreground.
                if (!(activity instanceof SplashActivity)) {
                    if (mNewLaunch) {
                        mNewLaunch = false;
                        // Cleared so that a background recorded while only the splash was showing
                        // does not produce a foreground broadcast right after launch.
                        mInBackground = false;
                        onAppLaunched();
                    } else {
                        checkAppForeground();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                clearTopIfEqual(activity);

                mActivityCount--;
                // Clamped so that an unmatched stop cannot leave the count below the number of
                // started activities.
                if (mActivityCount < 0) {
                    mActivityCount = 0;
                }

                Log.d(TAG, "Stopped: Activity count is " + mActivityCount);

                // Only the stop of the last started activity triggers the check.
                if (mActivityCount == 0) {
                    checkAppBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "App has low memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "App terminating.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory called with level: " + Utils.getStringForTrimMemoryLevel(level));
        // TRIM_MEMORY_UI_HIDDEN and higher levels also check; mInBackground keeps this from
        // repeating a broadcast the zero-count path may already have sent.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            checkAppBackground();
        }
    }
}
