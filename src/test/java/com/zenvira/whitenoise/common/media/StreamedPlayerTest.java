/*
 * Plays a short bundled chime through SimpleAudioPlayer2 and checks that the listener sees
 * playback start and that the last event is its end. The asset is first copied to a temporary file
 * because prepare takes a file path.
 */
package com.zenvira.whitenoise.common.media;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamedPlayerTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void preparesPlaysAndReportsStartAndEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = folder.newFile("chime.wav");
        try (InputStream in = context.getAssets().open("soundfx/enable.wav"); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        List<String> events = new ArrayList<>();
        SimpleAudioPlayer2 player = SimpleAudioPlayer2.newPlayer(context, "test");
        player.setListener(new SimpleMediaPlayer.PlayerListener() {
            public void onPlayException(SimpleMediaPlayer p, Exception error) { events.add("error " + error); }
            public void onPlayBuffering(SimpleMediaPlayer p) { events.add("buffering"); }
            public void onPlayStarted(SimpleMediaPlayer p) { events.add("started"); }
            public void onPlayStopped(SimpleMediaPlayer p) { events.add("stopped"); }
            public void onPlayEnded(SimpleMediaPlayer p) { events.add("ended"); }
        });
        assertTrue(player.prepare(file.getAbsolutePath(), 0));
        assertTrue(player.isPrepared());
        player.play();
        // Runs up to 500 rounds; each advances the main looper clock 10 ms to run posted callbacks
        // and sleeps 5 ms of real time for work done on other threads.
        for (int i = 0; i < 500 && !events.contains("ended"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // The event list is the failure message, so a missing start shows what did happen instead,
        // such as an error event.
        assertTrue(events.toString(), events.contains("started"));
        // Nothing, not even stopped, may follow ended.
        assertEquals("ended", events.get(events.size() - 1));
        player.release();
    }
}
