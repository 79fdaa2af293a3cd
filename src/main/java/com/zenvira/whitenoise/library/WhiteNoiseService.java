/*
 * Runs white noise playback as a media service that ties the shared WhiteNoiseEngine to a media
 * session, the media notification, the home screen widget and bound app clients. One receiver,
 * registered in onCreate, handles both system time broadcasts and in-process local broadcasts.
 * Those broadcasts refresh views, reschedule timer events, resume audio after interruptions and
 * decide when to shut down. Binding counts app clients, and unbinds and completed stop events call
 * checkShutdown, which acts only when no client is bound and nothing is playing. Start commands
 * that arrive before the engine is initialized are held and replayed on INIT_COMPLETE, and scene
 * artwork loads asynchronously through ArtworkHolder, refreshing the session, notification and
 * widget when it arrives.
 */
package com.zenvira.whitenoise.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleMediaService;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class WhiteNoiseService extends SimpleMediaService {
	
	private static final String TAG = "WhiteNoiseService";
	/**
	 * Created and registered by registerServiceReceiver and set back to null on unregister; the
	 * null check makes both calls harmless to repeat.
	 */
	private WhiteNoiseReceiver _serviceReceiver;
	/**
	 * One-shot timer armed when an interruption ends with no client bound; it stops the service
	 * after one second unless a bind cancels it first.
	 */
	private Timer _clientReturnTimer;
	/**
	 * Start command received while the engine was uninitialized; only the latest is kept, since a
	 * second early command overwrites the first.
	 */
	private Intent _delayedCommand;
	/**
	 * Count of bound app clients, raised in handleOnBind and lowered in onUnbind, never below
	 * zero.
	 */
	private int _appClientCount = 0;
	/**
	 * Set when an interruption ends while background audio is disallowed, so resumePlayIfNeeded
	 * restarts playback once a client comes back; cleared when consumed.
	 */
	private boolean _playOnReturn = false;
	/**
	 * Last zone seen from ACTION_TIMEZONE_CHANGED; it starts empty, so the first non-empty zone
	 * received counts as a change.
	 */
	private String _currentTimeZone = "";
	/**
	 * Cached scene artwork shared by the notification and the session metadata, created once with
	 * the service.
	 */
	private ArtworkHolder _artworkHolder = new ArtworkHolder();
	
	/**
	 * Inner, non-static receiver, so every branch reads and writes the enclosing service's fields
	 * and calls its methods directly.
	 */
	public class WhiteNoiseReceiver extends BroadcastReceiver {
		
		public static final String ACTION_SERVICE_SHUTDOWN = "com.zenvira.whitenoise.service.shutdown";
		public static final String ACTION_ALARM_SHUTDOWN = "com.zenvira.whitenoise.service.ALARM_SHUTDOWN";
		public static final String ACTION_BACKUP_EVENT_FIRED = "com.zenvira.whitenoise.service.BACKUP_EVENT";

		public static final String TAG = "WNServiceReceiver";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null context, intent or action are dropped before the engine is touched.
			if( context == null || intent == null ) {
				return;
			}
			
			final String action = intent.getAction();
			if( action == null ) {
				return;
			}
			
			final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

            if( action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED) ) {
                refreshService();
            } else if( action.equalsIgnoreCase(ACTION_ALARM_SHUTDOWN) ) {
				engine.stopSound();
			} else if( action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED) ) {
				// Only a non-empty zone that differs, ignoring case, from the stored one triggers
				// rescheduling, so repeated broadcasts for the same zone do nothing.
				String tz = intent.getStringExtra(Intent.EXTRA_TIMEZONE);
				if( tz != null && tz.length() > 0 ) {
					if( _currentTimeZone.equalsIgnoreCase(tz) == false ) {
						Log.d(TAG, "Time zone changed from: " + _currentTimeZone  + " to: " + tz + ", recalculating clock events.");
						_currentTimeZone = tz;
						// Only timer events whose countdown is at or below zero are rescheduled.
						// Each is unscheduled first so it is not registered twice.
						for(Event e : engine.getEventScheduler().getEventsWithTag(WhiteNoiseEngine.EVENT_TAG_TIMER)) {
							long countdown = e.getCountdown();
							if( countdown <= 0 ) {
								engine.unscheduleEvent(e);
								engine.scheduleEvent(e);
							}
						}
					}	
				}
			} else if( action.equalsIgnoreCase("INIT_COMPLETE")) {
                // handleCommand parked this intent while the engine was uninitialized; now it
                // passes through to the superclass, and the field is cleared so it runs once.
                if( _delayedCommand != null ) {
                    Log.i(TAG, "WhiteNoiseEngine init complete, processing delayed start command.");
                    handleCommand(_delayedCommand);
                    _delayedCommand = null;
                } else {
                    // With no pending command refreshNotification is called, since before
                    // initialization buildMediaNotification could only return the loading
                    // notification.
                    refreshNotification();
                }
				// Checked here because the call in onCreate does nothing while the engine is still
				// uninitialized.
				resumePlayIfNeeded();
			} else if(action.equalsIgnoreCase(WhiteNoiseService.WhiteNoiseReceiver.ACTION_BACKUP_EVENT_FIRED) ){
				Log.d(TAG, "Backup event triggered.");
				engine.getEventScheduler().updateEvents();
			} else if( action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
				refreshService();
				
				// The default of -1 marks a missing eventState extra, and such broadcasts only
				// refresh the service.
				int state = intent.getIntExtra("eventState", -1);
				if( state < 0 ) {
					return;
				}
				
				// State 3 leads to shutdown only for a stop event (eventAction EVENT_ACTION_STOP)
				// that has triggered, and only while no app client is bound.
				if( state == 3 ) {
					// Event just completed. Check if we are supposed to shutdown.
					if( !isAppClientBound() ) {
						// The event is read under the Event class's full name and compared against
						// the stop action, with 0 as the default when eventAction is absent.
						Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.Event");
						if( event == null ) {
							return;
						}
						int eventAction = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", 0);
						if( eventAction == WhiteNoiseEngine.EVENT_ACTION_STOP ) {
							if( event.hasTriggered() ) {
								checkShutdown();
							}
						}
					}
				}
			} else if( action.equalsIgnoreCase("EXIT_APP")) {
				// A bound app keeps the process alive; EXIT_APP kills it only when no client is
				// bound.
				if( isAppClientBound() == false ) {
					killService();
				}
			} else if( action.equalsIgnoreCase("REFRESH_VIEWS")  ) {
                // Refreshes the service, widget, session metadata and session playback state in
                // one pass.
                refreshService();
                refreshWidget();
                refreshSessionMeta();
                refreshSessionPlaybackState();
			} else if( action.equalsIgnoreCase("END_AUDIO_INTERRUPTION") ) {
				// With background audio allowed, playback resumes right away whether or not an app
				// is bound.
				if( engine.isBGAudioAllowed() ) {
					if( !engine.isPlaying() ) {
						Log.d(TAG, "Resuming audio after interruption");
						engine.playSound();
					}
				} else {
					// The interrupted flag is copied into _playOnReturn and then removed from this
					// intent instance.
					_playOnReturn = intent.getBooleanExtra("audio_interrupted", false);
					intent.removeExtra("audio_interrupted");
					
					if( !isAppClientBound() ) {
						// Allow the app return to regain focus.
						startClientReturnTimer();

					} else {
                        // Resumed here, so a later bind must not resume again.
                        _playOnReturn = false;
                        if( !engine.isPlaying() ) {
                            Log.d(TAG, "Resuming audio after interruption");
                            engine.playSound();
                        }
					}
				}
				// Sent on every END_AUDIO_INTERRUPTION path so app views match the new playing
				// state.
				engine.notifyApp("REFRESH_VIEWS", null);
			}
		}
	}

	private int getAppClientCount() {
		return _appClientCount;
	}
	
	private boolean isAppClientBound() {
		return getAppClientCount() > 0;
	}
	
	/**
	 * Shared by onBind and onRebind, so first binds and rebinds both count as a client and both
	 * cancel the return timer.
	 */
	private void handleOnBind(Intent intent) {
		_appClientCount++;
		
		// Cancel the client return timer if it is active. The app has returned in time.
		stopClientReturnTimer();
		
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		// resumePlayIfNeeded re-checks playing itself; this outer check only skips it when audio
		// is already running.
		if( !engine.isPlaying()) {
			resumePlayIfNeeded();
		}
		
		Log.d(TAG, "Client bind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());
	}
	
	/**
	 * Restarts audio once the engine is initialized if any of these hold: the saved engine_playing
	 * flag with background audio allowed, _playOnReturn, or the autoplay setting. It never
	 * restarts while already playing or while an alarm plays. Example: engine_playing is true,
	 * background audio is disallowed, and autoplay and _playOnReturn are false, so nothing
	 * happens.
	 */
	private void resumePlayIfNeeded() {
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if( engine.isInitialized()) {
			
			final AppSettings appSettings = AppSettings.sharedInstance(this);
			
			boolean enginePlaying = appSettings.getBooleanForKey("engine_playing", false);
			boolean autoPlay = appSettings.getBooleanForKey("autoplay_audio", false);
			
			boolean playing = engine.isPlaying();
			boolean isAlarmPlaying = engine.isAlarmPlaying();
			if( (enginePlaying && engine.isBGAudioAllowed()) || _playOnReturn || autoPlay ) {
				// The return flag is cleared whenever the condition passes, even if playback is
				// not started because audio or an alarm is already running.
				_playOnReturn = false;
				if( playing == false && isAlarmPlaying == false ) {					
					Log.d(TAG, "Engine was left in an abnormal state and should be playing. Attempting to restart audio. ");
					engine.playSound();
				}
			}
		}
	}
	
	/**
	 * Binder handed to app clients; exit goes through killService, which ends the whole process.
	 */
	private WNSInterface.Stub mBinder = new WNSInterface.Stub() {
		@Override
		public void exit() throws RemoteException {
			killService();
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Media browser binds return no binder and are not counted, so they never keep the service
		// alive or block shutdown.
		if( "android.media.browse.MediaBrowserService".equals(intent.getAction()) ) {
			return null;
		} else {
			handleOnBind(intent);
			return mBinder;
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		_appClientCount--;
		// Clamped so an unbalanced unbind cannot push the count negative and make isAppClientBound
		// stay false after a later bind.
		if( _appClientCount < 0 ) {
			_appClientCount = 0;
		}
		
		// Each unbind may be the last client leaving while nothing plays, which lets checkShutdown
		// stop the service.
		checkShutdown();
		
		Log.d(TAG, "Client unbind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());

		return true;
	}
	
	/**
	 * onUnbind returns true, so a client that binds again arrives here instead of onBind.
	 */
	@Override
	public void onRebind(Intent intent) {
		handleOnBind(intent);
	}
	
	/**
	 * Saves engine state asynchronously, and only after the save completes destroys the engine,
	 * stops the service and terminates the process with System.exit. Nothing runs after the exit.
	 */
	public void killService() {
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

		engine.save(new BackgroundTask.TaskListener() {
			@Override
			public void onTaskStarting() {
				
			}
			@Override
			public void onTaskCompleted() {
				engine.destroy();
				WhiteNoiseService.this.stopSelf();
				System.exit(0);
			}
		});
	}
	
	/**
	 * Cancels any earlier timer before arming a new one, so at most one shutdown check is pending
	 * at a time.
	 */
	private void startClientReturnTimer() {		
		stopClientReturnTimer();
		
		_clientReturnTimer = new Timer();		
		TimerTask runTask = new TimerTask(){
			@Override
			public void run() {
				// Runs on the Timer's own thread one second later (1000 ms) and stops the service
				// only if no client has bound in the meantime.
				if( !isAppClientBound() ) {
					Log.e(TAG, "Clients has not yet returned, shutting down.");
					stopSelf();
				}
			}
			
		};
		_clientReturnTimer.schedule(runTask, 1000);
	}
	
	private void stopClientReturnTimer() {
		if( _clientReturnTimer != null ) {
			_clientReturnTimer.cancel();
			_clientReturnTimer = null;
		}
	}

	/**
	 * Caches one bitmap tagged with a scene UUID, plus a loading flag that prevents starting a
	 * second load for the same tag.
	 */
	private static class ArtworkHolder {
		private Bitmap _artwork;
		private String _tag = "";
		private boolean _recycle = false;
		private boolean _loading = false;
		private LoadCompleteListener _listener = null;
		/**
		 * Kept in a field so the target stays strongly referenced while Picasso loads, since
		 * Picasso holds targets weakly.
		 */
		private Target _innerTarget = null;

        public interface LoadCompleteListener {
			void onArtworkLoaded(Bitmap artwork);
		}

		public Bitmap bitmap() {
			return _artwork;
		}

		public boolean isLoading() {
			return _loading;
		}

		/**
		 * A null scene is ignored, and the same tag already loading returns early. A different tag
		 * starts a new load and replaces the listener; both targets call whatever _listener is
		 * current when they fire. The tag must not be null, because equals is called on it.
		 */
		public void load(String tag, SoundScene scn, int size, LoadCompleteListener listener) {
			if( scn == null ) {
				return;
			}
			if( tag.equals(_tag) && isLoading() ) {
				return;
			}

			setLoading(true);
			setTag(tag);

			_listener = listener;
			_innerTarget = new Target() {
				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
					// A failed load leaves no bitmap, clears the loading flag and reports null to
					// the listener.
					setBitmap(null);
					setLoading(false);

					if( _listener != null ) {
						_listener.onArtworkLoaded(null);
					}
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					setBitmap(bitmap);
					setLoading(false);
					if( _listener != null ) {
						_listener.onArtworkLoaded(bitmap);
					}
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {}
			};

			// The boolean passed is whether the device runs API 30 (Android R) or later.
			SoundInfoUtils.loadThumbnailOfSizeForSceneIntoTarget(CoreApp.getApp(), scn, size, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R, _innerTarget);
		}

		/**
		 * The bitmap is recycled only when setRecycleOnRelease(true) was set. The tag is reset so
		 * the next loadArtworkIfNeeded sees a mismatch; the recycle flag itself is not reset.
		 */
		public void release() {
			if( _artwork != null && _recycle) {
				ImageUtils.recycleBitmapIfNeeded(_artwork);
			}
			_tag = "";
			_artwork = null;
		}

		/**
		 * Releases the previous bitmap first, recycling it if flagged, before storing the new one
		 * under the new tag.
		 */
		public void set(String tag, Bitmap artwork) {
			this.release();
			this.setTag(tag);
			this.setBitmap(artwork);
		}

		public void setBitmap(Bitmap artwork) {
			_artwork = artwork;
		}

		public void setLoading(boolean load) {
			_loading = load;
		}

		public void setRecycleOnRelease(boolean recycle) {
			_recycle = recycle;
		}

		public void setTag(String tag) {
			_tag = tag;
		}

		public String tag() {
			return _tag;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Registered first so later local broadcasts such as INIT_COMPLETE reach the service.
		registerServiceReceiver();
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.startEventUpdateTimer();

		final AppSettings appSettings = AppSettings.sharedInstance(this);
        final boolean disableRemoteControls = appSettings.getBooleanForKey("disable_remote_controls", false);
		// Applies the disable_remote_controls setting to the shared session so remote button
		// events are ignored when it is on.
		SimpleAudioSession.sharedInstance(this).setIgnoreRemoteEvents(disableRemoteControls);

		resumePlayIfNeeded();
		
		Log.d(TAG, "Service created.");
	}
	
	@Override
	public void onDestroy() {
		// Unregistering first stops broadcasts from reaching a service that is tearing down. The
		// artwork is then released, and the engine stops, halts its event timer and saves.
		unregisterServiceReceiver();
		_artworkHolder.release();

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.stopSound();
		engine.stopEventUpdateTimer();
		engine.save();
		
		super.onDestroy();
		
		Log.d(TAG, "Service destroyed.");
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		
		Log.d(TAG, "Service task removed.");
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if( engine.isPlaying() ) {
			Log.d(TAG, "Stopping sound from task removal.");
			engine.stopSound();
		}
		
		stopForegroundCompat(getNotificationId(), true);
		stopSelf();
	}
	
	private void registerServiceReceiver() {
		if( _serviceReceiver == null ) {
			_serviceReceiver = new WhiteNoiseReceiver();
			
			// Receiver for service and system time broadcasts.
			IntentFilter filter = new IntentFilter();
			filter.addAction(WhiteNoiseReceiver.ACTION_SERVICE_SHUTDOWN);
			filter.addAction(WhiteNoiseReceiver.ACTION_ALARM_SHUTDOWN);
			filter.addAction(WhiteNoiseReceiver.ACTION_BACKUP_EVENT_FIRED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			// Registered with the Context for system-wide broadcasts; the same receiver instance
			// is registered again below for local broadcasts.
			registerReceiver(_serviceReceiver, filter);
			
			// These actions arrive through LocalBroadcastManager, within this app process only.
			IntentFilter localFilter = new IntentFilter();
			localFilter.addAction("REFRESH_VIEWS");
			localFilter.addAction("EVENT_SCHEDULER_UPDATE");
			localFilter.addAction("EXIT_APP");
			localFilter.addAction("ALARM_START");
			localFilter.addAction("BEGIN_AUDIO_INTERRUPTION");
			localFilter.addAction("END_AUDIO_INTERRUPTION");
			localFilter.addAction("INIT_COMPLETE");
			LocalBroadcastManager.getInstance(this).registerReceiver(_serviceReceiver, localFilter);
		}
	}
	
	private void unregisterServiceReceiver() {
		if( _serviceReceiver != null ) {
			// Both registrations are removed, because the one receiver is registered with both the
			// Context and LocalBroadcastManager.
			unregisterReceiver(_serviceReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(_serviceReceiver);
			_serviceReceiver = null;
		}
	}

    private void refreshWidget() {
        // The widget provider is found by class name; an update broadcast is sent only if at least
        // one widget instance exists.
        ComponentName componentName = new ComponentName(this, "com.zenvira.whitenoise.app.widget.PlaybackWidgetProvider");
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] widgetIds = manager.getAppWidgetIds(componentName);
        if( widgetIds != null && widgetIds.length > 0 ) {
            Log.d(TAG, "Requesting widget update for " + widgetIds.length + " ids.");
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(componentName);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            sendBroadcast(intent);
        }
    }

	@Override
	protected Notification buildMediaNotification() {

        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Until the engine is initialized only the loading notification is built; the
        // INIT_COMPLETE branch calls refreshNotification afterwards.
        if (!engine.isInitialized()) {
            // Return a generic notification.
            return buildLoadingNotification();
        }

		final boolean isAlarmPlaying = engine.isAlarmPlaying();
		// The title starts as the app name and is replaced by the alarm text or the scene title
		// further down.
		String songTitle = getString(R.string.app_name);
		Event event = engine.getEventScheduler().getNextEventWithActive(true);
		// Detail text comes from the next active event, formatted in 12- or 24-hour time per the
		// device setting, and is empty when no event is active.
		String eventDetail = event != null ? event.getShortDescription(Utils.is24HourTime(this)) : "";

        // Remote controls will be disabled if the app user has requested them to be disabled in the app settings.
        final boolean disableRemoteControls = AppSettings.sharedInstance(this).getBooleanForKey("disable_remote_controls", false);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "media");
		notificationBuilder.setShowWhen(false);
		notificationBuilder.setSmallIcon(R.drawable.ic_notification);
		notificationBuilder.setContentTitle(songTitle);
		notificationBuilder.setContentText(eventDetail);
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ongoing is set only on background-restricted devices, and then follows
        // isForegroundNeeded.
        if( Utils.isBackgroundRestricted(this) ) {
            notificationBuilder.setOngoing(isForegroundNeeded());
        }
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		notificationBuilder.setTicker("");

		// An alarm notification opens SleepActivity on tap and offers only dismiss and snooze,
		// both broadcast to AlarmReceiver; no media buttons are added.
		if (isAlarmPlaying) {
			songTitle = engine.isMusicPlaying() ? getString(R.string.event_music_alarm) : getString(R.string.alarm_activated);
			Intent showIntent = new Intent();
			showIntent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.SleepActivity");
			showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent showPendingIntent = PendingIntent.getActivity(this, 1, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.setContentIntent(showPendingIntent);

			Intent dismissIntent = new Intent("ALARM_NOTIFICATION_DISMISS");
			dismissIntent.setClassName(this.getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");
			PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(this, 2, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.addAction(R.drawable.ic_stat_alarm_dismiss, getString(R.string.dismiss), dismissPendingIntent);

			Intent snoozeIntent = new Intent("ALARM_NOTIFICATION_SNOOZE");
			snoozeIntent.setClassName(this.getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");
			PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(this, 3, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.ic_stat_alarm_snooze, getString(R.string.snooze), snoozePendingIntent);
		} else {
			// Falls back to the playing scene when no scene is active; mixes show the custom mix
			// label instead of a scene title.
			SoundScene scene = engine.getActiveScene();
			if (scene == null) {
				scene = engine.getPlayingScene();
			}
			if (scene != null) {
				if (scene.isMix()) {
					songTitle = getString(R.string.custom_mix);
				} else {
					songTitle = scene.getTitle();
				}
			}

            if( !disableRemoteControls ) {

				// The order prev, play/pause, next fixes them as action indices 0, 1 and 2, which
				// the compact view below relies on.
				PendingIntent prevPendingIntent = SimpleRemoteControlReceiver.buildActionIntent(this, 2, "ACTION_PREVIOUS");
                notificationBuilder.addAction(R.drawable.media_stat_prev, getString(R.string.prev), prevPendingIntent);

                PendingIntent playpausePendingIntent = SimpleRemoteControlReceiver.buildActionIntent(this, 4, "ACTION_PLAY_PAUSE");
                // Icon and label reflect the playing state at build time, so the notification must
                // be rebuilt when playback changes.
                int icon = engine.isPlaying() ? R.drawable.media_stat_pause : R.drawable.media_stat_play;
                String title = engine.isPlaying() ? getString(R.string.pause) : getString(R.string.play);
                notificationBuilder.addAction(icon, title, playpausePendingIntent);

				PendingIntent nextPendingIntent = SimpleRemoteControlReceiver.buildActionIntent(this, 3, "ACTION_NEXT");
                notificationBuilder.addAction(R.drawable.media_stat_next, getString(R.string.next), nextPendingIntent);
            }

            Intent notifyIntent = Utils.getLauncherIntent(this);
			if (notifyIntent != null) {
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notificationBuilder.setContentIntent(pendingIntent);
			}
		}
		// Set again because songTitle may have changed after the first setContentTitle call above.
		notificationBuilder.setContentTitle(songTitle);

		// The artwork may be null while it loads; the load listener refreshes the notification
		// once it arrives.
		Bitmap art = getArtwork();
		if( art != null ) {
			notificationBuilder.setLargeIcon(art);
		}
		
		MediaSessionCompat.Token token = SimpleAudioSession.sharedInstance(this).getSessionToken();
		if( token != null ) {
			MediaStyle style = new MediaStyle();
			notificationBuilder.setStyle(style);
			style.setMediaSession(token);
			// Compact indices 0, 1 and 2 exist only when the three media actions were added; the
			// alarm layout has just two actions, so no compact set is requested.
			if( !disableRemoteControls && !isAlarmPlaying ) {
				style.setShowActionsInCompactView(0, 1, 2);
			}
		}

		// The delete action is the package name plus ".ACTION_DELETE", and FLAG_CANCEL_CURRENT
		// replaces any earlier PendingIntent for it.
		Intent deleteIntent = new Intent(this.getPackageName() + "." + "ACTION_DELETE");
		notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(this, 5, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		return notificationBuilder.build();
	}

	/**
	 * Returns the cached bitmap only when no alarm plays and a scene is active. The holder's tag
	 * is not compared with the scene here; loadArtworkIfNeeded keeps them matched.
	 */
	protected Bitmap getArtwork() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if( engine.isAlarmPlaying() ) {
			return null;
		}
		SoundScene scene = engine.getActiveScene();
		if( scene == null ) {
			return null;
		}

        if (_artworkHolder != null) {
            return _artworkHolder.bitmap();
        }
		return null;
	}

	protected void loadArtworkIfNeeded() {
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if( engine.isAlarmPlaying() ) {
			return;
		}
		SoundScene scene = engine.getActiveScene();
		if( scene == null ) {
			return;
		}

		String sId = scene.getUUID();
		// A new load is needed when nothing is cached or the cache is tagged with another scene's
		// UUID.
		if( _artworkHolder.bitmap() == null || _artworkHolder.tag().equals(sId) == false ) {

			Bitmap ready = engine.getDefaultMediaArtwork();
			if( ready != null ) {
				Log.d(TAG, "Using supplied media art.");
				// Artwork supplied by the engine is stored directly and marked not to be recycled
				// when it is later released or replaced.
				_artworkHolder.set(sId, ready);
				_artworkHolder.setRecycleOnRelease(false);
			} else {
				Log.d(TAG, "Fetching media art for scene");
				// Holder currently holds different artwork, load a new one.
				final float targetDensity = 160.0f;
				final int bitmapSize = (int)Utils.getPixelsForDensity(this, targetDensity);

				// Cap the preferred size at the density-scaled size.
				int preferredSize = engine.getDefaultMediaArtworkSize();
				// Example: a preferred size of 512 against a bitmapSize of 320 gives 320, a
				// preferred size of 0 gives 320, and 200 stays 200.
				if( preferredSize > bitmapSize || preferredSize <= 0 ) {
					preferredSize = bitmapSize;
				}

				// The listener refreshes session metadata, notification and widget. On success the
				// repeated loadArtworkIfNeeded finds matching art and returns without loading
				// again.
				_artworkHolder.load(sId, scene, preferredSize, new ArtworkHolder.LoadCompleteListener() {
					@Override
					public void onArtworkLoaded(Bitmap art) {
						WhiteNoiseService.this.refreshSessionMeta();
						WhiteNoiseService.this.refreshNotification();
						WhiteNoiseService.this.refreshWidget();
					}
				});
			}

		}
	}

	@Override
	protected boolean isSessionPlaying() {
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		return engine.isPlaying();
	}

	@Override
	protected boolean onSessionInterruptedDuck() {
		return false;
	}

	/**
	 * Always returns true, with failures logged. Example: flags 1, the engine setting off and no
	 * call gives shouldStop false, so nothing stops. A ringing phone forces a stop and records
	 * whether audio was playing.
	 */
	@Override
	protected boolean onSessionInterrupted(int flags) {
		try {
			final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
			final SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

			if( session.isIgnoringRemoteEvents() ) {
				Log.d(TAG, "Ignoring audio interruption. (Ignore events is enabled.)");
				return true;
			}

			AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			if( am == null || tm == null ) {
				Log.d(TAG, "Ignoring audio interruption for invalid app state.");
				return true;
			}

			boolean shouldStop = engine.shouldStopOnInterruption();
			boolean wasPlaying = false;
			// A transient interruption (flags 1) pauses. A ringing or active call, or an audio mode
			// of in-call or ringtone, forces both stop and pause regardless of the engine setting.
			boolean pause = (flags == 1);
			int amode = am.getMode();
			int state = tm.getCallState();
			if( amode != AudioManager.MODE_IN_CALL && amode != AudioManager.MODE_RINGTONE ) {
				if( state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING ) {
					Log.d(TAG, "Lost audio focus. TM state (" + tm.getCallState() + ")");
					shouldStop = true;
					pause = true;
				}
			} else {
				Log.d(TAG, "Lost audio focus. AM state (" + am.getMode() + ")");
				shouldStop = true;
				pause = true;
			}

			// wasPlaying and the session's interrupted flag are recorded only when pausing. A stop
			// with flags other than 1, with no call, stops audio without marking it for resumption
			// and without notifying the app.
			if( shouldStop ) {
				if( pause ) {
					wasPlaying = engine.isPlaying();
					session.setPlaybackInterrupted(wasPlaying);
				}
				engine.stopSound();
				if( wasPlaying ) {
					engine.notifyApp("BEGIN_AUDIO_INTERRUPTION", null);
					engine.notifyApp("REFRESH_VIEWS", null);
				}
			}
		} catch( Exception e ) {
			Log.e(TAG, "Error reading audio state: " + e.getMessage());
		}

		return true;
	}

	/**
	 * Acts only if the earlier interruption was marked. Audio resumes here only when background
	 * audio is allowed, but the app is notified in both cases.
	 */
	@Override
	protected boolean onSessionInterruptionEnded() {
		SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
		Log.d(TAG, "Gained audio focus. Should Resume: " + session.isPlaybackInterrupted());
		if( session.isPlaybackInterrupted() ) {
			final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
			if( engine.isBGAudioAllowed() ) {
				Log.d(TAG, "Resuming audio after interruption.");
				engine.playSound();
			}

			Bundle b = new Bundle();
			b.putBoolean("audio_interrupted", session.isPlaybackInterrupted());
			engine.notifyApp("END_AUDIO_INTERRUPTION", b);
			engine.notifyApp("REFRESH_VIEWS", null);
			// Cleared after the bundle is built, so the END_AUDIO_INTERRUPTION extra carries true.
			session.setPlaybackInterrupted(false);
		}

		return true;
	}

	@Override
	protected void refreshSessionPlaybackState() {
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

		// A playing alarm counts as playing; speed is 1.0 or 0.0 and position always 0.
		boolean playing = (engine.isPlaying() || engine.isAlarmPlaying());
		session.setSessionPlaybackState(
				playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
				playing ? 1.0f : 0.0f,
				0,
				getSupportedSessionControlFlags()
		);
	}

	@Override
	protected void refreshSessionMeta() {
		// Starts artwork loading first. getArtwork may still return null or the old art, and the
		// load listener calls this method again once the bitmap arrives.
		loadArtworkIfNeeded();

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

		String artist = Utils.getAppName(this);
		String album = getString(R.string.zenvira);
		String title = "";

		if( engine.isAlarmPlaying() ) {
			title = getString(R.string.alarm_activated);
		} else {
			SoundScene scene = engine.getActiveScene();
			if( scene != null ) {
				title = scene.getTitle();
			}
		}

		session.setSessionMetaInfo(
				title,
				album,
				artist,
				getArtwork()
		);
	}

	private long getSupportedSessionControlFlags() {
		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

		// Stop and pause are always offered; play, skip and toggle are added only while no alarm
		// plays, so an alarm can only be stopped or paused from the session.
		long flags = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
		if( !engine.isAlarmPlaying() ) {
			flags |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY_PAUSE;
		}
		return flags;
	}

	@Override
	protected void onSessionStop(boolean isCommand) {
		// isCommand is only logged; the engine is stopped either way if playing.
		Log.d(TAG, "Media Session Stop (pause: " + isCommand + ")");

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if( engine.isPlaying() ) {
			engine.stopSound();
		}
	}

	@Override
	protected void onSessionPlay(Bundle extras) {
		Log.d(TAG, "Media Session Play");

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if( !engine.isPlaying() ) {
			engine.playSound();
		}
	}

	@Override
	protected void onSessionTogglePlay() {
		Log.d(TAG, "Media Session TogglePlay");

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		if( engine.isPlaying() ) {
			engine.stopSound();
		} else {
			engine.playSound();
		}
	}

	@Override
	protected void onSessionSkipNext() {
		Log.d(TAG, "Media Session Skip Next");

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		// Skip stops without passing true, moves to the next sound and then always plays, even if
		// audio was paused before.
		engine.stopSound(false);
		engine.nextSound();
		engine.playSound();
	}

	@Override
	protected void onSessionSkipPrevious() {
		Log.d(TAG, "Media Session Skip Previous");

		final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		engine.stopSound(false);
		engine.previousSound();
		engine.playSound();
	}

	@Override
	protected void onSessionFastForward() {

	}

	@Override
	protected void onSessionRewind() {

	}

	@Override
	protected void onSessionSeekTo(long position) {

	}

	@Override
	protected boolean handleCommand(Intent intent) {
        // If engine is initializing it cannot process the command yet.
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        // Returns true as handled without passing the intent on; the INIT_COMPLETE branch replays
        // it later.
        if( !engine.isInitialized() ) {
            Log.i(TAG, "Received start command while initializing, delaying until initialization is complete.");
            _delayedCommand = intent;
            return true;
        }

		return super.handleCommand(intent);
	}

	@Override
	protected boolean overrideSessionForeground() {
		// Returning false here makes checkShutdown take the real stop path.
		return false;
	}

	/**
	 * Shuts down only when no client is bound and the engine is not playing. The stop path stops
	 * sound, removes the foreground notification and stops the service; the override path only
	 * stops and saves.
	 */
	private void checkShutdown() {
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
		
		if( !isAppClientBound() && !engine.isPlaying() ) {
			if( overrideSessionForeground() ) {
				Log.d(TAG, "Simulating shutdown it was requested to keep service alive. ");
				engine.stopSound();
				engine.save();
			} else {
				Log.d(TAG, "Shutting down service, no longer needed.");
				engine.stopSound(false);
				stopForegroundCompat(getNotificationId(), true);
				stopSelf();
			}
		}
	}

}
