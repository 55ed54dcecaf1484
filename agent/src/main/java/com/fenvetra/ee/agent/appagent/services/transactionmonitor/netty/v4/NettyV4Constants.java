/*
 * Holds the fully qualified class names, method names, parameter-type lists, header names and
 * getter chains for the Netty 4 instrumentation, grouped under comments by the intercepted method
 * or topic they belong to. Each parameter list gives, in declared order, the types of the method
 * named beside it. Types are written as JVM class names, so nested classes use a dollar sign and
 * primitives appear as their keyword. Public constants are reachable from anywhere; the protected
 * ones only from this package and subclasses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NettyV4Constants {

	// classes
	protected static final String CHANNEL_ID_CLASS = "io.netty.channel.ChannelId";

	protected static final String CHANNEL_HANDLER_CONTEXT_CLASS = "io.netty.channel.ChannelHandlerContext";

	protected static final String CHANNEL_PROMISE_CLASS = "io.netty.channel.ChannelPromise";

	protected static final String OBJECT_CLASS = "java.lang.Object";

	protected static final String SOCKET_ADDRESS_CLASS = "java.net.SocketAddress";

	protected static final String HTTP_REQUEST = "io.netty.handler.codec.http.HttpRequest";

	protected static final String HTTP_RESPONSE = "io.netty.handler.codec.http.HttpResponse";

	public static final String THIS = "this";

	protected static final String FULL_HTTP_RESPONSE = "io.netty.handler.codec.http.FullHttpResponse";

	// SimpleChannelInboundHandler.channelRead Entry Consumer
	public static final String CHANNEL_READ_METHOD = "channelRead";

	public static final String SIMPLE_CHANNEL_INBOUND_HANDLER_CLASS = "io.netty.channel.SimpleChannelInboundHandler";

	/**
	 * Matches channelRead(ChannelHandlerContext, Object). Every parameter list in this class is
	 * wrapped with Collections.unmodifiableList, so add or set on any of them throws
	 * UnsupportedOperationException.
	 */
	protected static final List<String> CHANNEL_READ_METHOD_PARAMS = Collections.unmodifiableList(Arrays
			.asList(CHANNEL_HANDLER_CONTEXT_CLASS, OBJECT_CLASS));

	// SimpleChannelInboundHandler.channelInactive Entry Consumer
	public static final String CHANNEL_INACTIVE_METHOD = "channelInactive";

	protected static final List<String> CHANNEL_INACTIVE_METHOD_PARAMS = Collections.unmodifiableList(Arrays
			.asList(CHANNEL_HANDLER_CONTEXT_CLASS));

	// HANDLE REQUEST ENTRY
	public static final String HANDLE_REQUEST_METHOD = "handleRequest";

	public static final String KTOR_NETTY_HTTP_1_HANDLER_CLASS = "io.ktor.server.netty.http1.NettyHttp1Handler";

	/**
	 * Public, unlike most parameter lists here, and its second entry is the Netty HttpRequest type
	 * rather than Object.
	 */
	public static final List<String> HANDLE_REQUEST_ENTRY_PARAMS = Collections.unmodifiableList(Arrays.asList(
			CHANNEL_HANDLER_CONTEXT_CLASS, HTTP_REQUEST));

	// invokeWrite0 method
	protected static final String INVOKE_WRITE_0_METHOD = "invokeWrite0";

	protected static final String ABSTRACT_CHANNEL_HANDLER_CONTEXT_CLASS = "io.netty.channel.AbstractChannelHandlerContext";

	/**
	 * invokeWrite0 takes the outbound message as Object followed by its ChannelPromise.
	 */
	protected static final List<String> INVOKE_WRITE_0_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(
			OBJECT_CLASS, CHANNEL_PROMISE_CLASS));

	// exceptionCaught method
	protected static final String EXCEPTION_CAUGHT_METHOD = "exceptionCaught";

	protected static final String CHANNEL_INBOUND_HANDLER_ADAPTER_CLASS = "io.netty.channel.ChannelInboundHandlerAdapter";

	/**
	 * Throwable is written inline because no other constant in this class names it.
	 */
	protected static final List<String> EXCEPTION_CAUGHT_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(
			CHANNEL_HANDLER_CONTEXT_CLASS, "java.lang.Throwable"));

	// fulfillConnectPromise method
	protected static final String ABSTRACT_NIO_UNSAFE_CLASS = "io.netty.channel.nio.AbstractNioChannel$AbstractNioUnsafe";

	protected static final String FULFILL_CONNECT_PROMISE_METHOD = "fulfillConnectPromise";

	/**
	 * The second parameter is a primitive, so it is listed by its keyword, boolean, rather than a
	 * class name.
	 */
	protected static final List<String> FULFILL_CONNECT_PROMISE_PARAMS = Collections.unmodifiableList(Arrays.asList(
			CHANNEL_PROMISE_CLASS, "boolean"));

	// doConnect0 method
	protected static final String BOOTSTRAP_CLASS = "io.netty.bootstrap.Bootstrap";

	protected static final String DO_CONNECT_METHOD = "doConnect";

	protected static final String DO_CONNECT_0_METHOD = "doConnect0";

	/**
	 * Five parameters in order, with SocketAddress appearing twice, so two addresses are passed
	 * between the channel and the promise.
	 */
	protected static final List<String> DO_CONNECT_0_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(
			"io.netty.channel.ChannelFuture", "io.netty.channel.Channel", SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS,
			CHANNEL_PROMISE_CLASS));

	// doResolveAndConnect0 method
	protected static final String DO_RESOLVE_AND_CONNECT_0_METHOD = "doResolveAndConnect0";

	/**
	 * The same as the doConnect0 list without the leading ChannelFuture, giving four entries.
	 */
	protected static final List<String> DO_RESOLVE_AND_CONNECT_0_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(
			"io.netty.channel.Channel", SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS, CHANNEL_PROMISE_CLASS));

	// doResolveAndConnect method
	protected static final String DO_RESOLVE_AND_CONNECT_METHOD = "doResolveAndConnect";
	
	/**
	 * Only the two SocketAddress parameters; no channel or promise is passed to this method.
	 */
	protected static final List<String> DO_RESOLVE_AND_CONNECT_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList(
			SOCKET_ADDRESS_CLASS, SOCKET_ADDRESS_CLASS));
	
	// HeadContext write method
	protected static final String HEAD_CONTEXT_WRITE_METHOD = "write";
	
	/**
	 * Also a binary nested-class name: HeadContext declared inside DefaultChannelPipeline.
	 */
	protected static final String HEAD_CONTEXT_CLASS = "io.netty.channel.DefaultChannelPipeline$HeadContext";
	
	protected static final List<String> HEAD_CONTEXT_WRITE_PARAMS = Collections.unmodifiableList(Arrays.asList(
			CHANNEL_HANDLER_CONTEXT_CLASS, OBJECT_CLASS, CHANNEL_PROMISE_CLASS));
	
	// DefaultChannelPipeline write method
	protected static final String DEFAULT_CHANNEL_PIPELINE_CLASS = "io.netty.channel.DefaultChannelPipeline";

	protected static final String NIO_EVENT_LOOP_CLASS = "io.netty.channel.nio.NioEventLoop";
	
	/**
	 * Holds the same value, "write", as HEAD_CONTEXT_WRITE_METHOD but is a separate constant, so
	 * editing one leaves the other unchanged.
	 */
	protected static final String WRITE_METHOD = "write";
	
	// processSelectedKey method
	protected static final String PROCESS_SELECTED_KEY_METHOD = "processSelectedKey";

	protected static final String SELECTION_KEY_CLASS =  "java.nio.channels.SelectionKey";
	
	protected static final String ABSTRACT_NIO_CHANNEL_CLASS =  "io.netty.channel.nio.AbstractNioChannel";
	
	protected static final List<String> PROCESS_SELECTED_KEY_PARAMS = Collections.unmodifiableList(Arrays.asList(
			SELECTION_KEY_CLASS, ABSTRACT_NIO_CHANNEL_CLASS));
	
	protected static final String CHANNEL_METHOD = "channel";
	
	// headers
	protected static final String CONTENT_LENGTH = "Content-Length";

	protected static final String CODE_FIELD = "code";

	protected static final String HTTP_METHOD_NAME = "name";

	protected static final String COOKIE_KEY = "Cookie";
	
	/**
	 * A getter chain written as text: two no-argument calls in sequence, headers() and then
	 * names().
	 */
	public static final String HEADER_NAMES_GETTER_CHAIN = "headers().names()";

	/**
	 * Ends at the method name getAll without parentheses, unlike the names chain, because getAll
	 * takes the header name as an argument.
	 */
	protected static final String HEADER_VALUES_GETTER_CHAIN = "headers().getAll";
	
	protected static final String PIPELINE_METHOD = "pipeline";

	protected static final String SSL_HANDLER_CLASS = "io.netty.handler.ssl.SslHandler";

	protected static final String SSL_HANDLER_GET_METHOD = "get";


	// headers
	public static final String HEADERS_METHOD = "headers";

	protected static final String SET_HEADER_METHOD = "set";
	
	public static final String GET_ALL_METHOD = "getAll";

	public static final String GET_HEADERS_METHOD = "getHeaders";

	public static final String NAMES_METHOD = "names";
	
	// protocol
	protected static final String HTTP_SCHEME = "http";
	
	protected static final String HTTPS_SCHEME = "https";

	// port
	protected static final Integer DEFAULT_HTTP_PORT = 80;
	
	protected static final Integer DEFAULT_HTTPS_PORT = 443;
	
	// url properties
	protected static final String HTTP_METHOD = "method";
	
	protected static final String STATUS_METHOD = "status";

	protected static final String URI_METHOD = "uri";
	
	protected static final String GET_HTTP_METHOD = "getMethod";

	protected static final String GET_URI_METHOD = "getUri";

	protected static final String GET_STATUS_METHOD = "getStatus";

	protected static final String GET_PATH_METHOD = "getPath";

	// host address
	protected static final String LOCAL_ADDRESS_METHOD = "localAddress";
	
	protected static final String REMOTE_ADDRESS_METHOD = "remoteAddress";
	
	/**
	 * Mixes field names and a call: the holder field, then its addr field, then getHostAddress()
	 * on that.
	 */
	protected static final String GET_HOST_ADDRESS_GETTER_CHAIN = "holder.addr.getHostAddress()";
	
	protected static final String GET_PORT_GETTER_CHAIN = "holder.getPort()";
	
	// Play framework
	protected static final String NETTY_PLAY_REQUEST_HANDLER_CLASS = "play.core.server.netty.PlayRequestHandler";

	/**
	 * "<init>" is the JVM's internal name for a constructor, so a lookup by this name targets
	 * construction rather than a named method.
	 */
	protected static final String INIT_METHOD = "<init>";
	
	// Micronaut framework
	public static final String MICRONAUT_ROUTING_INBOUND_HANDLER_CLASS = "io.micronaut.http.server.netty.RoutingInBoundHandler";

	protected static final String MICRONAUT_HTTP_REQUEST = "io.micronaut.http.HttpRequest";

	/**
	 * A dotted key, not a class or method name like the entries around it.
	 */
	public static final String URI_CONTEXT = "uri.context";

	// ning netty classes
	protected static final String NING_NETTY_ASYNC_HTTP_PROVIDER_CLASS = "com.ning.http.client.providers.netty.NettyAsyncHttpProvider";

	// wso2 server
	protected static final String WSO2_SOURCE_HANDLER_CLASS_NAME = "org.wso2.transport.http.netty.contractimpl.listener.SourceHandler";

	// vertx server class name
	public static final String VERTX_HANDLER_CLASSNAME = "io.vertx.core.net.impl.VertxHandler";

	// header access methods
	public static final String GET_NETTY_HTTP_HEADERS = "headers";

	public static final String ADD_HTTP_HEADER = "add";

	/**
	 * Holds "get", the same value as SSL_HANDLER_GET_METHOD, yet stays a separate constant.
	 */
	public static final String GET_HTTP_HEADER = "get";
}
