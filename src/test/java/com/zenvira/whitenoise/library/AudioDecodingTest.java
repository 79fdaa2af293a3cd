/*
 * Checks that each audio source reaches an AudioTrack as the right PCM and wraps back to its
 * start: a raw file stream, WAV data past its header, a WND container, and a CAF file of IMA4
 * packets. play feeds a source through a real AudioThread and gathers, through a listener, every
 * byte Robolectric's ShadowAudioTrack sees. The other helpers build the files and check that the
 * output repeats the data.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.WhiteNoiseData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AudioDecodingTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The listener fills this on the audio thread and the test thread reads it, so both sides lock
     * on it.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, android.media.AudioFormat format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
        }
    };

    @After
    public void tearDown() {
        // play registers the listener globally, so it must be removed here or it would keep
        // collecting in later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Plays the stream on an AudioThread until `bytes` bytes reached its AudioTrack. */
    private byte[] play(InputStream source, int bytes) throws Exception {
        ShadowAudioTrack.addAudioDataListener(listener);
        SoundInfo info = new SoundInfo();
        info.getDictionary().put("uid", "test");
        AudioThread thread = new AudioThread(info, 1, 22050);
        // The source is wrapped in a buffer four times the thread's own buffer size.
        thread.setInput(new TMBufferedInputStream(source, thread.getBufferSize() * 4));
        thread.start();
        // Polls for about 5 seconds at most; the result may exceed bytes, because the thread keeps
        // writing until quit.
        for (int i = 0; i < 500 && written.size() < bytes; i++) {
            Thread.sleep(10);
        }
        thread.quit();
        thread.join(2000);
        synchronized (written) {
            return written.toByteArray();
        }
    }

    private static short[] pcm(byte[] data) {
        // Reads little-endian 16-bit samples; an odd trailing byte is dropped.
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private File file(byte[]... parts) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return file;
    }

    private static InputStream open(File file) throws Exception {
        return new RAFStream(new RandomAccessFile(file, "r"));
    }

    private static byte[] ramp(int samples) {
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // Every sample differs from the one before, rising from -5000 to 15993 over 3000
            // samples, so a loop that restarted at the wrong offset would show in the bytes.
            b.putShort((short) (i * 7 - 5000));
        }
        return b.array();
    }

    private static void assertLoops(byte[] data, byte[] out) {
        // The output must hold more than two full copies of the data, and its first two copies
        // must equal the data byte for byte.
        assertTrue("only " + out.length + " bytes", out.length > data.length * 2);
        for (int i = 0; i < data.length * 2; i++) {
            assertEquals("byte " + i, data[i % data.length], out[i]);
        }
    }

    @Test
    public void fileStreamSkipsAndCountsFromWhereItIs() throws Exception {
        // The file holds 16 bytes. Reading 4 puts the position at 4, skip 4 moves it to 8, and
        // read() returns byte 8 and leaves 9, so skip(100) can only skip the 7 bytes left before
        // the end.
        InputStream is = open(file(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}));
        assertEquals(4, is.read(new byte[4]));
        assertEquals(4, is.skip(4));
        assertEquals(8, is.read());
        assertEquals(7, is.skip(100));
        assertEquals(-1, is.read());
    }

    @Test
    public void wavDataPastTheHeaderLoops() throws Exception {
        byte[] data = ramp(3000);
        File wav = file(new byte[44], data);
        InputStream is = open(wav);
        // The file starts with 44 zero bytes; the track must receive only the 6000 data bytes,
        // repeated, and never those leading bytes.
        assertLoops(data, play(new PartialStream(is, 44, data.length), data.length * 3));
    }

    @Test
    public void wndPcmSoundLoops() throws Exception {
        byte[] data = ramp(2500);
        ByteBuffer header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'W', 'N', 'D', 0}).putInt(2).putInt(1).putInt(1);
        // The header is ten 4-byte fields, 40 bytes in all, so the PCM in the file begins at byte
        // 40; the test reads the offset and size back through getSound(0).
        header.putInt(22050).putInt(1).putInt(1).putInt(40).putInt(data.length).putInt(data.length);
        File wnd = file(header.array(), data);

        WhiteNoiseData parsed = new WhiteNoiseData(null, open(wnd));
        assertTrue(parsed.isValid());
        assertEquals(1, parsed.getFlags());
        WhiteNoiseData.WNDSoundHeader sound = parsed.getSound(0);
        // 2500 samples make 5000 data bytes, and 5000 / 44100 gives the expected duration of about
        // 0.113 seconds; there is no second sound, so getSound(1) is null.
        assertEquals(data.length / 44100.0, parsed.getDuration(0), 1e-9);
        assertEquals(null, parsed.getSound(1));

        InputStream is = open(wnd);
        assertLoops(data, play(new PartialStream(is, sound.offset, sound.dataSize), data.length * 3));
    }

    @Test
    public void cafIma4DecodesToPcmAndLoops() throws Exception {
        // Ten mono packets: predictor 0, step index 0, every nibble 4 (+step, index +2).
        byte[] packets = new byte[34 * 10];
        for (int p = 0; p < 10; p++) {
            for (int i = 2; i < 34; i++) {
                packets[p * 34 + i] = 0x44;
            }
        }
        // The packets are preceded by an 8-byte file header, a 12-byte desc chunk header, a
        // 32-byte desc body, a 12-byte data chunk header and a 4-byte edit count, all big-endian
        // as CAF requires.
        ByteBuffer caf = ByteBuffer.allocate(8 + 12 + 32 + 12 + 4).order(ByteOrder.BIG_ENDIAN);
        caf.put("caff".getBytes()).putShort((short) 1).putShort((short) 0);
        // The desc chunk declares 16000 Hz, format ima4, 34 bytes and 64 frames per packet, and
        // one channel.
        caf.put("desc".getBytes()).putLong(32).putDouble(16000).put("ima4".getBytes()).putInt(0).putInt(34).putInt(64).putInt(1).putInt(0);
        caf.put("data".getBytes()).putLong(4 + packets.length).putInt(0);
        File file = file(caf.array(), packets);

        CAFStream stream = new CAFStream(open(file));
        assertEquals(16000, stream.SamplesPerSec);
        // Three passes of ten 64-sample packets at two bytes per sample.
        byte[] out = play(stream, 64 * 10 * 2 * 3);
        short[] samples = pcm(out);
        // With the standard IMA tables, step 7 and nibble 4 give 7. The index then rises to 2
        // (step 9, plus 9 >> 3 = 1), adding 10 for 17. It then rises to 4 (step 11, plus 1),
        // adding 12 for 29.
        assertEquals(7, samples[0]);
        assertEquals(17, samples[1]);
        assertEquals(29, samples[2]);
        // each packet starts again from its own header, and the stream loops after ten packets
        assertEquals(7, samples[64]);
        // 640 = 10 × 64 is the first sample of the second pass, and 740 lies 640 past 100.
        assertEquals(7, samples[640]);
        assertEquals(samples[100], samples[740]);
    }
}
