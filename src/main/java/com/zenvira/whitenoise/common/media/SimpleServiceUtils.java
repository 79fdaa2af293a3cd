/*
 * Static helpers that start, stop, bind and send actions to the app's media service. The service
 * class comes from the "simple_media_service" manifest meta-data, with SimpleMediaService as the
 * fallback. sendAction adds the auto_play extra, and sendIntent chooses a foreground or plain
 * start depending on background restriction. The public helpers log failures and return false
 * instead of throwing.
 */
package com.zenvira.whitenoise.common.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

/**
 * Common implementation for media stuff
 */
public class SimpleServiceUtils {
    public static final String TAG = "SimpleServiceUtils";

    /**
     * Sent without a package prefix, matching the exact comparison in
     * SimpleMediaService.onStartCommand.
     */
    public static final String ACTION_STOP_SERVICE = "STOP_SERVICE";
    /**
     * sendIntent sets this to true for a foreground start and false for a plain start.
     */
    public static final String EXTRA_START_FOREGROUND = "startForeground";

    /**
     * A null context gives a bare intent with no component. A null action becomes an empty string,
     * which handleCommand treats as a refresh only.
     */
    private static Intent createServiceIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent();
        if (context == null) return intent;

        String serviceName = getServiceName(context);
        if (serviceName == null || serviceName.length() == 0) {
            Log.w(TAG, "Service name not found in manifest meta data. Please register simple_media_service meta data with " +
                    "the class name of the service in the manifest.");

            // Fallback to simple media service base
            serviceName = SimpleMediaService.class.getName();
        }

        intent.setComponent( new ComponentName(context, serviceName) );
        intent.setAction(action==null ? "" : action);
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    /**
     * Any exception, including a missing meta-data bundle, yields an empty string, so the caller
     * falls back to the base class name.
     */
    private static String getServiceName(Context context) {
        if (context == null) return "";

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString( "simple_media_service", "" );
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The bare "ACTION_REFRESH" is accepted by handleCommand without a prefix, so the service
     * refreshes and stays started.
     */
    public static boolean startService(Context context, boolean foreground ) {
        Intent intent = createServiceIntent(context, "ACTION_REFRESH",null);
        return sendIntent(context, intent, foreground);
    }

    public static boolean stopService(Context context) {
        if (context == null) {
            Log.e(TAG, "Failed to unbind service: invalid context.");
            return false;
        }

        // With an empty action, stopService(Context, Intent) uses context.stopService rather than
        // sending a command.
        Intent intent = createServiceIntent(context, "",null);
        return stopService(context, intent);
    }

   public static boolean bindService(Context context, ServiceConnection serviceConnection) {
        if (context == null || serviceConnection == null) {
            Log.e(TAG,"Failed to bind service: invalid context or connection.");
            return false;
        }

        try {
            // Request bind service
            Intent intent = createServiceIntent(context, context.getPackageName() + ".ACTION_REFRESH",null);
            Log.d(TAG, "Binding to service with name: " + intent.getComponent() + " flags: " + (Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT));
            // BIND_AUTO_CREATE creates the service if needed. SimpleMediaService.onBind returns
            // null for this action, so the binding supplies no binder.
            return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } catch (Exception e) {
            Log.e(TAG,"Failed to bind service: " +e.getMessage());
            return false;
        }
    }

    public static boolean unbindService(Context context, ServiceConnection serviceConnection) {
        if (context == null || serviceConnection == null) {
            Log.e(TAG,"Failed to unbind service: invalid context or connection.");
            return false;
        }

        try {
            // Request unbind service
            Log.d(TAG,"Unbind from service: " + serviceConnection);
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unbind service: " +e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * auto_play mirrors startForeground. The action is used as given, so callers pass the
     * package-prefixed form.
     */
    public static boolean sendAction(Context context, String action, boolean startForeground ) {
        Bundle extras = new Bundle();
        extras.putBoolean("auto_play", startForeground);

        Intent intent = createServiceIntent(context, action, extras);
        Log.d(TAG, "Starting service with Name: " + intent.getComponent() + " Action: " +action +" Foreground: " +startForeground);
        return sendIntent(context, intent, startForeground );
    }

    public static boolean sendIntent(Context context, Intent intent, boolean foreground) {
        if (context == null || intent==null) {
            Log.e(TAG,"Failed to start service: invalid context or intent.");
            return false;
        }

        try {
            boolean started = false;

            // Start foreground if requested
            if (foreground) {
                // Under background restriction, a foreground request falls back to a plain
                // startService. If that throws, the exception is caught and false is returned.
                if (Utils.isBackgroundRestricted(context) == false) {
                    Log.d(TAG, "Starting service in foreground: " + intent);
                    intent.putExtra( SimpleServiceUtils.EXTRA_START_FOREGROUND, true);
                    ContextCompat.startForegroundService(context, intent);
                    started = true;
                } else {
                    Log.w(TAG, "WARNING: Attempted to startForegroundService while background restricted.");
                }
            }

            // Start background service if desired
            if (started == false) {
                Log.d(TAG, "Starting service: " +intent);
                intent.putExtra( SimpleServiceUtils.EXTRA_START_FOREGROUND, false);
                context.startService(intent);
                started  = true;
            }

            return started;
        } catch (Exception e) {
            Log.e(TAG,"Failed to start service at this time: " +e.getMessage());
        }

        return false;
    }

    /**
     * An intent with exactly ACTION_STOP_SERVICE is delivered as a start command, so the service
     * stops itself in onStartCommand. Any other intent goes to context.stopService.
     */
    public static boolean stopService(Context context, Intent intent) {
        if (context == null || intent==null) {
            Log.e(TAG,"Failed to stop service: invalid context or intent.");
            return false;
        }

         try {
            Log.d(TAG, "Stopping service: " +intent);

            // Handle Stop Action
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_STOP_SERVICE)) {
                Log.d(TAG, "Stopping service via a ACTION_STOP_SERVICE command");
                sendIntent(context, intent, false);
            } else {
                Log.d(TAG, "Stopping service via context stopService.");
                context.stopService(intent);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG,"Failed to stop service: " +e.getMessage());
        }

        return false;
    }

}
