/*
 * Reads the header block of a WND container from a stream: a 4-byte magic, a 12-byte little-endian
 * file header, then a fixed 24-byte record per sound, kept in file order. All parsing happens once
 * in the constructor. Any mismatch or read failure leaves the file header null, and isValid,
 * getFlags and getVersion then report invalid or 0. The stream is left positioned after the sound
 * table and is closed only by close(). The records' offset and dataSize feed CAFStream's WND
 * constructor, which seeks to that offset from the start of its source.
 */
package com.zenvira.whitenoise.common;

import android.content.Context;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Reader of the WND audio container. Layout, little-endian: "WND" and one byte at or below 0x20;
 * int32 version, flags (1 = user import) and sound count; then per sound int32 rate, channels,
 * format (1 PCM, 2 IMA4 in CAF packets), offset (from the file start), dataSize and soundSize
 * (bytes of 16-bit PCM once decoded).
 */
public class WhiteNoiseData {
    private static final String TAG = "WhiteNoiseData";

    /**
     * Holds the three little-endian ints that follow the magic, in read order; one is kept only
     * when the sound count passed its check and the whole sound table was read.
     */
    public static class WNDFileHeader {
        public int version;
        public int flags;
        public int soundCount;
    }

    /**
     * One 24-byte record of the sound table, with fields in read order; offset and dataSize locate
     * the encoded bytes, while soundSize is the decoded 16-bit PCM byte count that getDuration
     * uses.
     */
    public static class WNDSoundHeader {
        public int rate;
        public int channels;
        public int format;
        public int offset;
        public int dataSize;
        public int soundSize;
    }

    private final InputStream mStream;
    /**
     * Set last in the constructor, after the whole table was read in one piece, so non-null means
     * mSounds holds every record; on any failure it stays null and mSounds stays empty.
     */
    private WNDFileHeader mFileHeader;
    private final ArrayList<WNDSoundHeader> mSounds = new ArrayList<>();

    /** Reads the headers; the stream stays open for the caller until close(). */
    public WhiteNoiseData(Context context, InputStream stream) {
        mStream = stream;
        try {
            DataInputStream in = new DataInputStream(stream);
            byte[] magic = new byte[4];
            in.readFully(magic);
            // The fourth byte is compared unsigned, so any value from 0x21 through 0xff is
            // rejected and the data stays invalid.
            if (magic[0] != 'W' || magic[1] != 'N' || magic[2] != 'D' || (magic[3] & 0xff) > 0x20) {
                return;
            }
            byte[] header = new byte[12];
            in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            WNDFileHeader fileHeader = new WNDFileHeader();
            fileHeader.version = buffer.getInt();
            fileHeader.flags = buffer.getInt();
            fileHeader.soundCount = buffer.getInt();
            // Checked before the allocation below: a negative count would give a negative array
            // size, and the cap keeps the table at most 24576 bytes. A count of 0 passes, but
            // isValid then reports false.
            if (fileHeader.soundCount < 0 || fileHeader.soundCount > 1024) {
                return;
            }
            // The whole table is read with one readFully, e.g. 3 sounds need 72 bytes; a short
            // stream throws here, before any record is added.
            byte[] sounds = new byte[24 * fileHeader.soundCount];
            in.readFully(sounds);
            buffer = ByteBuffer.wrap(sounds).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < fileHeader.soundCount; i++) {
                WNDSoundHeader sound = new WNDSoundHeader();
                sound.rate = buffer.getInt();
                sound.channels = buffer.getInt();
                sound.format = buffer.getInt();
                sound.offset = buffer.getInt();
                sound.dataSize = buffer.getInt();
                sound.soundSize = buffer.getInt();
                mSounds.add(sound);
            }
            mFileHeader = fileHeader;
        } catch (Exception e) {
            Log.e(TAG, "Invalid WND data: " + e.getMessage());
        }
    }

    public boolean isValid() {
        // A readable header with zero sounds still counts as invalid.
        return mFileHeader != null && mSounds.size() > 0;
    }

    public int getFlags() {
        return mFileHeader != null ? mFileHeader.flags : 0;
    }

    public int getVersion() {
        return mFileHeader != null ? mFileHeader.version : 0;
    }

    public WNDFileHeader getFileHeader() {
        return mFileHeader;
    }

    /** Null when there is no sound at that index. */
    public WNDSoundHeader getSound(int index) {
        return index >= 0 && index < mSounds.size() ? mSounds.get(index) : null;
    }

    /** Seconds of audio in the sound; 0 when unknown. */
    public double getDuration(int index) {
        WNDSoundHeader sound = getSound(index);
        if (sound == null || sound.rate <= 0 || sound.channels <= 0) {
            return 0.0;
        }
        // Divides decoded bytes by bytes per second at two bytes a sample, e.g. soundSize 882000
        // at 44100 Hz mono gives 882000 / 88200 = 10.0 seconds.
        return (double) sound.soundSize / (sound.rate * sound.channels * 2);
    }

    public void close() {
        // Closes the stream given to the constructor; the parsed headers stay readable afterwards.
        Utils.tryCloseHandle(mStream);
    }
}
