/*
 * Holds shared encoding and formatting helpers: a UTF-8 charset, a per-thread UTF-8 encoder, the
 * JSON content type and one default DateTimeFormatter. utf8Encode hands this thread's encoder to
 * Utf8Encoder.encode, whose returned buffers come from bufferSupplier and must go back to
 * bufferPool.
 */
package com.fenvetra.ee.service.analytics.common;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

/**
 * Generic utility methods, constants and miscellaneous holder.
 *
 */
public abstract class Util
{
    public static Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
    /**
     * A CharsetEncoder keeps state between calls and is not thread safe, so each thread gets its
     * own; Utf8Encoder.encode resets it before each use.
     */
    public static ThreadLocal<CharsetEncoder> TLS_UTF_8_ENCODER = new ThreadLocal<CharsetEncoder>()
    {
        @Override
        protected CharsetEncoder initialValue()
        {
            return CHARSET_UTF_8.newEncoder();
        }
    };

    public static String CONTENT_TYPE_JSON = "application/json";

    public static DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatter();


    /**
     * Performs utf8 encoding using the specified data.
     *
     * @param sb
     * @param reusableList
     * @param bufferSupplier
     * @param bufferPool
     * @return
     */
    public static ByteBuffer[] utf8Encode(StringBuilder sb, ArrayList<ByteBuffer> reusableList, Supplier<ByteBuffer> bufferSupplier, Pool<ByteBuffer> bufferPool)
    {
        // wrap gives a view of sb without copying, so sb must not change until encoding returns.
        CharBuffer input = CharBuffer.wrap(sb);
        CharsetEncoder encoder = TLS_UTF_8_ENCODER.get();
        return Utf8Encoder.encode(encoder, input, reusableList, bufferSupplier, bufferPool);
    }

}
