/*
 * Drives the shared WhiteNoiseEngine end to end under Robolectric: loading the bundled catalogue,
 * playing singles, mixes and sound effects, walking and editing the lists, timers, alarms,
 * snoozes, music alarms, picture colours and persistence. setUp makes initialization finish before
 * sharedInstance returns. It also hooks a listener into ShadowAudioTrack that records every track
 * written to and counts the PCM bytes, so tests can tell that sound actually reached audio output.
 * Timed behaviour is tested by advancing the main looper's clock rather than by waiting.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSDictionary;
import com.google.android.exoplayer2.Player;
import com.zenvira.whitenoise.common.SoundScene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EngineTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both are written from audio threads, hence a concurrent set and an atomic counter; bytes
     * only grows, so waiters compare against a count taken earlier.
     */
    private final Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger bytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        tracks.add(track);
        bytes.addAndGet(data.length);
    };
    private WhiteNoiseEngine engine;

    @Before
    public void setUp() {
        // The flag is static and backgroundInitBroadcastsProgressAndCompletion turns it on, so
        // each test resets it before the engine is built; with it off, the engine is initialized
        // by the time sharedInstance returns.
        WhiteNoiseEngine.setInitInBackground(false);
        ShadowAudioTrack.addAudioDataListener(listener);
        engine = WhiteNoiseEngine.sharedInstance(context);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        // Destroying the engine lets the next test's sharedInstance build a new one.
        engine.destroy();
    }

    /** Waits for PCM beyond the count taken before the sound was started. */
    private void waitForAudio(int start) throws InterruptedException {
        // Gives up after about 10 seconds, and any growth at all counts.
        for (int i = 0; i < 1000 && bytes.get() == start; i++) {
            Thread.sleep(10);
        }
        assertTrue("no PCM reached an AudioTrack", bytes.get() > start);
    }

    /** save() writes on a background task; a fresh engine then loads what it wrote. */
    private void saveAndReload() throws InterruptedException {
        boolean[] saved = new boolean[1];
        engine.save(new com.zenvira.library.BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {
            }

            @Override
            public void onTaskCompleted() {
                saved[0] = true;
            }
        });
        // Waits about 3 seconds at most, idling the main looper so a completion posted there can
        // run.
        for (int i = 0; i < 300 && !saved[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(saved[0]);
        engine.destroy();
        engine = WhiteNoiseEngine.sharedInstance(context);
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock and runs every delayed task that falls due, so timers
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void initLoadsTheCatalogueAndRestoresTheSavedList() throws Exception {
        // Loaded from the bundled assets: three singles, one mix, one alarm and three default
        // timers, with the first single active.
        assertTrue(engine.isInitialized());
        assertEquals(3, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).size());
        assertEquals(1, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_MIXES).size());
        assertEquals(1, engine.getAlarms().size());
        assertEquals("Gentle Rain", engine.getActiveScene().getTitle());
        assertEquals(3, engine.getTimerEvents().size());

        // setActiveIndex applies to the list active at that moment, the singles, before the switch
        // to mixes. After the reload, mixes is active on its only scene while the singles list
        // still holds index 2.
        engine.setActiveIndex(2);
        engine.setActiveList(WhiteNoiseEngine.SOUNDLIST_MIXES);
        saveAndReload();
        assertEquals(WhiteNoiseEngine.SOUNDLIST_MIXES, engine.getActiveList());
        assertEquals("Stormy Sea", engine.getActiveScene().getLabel());
        // the sounds list keeps its own index
        assertEquals(2, engine.getActiveIndexForList(WhiteNoiseEngine.SOUNDLIST_SINGLES));
    }

    @Test
    public void backgroundInitBroadcastsProgressAndCompletion() {
        // The engine from setUp is destroyed so that sharedInstance builds a new one, this time
        // initializing in the background.
        engine.destroy();
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // The receiver is registered before the engine is created so that its first progress
        // update is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                seen.add(intent.getAction() + ":" + intent.getStringExtra(WhiteNoiseEngine.EXTRA_INIT_MESSAGE));
            }
        }, new IntentFilter() {{
            addAction(WhiteNoiseEngine.INIT_UPDATE);
            addAction(WhiteNoiseEngine.INIT_COMPLETE);
        }});
        WhiteNoiseEngine.setInitInBackground(true);
        engine = WhiteNoiseEngine.sharedInstance(context);
        // Because loading runs in the background, the engine is not ready right after
        // sharedInstance returns.
        assertFalse(engine.isInitialized());
        waitForEngine(engine);
        assertTrue(seen.toString(), seen.contains("INIT_UPDATE:Loading sounds…"));
        // Completion comes last and carries no message extra, so it reads as null.
        assertEquals("INIT_COMPLETE:null", seen.get(seen.size() - 1));
    }

    @Test
    public void playsAndStopsASingleAndAMix() throws Exception {
        engine.playSound();
        assertTrue(engine.isPlaying());
        waitForAudio(0);
        // The single's only sound takes stream 0.
        assertEquals(0, engine.getActiveScene().getSound(0).getStreamIndex());

        // Unequal left and right gains are expected, so swapped channels would fail the check;
        // pitch 100 maps to a rate of 1.0.
        engine.setVolume(80, 75);
        engine.setPitch(100);
        AudioEngine audio = engine.getAudioEngine();
        assertEquals(0.4f * AudioTrack.getMaxVolume(), audio.getVolumeLeft(), 1e-5);
        assertEquals(0.8f * AudioTrack.getMaxVolume(), audio.getVolumeRight(), 1e-5);
        assertEquals(1.0f, audio.getPitch(), 1e-5);
        engine.stopSound();
        assertFalse(engine.isPlaying());

        engine.setActiveList(WhiteNoiseEngine.SOUNDLIST_MIXES);
        engine.setActiveIndex(0);
        // Tracks are cleared and the byte count is taken here, so only the mix's own output
        // counts.
        tracks.clear();
        int before = bytes.get();
        engine.playSound();
        waitForAudio(before);
        SoundScene mix = engine.getActiveScene();
        assertEquals(0, mix.getSound(0).getStreamIndex());
        assertEquals(1, mix.getSound(1).getStreamIndex());
        // The two mix sounds use streams 0 and 1 and must write to at least two distinct
        // AudioTracks, which may take a moment after the first bytes arrive.
        for (int i = 0; i < 100 && tracks.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertTrue(tracks.size() >= 2);
        engine.stopSound();
        assertFalse(engine.isPlaying());
    }

    @Test
    public void nextAndPreviousWalkTheListAndCrossFadeMovesOn() throws Exception {
        // From Gentle Rain at index 0, next gives index 1; two steps back wrap past the start to
        // the last single, Box Fan.
        engine.nextSound();
        assertEquals("Ocean Waves", engine.getActiveScene().getTitle());
        engine.previousSound();
        engine.previousSound();
        assertEquals("Box Fan", engine.getActiveScene().getTitle());

        engine.playSound();
        // Fades from a playing single into the first mix; the test passes when the mix is both
        // active and playing after the fade.
        engine.crossFadeToScene(0, WhiteNoiseEngine.SOUNDLIST_MIXES, 2);
        // Each round advances the clock one second and sleeps 20 ms of real time for the audio
        // threads, for up to 100 rounds.
        for (int i = 0; i < 100 && !("Stormy Sea".equals(engine.getActiveScene().getLabel()) && engine.isPlaying()); i++) {
            idle(1);
            Thread.sleep(20);
        }
        assertEquals("Stormy Sea", engine.getActiveScene().getLabel());
        assertTrue(engine.isPlaying());
    }

    @Test
    public void listsChangeAndPersist() throws Exception {
        SoundScene rain = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).get(0);
        SoundScene fan = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).get(2);
        SoundScene mix = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_MIXES).get(0);
        // Favourites become rain then mix, and inserting fan at 0 puts it first. The playlist is
        // rain then mix until moving index 1 to 0 makes it mix, rain. Removing rain and fan leaves
        // favourites holding only mix.
        engine.addFavorite(rain);
        engine.addFavorite(mix);
        assertTrue(engine.isFavorite(rain));
        engine.addScene(rain, WhiteNoiseEngine.SOUNDLIST_PLAYLIST);
        engine.addScene(mix, WhiteNoiseEngine.SOUNDLIST_PLAYLIST);
        engine.insertScene(fan, 0, WhiteNoiseEngine.SOUNDLIST_FAVORITES);
        assertEquals(fan, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_FAVORITES).get(0));
        assertEquals(rain, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_PLAYLIST).get(0));
        engine.moveSceneInList(1, 0, WhiteNoiseEngine.SOUNDLIST_PLAYLIST);
        assertEquals(mix, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_PLAYLIST).get(0));
        engine.removeFavorite(rain);
        assertFalse(engine.isFavorite(rain));
        engine.removeSceneFromList(fan, WhiteNoiseEngine.SOUNDLIST_FAVORITES);

        // Copied so the expected order is fixed before the engine is destroyed and rebuilt.
        List<SoundScene> playlist = new ArrayList<>(engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_PLAYLIST));
        saveAndReload();
        assertEquals(List.of(mix), engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_FAVORITES));
        assertEquals(playlist, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_PLAYLIST));

        // Shuffling must keep the list at three scenes.
        engine.shuffleList(WhiteNoiseEngine.SOUNDLIST_SINGLES);
        assertEquals(3, engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).size());
    }

    private Event timer(int seconds, int action) {
        Event event = new Event(seconds, "Timer", WhiteNoiseEngine.EVENT_TAG_TIMER, 2, 60);
        event.getEventExtras().put(WhiteNoiseEngine.EVENT_KEY_ACTION, action);
        // A zero fade makes the action take effect as soon as the timer fires.
        event.getEventExtras().put(WhiteNoiseEngine.EVENT_KEY_FADE, 0);
        // addEvent only lists the event, and scheduleEvent is what arms it, as the default timers
        // show by being listed yet unscheduled.
        engine.addEvent(event);
        engine.scheduleEvent(event);
        return event;
    }

    @Test
    public void stopTimerStopsPlaybackWhenItFires() {
        engine.playSound();
        timer(10, WhiteNoiseEngine.EVENT_ACTION_STOP);
        // Playback is still running at 8 seconds; by 11 seconds the 10-second stop timer has
        // fired.
        idle(8);
        assertTrue(engine.isPlaying());
        idle(3);
        assertFalse(engine.isPlaying());
    }

    @Test
    public void alarmPlaysAndSnoozesAndDismisses() {
        Event alarm = timer(5, WhiteNoiseEngine.EVENT_ACTION_ALARM);
        // Six seconds passes the 5-second alarm, which plays the bundled Chime alarm and becomes
        // the active alarm event.
        idle(6);
        assertTrue(engine.isAlarmPlaying());
        assertEquals(alarm, engine.getActiveAlarmEvent());
        assertEquals("Chime", engine.getPlayingScene().getLabel());

        // The snooze length is in minutes, as the 301-second wait shows; snoozing silences the
        // alarm and schedules a snooze event as the next active one.
        engine.snoozeAlarm(engine.getActiveAlarmEvent(), 5, false);
        assertFalse(engine.isAlarmPlaying());
        Event snooze = engine.getEventScheduler().getNextEventWithActive(true);
        assertTrue(snooze.isSnoozeEvent());
        idle(5 * 60 + 1);
        assertTrue(engine.isAlarmPlaying());

        // Dismissing silences the re-fired alarm and drops the snooze event from the timer list.
        engine.dismissAlarm(engine.getActiveAlarmEvent());
        assertFalse(engine.isAlarmPlaying());
        assertFalse(engine.getTimerEvents().contains(snooze));
    }

    @Test
    public void backupAlarmPlays() {
        // The backup alarm needs no event; two seconds of clock time is enough for it to play.
        engine.playBackupAlarm();
        idle(2);
        assertTrue(engine.isAlarmPlaying());
    }

    @Test
    public void aFreshStartSchedulesNoneOfTheDefaultTimers() {
        // The three default timers are listed but none is armed, so 46 minutes pass without an
        // alarm.
        assertEquals(3, engine.getTimerEvents().size());
        for (Event timer : engine.getTimerEvents()) {
            assertFalse(engine.isEventScheduled(timer));
        }
        idle(46 * 60);
        assertFalse(engine.isAlarmPlaying());
    }

    /** An alarm timer that plays the song as music. */
    private void musicAlarm(int seconds, File song) {
        Event alarm = timer(seconds, WhiteNoiseEngine.EVENT_ACTION_ALARM);
        // The extras are changed after scheduleEvent, so the test relies on them being read when
        // the alarm fires.
        alarm.getEventExtras().put(WhiteNoiseEngine.EVENT_KEY_ALARM_TYPE, WhiteNoiseEngine.EVENT_ALARM_TYPE_MUSIC);
        alarm.getEventExtras().put(WhiteNoiseEngine.EVENT_KEY_SOUND_ID, song.getAbsolutePath());
    }

    @Test
    public void aMusicAlarmThatCannotPlayFallsBackToTheDefaultAlarm() throws Exception {
        File song = new File(context.getCacheDir(), "song.mp3");
        // The bytes are not audio, so the music player fails and the engine must fall back to the
        // Chime alarm.
        Files.write(song.toPath(), "not music".getBytes("UTF-8"));
        musicAlarm(2, song);
        // Allows up to 60 rounds of one clock second and 50 ms of real time for the player to
        // fail.
        for (int i = 0; i < 60 && !engine.isPlaying(); i++) {
            idle(1);
            Thread.sleep(50);
        }
        assertTrue(engine.isAlarmPlaying());
        assertEquals("Chime", engine.getPlayingScene().getLabel());
    }

    @Test
    public void stoppingAMusicAlarmStillLoadingKeepsItFromStarting() throws Exception {
        // a valid one-second WAV: the player is still buffering when the user stops
        ByteBuffer wav = ByteBuffer.allocate(44 + 88200).order(ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte PCM WAV header for mono 16-bit audio at 44100 Hz, so the 88200 data
        // bytes make one second.
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + 88200).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(88200);
        File song = new File(context.getCacheDir(), "song.wav");
        Files.write(song.toPath(), wav.array());
        musicAlarm(1, song);
        // Waits until the music player reports buffering, the window in which the user's stop must
        // win.
        for (int i = 0; i < 60 && engine.getAudioEngine().getMusicPlayerState() != Player.STATE_BUFFERING; i++) {
            idle(1);
            Thread.sleep(50);
        }
        assertEquals(Player.STATE_BUFFERING, engine.getAudioEngine().getMusicPlayerState());
        // Stopping while buffering must leave the player idle rather than let it start once
        // loaded.
        engine.stopSound();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Player.STATE_IDLE, engine.getAudioEngine().getMusicPlayerState());
    }

    @Test
    public void aCancelledImportKeepsTheSavedLists() throws Exception {
        List<SoundScene> singles = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES);
        SoundScene mine = new SoundScene(new NSDictionary());
        mine.getDictionary().put("contentType", 1);
        mine.getDictionary().put("label", "My Mix");
        mine.addSound(singles.get(0).getSound(0));
        mine.addSound(singles.get(2).getSound(0));
        engine.addScene(mine, WhiteNoiseEngine.SOUNDLIST_MIXES);
        // The mix is saved before the import is cancelled, so the later reload shows whether
        // cancelling touched the saved lists.
        saveAndReload();
        WhiteNoiseShare.cancelImportArchive(context, new WhiteNoiseShare.ImportConfig());
        // A fresh engine reads the lists again after the cancel.
        engine.destroy();
        engine = WhiteNoiseEngine.sharedInstance(context);
        assertTrue(engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_MIXES).contains(mine));
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, so the bitmap's centre pixel holds
     * an actual colour.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStockScenesPictureAndTintAreItsColour() {
        SoundScene rain = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES).get(0);
        Bitmap picture = SoundInfoUtils.getPictureForScene(context, rain);
        // Picture, thumbnail and tint must all be the same colour for the first stock single.
        assertColour(0x3F6E8C, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        Bitmap thumbnail = SoundInfoUtils.getThumbnailForScene(context, rain);
        assertColour(0x3F6E8C, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));
        assertColour(0x3F6E8C, SoundInfoUtils.getTintColorForScene(context, rain));
    }

    private static void assertColour(int expected, int actual) {
        // Compares the low three bytes (blue, green, red), each within 8, and ignores alpha in the
        // top byte; the actual value in hex is the failure message.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 8);
        }
    }

    @Test
    public void playlistAdvancesOnItsEvents() {
        List<SoundScene> singles = engine.getScenesForList(WhiteNoiseEngine.SOUNDLIST_SINGLES);
        engine.addScene(singles.get(0), WhiteNoiseEngine.SOUNDLIST_PLAYLIST);
        engine.addScene(singles.get(1), WhiteNoiseEngine.SOUNDLIST_PLAYLIST);
        engine.setActiveList(WhiteNoiseEngine.SOUNDLIST_PLAYLIST);
        engine.setActiveIndex(0);
        engine.playSound();
        // At 590 seconds the first scene is still active; by 610 seconds the playlist has moved to
        // the second scene and is still playing.
        idle(590);
        assertEquals(0, engine.getActiveIndex());
        idle(20);
        assertEquals(1, engine.getActiveIndex());
        assertTrue(engine.isPlaying());
    }

    @Test
    public void playsASoundEffect() throws Exception {
        // Sound effects are named with their file extension, and any new PCM on an AudioTrack
        // counts as played.
        engine.playSoundEffect("enable.wav");
        waitForAudio(0);
    }
}
