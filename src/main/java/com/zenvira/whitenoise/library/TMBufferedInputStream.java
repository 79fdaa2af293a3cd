/*
 * Lets a sound stream loop, because reset() rewinds the wrapped stream instead of returning to a
 * mark.
 */
package com.zenvira.whitenoise.library;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream whose reset() rewinds the wrapped stream to its start, so a sound loops.
 */
public class TMBufferedInputStream extends BufferedInputStream {

    public TMBufferedInputStream(InputStream in, int size) {
        super(in, size);
    }

    @Override
    public synchronized void reset() throws IOException {
        // Clearing the buffer and the mark makes the next read refill from the rewound stream.
        in.reset();
        pos = count = 0;
        markpos = -1;
    }
}
