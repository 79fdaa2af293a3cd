package com.zenvira.whitenoise.library.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.AppTest;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WhiteNoiseEngine engine;
    private SoundScene rain;

    @Before
    public void setUp() {
        WhiteNoiseEngine.setInitInBackground(false);
        engine = WhiteNoiseEngine.sharedInstance(app);
        // the app's start opens Remote Config; its fetch completes on the main looper
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rain = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).get(0);
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    /** Plays rain and stops it once the tracking timer has counted the minutes. */
    private void listen(int minutes) throws Exception {
        engine.playSound();
        StatsEngine stats = engine.getStatsEngine();
        // the tracking timer adds a minute of real time per tick; the ticks are counted here
        Field running = StatsEngine.class.getDeclaredField("_runningTime");
        running.setAccessible(true);
        running.setLong(stats, TimeUnit.MINUTES.toMillis(minutes));
        engine.stopSound();
    }

    @Test
    public void playingOverAMinuteIsRecorded() throws Exception {
        listen(0);
        assertEquals(0, engine.getStatsEngine().getPlayTimeMinutes(rain));
        assertNull(WhiteNoiseDatabase.sharedInstance().getNewestEvent(null));

        listen(3);
        assertEquals(3, engine.getStatsEngine().getPlayTimeMinutes(rain));
        WhiteNoiseStats.StatsItem stat = WhiteNoiseDatabase.sharedInstance().getNewestEvent(null);
        assertEquals(rain.getUUID(), stat.id);
        assertEquals(1, stat.plays);
        assertEquals(3, stat.total);
        assertEquals(3, stat.upload);
        assertEquals(3, stat.minutes);
    }

    @Test
    public void uploadPostsToTheStatsServerAndClearsUploadedMinutes() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        int[] status = {500};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stats", exchange -> {
            posts.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            FirebaseRemoteConfig.getInstance().setDefaults(Map.of("stats_url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stats?t={{time}}&c={{checksum}}&app={{app}}&os={{os}}"));
            listen(2);
            for (int i = 0; i < 200 && posts.isEmpty(); i++) Thread.sleep(10);
            assertEquals(1, posts.size());
            assertTrue(posts.get(0), posts.get(0).contains("\"" + rain.getUUID() + "\":2"));
            assertTrue(posts.get(0).matches(".*c=[0-9A-F]{32}&app=ZenviraWhiteNoise&os=android .*"));
            Thread.sleep(100);
            // an error status keeps the minutes for the next upload
            assertEquals(Long.valueOf(2), WhiteNoiseDatabase.sharedInstance().getUploadStats().get(rain.getUUID()));

            status[0] = 200;
            listen(1);
            Thread.sleep(200);
            assertEquals(1, posts.size());

            PreferenceStore.defaultStore(app).putLong("stats_upload", 0);
            listen(1);
            for (int i = 0; i < 200 && posts.size() < 2; i++) Thread.sleep(10);
            assertTrue(posts.get(1), posts.get(1).contains("\"" + rain.getUUID() + "\":4"));
            for (int i = 0; i < 200 && !WhiteNoiseDatabase.sharedInstance().getUploadStats().isEmpty(); i++) Thread.sleep(10);
            assertTrue(WhiteNoiseDatabase.sharedInstance().getUploadStats().isEmpty());
            assertEquals(4, engine.getStatsEngine().getPlayTimeMinutes(rain));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharingStatsSendsThePlayTime() throws Exception {
        listen(90);
        Activity activity = Robolectric.setupActivity(Activity.class);
        StatsEngine.shareListeningStats(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("I have listened to white noise for 1 hr 30 min."));
    }

    @Test
    public void upgradeMovesLegacyStatsIntoTheDatabase() {
        PreferenceStore legacy = PreferenceStore.withName(app, "stats");
        legacy.putLong(rain.getUUID(), 1000);
        legacy.putLong(rain.getUUID() + "_upload", 40);
        legacy.putLong("stats.upload", 1234);
        engine.getStatsEngine().upgrade();
        assertEquals(1000, engine.getStatsEngine().getPlayTimeMinutes(rain));
        assertEquals(Long.valueOf(40), WhiteNoiseDatabase.sharedInstance().getUploadStats().get(rain.getUUID()));
        assertEquals(2, WhiteNoiseDatabase.sharedInstance().getNewestEvent(null).plays);
        assertEquals(1234, PreferenceStore.defaultStore(app).getLong("stats_upload", 0));
        assertTrue(legacy.getAll().isEmpty());
    }
}
