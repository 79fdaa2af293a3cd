/*
 * Turns IMA4-compressed audio into a stream of 16-bit little-endian PCM bytes. The first
 * constructor walks the CAF chunks to find the format and the data start, the second takes both
 * from a WND sound record, and both finish with reset(). read() decodes one packet at a time into
 * mPcm and hands out its bytes, so callers see a plain InputStream that ends when the data size or
 * the source runs out.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.whitenoise.common.WhiteNoiseData.WNDSoundHeader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Decodes IMA4 (Apple IMA ADPCM, 34-byte packets of 64 frames per channel) to 16-bit little-endian
 * PCM, from a CAF file or from IMA4 data inside a WND file. The source must rewind on reset() and
 * skip from its start after it (RAFStream, asset streams); reset() here rewinds to the first frame.
 */
public class CAFStream extends InputStream {
    private static final int PACKET_BYTES = 34;
    private static final int PACKET_FRAMES = 64;
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
            73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
            449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    /**
     * Sample rate for callers: the CAF description's rate truncated to an int, or the WND record's
     * rate.
     */
    public int SamplesPerSec = 22050;

    private final InputStream mSource;
    private int mChannels = 1;
    private long mDataOffset;
    /**
     * -1 means no limit and packets decode until the source runs dry; otherwise it bounds the
     * bytes read after mDataOffset.
     */
    private long mDataSize = -1;
    private long mRead;
    private final byte[] mPacket;
    /**
     * Decoded frames of the current packet, interleaved by channel; mPcmPos..mPcmLen is the part
     * read has not yet returned.
     */
    private byte[] mPcm;
    private int mPcmPos;
    private int mPcmLen;

    /** Parses a CAF file's desc and data chunks. */
    public CAFStream(InputStream source) throws IOException {
        mSource = source;
        // Rewinds first, so parsing starts at byte 0 whatever the caller already read.
        source.reset();
        ByteBuffer header = read(source, 8);
        if (header.getInt() != 0x63616666) { // "caff"
            throw new IOException("Not a CAF file");
        }
        // Tracks the absolute offset of the next chunk header, so each chunk is reached by reset
        // plus skip.
        long position = 8; // after the version and flags
        boolean ima4 = false;
        while (true) {
            ByteBuffer chunk = read(source, 12);
            int type = chunk.getInt();
            long size = chunk.getLong();
            position += 12;
            if (type == 0x64617461) { // "data"
                mDataOffset = position + 4; // after the edit count
                // An unknown size (-1) stays unlimited; otherwise the 4-byte edit count is taken
                // off.
                mDataSize = size < 0 ? -1 : size - 4;
                break;
            }
            if (type == 0x64657363) { // "desc"
                ByteBuffer desc = read(source, 32);
                // The rate is a big-endian double truncated to int, e.g. 44100.0 becomes 44100;
                // the format ID follows it, and channels per frame sit at byte 24.
                SamplesPerSec = (int) desc.getDouble();
                ima4 = desc.getInt() == 0x696d6134; // "ima4"
                mChannels = Math.max(1, desc.getInt(24));
            }
            // Skipping from the start after a rewind also covers the desc chunk, whose first 32
            // bytes were already read.
            position += size;
            source.reset();
            source.skip(position);
        }
        if (!ima4) {
            // A data chunk that comes before any desc chunk is rejected here too, since ima4 is
            // still false when the loop stops.
            throw new IOException("Only IMA4 CAF data is supported");
        }
        // One 34-byte block per channel, e.g. 68 bytes for stereo.
        mPacket = new byte[PACKET_BYTES * mChannels];
        reset();
    }

    /** IMA4 data inside a WND file. */
    public CAFStream(WNDSoundHeader sound, InputStream source) throws IOException {
        mSource = source;
        SamplesPerSec = sound.rate;
        mChannels = Math.max(1, sound.channels);
        mDataOffset = sound.offset;
        mDataSize = sound.dataSize;
        mPacket = new byte[PACKET_BYTES * mChannels];
        reset();
    }

    /** Big-endian bytes through the array read. */
    private static ByteBuffer read(InputStream source, int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int got = 0; got < count; ) {
            int n = source.read(bytes, got, count - got);
            if (n <= 0) {
                throw new IOException("Unexpected end of CAF data");
            }
            got += n;
        }
        return ByteBuffer.wrap(bytes);
    }

    @Override
    public void reset() throws IOException {
        mSource.reset();
        // Decoding restarts at the first packet, and any partly returned packet is dropped.
        mSource.skip(mDataOffset);
        mRead = 0;
        mPcmPos = mPcmLen = 0;
    }

    private boolean decodePacket() throws IOException {
        // Only whole packets decode, e.g. mono dataSize 100 gives two packets (68 bytes) and 256
        // PCM bytes, and the last 32 bytes are never read.
        if (mDataSize >= 0 && mRead + mPacket.length > mDataSize) {
            return false;
        }
        int got = 0;
        while (got < mPacket.length) {
            int n = mSource.read(mPacket, got, mPacket.length - got);
            if (n <= 0) {
                return false;
            }
            got += n;
        }
        mRead += got;
        if (mPcm == null) {
            // Allocated once at 64 frames times channels times 2 bytes, e.g. 256 bytes for stereo,
            // then reused.
            mPcm = new byte[PACKET_FRAMES * mChannels * 2];
        }
        for (int ch = 0; ch < mChannels; ch++) {
            int base = ch * PACKET_BYTES;
            // Each channel block starts with a big-endian 16-bit word: its top 9 bits,
            // sign-extended through short, seed the predictor, and its low 7 bits the step index,
            // clamped to 88.
            int header = ((mPacket[base] & 0xff) << 8) | (mPacket[base + 1] & 0xff);
            int predictor = (short) (header & 0xff80);
            int index = Math.min(header & 0x7f, 88);
            for (int i = 0; i < PACKET_FRAMES; i++) {
                int b = mPacket[base + 2 + i / 2] & 0xff;
                // Two samples per byte, low nibble first.
                int nibble = (i % 2 == 0) ? (b & 0x0f) : (b >> 4);
                int step = STEP_TABLE[index];
                // Nibble bits 4, 2 and 1 add step, step/2 and step/4 to a base of step/8, and bit
                // 8 makes the difference negative; the predictor is then clamped to the 16-bit
                // range.
                int diff = step >> 3;
                if ((nibble & 4) != 0) diff += step;
                if ((nibble & 2) != 0) diff += step >> 1;
                if ((nibble & 1) != 0) diff += step >> 2;
                predictor += (nibble & 8) != 0 ? -diff : diff;
                predictor = Math.max(-32768, Math.min(32767, predictor));
                index = Math.max(0, Math.min(88, index + INDEX_TABLE[nibble]));
                // Channel ch of frame i lands at its interleaved slot, low byte first, e.g. stereo
                // frame 3, channel 1 at byte 14.
                int out = (i * mChannels + ch) * 2;
                mPcm[out] = (byte) predictor;
                mPcm[out + 1] = (byte) (predictor >> 8);
            }
        }
        mPcmPos = 0;
        mPcmLen = mPcm.length;
        return true;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mPcmPos >= mPcmLen && !decodePacket()) {
            return -1;
        }
        // Returns at most the rest of the current packet, so one call can give fewer bytes than
        // asked and callers must loop.
        int n = Math.min(length, mPcmLen - mPcmPos);
        System.arraycopy(mPcm, mPcmPos, buffer, offset, n);
        mPcmPos += n;
        return n;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public void close() throws IOException {
        mSource.close();
    }
}
