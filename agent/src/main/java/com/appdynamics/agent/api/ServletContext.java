package com.appdynamics.agent.api;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * The parts of an incoming HTTP request that application code hands to the agent API when it
 * starts a transaction for the request itself, so the agent can name it by its servlet naming
 * rules. Maps are never null.
 */
public class ServletContext {

    private final URL url;
    private final String requestMethod;
    private final Map<String, String> headers;
    private final Map<String, String[]> parameters;
    private final Map<String, Object> sessionAttributes;
    private final Map<String, Object> cookies;
    private final String hostValue;
    private final String hostOriginatingAddress;

    public ServletContext(URL url, String requestMethod, Map<String, String> headers, Map<String, String[]> parameters,
                          Map<String, Object> sessionAttributes, Map<String, Object> cookies, String hostValue,
                          String hostOriginatingAddress) {
        // The url, the request method and the host strings are kept as given and may be null.
        this.url = url;
        this.requestMethod = requestMethod;
        // Null maps are replaced by empty ones so naming code can read them without null checks.
        // Maps that are given are kept as they are, not copied, so later changes by the caller
        // show through.
        this.headers = headers != null ? headers : Collections.<String, String>emptyMap();
        this.parameters = parameters != null ? parameters : Collections.<String, String[]>emptyMap();
        this.sessionAttributes = sessionAttributes != null ? sessionAttributes : Collections.<String, Object>emptyMap();
        this.cookies = cookies != null ? cookies : Collections.<String, Object>emptyMap();
        this.hostValue = hostValue;
        this.hostOriginatingAddress = hostOriginatingAddress;
    }

    public URL getUrl() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Each value is an array because a request parameter can appear more than once.
     */
    public Map<String, String[]> getParameters() {
        return parameters;
    }

    public Map<String, Object> getSessionAttributes() {
        return sessionAttributes;
    }

    public Map<String, Object> getCookies() {
        return cookies;
    }

    /**
     * The value of the request's Host header, if any.
     */
    public String getHostValue() {
        return hostValue;
    }

    /**
     * The address the request came from.
     */
    public String getHostOriginatingAddress() {
        return hostOriginatingAddress;
    }
}
