package com.fenvetra.ee.service.analytics.writer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Each thread keeps its own reusable list for the UTF-8 encoder to collect buffers in; the encoder
 * empties it again before returning.
 */
public class TlsByteBufferList extends ThreadLocal<ArrayList<ByteBuffer>> {
    @Override
    protected ArrayList<ByteBuffer> initialValue() {
        // Called once per thread on its first get(). The list is never shared between threads, so
        // it needs no locking.
        return new ArrayList<ByteBuffer>();
    }
}
