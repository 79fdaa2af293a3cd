/*
 * Bounds reads to a window of a wrapped stream, counting delivered bytes in pos and rewinding
 * through reset, which moves the wrapped stream back to the window's start.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes only the bytes from offset to offset+size of a stream that supports reset and skip. The
 * constructor resets the stream and then treats available() as the whole file size, which
 * matches RAFStream.
 */
public class PartialStream extends InputStream {

    private static final String LOG_TAG = "PartialStream";
    private InputStream stream = null;
    /**
     * pos counts bytes returned since the window start; reads stop once it reaches size.
     */
    private int offset = 0, size = 0, pos = 0;

    public PartialStream(InputStream stream, int offset, int dataSize) throws IOException {

        if (stream==null) throw new IOException("Invalid file specified");

        this.stream = stream;
        this.stream.reset();

        int fileSize = this.stream.available();
        if (fileSize == 0) throw new IOException("File has invalid size");

        this.offset = offset;
        this.size = dataSize;
        this.pos = 0;

        // For a 1,000-byte file, offset 200 with size 800 passes since 200 plus 800 equals 1,000,
        // while size 801 or offset 1,000 throws.
        if (offset<0 || offset >= fileSize)
            throw new IOException("Illegal offset specified");
        if (offset<0 || offset+size > fileSize)
            throw new IOException("Illegal data size specified");

        // Leaves the wrapped stream at offset before the first read.
        this.reset();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int length) throws IOException {
        int availableData = (this.size - this.pos);
        if (availableData <= 0) return -1;

        int dataToRead = length;
        // Clamps to what is left, so size 800, pos 700 and length 4,096 read at most 100 bytes.
        if (dataToRead > availableData) dataToRead = availableData;

        int readData = this.stream.read(buffer, byteOffset, dataToRead);

        if (readData != dataToRead) Log.e(LOG_TAG, "Failed to read the full block of file");

        // Short reads are logged but accepted, pos moves by the bytes actually read, and -1 leaves
        // it unchanged.
        if (readData >= 0) this.pos += readData;

        return readData;
    }

    @Override
    public void reset() throws IOException {
        this.stream.reset();
        this.stream.skip(this.offset);
        this.pos = 0;
    }

    @Override
    public int read() {
        return -1;
    }
}
