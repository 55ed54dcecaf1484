/*
 * Holds the member and method names that the netty reflectors look up by reflection. For example,
 * a response's "message" is read first and then its "headers".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

/**
 * Constants class used in netty instrumentation rules and default interceptors.
 *
 */
public class NettyConstants {

  public static final String MESSAGE = "message";

  public static final String HEADERS = "headers";

  public static final String GET_NETTY_HEADERS_METHOD_NAME = "getHeaders";

  public static final String ADD_HTTP_HEADER_METHOD_NAME = "add";

  public static final String GET_HTTP_HEADER_METHOD_NAME = "get";

  public static final String GET_MESSAGE_METHOD_NAME = "getMessage";

}
