/*
 * Creates the app's three notification channels through one helper that does nothing below Android
 * O, where channels don't exist. Creating a channel with an id that already exists adds no
 * duplicate, so these calls can run at every start.
 */
package com.zenvira.library.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The app's notification channels: "app", "push" (Firebase messages) and "media" (playback).
 */
public class NotificationUtils {

    private static void createChannel(Context context, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    public static void createAppChannel(Context context) {
        // The channel takes the app's label as its name, so it follows the app's localisation.
        createChannel(context, "app", Utils.getAppName(context), NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void createPushChannel(Context context) {
        createChannel(context, "push", "Messages", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void createMediaChannel(Context context) {
        // Low importance shows without sound, so playback notifications don't alert on each
        // update.
        createChannel(context, "media", "Playback", NotificationManager.IMPORTANCE_LOW);
    }
}
