/*
 * Sends analytics events and screen names to Firebase Analytics through the app object, and runs a
 * repeating session keep-alive event. The overloaded logEvent methods build a Bundle holding at
 * most one parameter and all end in the Bundle form. The keep-alive uses one shared Handler and
 * one Runnable that logs and then reposts itself every 600 seconds until cancelKeepAliveEvents
 * removes it.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;

import java.util.Locale;

public class TMAnalytics {

    // Constants
    public static final String TAG = "TMAnalytics";
    /**
     * Created on first use with the no-argument constructor, so it binds to the looper of the
     * thread that first schedules or cancels, and that thread needs a looper.
     */
    private static Handler mKeepAliveHandler;
    private static Runnable mKeepAliveRunnable;

    public static void cancelKeepAliveEvents() {
        Runnable runnable = getKeepAliveRunnable();
        getKeepAliveHandler().removeCallbacks(runnable);
        Log.d(TAG, "Canceled session keep_alive events.");
    }

    private static synchronized Handler getKeepAliveHandler() {
        if (mKeepAliveHandler == null) {
            mKeepAliveHandler = new Handler();
        }
        return mKeepAliveHandler;
    }

    private static synchronized Runnable getKeepAliveRunnable() {
        if (mKeepAliveRunnable == null) {
            // Logs event session with parameter keep_alive set to an empty string, then posts
            // itself again, so one schedule call starts a chain that runs until canceled.
            mKeepAliveRunnable = ()-> {
                // Send keep_alive analytics event
                TMAnalytics.logEvent("session", "keep_alive", "");
                scheduleKeepAliveEvents();
            };
        }
        return mKeepAliveRunnable;
    }

    public static void logEvent(String eventName, Bundle eventValues) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }
        // As in setCurrentScreen, nothing is sent without the app (none under CoreFlutterApp).
        CoreApp app = CoreApp.getApp();
        if (app == null) {
            Log.e(TAG, "Firebase - No app to send analytics event " + eventName);
            return;
        }
        Log.d(TAG, "Firebase - Sending analytics event name=" + eventName + " values: " + (eventValues != null ? eventValues.toString() : "(null)"));
        FirebaseAnalytics.getInstance(app).logEvent(eventName, eventValues);
    }

    public static void scheduleKeepAliveEvents() {
        Runnable runnable = getKeepAliveRunnable();
        // 600000 ms is 600 seconds, ten minutes. Each call adds a further pending post of the same
        // runnable; cancelKeepAliveEvents removes all of them.
        getKeepAliveHandler().postDelayed(runnable, 600000);
        Log.d(TAG, "Scheduled session keep_alive event in 600 seconds.");
    }

    public static void setCurrentScreen(String screenName) {
        setCurrentScreen(screenName, null);
    }

    public static void setCurrentScreen(String screenName, String screenClass) {
        CoreApp app = CoreApp.getApp();
        Activity act = null;
        if (app != null) {
            act = app.getTopActivity();
        }
        // Screen tracking needs an activity, so without an app or a top activity nothing is
        // recorded.
        if (act == null) {
            Log.e(TAG, "Firebase - Failed to get top level activity for analytics tracking.");
            return;
        }

        Log.d(TAG, String.format(Locale.US, "Firebase - Set current screen to %s [%s]", screenName, screenClass));
        FirebaseAnalytics.getInstance(app).setCurrentScreen(act, screenName, screenClass);
    }

    public static void logEvent(String eventName, String paramName, String value) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        Bundle values = null;
        // Without a parameter name the event is sent with no values, and a null value becomes an
        // empty string; for example, ("login", "method", null) sends login with method set to "".
        if (paramName != null && paramName.length() > 0) {
            if (value == null) {
                value = "";
            }
            values = new Bundle();
            values.putString(paramName, value);
        }
        logEvent(eventName, values);
    }

    public static void logEvent(String eventName, String paramName, long value) {
        if (eventName == null || eventName.length() == 0) {
            return;
        }
        Bundle values = null;
        if (paramName != null && paramName.length() > 0) {
            values = new Bundle();
            values.putLong(paramName, value);
        }

        logEvent(eventName, values);
    }
}
