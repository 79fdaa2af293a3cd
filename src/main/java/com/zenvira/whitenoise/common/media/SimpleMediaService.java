/*
 * Abstract media browser service that joins the shared SimpleAudioSession when created, turns
 * start commands and session events into calls on abstract playback hooks, and keeps its
 * foreground state and notification in step after each one. Commands arrive through onStartCommand
 * or onReceiveAudioSessionEvent and pass through handleCommand to the hooks. refreshService then
 * uses isForegroundNeeded to decide whether to enter the foreground with the media or loading
 * notification, or to leave it. The flags _inForeground and _notificationVisible are shared by
 * startForegroundCompat, stopForegroundCompat and refreshNotification, so a notification is only
 * posted while it is marked visible. On Android O and up, a timed lock holds the service in the
 * foreground for six seconds after creation and after each start command.
 */
package com.zenvira.whitenoise.common.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.zenvira.library.Log;
import com.zenvira.library.R;
import com.zenvira.library.utils.Utils;

import java.util.List;

/**
 * Common media service for media sessions.
 * It attaches to the shared {@link SimpleAudioSession}, handles playback commands and audio session events,
 * and manages the foreground state and notification of the service.
 *
 * Subclasses provide the media notification and implement the abstract session callbacks.
 */
public abstract class SimpleMediaService extends MediaBrowserServiceCompat implements SimpleAudioSession.AudioSessionEventListener {
    public static final String TAG = "SimpleMediaService";

    /**
     * Id used for both the foreground notification and later posts or cancels; setNotificationId
     * only replaces it with positive values.
     */
    private int _notificationId = 1000;
    /**
     * Set when startForeground posts the notification. While false, refreshNotification cancels
     * instead of posting, and a removing stopForegroundCompat clears it.
     */
    private boolean _notificationVisible = false;
    /**
     * Records that startForeground was already called, so later startForegroundCompat calls only
     * repost the notification.
     */
    private boolean _inForeground = false;
    /**
     * True during the timed foreground lock; isForegroundNeeded treats it like active playback.
     */
    private boolean _lockForeground = false;
    /**
     * Handler and runnable of the pending unlock; both are null whenever no unlock is scheduled.
     */
    private Handler _lockHandler;
    private Runnable _lockRunnable;

    /** Custom broadcast receiver that handles the listening for notification delete action */
    protected class DeleteReceiver extends BroadcastReceiver {
        public static final String ACTION_DELETE = "ACTION_DELETE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;

            String action = intent.getAction();
            if (action == null) return;

            // The action must equal the package name plus ".ACTION_DELETE", ignoring case, which
            // is the same string used for the delete intent in buildLoadingNotification and the
            // filter in registerDeleteReceiver. Leaving the foreground with removal before
            // stopSelf also cancels the notification.
            if (action.equalsIgnoreCase(context.getPackageName() + "." + ACTION_DELETE )) {
                Log.d(TAG, "Shutting down from delete action.");
                stopForegroundCompat(_notificationId, true);
                stopSelf();
            }
        }
    }

    private DeleteReceiver _deleteReceiver;

    // Specify Abstract Methods
    protected abstract Notification buildMediaNotification();
    /**
     * onSessionInterrupted and onSessionInterruptionEnded return true when the subclass has
     * handled the event, which skips the default stop or resume in onReceiveAudioSessionEvent. The
     * return value of onSessionInterruptedDuck is not read. overrideSessionForeground can keep the
     * service in the foreground without playback.
     */
    protected abstract boolean isSessionPlaying();
    protected abstract void onSessionPlay(Bundle extras);
    protected abstract void onSessionStop(boolean interrupted);
    protected abstract void onSessionFastForward();
    protected abstract void onSessionRewind();
    protected abstract void onSessionSkipNext();
    protected abstract void onSessionSkipPrevious();
    protected abstract void onSessionSeekTo(long pos);
    protected abstract void onSessionTogglePlay();
    protected abstract boolean onSessionInterruptionEnded();
    protected abstract boolean onSessionInterruptedDuck();
    protected abstract boolean onSessionInterrupted(int flags);
    protected abstract boolean overrideSessionForeground();
    protected abstract void refreshSessionPlaybackState();
    protected abstract void refreshSessionMeta();

    /** Implements audio session communication */
    @Override
    public void onReceiveAudioSessionEvent(Intent intent) {
        // Failsafe
        if (intent==null) return;

        String action = intent.getAction();
        if (action==null) return;
        // Playback intents follow the same command path as start commands; every other action is
        // compared ignoring case.
        if (SimpleAudioSession.isPlaybackIntent(intent)) {
            handleCommand(intent);
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_INTERRUPTED")) {
            // Handle Interruption Begin
            int code = intent.getIntExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 0);
            // By default only a playing session is stopped, and the shared session is flagged as
            // interrupted so that the resume branch knows to restart it. A missing flag extra
            // reads as 0.
            if (onSessionInterrupted(code)==false) {
                if (isSessionPlaying()) {
                    SimpleAudioSession.sharedInstance(this).setPlaybackInterrupted(true);
                    onSessionStop(true);
                }
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_BECOMING_NOISY")) {
            // A noisy event stops playback without setting the interrupted flag, so a later resume
            // event does not restart it.
            if (isSessionPlaying()) {
                onSessionStop(true);
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_SHOULD_DUCK")) {
            // Handle Interruption Duck
            onSessionInterruptedDuck();
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_RESUMED")) {
            // Handle Interruption End
            if (onSessionInterruptionEnded()==false) {
                // Playback restarts only when the shared session carries the interrupted flag. The
                // flag is cleared before onSessionPlay so that a repeated resume event does not
                // start playback twice.
                SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
                if (session.isPlaybackInterrupted()) {
                    session.setPlaybackInterrupted(false);
                    onSessionPlay(intent.getExtras());
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only media browser clients receive the binder from MediaBrowserServiceCompat. Any other
        // bind intent, including the one from SimpleServiceUtils.bindService, gets null.
        if (MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction())){
            return super.onBind(intent);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        //  Browsing not allowed
    }

    /**
     * Returning a null root refuses every connecting browser client.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        //  Browsing not allowed
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Attach to the session
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        // The listener added here is removed in onDestroy, so the two calls must stay paired.
        session.addSessionEventListener(this);
        session.startSession();

        // A failure while reading or setting the token is only logged, and the service continues
        // without a session token.
        try {
            // Provide Service with a Media Session Token
            MediaSessionCompat.Token token = session.getSessionToken();
            if (token != null) {
                setSessionToken( token );
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set media session token on service.");
        }

        // Refresh metadata and place the service in the foreground for Oreo and Up. Register the notification removal receiver
        refreshSessionMeta();
        // Metadata and playback state are refreshed before lockInForegroundIfNeeded, because that
        // call runs refreshService, which builds the notification from them.
        refreshSessionPlaybackState();
        registerDeleteReceiver();
        lockInForegroundIfNeeded();
    }

    protected int getNotificationId() {
        return _notificationId;
    }

    protected void setNotificationId(int id) {
        // Zero or negative ids are ignored and the current id stays in place (1000 by default).
        if (id > 0) _notificationId = id;
    }

    /**
     * Below Android O this does nothing. Otherwise it sets the lock and calls refreshService,
     * which enters the foreground at once (using the loading notification when no media
     * notification exists), then schedules an unlock 6000 ms later on the main looper. Each call
     * cancels the earlier unlock first, so the six-second window restarts.
     */
    protected void lockInForegroundIfNeeded() {
         // Sticks the service to the foreground for Android O and up to prevent Oreo background limitations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "ForegroundFix -- Locking service in foreground for at least 5 seconds.");
            cancelLockForegroundCallback();
            _lockForeground = true;
            refreshService();

            // Pair with removal of foreground status after 6 seconds
            _lockHandler = new Handler(Looper.getMainLooper());
            _lockRunnable = () -> {
                // Unlock foreground after the delay
                Log.i(TAG, "ForegroundFix -- Unlocking service from foreground.");
                _lockForeground = false;
                refreshService();
            };
            // When the delay ends, the lock is cleared and refreshService leaves the foreground
            // unless playback or overrideSessionForeground still requires it.
            _lockHandler.postDelayed(_lockRunnable, 6000);
        }
    }

    /**
     * Drops the scheduled unlock and both references; does nothing when none is pending. It leaves
     * _lockForeground unchanged, so onDestroy clears that flag separately.
     */
    protected void cancelLockForegroundCallback() {
        if (_lockHandler != null && _lockRunnable != null) {
            _lockHandler.removeCallbacks(_lockRunnable);
            _lockHandler = null;
            _lockRunnable = null;
        }
    }

    protected boolean isForegroundLocked() {
        return _lockForeground;
    }

    protected boolean isForegroundNeeded() {
        return isSessionPlaying() || overrideSessionForeground() || isForegroundLocked();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the session
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        // The session is stopped before this service stops listening to it.
        session.stopSession();
        session.removeSessionEventListener(this);

        // De-Register media control receivers
        unregisterDeleteReceiver();

        // Drop from foreground and remove our notification
        stopForegroundCompat(_notificationId, true);
        // Cancelling the pending unlock keeps its runnable from calling refreshService after
        // destruction.
        cancelLockForegroundCallback();
        _lockForeground = false;
    }

    /**
     * Maps an action of the form package name plus "." plus command, compared ignoring case, to a
     * hook, then refreshes the service and metadata. It returns true only for recognised actions.
     * For example, with package "p", "p.ACTION_NEXT" calls onSessionSkipNext and returns true. A
     * null or empty action only refreshes the service and returns false, which makes
     * onStartCommand stop the service.
     */
    protected boolean handleCommand(Intent intent) {
        String action = null;
        Bundle extras = null;

        // Read any extras
        if (intent != null) {
            action = intent.getAction();
            extras = intent.getExtras();
        }

        boolean handled = false;
        boolean autoPlay = false;

        if (action != null && action.length() != 0) {
            // Get any additional options
            if (extras != null && extras.getBoolean("auto_play", false)) {
                autoPlay = true;
            }

            // Parse command
            String check = getPackageName() + ".";

            // PLAYBACK CONTROLS
            if (action.equalsIgnoreCase(check + "ACTION_PLAY_PAUSE")) {
                handled = true;
                // Play, pause, toggle and stop clear autoPlay so the autoplay check below cannot
                // override them.
                autoPlay = false;
                this.onSessionTogglePlay();
            } else if (action.equalsIgnoreCase(check + "ACTION_PLAY")) {
                handled = true;
                autoPlay = false;
                this.onSessionPlay(extras);
            } else if (action.equalsIgnoreCase(check + "ACTION_PAUSE")) {
                handled = true;
                autoPlay = false;
                this.onSessionStop(true);
            } else if (action.equalsIgnoreCase(check + "ACTION_STOP")) {
                handled = true;
                autoPlay = false;
                this.onSessionStop(false);
            } else if (action.equalsIgnoreCase(check + "ACTION_PREVIOUS")) {
                handled = true;
                this.onSessionSkipPrevious();
            } else if (action.equalsIgnoreCase(check + "ACTION_NEXT")) {
                handled = true;
                this.onSessionSkipNext();
            } else if (action.equalsIgnoreCase(check + "ACTION_REWIND")) {
                handled = true;
                this.onSessionRewind();
            } else if (action.equalsIgnoreCase(check + "ACTION_FAST_FORWARD")) {
                handled = true;
                this.onSessionFastForward();
            } else if (action.equalsIgnoreCase(check + "ACTION_SEEK_TO")) {
                handled = true;
                // A missing or negative seek_pos still counts as handled, but no seek is made.
                long pos = -1;
                if (extras != null) {
                    pos = extras.getLong("seek_pos", -1);
                }
                if (pos >= 0) {
                    this.onSessionSeekTo(pos);
                }
            } else if ((action.equalsIgnoreCase(check + "ACTION_REFRESH") || action.equalsIgnoreCase("ACTION_REFRESH"))) {
                handled = true;
            }

            // Handle autoplay on unpause
            if (handled && autoPlay && !this.isSessionPlaying()) {
                this.onSessionPlay(extras);
            }

            // Update metadata and notification stuff after a command
            this.refreshService();
            this.refreshSessionMeta();
        } else {
            this.refreshService();
        }

        return handled;
    }

    /**
     * Handles all start commands from other clients
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start command with intent: " +intent +" flags: " +flags +" startId: " +startId);
        // Taking the lock first calls startForeground promptly, which the platform requires after
        // startForegroundService on Android O and up, even when the command then ends in stopSelf.
        lockInForegroundIfNeeded();
        // A non-null result from handleMediaIntent marks a media button intent. Its result comes
        // from the superclass without passing through handleCommand.
        boolean bIsPlaybackIntent = (SimpleAudioSession.sharedInstance(this).handleMediaIntent(intent) != null);
        if (bIsPlaybackIntent) {
            //  Just delegate reception to our MediaButtonReceiver;
            Log.d(TAG, "Received start command from MediaButton and will be handled by MediaButtonReceiver.");
            return super.onStartCommand(intent, flags, startId);
        }

        // Special case for redelivery, we must stop foreground immediately
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            Log.d(TAG, "Received redelivered intent in start command. Stopping foreground service.");
            stopForeground(true);
            return START_NOT_STICKY;
        }

        // Read command from the intent
        String action = (intent != null ? intent.getAction() : "(null)");
        // The stop action is compared exactly, with no package prefix and no case folding.
        if (SimpleServiceUtils.ACTION_STOP_SERVICE.equals(action)) {
            Log.d(TAG, "Received intent to stop service in start command. Stopping foreground service.");
            stopForegroundCompat(getNotificationId(), true );
            stopSelf();
            return START_NOT_STICKY;
        }

        // Assume this service should be running, handle actions below
        if (handleCommand(intent)) {
            Log.d(TAG, "Received and handled start command: " +action);
            return START_STICKY;
        } else {
            // Nothing performed, so we will stop background service
            Log.w(TAG, "Unhandled start command: " + action + " Stopping service.");
            stopForegroundCompat(_notificationId, true);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Cancels when the notification is null or not marked visible, and posts otherwise. Without a
     * NotificationManager it does nothing.
     */
    protected void refreshNotification(int notificationId, Notification notification) {
        // Grab notification manager system service
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm==null) return;

        // Add or remove notification
        if (notification == null || _notificationVisible == false) {
            nm.cancel(notificationId);
        } else {
            nm.notify(notificationId, notification);
        }
    }

    /**
     * Fallback notification for times when the foreground is needed but buildMediaNotification
     * returned null. Tapping it opens the launcher activity if one exists, and swiping it away
     * broadcasts the delete action to DeleteReceiver.
     */
    protected Notification buildLoadingNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media");

        String title = getString(R.string.init_warming_up);
        String text = getString(R.string.loading);

        // Create the notification builder
        builder.setOngoing(false);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setTicker("");

        PendingIntent pendingIntent;

        // Pressing the notification brings back our app activity
        Intent intent = Utils.getLauncherIntent( this );
        if (intent != null) {
            // FLAG_IMMUTABLE is required for pending intents on newer Android versions. The
            // request codes 1 and 5 keep the content and delete intents apart.
            pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
        }

        // Setup delete notification action
        String check = getPackageName() + ".";
        // The intent has no component, so it reaches the dynamically registered DeleteReceiver
        // through its action filter.
        intent = new Intent( check + DeleteReceiver.ACTION_DELETE);
        pendingIntent = PendingIntent.getBroadcast( this, 5, intent , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent( pendingIntent);

        // Return the final notification
        return builder.build();
    }

    protected void stopForegroundCompat(int notificationId, boolean removeNotification) {
        Log.d(TAG, "Removing service from foreground.");
        // Detaching leaves the notification posted and marked visible. Removing also cancels it
        // when it is marked visible.
        ServiceCompat.stopForeground(this, removeNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);
        _inForeground = false;

        if (removeNotification && _notificationVisible) {
            Log.d(TAG, "Removing notification");
            refreshNotification(notificationId, null);
            _notificationVisible = false;
        }
    }

    /**
     * A null notification marks the notification invisible and cancels any posted one. Otherwise
     * the first call enters the foreground, and later calls only repost through
     * refreshNotification, since _notificationVisible stays true.
     */
    protected void startForegroundCompat(int notificationId, Notification notification) {
        if (notification == null) {
            Log.e(TAG, "Failed to start service in foreground: Invalid notification!");
            _notificationVisible = false;
            refreshNotification(notificationId, notification);
            return;
        }

        // Move to the foreground, otherwise just update the notification
        if (_inForeground == false) {
            Log.d(TAG, "Moving service to foreground with notification id: " + notificationId);
            _inForeground = true;
            _notificationVisible = true;
            startForeground(notificationId, notification);
        } else {
            refreshNotification(notificationId, notification);
        }
    }

    /**
     * Example: not playing, no override and the lock expired, with a media notification available.
     * The service detaches from the foreground, keeping _notificationVisible, so
     * refreshNotification posts the update. After an earlier removing stop, the flag is false and
     * the notification is cancelled instead.
     */
    protected void refreshService() {
        boolean bForeground = this.isForegroundNeeded();
        Notification notification = this.buildMediaNotification();
        if (bForeground && notification==null) {
            notification = this.buildLoadingNotification();
        }

        if (bForeground && notification != null) {
            startForegroundCompat(getNotificationId(), notification);
        } else {
            stopForegroundCompat(getNotificationId(), false);
            refreshNotification(getNotificationId(), notification);
        }
    }

    /**
     * Reposts or cancels the media notification without touching the foreground state.
     */
    protected void refreshNotification() {
        Notification notification = this.buildMediaNotification();
        refreshNotification(getNotificationId(), notification);
    }

    private void registerDeleteReceiver() {
        // The null check prevents double registration; onDestroy unregisters the receiver and
        // resets the field.
        if (_deleteReceiver==null) {
            // Setup broadcast receiver for notification ID closed. Allows us to turn off foreground mode when the notification is swiped
            IntentFilter filter = new IntentFilter();
            filter.addAction(this.getPackageName() + "." + DeleteReceiver.ACTION_DELETE);
            _deleteReceiver = new DeleteReceiver();
            registerReceiver(_deleteReceiver, filter);
        }
    }

    private void  unregisterDeleteReceiver() {
        if (_deleteReceiver!=null) {
            unregisterReceiver(_deleteReceiver);
            _deleteReceiver = null;
        }
    }
}
