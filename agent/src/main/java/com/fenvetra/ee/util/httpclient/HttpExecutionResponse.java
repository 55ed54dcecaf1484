/*
 * Holds the result of one HTTP call as a value fixed at construction, built one of two ways: the
 * status constructor keeps what the server sent, and the throwable constructor records a failure
 * with status -1 and no body. Callers check isExceptionHappened first, then isStatusNotOk or
 * isConnectionLimitActive, and then read the body as bytes, UTF-8 text or a stream.
 */
package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Outcome of one HTTP call: either the status, headers and body that came back, or the exception
 * that stopped the call (connection refused, timeout, ...).
 */
public class HttpExecutionResponse implements IHttpExecutionResponse {

    /** HTTP 429: the server takes no more calls from this agent for now. */
    public static final int STATUS_CONNECTION_LIMIT = 429;

    private final int statusCode;
    private final String statusLine;
    private final byte[] responseBytes;
    private final Map<String, String> headers;
    private final Throwable error;

    public HttpExecutionResponse(int statusCode, String statusLine, byte[] responseBytes, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.statusLine = statusLine;
        // A null body is stored as an empty array, so the body getters, the stream and toString
        // never meet null.
        this.responseBytes = responseBytes == null ? new byte[0] : responseBytes;
        // The headers are copied into a new insertion-ordered map, so later changes to the
        // caller's map do not show here; null becomes the empty map.
        this.headers = headers == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<String, String>(headers);
        this.error = null;
    }

    public HttpExecutionResponse(Throwable error) {
        // -1 lies outside 200..299, so isStatusNotOk is true for every failed call, and it never
        // equals 429, so isConnectionLimitActive stays false.
        this.statusCode = -1;
        this.statusLine = null;
        this.responseBytes = new byte[0];
        this.headers = Collections.emptyMap();
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusLine() {
        return statusLine;
    }

    @Override
    public boolean isExceptionHappened() {
        return error != null;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public String getExceptionMessage() {
        if (error == null) {
            return null;
        }
        // Gives the exception's class name, then ': ' and its message; a null message is
        // concatenated as the text 'null'.
        return error.getClass().getName() + ": " + error.getMessage();
    }

    /**
     * True when the call did not come back with a 2xx status (including when it failed with an
     * exception and no status at all).
     */
    @Override
    public boolean isStatusNotOk() {
        return statusCode < 200 || statusCode > 299;
    }

    @Override
    public boolean isConnectionLimitActive() {
        return statusCode == STATUS_CONNECTION_LIMIT;
    }

    @Override
    public String getResponseBody() {
        // Always decodes as UTF-8, whatever charset the response headers name, and builds a new
        // String on each call.
        return new String(responseBytes, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public InputStream getResponseBodyAsStream() {
        return new ByteArrayInputStream(responseBytes);
    }

    /**
     * A linear scan that ignores case, so 'content-type' finds 'Content-Type'; when several keys
     * differ only in case, the first in insertion order wins.
     */
    public String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        if (error != null) {
            return "HttpExecutionResponse[exception=" + getExceptionMessage() + "]";
        }
        return "HttpExecutionResponse[status=" + statusCode + ", bytes=" + responseBytes.length + "]";
    }
}
