/*
 * Holds the class, method, field and getter-chain names that the OkHttp rules and interceptors
 * match or read; protected gives them access across the package.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

public class OkHttpConstants {

    //classes
    protected static final String CALL_CLASS = "com.squareup.okhttp.Call";
    protected static final String EXECUTE_METHOD = "execute";
    protected static final String ENGINE_CLASS = "com.squareup.okhttp.internal.http.HttpEngine";
    /**
     * The JVM's internal method name for constructors.
     */
    protected static final String INIT = "<init>";

    //OkHttp 3 and 4
    protected static final String CALL_INTERFACE_V3_AND_V4 = "okhttp3.Call";

    protected static final String CALLBACK_INTERFACE_V3_AND_V4 = "okhttp3.Callback";
    protected static final String RESPONSE_CLASS_V3_AND_V4 = "okhttp3.Response";

    protected static final String IOEXCEPTION_CLASS = "java.io.IOException";

    /**
     * Getter chains are passed to OkHttpUtils.getHostAndPortInfo to reach the request URL; the
     * legacy interceptor passes ORIGINAL_REQUEST_URL_GETTER_CHAIN.
     */
    protected static final String ORIGINAL_REQUEST_URL_GETTER_CHAIN_V3_AND_V4 = "request().url()";
    protected static final String ORIGINAL_REQUEST_URL_GETTER_CHAIN = "originalRequest.url()";

    protected static final String BUILD_METHOD = "build";
    protected static final String NEW_BUILDER_METHOD = "newBuilder";
    protected static final String ADD_HEADER_METHOD = "header";

    protected static final String ON_RESPONSE_METHOD = "onResponse";
    protected static final String ON_FAILURE_METHOD = "onFailure";
    protected static final String ENQUEUE_METHOD = "enqueue";

    protected static final String HTTP_ENGINE_REQUEST_FIELD = "userRequest";
    protected static final String ORIGINAL_REQUEST_FIELD = "originalRequest";

    /**
     * Used as a getter chain meaning the object itself, whether the invoked object or the argument
     * at the chosen position.
     */
    protected static final String THIS = "this";
}
