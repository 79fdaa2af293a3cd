/*
 * Static entry points for setting up Firebase messaging, analytics and crash reporting, plus topic
 * subscription. Each subscribed topic is mirrored into a "topics" string set in the default
 * PreferenceStore. init enables messaging auto-init and analytics, optionally creates the
 * notification channels, and optionally subscribes to "all", "android" and, in debug builds,
 * "dev". isSubscribedTopic answers from the stored set, not from the messaging server.
 */
package com.zenvira.library.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvira.library.Log;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.NotificationUtils;

public class FirebaseUtils {
    public static final String TAG = "FirebaseUtils";

    /**
     * Logs and then throws unconditionally, so a call never returns normally.
     */
    public static void forceCrash() {
        Log.d(TAG,"Forcing RuntimeException...");
        throw new RuntimeException("Test Crash");
    }

    /**
     * Same as the four-argument init with firebaseContextAware set to true, so the default topics
     * are subscribed.
     */
    public static void init(Context context, boolean isDebugBuild, boolean setupNotificationChannels) {
        init(context,isDebugBuild,setupNotificationChannels,true);
    }

    public static void initCrashlytics() {
        try {
            Log.d(TAG,"Initializing crashlytics.");
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Exception e){
            Log.e(TAG,"Failed to initialize Crashlytics: "+e.getMessage());
        }
    }

    public static void subscribeTopic(Context context, String topic) {
        try {
            // A null context or empty topic does nothing, and nothing is stored.
            if (context == null || topic == null || topic.length()==0) return;

            // The subscription request runs asynchronously. The topic is stored locally right
            // after the request, without waiting for its outcome.
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
            Log.d(TAG, "Firebase subscribed to topic: " + topic);
            PreferenceStore.defaultStore(context).putInStringSet("topics",topic);
        } catch (Exception e) {
            Log.e(TAG,"Firebase failed to subscribe to topic: " + topic);
        }
    }

    public static void unsubscribeTopic(Context context, String topic) {
        try {
            if (context == null || topic == null || topic.length()==0) return;

            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            Log.d(TAG, "Firebase unsubscribed from Topic: " + topic);
            PreferenceStore.defaultStore(context).removeFromStringSet("topics",topic);
        } catch (Exception e) {
           Log.e(TAG,"Firebase failed to unsubscribe from topic: " + topic);
        }
    }

    /**
     * Returns false for a null context. Otherwise it is true only if subscribeTopic stored the
     * topic and unsubscribeTopic has not removed it since.
     */
    public boolean isSubscribedTopic(Context context, String topic) {
        if (context == null) return false;
        return PreferenceStore.defaultStore(context).stringSetContains("topics",topic);
    }

    public static void init(Context context, boolean isDebugBuild, boolean setupNotificationChannels, boolean firebaseContextAware) {
        try {
            Log.d(TAG, "Initializing firebase with debug: " + isDebugBuild);
            // One try covers every step: if analytics setup throws, the channel creation and topic
            // subscriptions below are skipped too.
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            analytics.setAnalyticsCollectionEnabled(true);

            if (setupNotificationChannels) {
                NotificationUtils.createAppChannel(context);
                NotificationUtils.createPushChannel(context);
                NotificationUtils.createMediaChannel(context);
            }

            if (firebaseContextAware) {
                // Each subscribeTopic call catches its own errors, so a failure on one topic does
                // not stop the next.
                subscribeTopic(context, "all");
                subscribeTopic(context, "android");

                if (isDebugBuild) {
                    subscribeTopic(context, "dev");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize Firebase: " + e.getMessage());
        }
    }
}
