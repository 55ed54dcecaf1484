package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import java.net.URL;
import java.util.Map;

/**
 * An HTTP request described through the agent API (not seen by a servlet interceptor): URL,
 * method, headers, parameters, session attributes and cookies, with the name to use when the
 * servlet naming rules give none. Read by ApiHttpNamingContextReflector as an HTTP request.
 */
public class ApiHttpNamingContext implements ApiNamingContext {

    /**
     * Returned by getEntryType. The delegate passes it to
     * TransactionMonitoringService.getEntryPointDelegate, so API requests are named by the servlet
     * entry point rules.
     */
    private static final String ENTRY_TYPE = "SERVLET";
    /**
     * Returned by getExitType for HTTP exit calls described through this context.
     */
    private static final String EXIT_TYPE = "HTTP";

    private final URL url;
    private final String defaultName;
    private final String method;
    private final Map<String, String> headers;
    private final Map<String, String[]> parameters;
    private final Map<String, Object> attributes;
    private final Map<String, Object> cookies;
    private final String host;
    private final String hostOriginatingAddress;

    /**
     * Used by createApiHttpNamingContext. Cookies, host and originating address are left null.
     */
    public ApiHttpNamingContext(URL url, String defaultName, String method, Map<String, String> headers,
                                Map<String, String[]> parameters, Map<String, Object> attributes) {
        this(url, defaultName, method, headers, parameters, attributes, null, null, null);
    }

    public ApiHttpNamingContext(URL url, String defaultName, String method, Map<String, String> headers,
                                Map<String, String[]> parameters, Map<String, Object> attributes,
                                Map<String, Object> cookies, String host, String hostOriginatingAddress) {
        // Every map is stored and returned as the very reference the caller passed, so later
        // changes by the caller show through the getters.
        this.url = url;
        this.defaultName = defaultName;
        this.method = method;
        this.headers = headers;
        this.parameters = parameters;
        this.attributes = attributes;
        this.cookies = cookies;
        this.host = host;
        this.hostOriginatingAddress = hostOriginatingAddress;
    }

    @Override
    public String getEntryType() {
        return ENTRY_TYPE;
    }

    @Override
    public String getExitType() {
        return EXIT_TYPE;
    }

    @Override
    public String getDefaultName() {
        return defaultName;
    }

    public URL getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String[]> getParameters() {
        return parameters;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getCookies() {
        return cookies;
    }

    /**
     * The host named explicitly for the request; null means the host of the URL.
     */
    public String getHost() {
        return host;
    }

    public String getHostOriginatingAddress() {
        return hostOriginatingAddress;
    }

    @Override
    public String toString() {
        // Only url, method and default name are printed. Log lines built from this object in the
        // delegate therefore carry no header, parameter, attribute or cookie values.
        return "ApiHttpNamingContext[url=" + url + ", method=" + method + ", defaultName=" + defaultName + "]";
    }
}
