package com.fenvetra.ee.util.spi;

/**
 * The outcome of one HTTP call: the body that came back, or the exception that stopped it.
 */
public interface IHttpExecutionResponse
{
    /** True when the call failed with an exception (no status came back). */
    public boolean isExceptionHappened();

    public Throwable getError();

    /** A one-line description of the exception, or null when there was none. */
    public String getExceptionMessage();

    /** True when the status is not a 2xx one (also after an exception). */
    public boolean isStatusNotOk();

    /** True when the server refused the call because this agent made too many. */
    public boolean isConnectionLimitActive();

    /**
     * After an exception no body came back, so check isExceptionHappened before reading the body
     * or the bytes.
     */
    public String getResponseBody();

    public byte[] getResponseBytes();
}
