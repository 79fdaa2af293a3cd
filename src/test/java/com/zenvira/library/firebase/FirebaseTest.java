/*
 * Covers the Firebase layer: analytics events and the keep-alive timer, topic subscriptions and
 * notification channels, how push messages become notifications, and crash handling. Most checks
 * read the app log, because each analytics event and setup step is written there as it happens.
 * Keep-alive timing is driven by advancing the main looper's clock rather than by waiting in real
 * time.
 */
package com.zenvira.library.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.AppTest;
import com.zenvira.library.CustomExceptionHandler;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.TMAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the app logged: each analytics event is logged as it goes to Firebase. */
    private static String logged() throws Exception {
        // Rereads the whole log.txt from the directory Log reports on every call, so each check
        // sees the latest lines.
        return new String(Files.readAllBytes(new File(Log.getLogPath(), "log.txt").toPath()), "UTF-8");
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so n occurrences always give n + 1 pieces;
        // for example, "ab ab" split on "ab" gives "", " " and "": three pieces, two occurrences.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void analyticsEventsAndKeepAlive() throws Exception {
        // Starting an activity makes it the app's top activity, which is checked below.
        Activity activity = Robolectric.setupActivity(Activity.class);
        TMAnalytics.logEvent("social", "share_message", "stats");
        TMAnalytics.setCurrentScreen("Rating View");
        // The event is logged with its name and a bundle holding the key and value passed in.
        assertTrue(logged().contains("Sending analytics event name=social values: Bundle[{share_message=stats}]"));
        assertTrue(logged().contains("Set current screen to Rating View"));
        assertSame(activity, ((com.zenvira.library.CoreApp) app).getTopActivity());

        String keepAlive = "Sending analytics event name=session values: Bundle[{keep_alive=}]";
        TMAnalytics.scheduleKeepAliveEvents();
        // Advancing 1201 seconds of looper time yields exactly two keep-alive events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1201));
        assertEquals(2, count(logged(), keepAlive));
        TMAnalytics.cancelKeepAliveEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1201));
        // After cancelling, a further 1201 seconds adds none, so the count stays at two.
        assertEquals(2, count(logged(), keepAlive));
    }

    @Test
    public void topicsAreRecordedAsTheyAreSubscribed() {
        FirebaseUtils utils = new FirebaseUtils();
        // With both flags true, init subscribes to "all", "android" and "dev" and records each, as
        // isSubscribedTopic then reports.
        FirebaseUtils.init(app, true, true);
        assertTrue(utils.isSubscribedTopic(app, "all"));
        assertTrue(utils.isSubscribedTopic(app, "android"));
        assertTrue(utils.isSubscribedTopic(app, "dev"));
        FirebaseUtils.unsubscribeTopic(app, "dev");
        // Unsubscribing drops the recorded topic at once.
        assertFalse(utils.isSubscribedTopic(app, "dev"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Init also creates the "push" and "media" notification channels.
        assertTrue(nm.getNotificationChannel("push") != null && nm.getNotificationChannel("media") != null);
    }

    @Test
    public void pushMessagesWithANotificationArePosted() {
        FirebaseDefaultNotificationReceiver receiver = Robolectric.setupService(FirebaseDefaultNotificationReceiver.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle dataOnly = new Bundle();
        dataOnly.putString("promo", "spring");
        // A message with only data fields posts nothing under notification id 4.
        receiver.onMessageReceived(new RemoteMessage(dataOnly));
        assertNull(shadowOf(nm).getNotification(4));

        Bundle message = new Bundle(dataOnly);
        // These keys give the message a notification part with a title and body, which the
        // receiver turns into a posted notification.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "New sounds");
        message.putString("gcm.notification.body", "Rain on a tent");
        receiver.onMessageReceived(new RemoteMessage(message));
        Notification posted = shadowOf(nm).getNotification(4);
        assertEquals("push", posted.getChannelId());
        assertEquals("New sounds", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification opens the app's launcher activity, with the data fields copied
        // as extras and the body added under "body".
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), open.getComponent());
        assertEquals("spring", open.getStringExtra("promo"));
        assertEquals("Rain on a tent", open.getStringExtra("body"));
    }

    @Test
    public void crashesAreRecordedAndHandedOn() throws Exception {
        // initCrashlytics logs its start and, in this environment, no failure.
        FirebaseUtils.initCrashlytics();
        assertTrue(logged().contains("Initializing crashlytics."));
        assertFalse(logged().contains("Failed to initialize Crashlytics"));
        Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // This default handler records the throwable it receives.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen[0] = error);
            RuntimeException crash = new RuntimeException("boom");
            // The custom handler is built after the default handler is set and passes the same
            // throwable on to it.
            new CustomExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen[0]);
        } finally {
            // Restoring the previous handler keeps this test's handler from catching crashes in
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
