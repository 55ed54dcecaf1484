/*
 * Holds the shared string constants for socket instrumentation: configuration keys, fully
 * qualified class names, method names and type names written as they are used to build method
 * signatures. The class is abstract and holds only static fields. NetVizSocketRuleApplier reads
 * them through a static import.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

public abstract class SocketConstants {

	/**
	 * Configuration keys: the first is used as a node property name, the other two as system
	 * property names.
	 */
	public static final String ENABLE_NODE_PROPERTY = "socket-collection-bci-enable";
	public static final String ENABLE_SOCKET_COLLECTION_SYSTEM_PROPERTY = "appdynamics.socket.collection.bci.enable";
	public static final String ENABLE_LOCAL_SOCKET_COLLECTION_SYSTEM_PROPERTY = "appdynamics.local.socket.collection.bci.enable";

	public static final String SOCKET_CLASS_NAME = "java.net.Socket";
	public static final String SOCKET_INPUT_STREAM_CLASS_NAME = "java.net.SocketInputStream";
	public static final String SOCKET_OUTPUT_STREAM_CLASS_NAME = "java.net.SocketOutputStream";
	public static final String SERVER_SOCKET_CLASS_NAME = "java.net.ServerSocket";
	/**
	 * Used as an exact class name in the stream rules and as a superclass name in the NIO channel
	 * rules.
	 */
	public static final String SOCKET_CHANNEL_CLASS_NAME = "java.nio.channels.SocketChannel";
	public static final String SUN_NIO_CH_SOCKETCHANNELIMPL = "sun.nio.ch.SocketChannelImpl";
	public static final String JAVA_NIO_BYTE_BUFFER = "java.nio.ByteBuffer";
	/**
	 * Array types are written with a [] suffix, as passed to MethodInfo for the long
	 * write(ByteBuffer[], int, int) signature.
	 */
	public static final String JAVA_NIO_BYTE_BUFFER_ARRAY = "java.nio.ByteBuffer[]";
	public static final String JAVA_IO_OUTPUT_STREAM = "java.io.OutputStream";
	public static final String JAVA_IO_INPUT_STREAM = "java.io.InputStream";
	public static final String KAFKA_CONSUMER_SOCKET_CHANNEL = "org.apache.kafka.common.network.KafkaChannel";

	public static final String GET_OUTPUT_STREAM = "getOutputStream";
	public static final String GET_INPUT_STREAM = "getInputStream";
	public static final String WRITE = "write";
	public static final String READ = "read";
	public static final String ENTRY = "entry";
	public static final String SOCKET = "socket";
	public static final String ORACLE_COHERENCE_NIO_CHANNEL_SOCKET = "f_socket";
	public static final String KAFKA_CONSUMER_SOCKET_CHANNEL_METHOD = "send";

	/**
	 * Primitive type names, used as return and parameter types when method signatures are built.
	 */
	public static final String INT_TYPE = "int";
	public static final String BYTE_ARRAY = "byte[]";
	public static final String VOID = "void";
	public static final String LONG = "long";

	public static final String CONNECT = "connect";
	public static final String CLOSE = "close";
	public static final String ACCEPT = "accept";

	public static final String ABSTRACT_EPOLL_STREAM_CHANNEL_CLASS = "io.netty.channel.epoll.AbstractEpollStreamChannel";
	public static final String DO_WRITE_METHOD = "doWrite";

	public static final String LOCAL_ADDRESS_METHOD = "localAddress";
	public static final String REMOTE_ADDRESS_METHOD = "remoteAddress";
}
