package com.fenvetra.ee.service.analytics.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;

/**
 * This class offers utf8 encoding methods which are optimized for analytics agent functionality.
 *
 */
public abstract class Utf8Encoder
{
    private Utf8Encoder()
    {
        // prevent instantiation
    }

    /**
     * Encodes the input character sequence into multiple utf-8 byte buffers.  Every byte buffer will be full except for the last one if there are any
     * remaining encoded bytes available.
     *
     * All byte buffers returned are from a supplier and must be returned to the pool for future use.
     *
     * Any error during encoding returns the buffers handed out so far to the pool and is rethrown as a java.lang.RuntimeException.
     *
     * @param encoder
     * @param input
     * @param reusableList
     * @param bufferSupplier
     * @param bufferPool
     * @return null if there is nothing to encode, otherwise an array of byte buffers that are in read mode and ready for reading.
     */
    public static ByteBuffer[] encode(CharsetEncoder encoder, CharBuffer input, ArrayList<ByteBuffer> reusableList, Supplier<ByteBuffer> bufferSupplier, Pool<ByteBuffer> bufferPool)
    {
        // Nothing is taken from the supplier for empty input, so the pool is not touched.
        if (input.remaining() == 0)
        {
            return null;
        }

        // The thread-local encoder may still hold state from an earlier call, so it is reset
        // before use.
        encoder.reset();

        ByteBuffer currentBuffer = null;
        try
        {
            currentBuffer = bufferSupplier.get();
            // All input is present in one buffer, so each encode call is the final one.
            final boolean endOfInput = true;
            CoderResult coderResult;
            do
            {
                // the loop ends once the input chars are exhausted or the encoder throws.  If the encoder returns a non underflow or overflow result, this must throw
                coderResult = (input.hasRemaining() ? encoder.encode(input, currentBuffer, endOfInput) : CoderResult.UNDERFLOW);

                if (coderResult.isUnderflow())
                {
                    coderResult = encoder.flush(currentBuffer);
                }

                // Overflow means the buffer is full; it is kept and a new one is fetched to
                // continue encoding.
                if (coderResult.isUnderflow() || coderResult.isOverflow())
                {
                    // adopt this buffer
                    currentBuffer.flip();
                    reusableList.add(currentBuffer);
                    currentBuffer = null;

                    if (coderResult.isOverflow())
                    {
                        currentBuffer = bufferSupplier.get();
                    }
                }
                else
                {
                    // Malformed or unmappable input throws here, and the catch block returns every
                    // buffer taken so far.
                    coderResult.throwException();
                }
            }
            while (coderResult.isOverflow());

            ByteBuffer[] array = new ByteBuffer[reusableList.size()];
            for (int i=0; i<array.length; i++)
            {
                array[i] = reusableList.get(i);
            }
            return array;
        }
        catch (Throwable t)
        {
            // The buffer still being filled is not yet in the list, so it is returned to the pool
            // separately.
            if (currentBuffer != null)
            {
                bufferPool.resetAndReturn(currentBuffer);
            }

            // return all buffers to the pool because there was an error
            for (int i=reusableList.size()-1; i>=0; i--)
            {
                // Each slot is nulled as it is returned so the list holds no pooled buffer after
                // the error.
                ByteBuffer bb = reusableList.set(i, null);
                bufferPool.resetAndReturn(bb);
            }

            // rethrow as an unchecked exception
            throw new RuntimeException(t.getMessage(), t);
        }
        finally
        {
            // The list is always emptied, so on success the returned array is the only holder of
            // the buffers.
            reusableList.clear();
        }

    }
}
