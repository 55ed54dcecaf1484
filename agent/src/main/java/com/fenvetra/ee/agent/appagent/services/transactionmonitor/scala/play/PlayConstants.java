/*
 * Holds the class names, method names and type-name fragments that identify the Play, Netty and
 * Akka HTTP code the Play interceptors match against.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

public class PlayConstants
{
	/**
	 * Package-private, so only classes in this package can read the constants that lack a public
	 * modifier.
	 */
	static final String PLAY_DEFAULT_UPSTREAM_HANDLER = "play.core.server.netty.PlayDefaultUpstreamHandler";
	static final String MESSAGE_RECEIVED = "messageReceived";

	static final String PLAY_REQUEST_HANDLER = "play.core.server.netty.PlayRequestHandler";
	static final String HANDLE = "handle";

	static final String NETTY_MODEL_CONVERSION = "play.core.server.netty.NettyModelConversion";
	static final String CONVERT_RESULT = "convertResult";

	static final String EMPTY_HTTP_REQUEST_CLASS_NAME = "EmptyHttpRequest";

	/**
	 * Two response classes from two Netty packages; they pair with INIT, which is the JVM name for
	 * a constructor.
	 */
	static final String DEFAULT_FULL_HTTP_RESPONSE = "io.netty.handler.codec.http.DefaultFullHttpResponse";
	static final String DEFAULT_HTTP_RESPONSE = "org.jboss.netty.handler.codec.http.DefaultHttpResponse";
	static final String INIT = "<init>";

	static final String CREATE_STREAMED_RESPONSE = "createStreamedResponse";
	static final String CREATE_CHUNKED_RESPONSE = "createChunkedResponse";

	/**
	 * The trailing $ is the JVM name of a Scala object's class, which differs from the plain name
	 * kept in SERVER_RESULT_UTILS_V12.
	 */
	static final String SERVER_RESULT_UTILS = "play.core.server.common.ServerResultUtils$";
	static final String DETERMINE_RESULT_STREAMING = "determineResultStreaming";

	static final String NETTY_RESULT_STREAMER = "play.core.server.netty.NettyResultStreamer$";
	static final String CREATE_NETTY_RESPONSE = "createNettyResponse";

	static final String ORDERED_UPSTREAM_MESSAGE_EVENT_CLASS_NAME = "OrderedUpstreamMessageEvent";

	static final String SEND_RESULT = "sendResult";

	/**
	 * Scala encodes these private methods under expanded names with $ separators, so matching uses
	 * these strings rather than the source-level name handleAction.
	 */
	static final String UPSTREAM_HANDLE_ACTION = "play$core$server$netty$PlayDefaultUpstreamHandler$$handleAction$1";
	static final String REQUEST_HANDLE_ACTION = "play$core$server$netty$PlayRequestHandler$$handleAction";

	static final String MESSAGE = "message";
	static final String ORDERED_UPSTREAM_MESSAGE_EVENT = "OrderedUpstreamMessageEvent";
	static final String RESPONSE = "Response";
	static final String RESULT = "Result";
	static final String BOOLEAN = "java.lang.Boolean";
	static final String HTTP_REQUEST = "akka.http.scaladsl.model.HttpRequest";

	static final String PLAY_AKKA_HTTP_SERVER = "play.core.server.AkkaHttpServer";
	static final String HANDLE_REQUEST = "handleRequest";

	static final String RUN_ACTION = "runAction";
	static final String EXECUTE_ACTION = "executeAction";
	static final String SERVER_RESULT_UTILS_V12 = "play.core.server.common.ServerResultUtils";
	static final String PREPARE_COOKIES = "prepareCookies";
	static final String RESULT_HEADERS = "header.headers";

	/**
	 * The only public constant, so code outside this package can read it.
	 */
	public static final String RESPONSE_HEADERS = "headers";
}
