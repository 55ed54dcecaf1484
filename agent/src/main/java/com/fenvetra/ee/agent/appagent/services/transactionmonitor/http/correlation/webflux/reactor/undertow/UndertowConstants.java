/*
 * Holds, as string literals, the names of classes, methods, fields and a header from Spring's
 * reactive Undertow adapter and Undertow's exchange, plus a default status code. The interceptor
 * in this package matches a response by RESPONSE_CLASS, reads STATUS_CODE_FIELD, and falls back to
 * HTTP_OK. The values are plain strings rather than class or method references, so the compiler
 * cannot check them against the library: a renamed class, method or field only shows up at run
 * time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

@SuppressWarnings("unused")
public class UndertowConstants {

    /**
     * Compared for exact equality with the runtime class name of the intercepted object, so a
     * subclass of this response type does not match.
     */
    protected static final String RESPONSE_CLASS = "org.springframework.http.server.reactive.UndertowServerHttpResponse";
    protected static final String HANDLER_ADAPTER_CLASS = "org.springframework.http.server.reactive.UndertowHttpHandlerAdapter";
    protected static final String HANDLE_REQUEST_METHOD = "handleRequest";
    protected static final String HTTP_EXCHANGE_CLASS = "io.undertow.server.HttpServerExchange";
    protected static final String ABSTRACT_SERVER_HTTP_RESPONSE_CLASS = "org.springframework.http.server.reactive.AbstractServerHttpResponse";

    // Supplier functions
    protected static final String SUPPLIER_CLASS = "java.util.function.Supplier";
    /**
     * Name of the single abstract method of java.util.function.Supplier, the type named by
     * SUPPLIER_CLASS.
     */
    protected static final String GET_METHOD = "get";

    protected static final String PEEK_METHOD = "peek";

    protected static final String GET_REQUEST_HEADER_METHOD = "getRequestHeaders";
    protected static final String GET_REQUEST_URI_METHOD = "getRequestURI";
    protected static final String GET_REQUEST_URL_METHOD = "getRequestURL";
    protected static final String GET_REQUEST_SCHEME_METHOD = "getRequestScheme";
    protected static final String GET_HOSTNAME_METHOD = "getHostName";
    protected static final String GET_HOSTPORT_METHOD = "getHostPort";
    protected static final String GET_REQUEST_METHOD = "getRequestMethod";
    // Getter chains evaluated on the exchange object
    protected static final String LOCAL_ADDR_GETTER = "getConnection().getLocalAddress().getAddress()";
    protected static final String LOCAL_PORT_GETTER = "getConnection().getLocalAddress().getPort()";
    protected static final String REMOTE_ADDR_GETTER = "getConnection().getPeerAddress().getAddress()";
    protected static final String REMOTE_PORT_GETTER = "getConnection().getPeerAddress().getPort()";
    protected static final String GET_QUERY_STRING_METHOD = "getQueryString";

    protected static final String GET_REQUEST_CONTENT_LENGTH_METHOD = "getRequestContentLength";

    /**
     * Standard HTTP request header name that carries cookies.
     */
    protected static final String COOKIE = "Cookie";
    protected static final String GET_HEADERS_METHOD = "getHeaders";
    protected static final String ADD_METHOD = "add";
    protected static final String DO_COMMIT_METHOD = "doCommit";

    /** Field in the response which holds the status code */
    protected static final String STATUS_CODE_FIELD = "statusCode";
    protected static final String EXCHANGE_FIELD = "exchange";

    /**
     * Boxed Integer; the interceptor unboxes it when it returns this value as the default status,
     * for example when the status field reads as null.
     */
    protected static final Integer HTTP_OK = 200;
}
