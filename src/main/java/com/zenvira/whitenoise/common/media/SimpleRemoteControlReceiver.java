/*
 * Media button receiver that turns broadcasts whose action starts with the app's package name into
 * service commands through SimpleServiceUtils.sendAction, and builds pending intents that send
 * such broadcasts to itself. While the shared session ignores remote events, onReceive drops every
 * broadcast, but handleIntent called with isWidget true still forwards them. Intents that
 * handleIntent does not take go to MediaButtonReceiver.
 */
package com.zenvira.whitenoise.common.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

/**
 * Simple media remote control button intent receiver
 */
public class SimpleRemoteControlReceiver extends MediaButtonReceiver {
    public static final String TAG = "SimpleRemoteControlReceiver";

    public static PendingIntent buildActionIntent(Context context, int requestCode, String action) {
        return buildActionIntent(context, SimpleRemoteControlReceiver.class, requestCode, action);
    }

    /**
     * Returns true when events are allowed (or isWidget is set) and the action starts with the
     * package name, even if the service could not be started and the launcher activity was opened
     * instead. It returns false for null input, other actions, or ignored events.
     */
    public static boolean handleIntent(Context context, Intent intent, boolean isWidget) {
        if (context == null || intent == null) return false;

        String action = intent.getAction();
        if (action == null) return false;

        boolean bIgnoring = SimpleAudioSession.sharedInstance(context).isIgnoringRemoteEvents();
        Log.d(TAG, "Received remote control intent: " + action +" (ignoring: " +bIgnoring +" widget: " + isWidget + ")");
        if (bIgnoring == false || isWidget) {
            String check = context.getPackageName();
            if (action.startsWith(check) == true) {
                // Passing true makes sendAction set auto_play, so, for example, a skip also starts
                // playback when stopped.
                if (!SimpleServiceUtils.sendAction(context, action, true)) {
                    startActivity(context);
                }
                return true;
            }
        }

        return false;
    }

    private static void startActivity(Context context) {
        if (context == null) return;
        try {
            Log.d(TAG, "Starting activity as service is not available.");
            Intent intent = Utils.getLauncherIntent(context);
            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start activity from widget: " + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check runs before handleIntent, so while ignoring, neither this class nor
        // MediaButtonReceiver acts on the intent.
        boolean bIgnoring = SimpleAudioSession.sharedInstance(context).isIgnoringRemoteEvents();
        if (bIgnoring) {
            // Ignore request so play/pause events can be toggled using the application
            Log.d(TAG, "Ignoring Remote Control Event. Controls are disabled.");
            return;
        }

        // Fall back to the media library handling when not handled here
        if (handleIntent(context, intent, false) == false) {
            super.onReceive(context, intent);
        }
    }

    /**
     * Returns null for any null argument or an empty action. Otherwise "ACTION_NEXT" becomes
     * package name plus ".ACTION_NEXT", the form handleCommand expects, aimed explicitly at cls.
     * FLAG_UPDATE_CURRENT reuses a matching pending intent with the same request code and updates
     * its extras.
     */
    public static PendingIntent buildActionIntent(Context context, Class cls, int requestCode, String action) {
        if (context  == null || cls == null || action == null || action.length()==0) return null;

        String check = context.getPackageName() + ".";
        Intent intent = new Intent( check +action );
        intent.setComponent( new ComponentName(context, cls) );
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
