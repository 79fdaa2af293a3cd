/*
 * Adapts a RandomAccessFile to the InputStream interface, so stream readers share the file
 * pointer. Reads and skips advance that pointer, and reset rewinds to offset 0 without needing a
 * mark. close closes the wrapped file, including one passed in by the caller.
 */
package com.zenvira.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFStream extends InputStream {
    private RandomAccessFile mRAF;

    public RAFStream(RandomAccessFile mRAF) {
        this.mRAF = mRAF;
    }

    public RAFStream(File file) throws FileNotFoundException {
        this.mRAF = new RandomAccessFile(file, "r");
    }

    @Override
    public int available() throws IOException {
        // Remaining bytes are clamped to fit an int, so a 3 GB file read from the start reports
        // Integer.MAX_VALUE.
        return (int) Math.min(mRAF.length() - mRAF.getFilePointer(), Integer.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        mRAF.close();
    }

    public long length() throws IOException {
        return mRAF.length();
    }

    @Override
    public int read() throws IOException {
        return mRAF.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mRAF.read(b, off, len);
    }

    @Override
    public void reset() throws IOException {
        mRAF.seek(0);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Moves on from the current position, stopping at the end of the file.
        return byteCount > 0 ? mRAF.skipBytes((int) Math.min(byteCount, Integer.MAX_VALUE)) : 0;
    }
}
