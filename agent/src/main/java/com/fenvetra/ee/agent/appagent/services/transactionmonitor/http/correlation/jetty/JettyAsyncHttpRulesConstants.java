/*
 * Names Jetty HTTP client classes and methods as plain strings, so referring to them loads no
 * Jetty class; constants without the V9 prefix sit beside a separate V9 set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

/**
 * Holds string constants required for creating async interceptors for jetty http client
 */
public class JettyAsyncHttpRulesConstants
{

    public static final String JETTY_HTTP_EXCHANGE = "org.eclipse.jetty.client.HttpExchange";
    public static final String JETTY_ON_RESPONSE_COMPLETE = "onResponseComplete";

    public static final String JETTY_HTTP_CLIENT = "org.eclipse.jetty.client.HttpClient";
    public static final String JETTY_SEND_METHOD = "send";

    public static final String JETTY_V9_HTTP_REQUEST_CLASS = "org.eclipse.jetty.client.HttpRequest";
    /**
     * Same value as JETTY_SEND_METHOD but a separate constant, so either can change alone.
     */
    public static final String JETTY_V9_SEND_METHOD = "send";

    public static final String JETTY_V9_COMPLETE_LISTENER_CLASS = "org.eclipse.jetty.client.api.Response$CompleteListener";


    /**
     * The V9 completion notification group: notifier class, its method name and the Result class
     * name.
     */
    public static final String JETTY_V9_RESPONSE_NOTIFIER_CLASS = "org.eclipse.jetty.client.ResponseNotifier";
    public static final String JETTY_V9_NOTIFY_COMPLETE_METHOD = "notifyComplete";
    public static final String JETTY_V9_RESULT_CLASS = "org.eclipse.jetty.client.api.Result";
}
