/*
 * Holds string names of library classes and methods (Spring's reactive HTTP connector,
 * reactor-netty and Netty types, java.util.function.Function, java.net.URI), plus the method names
 * connect, adaptRequest and adaptResponse. Code refers to these names as constants instead of
 * repeating the literals.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

public class WebClientConstants {

    public static final String REACTOR_CLIENT_HTTP_CONNECTOR_CLASS = "org.springframework.http.client.reactive.ReactorClientHttpConnector";
    public static final String FUNCTION_CLASS = "java.util.function.Function";
    public static final String HTTP_METHOD_CLASS = "org.springframework.http.HttpMethod";
    public static final String URI_CLASS = "java.net.URI";
    public static final String NETTY_OUTBOUND_CLASS = "reactor.netty.NettyOutbound";
    public static final String NETTY_INBOUND_CLASS = "reactor.netty.NettyInbound";
    public static final String BYTE_BUF_ALLOCATOR_CLASS = "io.netty.buffer.ByteBufAllocator";
    /**
     * This pair has the same simple class names as the _V51x pair below, but under
     * reactor.ipc.netty instead of reactor.netty; only the package prefix tells them apart.
     */
    public static final String HTTP_CLIENT_REQUEST_CLASS_V50x = "reactor.ipc.netty.http.client.HttpClientRequest";
    public static final String HTTP_CLIENT_RESPONSE_CLASS_V50x = "reactor.ipc.netty.http.client.HttpClientResponse";
    public static final String HTTP_CLIENT_REQUEST_CLASS_V51x = "reactor.netty.http.client.HttpClientRequest";
    public static final String HTTP_CLIENT_RESPONSE_CLASS_V51x = "reactor.netty.http.client.HttpClientResponse";
    public static final String CONNECT_METHOD = "connect";
    /**
     * WebClientConsumerInterceptor.getPayload compares the intercepted method name with this value
     * and ADAPT_RESPONSE_METHOD to choose which argument is the payload.
     */
    public static final String ADAPT_REQUEST_METHOD = "adaptRequest";
    public static final String ADAPT_RESPONSE_METHOD = "adaptResponse";
    public static final String THIS = "this";

}
