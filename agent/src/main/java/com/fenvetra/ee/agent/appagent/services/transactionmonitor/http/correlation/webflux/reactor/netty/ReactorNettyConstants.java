/*
 * Holds string names of classes, methods and accessor chains, plus two HTTP status codes, for code
 * that works with Reactor Netty. Class names come in two package layouts: reactor.ipc.netty for
 * the V07x constants and reactor.netty for the V08x ones, along with Netty and JDK types. Every
 * member is protected static, so it can be read from this package and from subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

public class ReactorNettyConstants {

    /**
     * The V07x names use the reactor.ipc.netty package root.
     */
    protected static final String HTTP_SERVER_OPERATIONS_CLASS_V07x = "reactor.ipc.netty.http.server.HttpServerOperations";
    protected static final String ON_HANDLER_START_METHOD = "onHandlerStart";
    /**
     * The '$' marks a nested class in its binary name, and the concatenation of literals is still
     * a compile-time constant.
     */
    protected static final String HTTP_CLIENT_HANDLER_CLASS_V07x = "reactor.ipc.netty.http.client.MonoHttpClientResponse" +
            "$HttpClientHandler";
    protected static final String NETTY_INBOUND_CLASS = "reactor.ipc.netty.NettyInbound";
    protected static final String NETTY_OUTBOUND_CLASS = "reactor.ipc.netty.NettyOutbound";
    protected static final String APPLY_METHOD = "apply";

    /**
     * The V08x names use the reactor.netty package root instead.
     */
    protected static final String HTTP_SERVER_OPERATIONS_CLASS_V08x = "reactor.netty.http.server.HttpServerOperations";
    protected static final String CHANNEL_OPERATIONS_CLASS_V08x = "reactor.netty.channel.ChannelOperations";
    protected static final String ON_INBOUND_CLOSE_METHOD = "onInboundClose";
    protected static final String ON_INBOUND_NEXT_METHOD = "onInboundNext";
    protected static final String CHANNEL_HANDLER_CONTEXT_CLASS_V08x = "io.netty.channel.ChannelHandlerContext";
    protected static final String HTTP_SERVER_OPERATIONS_SIMPLE_CLASS_NAME = "HttpServerOperations";
    protected static final String HTTP_CLIENT_HANDLER_CLASS_V08x = "reactor.netty.http.client.HttpClientConnect" +
            "$HttpClientHandler";
    protected static final String HTTP_CLIENT_OPERATIONS_CLASS = "reactor.netty.http.client.HttpClientOperations";
    protected static final String REQUEST_WITH_BODY_METHOD = "requestWithBody";
    protected static final String AFTER_MARK_SENT_HEADERS_METHOD = "afterMarkSentHeaders";
    /**
     * Fully qualified JDK names, written in the same string form as the other class names here.
     */
    protected static final String OBJECT_CLASS = "java.lang.Object";
    protected static final String THROWABLE_CLASS = "java.lang.Throwable";
    protected static final String PRE_SEND_HEADERS_AND_STATUS_METHOD = "preSendHeadersAndStatus";
    protected static final String ON_OUTBOUND_ERROR_METHOD = "onOutboundError";
    protected static final String SEND_NOT_FOUND_METHOD = "sendNotFound";
    protected static final String ON_OUTBOUND_COMPLETE_METHOD = "onOutboundComplete";
    /**
     * "<init>" is the JVM's internal name for a constructor.
     */
    protected static final String THIS = "this";
    protected static final String INIT_METHOD = "<init>";
    protected static final String CHANNEL_METHOD = "channel";

    /**
     * Dotted chains in which a step with parentheses is a method call and a bare step is a field
     * name.
     */
    protected static final String REMOTE_ADDR_GETTER_CHAIN = "remoteAddress().holder.addr.getHostAddress()";
    protected static final String REMOTE_PORT_GETTER_CHAIN = "remoteAddress().holder.getPort()";
    protected static final String LOCAL_ADDR_GETTER_CHAIN = "localAddress().holder.addr.getHostAddress()";
    protected static final String LOCAL_PORT_GETTER_CHAIN = "localAddress().holder.getPort()";
    protected static final String SCHEME_GETTER_CHAIN = "nettyRequest.getProtocolVersion().protocolName";
    protected static final String HTTP_METHOD_GETTER_CHAIN = "getMethod().name";

    /**
     * These are the standard HTTP status codes for an internal server error and for success.
     */
    protected static final int INTERNAL_SERVER_ERROR_CODE = 500;
    protected static final int HTTP_OK = 200;
}
