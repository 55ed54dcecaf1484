package com.fenvetra.ee.util.httpclient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call to make: a URL, a method (GET unless a body is set) and optional headers and body.
 */
public class HttpExecutionRequest {

    public static final String GET = "GET";
    public static final String POST = "POST";

    private final String url;
    private String method = GET;
    private byte[] body;
    private String contentType;
    /**
     * Keeps headers in insertion order; adding a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HttpExecutionRequest(String url) {
        this.url = url;
    }

    public HttpExecutionRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Sets the body and turns the request into a POST.
     */
    public void setBody(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
        // Overrides any earlier method, including one given to the constructor; a later setMethod
        // can change it again.
        this.method = POST;
    }

    public String getContentType() {
        return contentType;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        // The live map, so changes made through it reach this request.
        return headers;
    }

    @Override
    public String toString() {
        // Only the body length is shown, not its bytes.
        return method + " " + url + (body != null ? " (" + body.length + " bytes)" : "");
    }
}
