/*
 * Holds the shared names of Ribbon and RxJava classes, methods and fields used by this package's
 * rules and interceptors. The fields are package-private, so only this package can read them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

public class RibbonHttpConstants {

    /**
     * Used with CONTAINS matching, so it also matches nested classes whose names start with this
     * one.
     */
    static final String LOAD_BALANCING_HTTP_CLIENT_CLASS = "com.netflix.ribbon.transport.netty.http.LoadBalancingHttpClient";

    static final String LOAD_BALANCING_HTTP_CLIENT = "com.netflix.ribbon.transport.netty.http.LoadBalancingHttpClient$2";

    static final String CALL_METHOD = "call";

    static final String SERVER_PARAM_CLASS = "com.netflix.loadbalancer.Server";

    /**
     * The JVM's internal name for a constructor; the producer rule uses it to hook the observer's
     * construction.
     */
    static final String INIT_METHOD = "<init>";
    
    /**
     * Observer class targeted in constructor mode.
     */
    static final String SERIALIZED_OBSERVER_CLASS = "rx.observers.SerializedObserver";

    static final String ON_COMPLETED_METHOD = "onCompleted";

    static final String ON_ERROR_METHOD = "onError";

    static final String LOAD_BALANCER_COMMAND_CLASS = "com.netflix.loadbalancer.reactive.LoadBalancerCommand";

    /**
     * Nested observer class targeted when constructor mode is off.
     */
    static final String RIBBON_OBSERVER_CLASS_NAME = "com.netflix.loadbalancer.reactive.LoadBalancerCommand$3$1$1";

    static final String RECORD_STATS_METHOD = "recordStats";

    /**
     * Required return type in the call-method filter of the exit and start rules.
     */
    static final String OBSERVABLE_RETURN_TYPE = "rx.Observable";

    static final String GET_HEADERS_METHOD = "getHeaders";

    static final String ADD_METHOD = "add";

    static final String GET_URI_METHOD = "getUri()";

    static final String GET_HOST_METHOD = "getHost()";

    static final String GET_PORT_METHOD = "getPort()";

    static final String VAL_REQUEST = "val$request";

    static final String VAL_OPERATION = "val$operation";

    static final String THIS_0 = "this$0";

    static final String INNERCLASS1 = "this$1";

    static final String INNERCLASS2 = "this$2";

    static final String HTTP = "http";

    static final String HTTPS = "https";

    static final String SSL_CONTEXT_FACTORY = "sslContextFactory";

    static final String URL = "URL";

    static final String HOST_NAME = "Host Name";

    static final String PORT = "Port";

    /**
     * Passed to the data gatherer so that producer and consumer rules read the invoked object.
     */
    static final String THIS = "this";
}
