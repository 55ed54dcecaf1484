/*
 * Recycles 4096-byte heap ByteBuffers through a bounded, thread-safe queue: get() takes a pooled
 * buffer or allocates a new one, and resetAndReturn() clears a buffer and puts it back if there is
 * room.
 */
package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.common.Pool;
import com.fenvetra.ee.service.analytics.common.Supplier;
import com.fenvetra.ee.util.runtime.RuntimeUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class BufferSupplierAndPool implements Supplier<ByteBuffer>, Pool<ByteBuffer> {
    private static final IADLogger LOGGER = ADLoggerFactory.getLogger(BufferSupplierAndPool.class.getName());
    private final ArrayBlockingQueue<ByteBuffer> byteBufferFreePool;

    public BufferSupplierAndPool(int maxSize) {
        byteBufferFreePool = new ArrayBlockingQueue<ByteBuffer>(maxSize);
        // Pre-fills one buffer per processor, capped at the capacity; for example, 8 processors
        // and maxSize 4 give 4 buffers. A maxSize below 1 makes the queue constructor throw.
        int min = Math.min(RuntimeUtils.availableProcessors(), maxSize);
        LOGGER.debug("Priming the pool with [" + min + "] buffers. Maximum allowed in the pool is [" + maxSize + "]");
        for (int i = 0; i < min; i++) byteBufferFreePool.add(newByteBuffer());
    }

    @Override
    public ByteBuffer get() {
        // poll() does not block, so an empty pool leads to a new allocation rather than a wait.
        ByteBuffer byteBuffer = byteBufferFreePool.poll();
        if (byteBuffer == null)
            byteBuffer = newByteBuffer();
        return byteBuffer;
    }

    @Override
    public void resetAndReturn(ByteBuffer byteBuffer) {
        // clear() resets position and limit without zeroing the bytes; a buffer refused by a full
        // pool is simply dropped.
        byteBuffer.clear();
        if (!byteBufferFreePool.offer(byteBuffer)) {
            //discard
        }
    }

    public int size() {
        return byteBufferFreePool.size();
    }

    public void clear() {
        byteBufferFreePool.clear();
    }

    private static ByteBuffer newByteBuffer() {
        return ByteBuffer.allocate(4096);
    }
}
