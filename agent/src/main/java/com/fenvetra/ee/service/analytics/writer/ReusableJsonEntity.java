package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.service.analytics.common.Pool;
import com.fenvetra.ee.service.analytics.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * An HTTP entity consisting of a JSON array of JSON objects, where the JSON
 * objects are represented as ByteBuffers, written to the output stream. <p>
 *
 * This HTTP entity is designed for reuse, and it is the caller's responsibility
 * to ensure that {@link #reuse(List)} and {@link #clear(boolean)} are called
 * methodically so that no messages are lost in the case of non-repeatable HTTP entities. */
final class ReusableJsonEntity extends AbstractHttpEntity {

    /** Pool to return processed, or flushed, messages back to. */
    private final Pool<ByteBuffer[]> pool;

    /** Marker input used to notify the writing thread of an async task stop request. */
    private final ByteBuffer[] asyncTaskStopPoisonInput;

    /** {@linkplain ByteBuffer} representing the array-start character '['. */
    private final ByteBuffer jsonArrayStart = ByteBuffer.wrap(new byte[]{91});

    /** {@linkplain ByteBuffer} representing the json-separator characters ', '. */
    private final ByteBuffer jsonCommaSpace = ByteBuffer.wrap(new byte[]{44, 32});

    /** {@linkplain ByteBuffer} representing the array-end character ']'. */
    private final ByteBuffer jsonArrayEnd = ByteBuffer.wrap(new byte[]{93});

    /** Messages written to the output stream, assumed to have been sent. */
    private final List<ByteBuffer[]> messagesAssumedSent;

    /** The messages which are to be sent in the HTTP POST message body. */
    private List<ByteBuffer[]> messagesToSend;

    /**
     * Total body size in bytes for the current batch, or -1 after clear() until reuse() computes
     * it.
     */
    private int contentLength;

    ReusableJsonEntity(final ByteBuffer[] asyncTaskStopPoisonInput,
                              final Pool<ByteBuffer[]> pool) {
        this.asyncTaskStopPoisonInput = asyncTaskStopPoisonInput;
        this.pool = pool;
        jsonArrayStart.mark();
        jsonCommaSpace.mark();
        jsonArrayEnd.mark();
        this.messagesAssumedSent = new ArrayList<ByteBuffer[]>();

        setContentType(Util.CONTENT_TYPE_JSON);
        // messagesToSend is still null here, but messagesAssumedSent is empty, so the loop body
        // never runs.
        clear(true);
    }

    /** Called between HTTP POST attempts to reset state of entity.
     *
     * @param shouldClearContents True if messages associated with this entity
     *                            should be returned to the pool, false if they
     *                            should be put back into the messages to send */
    void clear(boolean shouldClearContents) {
        // Walking backwards lets each remove be O(1) on the ArrayList.
        for (int i = messagesAssumedSent.size() - 1; i >= 0; --i) {
            ByteBuffer[] message = messagesAssumedSent.remove(i);
            if (shouldClearContents) {
                pool.resetAndReturn(message);
            } else {
                // Requires reuse() to have set messagesToSend; after this, the caller's list holds
                // the unsent messages again.
                messagesToSend.add(message);
            }
        }
        this.messagesToSend = null;
        contentLength = -1;
    }

    /** Provide the entity with which inputs to write to the HTTP POST message.
     *
     * @return True if reuse can happen without encountering a stop processing
     *         input, false otherwise. */
    boolean reuse(final List<ByteBuffer[]> msgs) {
        messagesToSend = msgs;

        // Rewind the fixed JSON fragments to the position marked in the constructor, so they can
        // be written again.
        jsonArrayStart.reset();
        jsonCommaSpace.reset();
        jsonArrayEnd.reset();
        contentLength = jsonArrayStart.remaining();
        int j=0;
        boolean sawPoisonDuringWrite = false;
        // Messages are counted from the end of the list because writeTo() sends them in that same
        // reverse order.
        for (int i = messagesToSend.size() - 1; i >= 0; --i, ++j) {
            ByteBuffer[] message = messagesToSend.get(i);
            
            // The poison marker is matched by identity, not by contents.
            if (message == asyncTaskStopPoisonInput) {
                sawPoisonDuringWrite = true;
                break;
            }

            // The separator goes before every message except the first, e.g. three messages add
            // two ", " pairs of 2 bytes each.
            if (j > 0) contentLength += jsonCommaSpace.remaining();
            for (ByteBuffer byteBuffer : message) {
                // Each buffer is marked at its current position, so a write can reset it and the
                // message can be resent unchanged.
                byteBuffer.mark();  // Used if buffer doesn't get sent
                contentLength += byteBuffer.remaining();
            }
        }
        contentLength += jsonArrayEnd.remaining();
        return !sawPoisonDuringWrite;
    }

    public boolean isRepeatable() {
        return false;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        // Two bytes is an empty array "[]", so this assertion requires at least one message byte.
        assert contentLength > 2;  // At least '[]'
        WritableByteChannel wbc = Channels.newChannel(outputStream);

        int bytesWritten = 0;
        bytesWritten += wbc.write(jsonArrayStart);
        for (int i = messagesToSend.size() - 1, j = 0; i >= 0; --i, ++j) {
            if(j > 0) {
                bytesWritten += wbc.write(jsonCommaSpace);
                // Rewind the separator so it can be written again for the next message.
                jsonCommaSpace.reset();
            }
            boolean messageSent = false;
            // Removing from the end keeps the indices of the messages not yet written the same.
            ByteBuffer[] message = messagesToSend.remove(i);
            try {
                for (ByteBuffer byteBuffer : message) {
                    int k;
                    try {
                        // The loop spins until the channel takes at least some bytes; a partial
                        // write leaves the rest of the buffer for the next message's accounting
                        // only if k covers all of it.
                        while ((k = wbc.write(byteBuffer)) == 0) {
                        }
                    } catch (Throwable t) {
                        // Restore the buffer before rethrowing, so a failed message goes back to
                        // the list intact.
                        byteBuffer.reset();
                        throw t;
                    }
                    bytesWritten += k;
                    // Reset to the mark so the message is still readable if clear(false) queues it
                    // again.
                    byteBuffer.reset();
                }
                messageSent = true;  // If we got here, the message must have been sent
            } finally {
                if (messageSent) {
                    messagesAssumedSent.add(message);
                } else {
                    // Unsent messages are appended back, so clear(false) and the caller can
                    // recover them.
                    messagesToSend.add(message);
                }
            }
        }
        bytesWritten += wbc.write(jsonArrayEnd);
        // This only holds if reuse() stopped at no poison marker, because writeTo() does not skip
        // it.
        assert bytesWritten == contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public boolean isStreaming() {
        return false;
    }

    public InputStream getContent() {
        throw new UnsupportedOperationException();
    }
}
