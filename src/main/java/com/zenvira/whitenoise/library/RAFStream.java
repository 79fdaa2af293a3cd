/*
 * Adapts a RandomAccessFile to InputStream by forwarding reads at the file pointer. reset always
 * rewinds to byte 0 and available reports the bytes after the pointer, which together let
 * PartialStream learn the file size and seek to a window.
 */
package com.zenvira.whitenoise.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFStream extends InputStream {

    private RandomAccessFile mRAF;

    /**
     * Wraps an already open file; close() closes it.
     */
    public RAFStream(RandomAccessFile raf) {
        mRAF = raf;
    }

    public RAFStream(File file) throws FileNotFoundException {
        mRAF = new RandomAccessFile(file, "r");
    }

    @Override
    public int available() throws IOException {
        // Clamped because a file of 2 GiB or more can leave more bytes than an int holds.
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
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return mRAF.read(buffer, byteOffset, byteCount);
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
