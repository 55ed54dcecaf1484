/*
 * Names of Vert.x and Netty classes, methods, fields and header keys, kept as plain strings so
 * instrumentation and reflection code can refer to them without linking against Vert.x. Classes
 * that implement this interface, such as VertxHttpReflectorUtils, use the names unqualified. Some
 * entries come in pairs for different Vert.x versions, such as IS_SSL_METHOD and
 * IS_SSL_METHOD_VER_351_PLUS, and the caller picks one by checking the runtime class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

public interface VertxHttpConstants {

    String VERTX_IMPL_CLASSNAME = "io.vertx.core.impl.VertxImpl";
    String OPTIONS_CLASSNAME = "io.vertx.core.VertxOptions";
    String HANDLER_CLASSNAME = "io.vertx.core.Handler";
    String TRANSPORT_CLASSNAME = "io.vertx.core.net.impl.transport.Transport";

    String SERVER_CONNECTION_CLASSNAME = "io.vertx.core.http.impl.ServerConnection";
    String HTTP_1X_SERVER_CONNECTION_CLASSNAME = "io.vertx.core.http.impl.Http1xServerConnection";

    String PROCESS_MESSAGE_METHOD = "processMessage";
    String HANDLE_MESSAGE_METHOD = "handleMessage";
    String NETTY_HTTP_REQUEST_INTERFACE = "io.netty.handler.codec.http.HttpRequest";

    String RESPONSE_COMPLETE_METHOD = "responseComplete";

    String SERVER_REQUEST_CLASSNAME = "io.vertx.core.http.impl.HttpServerRequestImpl";
    String HANDLE_END_METHOD = "handleEnd";
    String SERVER_CONNECTION_FIELD = "conn";

    //Client Http Instrumentation Classes
    String HTTP_1X_CLIENT_CONNECTION_CLASSNAME = "io.vertx.core.http.impl.Http1xClientConnection";
    /**
     * The dollar sign is the binary name of a nested class, which is the form getRequestObject
     * compares against.
     */
    String STREAM_IMPL_CLASSNAME = "io.vertx.core.http.impl.Http1xClientConnection$StreamImpl";
    String CLIENT_CONNECTION_CLASSNAME = "io.vertx.core.http.impl.ClientConnection";

    //Exit
    String CREATE_REQUEST_METHOD = "createRequest";
    String CLIENT_REQUEST_CLASSNAME = "io.vertx.core.http.impl.HttpClientRequestImpl";
    /**
     * The JVM's internal name for a constructor, for rules that target constructors.
     */
    String INIT_METHOD = "<init>";

    //Entry
    String DO_HANDLE_RESPONSE_METHOD = "doHandleResponse";
    String HANDLE_RESPONSE_METHOD = "handleResponse";
    String SERVER_RESPONSE_CLASSNAME = "io.vertx.core.http.impl.HttpServerResponseImpl";
    String PREPARE_HEADERS_METHOD = "prepareHeaders";
    String SET_STATUS_CODE_METHOD = "setStatusCode";

    String THIS_GETTER = "this";

    //Common Getters
    String CONNECTION_METHOD_GETTER = "connection";
    String URI_METHOD_GETTER = "uri";
    String CURRENT_REQUEST_FIELD = "currentRequest";
    String REQUEST_FIELD = "request";
    String REQUEST_IN_PROGRESS_FIELD = "requestInProgress";
    /**
     * Evaluates to "requestInProgress.request", the getter chain getRequestObject uses when the
     * class is neither client connection type.
     */
    String REQUEST_GETTER_CHAIN = REQUEST_IN_PROGRESS_FIELD + "." + REQUEST_FIELD;
    String RESPONSE_FIELD = "response";

    //headers
    String HEADERS_METHOD_GETTER = "headers()";
    String GET_HEADER_METHOD = "get";
    String ADD_HEADER_METHOD = "add";
    String RESPONSE_HEADERS = "headers";

    String CONTENT_LENGTH_HEADER_KEY = "Content-Length";
    String COOKIE_HEADER_KEY = "Cookie";


    //Vertx 3.6.0+ Entry
    String CURRENT_HANDLED_HTTP_REQUEST_OBJECT_VER_360_PLUS = "responseInProgress";

    //Client connection pool acquire connection
    String VERTX_CONNECTION_POOL_CLASS = "io.vertx.core.http.impl.pool.Pool";
    String VERTX_GET_CONNECTION_METHOD = "acquireConnection";

    String IS_SSL_METHOD = "isSSL";
    /**
     * Same method with different capitalization; getScheme chooses one from the server connection
     * class name.
     */
    String IS_SSL_METHOD_VER_351_PLUS = "isSsl";
    String HOST = "host";
    String PORT = "port";
    String SSL = "ssl";
    String PATH = "path";
    String QUERY = "query";
}
