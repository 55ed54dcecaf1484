/*
 * Collects the string names the WSO2 interceptors use to find transport and Netty classes, methods
 * and getters at runtime without compiling against them. Each value is a fully qualified class
 * name, a method name, or a dot-separated chain of members to follow one step at a time. The
 * constants are protected static and the constructor is private, so they are read statically from
 * this package and the class is never instantiated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

public class WSO2Constants {

    // Class names
    protected static final String RECEIVING_REQUEST_HEADERS_CLASS_NAME = "org.wso2.transport.http.netty.contractimpl.listener.states.ReceivingHeaders";
    /**
     * Two classes are named ReceivingHeaders: the listener.states one is stored in
     * RECEIVING_REQUEST_HEADERS_CLASS_NAME and the sender.states one in
     * RECEIVING_RESPONSE_HEADERS_CLASS_NAME, so the simple name alone cannot tell them apart.
     */
    protected static final String HTTP_OUTBOUND_RESPONSE_LISTENER_CLASS_NAME = "org.wso2.transport.http.netty.contractimpl.HttpOutboundRespListener";
    protected static final String SENDING_HEADERS_CLASS_NAME = "org.wso2.transport.http.netty.contractimpl.sender.states.SendingHeaders";
    protected static final String RECEIVING_RESPONSE_HEADERS_CLASS_NAME = "org.wso2.transport.http.netty.contractimpl.sender.states.ReceivingHeaders";

    // Method names
    protected static final String READ_INBOUND_REQUEST_HEADERS_METHOD_NAME = "readInboundRequestHeaders";
    protected static final String READ_INBOUND_RESPONSE_HEADERS_METHOD_NAME = "readInboundResponseHeaders";
    protected static final String ON_MESSAGE_METHOD_NAME = "onMessage";
    protected static final String WRITE_OUTBOUND_REQUEST_ENTITY = "writeOutboundRequestEntity";
    protected static final String CHANNEL_READ = "channelRead";

    // parameter Class names
    protected static final String HTTP_CARBON_MESSAGE = "org.wso2.transport.http.netty.message.HttpCarbonMessage";
    protected static final String HTTP_REQUEST = "io.netty.handler.codec.http.HttpRequest";
    protected static final String HTTP_RESPONSE = "io.netty.handler.codec.http.HttpResponse";
    protected static final String HTTP_CONTENT = "io.netty.handler.codec.http.HttpContent";
    protected static final String TARGET_HANDLER = "org.wso2.transport.http.netty.contractimpl.sender.TargetHandler";

    // special params/fields
    protected static final String THIS = "this";


    // Methods/Fields on Reflective objects
    protected static final String GET_INBOUND_REQUEST_MESSAGE_METHOD = "getInboundRequestMsg";
    protected static final String GET_OUTBOUND_REQUEST_MESSAGE_METHOD = "getOutboundRequestMsg";
    protected static final String GET_NETTY_HTTP_REQUEST = "getNettyHttpRequest";
    /**
     * Joins two getter names with a dot, so the value is
     * "getInboundRequestMsg.getNettyHttpRequest": first the inbound message is fetched, then its
     * Netty request.
     */
    protected static final String NETTY_HTTP_REQUEST_GETTER_CHAIN = GET_INBOUND_REQUEST_MESSAGE_METHOD + "." + GET_NETTY_HTTP_REQUEST;
    /**
     * The async completion interceptor calls this getter on the first argument of the intercepted
     * call to reach the Netty response.
     */
    protected static final String NETTY_HTTP_RESPONSE_GETTER_NAME = "getNettyHttpResponse";
    protected static final String HTTP_STATUS_CODE_GETTER_NAME = "getHttpStatusCode";


    // Channel fields/method chain (targetChannel.getChannel(). ..)
    protected static final String CHANNEL_GETTER_CHAIN = "targetChannel.getChannel";

    private WSO2Constants() {

    }


}
