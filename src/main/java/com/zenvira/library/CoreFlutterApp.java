/*
 * Tracks, for a FlutterApplication, whether the app is in use by counting started activities, and
 * announces launch, background and foreground as local broadcasts. Lifecycle callbacks registered
 * in onCreate keep the count and the top activity. The first non-splash start sends the launch
 * action; a count of zero or a UI-hidden trim may send background, and the next non-splash start
 * after that sends foreground. Unlike CoreApp, onCreate does no logging, crash or Utils setup, and
 * the background check looks only at the screen state. The action strings equal CoreApp's, so a
 * receiver registered for either class's constant gets broadcasts from both.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.SplashActivity;

import io.flutter.app.FlutterApplication;

public class CoreFlutterApp  extends FlutterApplication {
    public final static String TAG = "CoreFlutterApp";

    public final static String ACTION_APP_BACKGROUND = "com.zenvira.whitenoise.APP_BACKGROUND";
    public final static String ACTION_APP_FOREGROUND = "com.zenvira.whitenoise.APP_FOREGROUND";
    public final static String ACTION_APP_LAUNCHED = "com.zenvira.whitenoise.APP_LAUNCHED";

    /**
     * Prevents duplicate background or foreground broadcasts; mNewLaunch holds from onCreate until
     * the first non-splash start.
     */
    private boolean mInBackground = false;
    private boolean mNewLaunch = false;
    private int mActivityCount = 0;

    private Activity mTopActivity = null;

    private boolean checkAppBackground() {
        boolean doCallback = false;

        if (!mInBackground) {
            ScreenLockHelper helper = ScreenLockHelper.sharedInstance();
            // With the screen reported off, stopping every activity sends nothing and leaves
            // mInBackground false, so a later start sends no foreground either.
            if (helper.isScreenOn(this)) {
                mInBackground = true;
                onAppEnteredBackground();
                doCallback = true;
            }
        }

        return doCallback;
    }

    private boolean checkAppForeground() {
        boolean doCallback = false;
        // Only a recorded background makes a start send foreground.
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

    private void notifyApp(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }

    private void setTopActivity(Activity activity) {
        mTopActivity = activity;
    }

    private void clearTopIfEqual(Activity activity) {
        // When A opens B, B starts before A stops, so only the activity still on top is cleared.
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

                // Splash activities still count and become top, but send neither launch nor
                // foreground.
                if (!(activity instanceof SplashActivity)) {
                    if (mNewLaunch) {
                        mNewLaunch = false;
                        // Reset so that a background recorded while only the splash showed yields
                        // no foreground right after launch.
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
                // Clamped at zero so that an unmatched stop cannot skew later counts.
                if (mActivityCount < 0) {
                    mActivityCount = 0;
                }

                Log.d(TAG, "Stopped: Activity count is " + mActivityCount);

                // Only the last stop triggers the check.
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

        // UI-hidden and higher trim levels also check; mInBackground stops a second broadcast.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            checkAppBackground();
        }
    }
}
