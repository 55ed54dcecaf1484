/*
 * Holds the string names used to find Micronaut and Netty classes, methods, fields and headers by
 * name, so a framework rename has to be mirrored here. MicronautAsyncHttpExitEndInterceptor uses
 * GET_CHANNEL_METHOD_NAME to reach a channel by reflection. The three parameter-type lists at the
 * end describe two-argument signatures. Each begins with the Netty ChannelHandlerContext, and they
 * differ in the second type: the Micronaut HttpRequest for the entry list, a full Netty response
 * for the send exit list, and a streamed response for the stream exit list. The lists are
 * unmodifiable, and the private constructor keeps the class from being instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Includes constants related to Micronaut framework */
public class MicronautConstants {

  // Class names
  static final public String MICRONAUT_CLASS_PREFIX = "io.micronaut";
  /**
   * Netty and Micronaut class names sit together here, so MICRONAUT_CLASS_PREFIX does not match
   * every entry; "io.netty..." names fail a check against that prefix.
   */
  static final public String CHANNEL_HANDLER_CONTEXT_CLASS_NAME = "io.netty.channel.ChannelHandlerContext";
  static final public String CONTEXT_COMPLETION_AWARE_SUBSCRIBER_CLASS_NAME = "io.micronaut.http.server.netty.async.ContextCompletionAwareSubscriber";
  static final public String DEFAULT_MICRONAUT_HTTP_CLIENT_CLASS_NAME = "io.micronaut.http.client.DefaultHttpClient";
  static final public String MICRONAUT_HTTP_REQUEST_CLASS_NAME = "io.micronaut.http.HttpRequest";
  static final public String MUTABLE_HTTP_RESPONSE_CLASS_NAME = "io.micronaut.http.MutableHttpResponse";
  static final public String NETTY_FULL_HTTP_RESPONSE_CLASS_NAME = "io.netty.handler.codec.http.FullHttpResponse";
  /**
   * The value lives in the io.micronaut package even though the constant name starts with NETTY_.
   */
  static final public String NETTY_STREAMED_HTTP_RESPONSE_CLASS_NAME = "io.micronaut.http.netty.stream.StreamedHttpResponse";
  static final public String ROUTING_IN_BOUND_HANDLER_CLASS_NAME = "io.micronaut.http.server.netty.RoutingInBoundHandler";
  static final public String SIMPLE_CHANNEL_INBOUND_HANDLER_CLASS_NAME = "io.netty.channel.SimpleChannelInboundHandler";

  // Field names
  static final public String CONTENT_LENGTH = "Content-Length";
  /**
   * Field names are looked up by exact string, so the value must match the declared field name in
   * the target class.
   */
  static final public String CONTEXT_FIELD_NAME = "context";
  static final public String HEADERS_FIELD_NAME = "headers";

  // Method names
  static final public String ADD_HEADER_METHOD_NAME = "add";
  static final public String ADD_FULL_HTTP_RESPONSE_HANDLER_METHOD_NAME = "addFullHttpResponseHandler";
  static final public String BUILD_STREAM_EXCHANGE_METHOD_NAME = "buildStreamExchange";
  static final public String BUILD_EXCHANGE_PUBLISHER_METHOD_NAME = "buildExchangePublisher";
  static final public String CHANNEL_READ_0_METHOD_NAME = "channelRead0";
  static final public String EXCEPTION_CAUGHT_INTERNAL_METHOD_NAME = "exceptionCaughtInternal";
  /**
   * Several method constants share the same value: GET_ALL_COOKIES, GET_HEADER and
   * GET_REQUEST_FROM_WRAPPER are "getAll", "get" and "get", and GET_HEADER and
   * GET_REQUEST_FROM_WRAPPER differ only in the object they are called on.
   */
  static final public String GET_ALL_COOKIES_METHOD_NAME = "getAll";
  static final public String GET_AS_MAP_METHOD_NAME = "asMap";
  /**
   * MicronautAsyncHttpExitEndInterceptor.getPayload passes this name to
   * ReflectionUtility.invokeSimpleGetter on the channel handler context.
   */
  static final public String GET_CHANNEL_METHOD_NAME = "channel";
  static final public String GET_CODE_METHOD_NAME = "getCode";
  static final public String GET_COOKIES_METHOD_NAME = "getCookies";
  static final public String GET_COOKIE_MAX_AGE_METHOD_NAME = "getMaxAge";
  static final public String GET_COOKIE_NAME_METHOD_NAME = "getName";
  static final public String GET_COOKIE_PATH_METHOD_NAME = "getPath";
  static final public String GET_COOKIE_VALUE_METHOD_NAME = "getValue";
  static final public String GET_HEADER_METHOD_NAME = "get";
  static final public String GET_HEADERS_METHOD_NAME = "getHeaders";
  static final public String GET_HOST_NAME_METHOD_NAME = "getHostName";
  static final public String GET_HTTP_METHOD_METHOD_NAME = "getMethod";
  static final public String GET_NAME_METHOD_NAME = "name";
  static final public String GET_NETTY_HEADERS_METHOD_NAME = "getNettyHeaders";
  static final public String GET_PORT_METHOD_NAME = "getPort";
  static final public String GET_REMOTE_ADDRESS_METHOD_NAME = "getRemoteAddress";
  static final public String GET_REQUEST_FROM_WRAPPER_METHOD_NAME = "get";
  static final public String GET_SERVER_ADDRESS_METHOD_NAME = "getServerAddress";
  static final public String GET_STATUS_METHOD_NAME = "getStatus";
  static final public String GET_URI_METHOD_NAME = "getUri"; 
  /**
   * Cookie and request security checks both resolve to "isSecure"; the separate constants only
   * record which object each is called on.
   */
  static final public String IS_COOKIE_SECURE_METHOD_NAME = "isSecure";
  static final public String IS_REQUEST_SECURE_METHOD_NAME = "isSecure";
  static final public String ON_COMPLETE_METHOD_NAME = "onComplete";
  static final public String SEND_REQUEST_THROUGH_CHANNEL_METHOD_NAME = "sendRequestThroughChannel";
  static final public String STREAM_REQUEST_THROUGH_CHANNEL_METHOD_NAME = "streamRequestThroughChannel";
  static final public String STREAM_HTTP_CONTENT_CHUNK_BY_CHUNK_METHOD_NAME = "streamHttpContentChunkByChunk";
  static final public String WRITE_FINAL_NETTY_RESPONSE_METHOD_NAME = "writeFinalNettyResponse";

  /**
   * A private constructor means the class is used only through its static fields.
   */
  private MicronautConstants() {}

  // Parameter type lists
  public static final List<String> CHANNEL_READ_ENTRY_PARAMS = Collections.unmodifiableList(
                              Arrays.asList(MicronautConstants.CHANNEL_HANDLER_CONTEXT_CLASS_NAME, // 0
                                            MicronautConstants.MICRONAUT_HTTP_REQUEST_CLASS_NAME)); // 1
  /**
   * Index 0 matches the entry list; index 1 is a full Netty response instead of a Micronaut
   * request. Because of Collections.unmodifiableList, calls such as add or set on this list throw
   * UnsupportedOperationException.
   */
  public static final List<String> CHANNEL_READ_SEND_EXIT_PARAMS = Collections.unmodifiableList(
                              Arrays.asList(MicronautConstants.CHANNEL_HANDLER_CONTEXT_CLASS_NAME, // 0
                                            MicronautConstants.NETTY_FULL_HTTP_RESPONSE_CLASS_NAME)); // 1
  /**
   * Streaming counterpart of the send exit list; only the index 1 type differs, naming
   * StreamedHttpResponse.
   */
  public static final List<String> CHANNEL_READ_STREAM_EXIT_PARAMS = Collections.unmodifiableList(
                              Arrays.asList(MicronautConstants.CHANNEL_HANDLER_CONTEXT_CLASS_NAME, // 0
                                            MicronautConstants.NETTY_STREAMED_HTTP_RESPONSE_CLASS_NAME)); // 1
}
