/*
 * Turns each incoming push message into one tappable notification that opens the app's launcher
 * activity. onMessageReceived acts only when the message has both a data map and a notification
 * payload. It copies both into a Bundle and passes it to sendNotification, which attaches the
 * bundle as extras to the launch intent. Token refreshes are only logged.
 */
package com.zenvira.library.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

import java.util.Map;

public class FirebaseDefaultNotificationReceiver extends FirebaseMessagingService {

    public static final String TAG = "FirebaseDefaultNotificationReceiver";

    /**
     * Posts nothing unless both title and body are non-empty. Every notification uses id 4, so a
     * new message replaces the one still showing instead of stacking.
     */
    private void sendNotification(String title, String body, Bundle data) {
        if (title == null || title.length()==0 || body == null || body.length()==0) {
            return;
        }

        Intent intent = Utils.getLauncherIntent(this);
        PendingIntent pendingIntent = null;

        if (intent != null) {
            if (data != null) {
                intent.putExtras(data);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so the launch extras come from the latest message.
            pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // On Android 8 and later the notification is only shown if a channel with the id "push"
        // exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setAutoCancel(true);
        // When the app has no launcher intent this is null, and tapping the notification opens
        // nothing.
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(4,builder.build());
        }
    }

    /**
     * Called when message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Received message from: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notificationPayload = remoteMessage.getNotification();

        if (data != null && notificationPayload != null) {

            Bundle bundle = new Bundle();
            bundle.putString("title", notificationPayload.getTitle());
            bundle.putString("body", notificationPayload.getBody());
            bundle.putString("sound",notificationPayload.getSound());

            // Data entries are written after the payload fields. A data key named "title"
            // therefore replaces the payload title in the bundle, while the shown text still uses
            // the payload title.
            for (String key : data.keySet()) {
                bundle.putString(key, data.get(key));
            }

            sendNotification(notificationPayload.getTitle(), notificationPayload.getBody(), bundle);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(TAG, "Refreshed token: " + s);
    }
}
