/*
 * Holds the fully qualified class names and method names that the rule applier passes to the BCI
 * filters for the 1.x client, the 2.x client and its Play-shaded copy. Filters compare these as
 * names, so each value must equal the exact class or method name used in the client library.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

public class NingHttpConstants {

    public static final String ASYNC_HTTP_PROVIDER = "com.ning.http.client.AsyncHttpProvider";
    public static final String NING_V1_REQUEST = "com.ning.http.client.Request";
    public static final String NETTY_DEFAULT_ASYNC_HTTP_CLIENT = "org.asynchttpclient.DefaultAsyncHttpClient";
    public static final String NING_V2_REQUEST = "org.asynchttpclient.Request";
    public static final String EXECUTE = "execute";
    public static final String THROWABLE = "java.lang.Throwable";
    public static final String NING_V1_ASYNC_HANDLER = "com.ning.http.client.AsyncHandler";
    public static final String NING_V2_ASYNC_HANDLER = "org.asynchttpclient.AsyncHandler";
    public static final String NING_ASYNC_HANDLER_COMPLETE_METHOD = "onCompleted";
    public static final String NING_ASYNC_HANDLER_THROWABLE_METHOD = "onThrowable";
    /**
     * Holds the same value as THROWABLE; the rules use this constant as the parameter type of
     * onThrowable.
     */
    public static final String THROWABLE_FQCN = "java.lang.Throwable";
    public static final String SHADED_NETTY_DEFAULT_ASYNC_HTTP_CLIENT = "play.shaded.ahc.org.asynchttpclient.DefaultAsyncHttpClient";
    public static final String SHADED_NING_REQUEST = "play.shaded.ahc.org.asynchttpclient.Request";
    public static final String SHADED_NING_ASYNC_HANDLER = "play.shaded.ahc.org.asynchttpclient.AsyncHandler";
}
