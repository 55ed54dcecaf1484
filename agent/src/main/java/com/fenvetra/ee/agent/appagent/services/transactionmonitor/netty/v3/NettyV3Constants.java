/*
 * Holds the fully qualified Netty 3 class names, method names and parameter type lists that mark
 * where the agent hooks in. These are the upstream handler's messageReceived as transaction entry,
 * Channel.write as the outgoing HTTP exit, and further producer, consumer, future-listener,
 * async-client, compression and SSL points. Each list is wrapped unmodifiable, so no caller can
 * alter the shared static instances. Parameter lists are positional, and the interceptors pick
 * call arguments by index in that order, so reordering a list breaks their argument lookups.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NettyV3Constants {
    public static final String ENTRY_METHOD_NAME = "messageReceived";
    /**
     * The MessageEvent comes second, which is why the entry interceptor reads the incoming message
     * from argument index 1.
     */
    public static final List<String> ENTRY_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList("org.jboss.netty.channel.ChannelHandlerContext", "org.jboss.netty.channel.MessageEvent"));
    public static final String ENTRY_CLASS_NAME = "org.jboss.netty.channel.SimpleChannelUpstreamHandler";
    /**
     * Same value as ENTRY_CLASS_NAME and CONSUMER_CLASS; changing one of these constants does not
     * change the others.
     */
    public static final String ENTRY_MATCH_CONDITION_CLASS_NAME = "org.jboss.netty.channel.SimpleChannelUpstreamHandler";
    public static final String ENTRY_MATCH_CONDITION_GETTER_CHAIN = "getMessage()";
    public static final String ENTRY_PLAY_MARKER_CLASS = "play.core.server.netty.PlayDefaultUpstreamHandler";

    public static final String PRODUCER_CLASS = "org.jboss.netty.channel.DownstreamMessageEvent";
    /**
     * This is the JVM's name for a constructor, so PRODUCER_CLASS is matched on construction
     * rather than on a named method.
     */
    public static final String INIT_METHOD = "<init>";
    public static final String PRODUCER_VALIDATOR_CONFIG_1 = "org.jboss.netty.handler.codec.http.DefaultHttpRequest";
    public static final String PRODUCER_VALIDATOR_CONFIG_2 = "org.jboss.netty.channel.socket.nio.NioClientSocketChannel";
    public static final String CONSUMER_CLASS = "org.jboss.netty.channel.SimpleChannelUpstreamHandler";
    public static final String CONSUMER_METHOD = "channelDisconnected";

    public static final String EXIT_CLASS_NAME = "org.jboss.netty.channel.Channel";
    public static final String EXIT_METHOD_NAME = "write";
    /**
     * Channel.write takes a single Object, and the exit interceptor treats argument 0 as the
     * outgoing HTTP request.
     */
    public static final List<String> EXIT_METHOD_PARAMS = Collections.unmodifiableList(Arrays.asList("java.lang.Object"));
    public static final String EXIT_MATCH_CONDITION_1 = "org.jboss.netty.handler.codec.http.DefaultHttpRequest";
    public static final String EXIT_MATCH_CONDITION_2 = "org.jboss.netty.channel.socket.nio.NioClientSocketChannel";

    public static final String CHANNEL_FUTURE_LISTENER_INTERFACE = "org.jboss.netty.channel.ChannelFutureListener";
    public static final String CHANNEL_FUTURE_LISTENER_METHOD = "operationComplete";
    public static final List<String> CHANNEL_FUTURE_LISTENER_PARAMS = Collections.unmodifiableList(Arrays.asList("org.jboss.netty.channel.ChannelFuture"));
    public static final String CHANNEL_FUTURE_CLASS = "org.jboss.netty.channel.DefaultChannelFuture";
    public static final String CHANNEL_FUTURE_METHOD = "addListener";
    public static final List<String> CHANNEL_FUTURE_PARAMS = Collections.unmodifiableList(Arrays.asList("org.jboss.netty.channel.ChannelFutureListener"));
    public static final String PROVIDER_CLASS = "com.ning.http.client.providers.netty.NettyAsyncHttpProvider";
    public static final String PROVIDER_METHOD = "doConnect";
    /**
     * Unlike the dotted names elsewhere, these entries and NETTY_SSL_PARAM_TYPES use
     * slash-separated type names; keep that form when adding types.
     */
    public static final List<String> PROVIDER_PARAMS = Collections.unmodifiableList(Arrays.asList(
            "com/ning/http/client/Request",
            "com/ning/http/client/AsyncHandler",
            "com/ning/http/client/providers/netty/NettyResponseFuture",
            "boolean", "boolean", "boolean"));

    public static final String ENCODER_CLASS = "org.jboss.netty.handler.codec.compression.ZlibEncoder";
    public static final String ENCODE_METHOD = "finishEncode";
    public static final List<String> ENCODE_PARAMS = Collections.unmodifiableList(Arrays.asList("org.jboss.netty.channel.ChannelHandlerContext",
            "org.jboss.netty.channel.ChannelEvent"));

    public static final String NETTY_SSL_CLASS = "org.jboss.netty.handler.ssl.SslHandler";
    public static final List<String> NETTY_SSL_PARAM_TYPES = Collections.unmodifiableList(Arrays.asList(
            "javax/net/ssl/SSLEngine",
            "org/jboss/netty/handler/ssl/SslBufferPool",
            "boolean",
            "java/util/concurrent/Executor"));

}
