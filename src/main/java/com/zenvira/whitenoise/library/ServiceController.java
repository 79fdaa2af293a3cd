/*
 * Binds the app to its background service through a process-wide singleton and announces
 * connection changes as local broadcasts. A bind sets mConnected at once, while mServiceInf is set
 * only when the system calls onServiceConnected; isServiceConnected needs both. On unbind,
 * shouldShutdown weighs background restriction, ringing, screen state, playback and audio
 * interruption to decide whether the service is stopped or started so it outlives the unbind.
 */
package com.zenvira.whitenoise.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;

public class ServiceController {

    public static final String LOG_TAG = "ServiceController";

    public static final String ACTION_SERVICE_CONNECTED = "com.zenvira.whitenoise.app.SERVICE_CONNECTED";
    public static final String ACTION_SERVICE_DISCONNECTED = "com.zenvira.whitenoise.app.SERVICE_DISCONNECTED";

    /**
     * Raised as soon as a bind is requested and cleared on unbind; onServiceDisconnected leaves it
     * alone.
     */
    private boolean mConnected = false;
    private WNSInterface mServiceInf;
    private Context mContext;

    private ServiceController(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");
        mContext = context.getApplicationContext();
    }

    //region Private Methods

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iService) {
            Log.d(LOG_TAG, "Service connected.");
            // Wraps the binder in the AIDL proxy used for calls such as exit().
            mServiceInf = WNSInterface.Stub.asInterface(iService);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_CONNECTED));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOG_TAG, "Service disconnected.");
            // Clearing the interface makes isServiceConnected false, so a later bindService binds
            // again.
            mServiceInf = null;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVICE_DISCONNECTED));
        }
    };

    private boolean isRinging() {
        try {
            AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            TelephonyManager telephony = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Ringing means the ringtone audio mode or a ringing call state; a missing manager or
            // any exception counts as not ringing.
            return (audio != null && audio.getMode() == AudioManager.MODE_RINGTONE) ||
                    (telephony != null && telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error reading audio state: " + e.getMessage());
        }
        return false;
    }

    //endregion

    //region Public Methods

    public static synchronized ServiceController sharedInstance(Context context) {
        // Only the first caller's context is used; later arguments are ignored.
        if (mController == null) {
            mController = new ServiceController(context);
        }
        return mController;
    }

    public void bindService() {
        if (isServiceConnected()) {
            Log.d(LOG_TAG, "Service already bound.");
            return;
        }

        SimpleServiceUtils.bindService(mContext, mServiceConnection);
        mConnected = true;
    }

    public void exitApp() {
        if (isServiceConnected()) {
            try {
                mServiceInf.exit();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error on shut down and exit: " + e.getMessage());
            }
        }
    }

    public boolean isServiceConnected() {
        return mServiceInf != null && mConnected;
    }

    public boolean shouldShutdown(boolean screenOff) {

        // Background restriction overrides every other condition.
        if (Utils.isBackgroundRestricted(mContext)) {
            Log.d(LOG_TAG, "Forcing service shutdown: The app is background restricted.");
            return true;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mContext);
        AppSettings settings = AppSettings.sharedInstance(mContext);
        SimpleAudioSession audioSession = SimpleAudioSession.sharedInstance(mContext);

        boolean ignoreEvents = settings.getBooleanForKey("ignore_events", false);
        // && binds tighter than ||, so this reads as (ringing and ignore_events) or screen off;
        // either keeps the service running.
        if (isRinging() && ignoreEvents || screenOff)
            return false;

        boolean interrupted = audioSession.isPlaybackInterrupted();

        boolean playing = false;
        // With background audio allowed, playback or an interruption keeps the service; otherwise
        // only an interruption does.
        if (engine.isBGAudioAllowed()) {
            playing = engine.isPlaying() || interrupted;

        } else {
            // foreground audio allowed, stop playing if we are not in an interruption state.
            playing = interrupted;
        }

        return !playing;
    }

    public void unbindFromService(boolean screenOff) {
        if (isServiceConnected()) {
            try {
                boolean shutDown = shouldShutdown(screenOff);
                Log.d(LOG_TAG, "Unbind from service (shutdown=" + shutDown + " screenLocked=" + screenOff + ")");
                if (shutDown) {
                    SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                    SimpleServiceUtils.stopService(mContext);
                    mConnected = false;

                } else {
                    // Starting the service before unbinding keeps it alive once no client is
                    // bound, since a service that is only bound is destroyed when its last client
                    // unbinds.
                    SimpleServiceUtils.startService(mContext, true);
                    SimpleServiceUtils.unbindService(mContext, mServiceConnection);
                    mConnected = false;
                }
            } catch (Exception e) {
                // On an exception mConnected keeps its value, because it is cleared only after the
                // unbind calls return.
                Log.e(LOG_TAG, "Service is not registered: " + e.getMessage());
            }
        }
    }

    //endregion

    //region Members

    private static ServiceController mController;
    //endregion
}
