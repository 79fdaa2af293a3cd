/*
 * Robolectric tests for WhiteNoiseService driven through the shared WhiteNoiseEngine: the media
 * and alarm notifications, start commands and media buttons, the playback widget, audio focus and
 * noisy-audio handling, the media session callback, and when the service shuts down under binding.
 * A Robolectric ServiceController is not handed the intents the app passes to startService, so
 * deliver() drains the queue of started services and replays each intent through startCommand with
 * a new start id. setUp makes engine init synchronous before the shared instance is created, and
 * tearDown destroys the service and then the engine after every test.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvira.whitenoise.app.AlarmReceiver;
import com.zenvira.whitenoise.app.SleepActivity;
import com.zenvira.whitenoise.app.widget.PlaybackWidgetProvider;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WhiteNoiseEngine engine;
    private ServiceController<WhiteNoiseService> service;
    /**
     * Grows by one for each intent delivered, so every start command gets its own id, as the
     * platform would give it.
     */
    private int startId;

    @Before
    public void setUp() {
        // This must come before sharedInstance, so the engine is fully set up when the call
        // returns and its state can be read right away.
        WhiteNoiseEngine.setInitInBackground(false);
        engine = WhiteNoiseEngine.sharedInstance(app);
        service = Robolectric.buildService(WhiteNoiseService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        engine.destroy();
    }

    /** Hands the service the start commands the app sent, as Android would. */
    private void deliver() {
        // The first idle runs work the engine posted, which may start the service. The second idle
        // runs what the delivered commands posted, such as notification updates.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        // The action string is the package name, a dot and the short action name, for example
        // "<package>.ACTION_PAUSE".
        SimpleServiceUtils.sendAction(app, app.getPackageName() + "." + action, true);
        deliver();
    }

    /**
     * Prefers the notification posted to NotificationManager under the foreground id, since a
     * later post with the same id replaces the earlier one. It falls back to the notification
     * given to startForeground.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = shadowOf(service.get()).getLastForegroundNotification();
        Notification posted = shadowOf(nm).getNotification(shadowOf(service.get()).getLastForegroundNotificationId());
        return posted != null ? posted : last;
    }

    @Test
    public void playingShowsTheMediaNotificationAndItsDeleteStopsTheService() {
        // The default scene is expected to be "Gentle Rain", with three actions whose middle one
        // is play/pause.
        engine.playSound();
        deliver();
        Notification n = notification();
        assertNotNull(n);
        assertEquals("Gentle Rain", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, n.actions.length);
        assertEquals("Pause", n.actions[1].title.toString());

        // After a pause the middle action must read "Play", so the notification is rebuilt on
        // every state change.
        send("ACTION_PAUSE");
        assertFalse(engine.isPlaying());
        assertEquals("Play", notification().actions[1].title.toString());

        // Broadcasting the delete intent's saved intent acts as the user swiping the notification
        // away, and the service must then stop itself.
        app.sendBroadcast(shadowOf(notification().deleteIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startCommandsAndMediaButtonsReachTheEngine() {
        // Next and previous move the active index 0 to 1 and back. Play/pause toggles, and stop
        // ends playback.
        send("ACTION_PLAY");
        assertTrue(engine.isPlaying());
        send("ACTION_NEXT");
        assertEquals(1, engine.getActiveIndex());
        send("ACTION_PREVIOUS");
        assertEquals(0, engine.getActiveIndex());
        send("ACTION_PLAY_PAUSE");
        assertFalse(engine.isPlaying());
        send("ACTION_PLAY");
        send("ACTION_STOP");
        assertFalse(engine.isPlaying());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // With remote events ignored, a media-button key event must not start the service at all.
        SimpleAudioSession.sharedInstance(app).setIgnoreRemoteEvents(true);
        new SimpleRemoteControlReceiver().onReceive(app, button);
        assertNull(shadowOf(app).peekNextStartedService());

        // the notification's play/pause button goes through the same receiver
        SimpleAudioSession.sharedInstance(app).setIgnoreRemoteEvents(false);
        // The PendingIntent built for the notification's button is unwrapped and fed to the same
        // receiver. The receiver must start the service with the play/pause command, which deliver
        // then hands over.
        new SimpleRemoteControlReceiver().onReceive(app, shadowOf(SimpleRemoteControlReceiver.buildActionIntent(app, 4, "ACTION_PLAY_PAUSE")).getSavedIntent());
        deliver();
        assertTrue(engine.isPlaying());
    }

    @Test
    public void widgetShowsThePlayingSoundAndItsButtonPausesThroughTheService() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is inflated from playback_widget. Selecting index 1 and playing should show
        // "Ocean Waves" in its title.
        int id = shadowOf(manager).createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget);
        engine.setActiveIndex(1);
        engine.playSound();
        deliver();
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Ocean Waves", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());

        // The click fires the button's PendingIntent, which reaches the service through deliver,
        // so the pause takes effect only after that call.
        widget.findViewById(R.id.widget_play_pause).performClick();
        deliver();
        assertFalse(engine.isPlaying());
    }

    @Test
    public void callInterruptionPausesAndResumesAndNoisyStops() {
        // With background audio on, a ringing call during a transient focus loss pauses playback,
        // and idle plus a focus gain resumes it.
        AppSettings.sharedInstance(app).setBooleanForKey(AppSettings.KEY_BACKGROUND_AUDIO, true);
        send("ACTION_PLAY");
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(app);
        TelephonyManager tm = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        session.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(engine.isPlaying());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        session.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(engine.isPlaying());

        // A noisy-audio broadcast stops playback instead of pausing it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.isPlaying());

        // without background audio, the bound app resumes at once, and a later bind does not
        // restart what the user stopped
        AppSettings.sharedInstance(app).setBooleanForKey(AppSettings.KEY_BACKGROUND_AUDIO, false);
        // A bound client with background audio off also resumes after the call ends.
        service.get().onBind(new Intent());
        send("ACTION_PLAY");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        session.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        session.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.isPlaying());
        // The user's stop has to survive an unbind and a rebind: the rebind must not restart
        // playback.
        engine.stopSound();
        service.get().onUnbind(new Intent());
        service.get().onRebind(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.isPlaying());
    }

    @Test
    public void aControllerPlaysFromAMediaIdWithoutExtras() throws Exception {
        send("ACTION_PLAY");
        send("ACTION_PAUSE");
        assertFalse(engine.isPlaying());
        // the platform hands the session's callback a controller's missing extras as null
        Field session = SimpleAudioSession.class.getDeclaredField("_mediaSession");
        session.setAccessible(true);
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object sessionImpl = impl.get(session.get(SimpleAudioSession.sharedInstance(app)));
        Method getCallback = sessionImpl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        ((MediaSessionCompat.Callback) getCallback.invoke(sessionImpl)).onPlayFromMediaId("rain", null);
        deliver();
        assertTrue(engine.isPlaying());
    }

    @Test
    public void reboundClientKeepsTheServiceAndShutdownFollowsBackgroundAudio() {
        // onBind must return a binder, or clients could not bind.
        IBinder binder = service.get().onBind(new Intent());
        assertNotNull(binder);
        engine.playSound();
        service.get().onUnbind(new Intent());
        service.get().onRebind(new Intent());
        engine.stopSound();
        // a finished stop timer shuts the service down only when no client is bound
        Event done = new Event(1, "Stop", WhiteNoiseEngine.EVENT_TAG_TIMER, 0, 0);
        done.getEventExtras().put(WhiteNoiseEngine.EVENT_KEY_ACTION, WhiteNoiseEngine.EVENT_ACTION_STOP);
        engine.scheduleEvent(done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Fully qualified because Robolectric's ServiceController is imported under the same
        // simple name.
        com.zenvira.whitenoise.library.ServiceController controller = com.zenvira.whitenoise.library.ServiceController.sharedInstance(app);
        AppSettings.sharedInstance(app).setBooleanForKey(AppSettings.KEY_BACKGROUND_AUDIO, true);
        engine.playSound();
        // Expected: playing with background audio on gives false, turning background audio off
        // gives true, and passing true gives false either way.
        assertFalse(controller.shouldShutdown(false));
        AppSettings.sharedInstance(app).setBooleanForKey(AppSettings.KEY_BACKGROUND_AUDIO, false);
        assertTrue(controller.shouldShutdown(false));
        assertFalse(controller.shouldShutdown(true));
    }

    @Test
    public void alarmNotificationDismissesAndSnoozes() {
        // ACTION_REFRESH rebuilds the notification for the ringing alarm, which should offer
        // Dismiss and Snooze in that order.
        engine.playDefaultAlarm();
        deliver();
        send("ACTION_REFRESH");
        Notification n = notification();
        assertEquals(2, n.actions.length);
        assertEquals("Dismiss", n.actions[0].title.toString());
        assertEquals("Snooze", n.actions[1].title.toString());
        // a tap brings up the main screen
        Intent show = shadowOf(n.contentIntent).getSavedIntent();
        // The content intent has to resolve to SleepActivity.
        assertEquals(SleepActivity.class.getName(), app.getPackageManager().resolveActivity(show, 0).activityInfo.name);

        // Snooze stops the alarm and schedules a snooze event. Five minutes and one second later
        // the alarm must be ringing again.
        new AlarmReceiver().onReceive(app, shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertFalse(engine.isAlarmPlaying());
        Event snooze = engine.getEventScheduler().getNextEventWithActive(true);
        assertTrue(snooze.isSnoozeEvent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        assertTrue(engine.isAlarmPlaying());

        // Dismiss, sent through the same receiver, stops the ringing alarm.
        new AlarmReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertFalse(engine.isAlarmPlaying());
    }
}
