/*
 * Holds shared HTTP values: the default ports for http and https, the two scheme names, and the
 * baggage header name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

public class HttpConstants {
    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;

    public static final String HTTPS = "https";
    public static final String HTTP = "http";

    public static final String BAGGAGE_HEADER = "baggage";
}
