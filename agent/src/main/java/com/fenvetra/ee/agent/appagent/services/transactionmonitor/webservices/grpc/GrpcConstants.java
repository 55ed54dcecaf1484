/*
 * Holds the string names that the gRPC rules and reflection helpers match on or look up. These are
 * fully qualified gRPC class names in binary form, with $ for nested classes, and the method and
 * parameter type names used in rule filters. It also holds dotted getter-chain paths and fallback
 * names for service, method and method type. Keeping them in one place means the rules and the
 * reflective code use the same spelling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

public class GrpcConstants {
    // gRPC Server Classes
    public static final String UNARY_CALL_HANDLER_CLASS = "io.grpc.stub.ServerCalls$UnaryServerCallHandler";
    public static final String STREAMING_CALL_HANDLER_CLASS = "io.grpc.stub.ServerCalls$StreamingServerCallHandler";
    public static final String SERVER_CALL_CLASS = "io.grpc.ServerCall";
    public static final String SERVER_CALL_IMPL_CLASS = "io.grpc.internal.ServerCallImpl";
    public static final String METADATA_CLASS = "io.grpc.Metadata";
    public static final String STATUS_CLASS = "io.grpc.Status";

    // gRPC Server Classes - Methods
    public static final String START_CALL_METHOD = "startCall";
    public static final String CLOSE_METHOD = "close";
    public static final String LISTENER_SUPER_CLASS = "io.grpc.ServerCall$Listener";
    /**
     * <init> is the JVM's internal name for a constructor, so a rule matching it runs when the
     * object is created.
     */
    public static final String INIT_METHOD = "<init>";
    /**
     * Listener callbacks that occur while a call is in progress; GrpcRules gives them a consumer
     * context that differs from the one used for the completion callbacks.
     */
    public static final String[] STREAM_PROCESSING_METHODS = new String[] { "onMessage", "onHalfClose", "onReady" };
    /**
     * Listener callbacks that end a call; GrpcRules matches them in a rule separate from the
     * processing methods.
     */
    public static final String[] STREAM_COMPLETION_METHODS = new String[] { "onCancel", "onComplete" };

    // gRPC Client Classes
    public static final String CLIENT_CALL_IMPL_CLASS = "io.grpc.internal.ClientCallImpl";

    // gRPC Client Classes - Methods
    public static final String START_METHOD = "start";
    public static final String CLOSE_OBSERVER_METHOD = "closeObserver";
    public static final String CANCEL_METHOD = "cancel";
    public static final String CLIENTCALL_LISTENER_CLASS = "io.grpc.ClientCall$Listener";

    // gRPC Entities
    public static final String METADATA_KEY_CLASS = "io.grpc.Metadata$Key";
    public static final String METADATA_ASCIIMARSHALLER_CLASS = "io.grpc.Metadata$AsciiMarshaller";
    /**
     * Name of the static field read from the Metadata class to get the marshaller that is passed
     * to Metadata.Key.of.
     */
    public static final String ASCII_STRING_MARSHALLER = "ASCII_STRING_MARSHALLER";

    // gRPC Entities - Methods
    public static final String OF_METHOD = "of";
    public static final String PUT_METHOD = "put";
    public static final String GET_METHOD = "get";

    // Naming Convention
    public static final String GRPC_NAME_PREFIX = "com.fenvetra.grpc.";

    public static final String GRPC_VENDOR = "gRPC";

    // Getter Chains
    public static final String FULL_METHOD_NAME_GETTER_CHAIN = "method.fullMethodName";
    /**
     * One-element getter chain that names the intercepted object itself; GrpcRules gathers it for
     * activity correlation.
     */
    public static final String THIS = "this";
    public static final String DELEGATE_FULL_METHOD_NAME_GETTER_CHAIN = "delegate.method.fullMethodName";
    /**
     * this$0 is the synthetic field through which an inner class reaches its enclosing instance,
     * so the chain steps out to the outer object before reading target.
     */
    public static final String SERVICE_URL_GETTER_CHAIN = "clientTransportProvider.this$0.target";
    public static final String METHOD_TYPE_GETTER_CHAIN = "method.getType";
    
    // Field Names
    public static final String CAUSE_FIELD = "cause";

    // Default Service and Method Names
    public static final String DEFAULT_SERVICE_NAME = "gRPC_Service";
    public static final String DEFAULT_METHOD_NAME = "method";

    /**
     * Joins service and method names; a full gRPC method name has the form service/method.
     */
    public static final String SEPARATOR = "/";

    // Unknown Service, Operation and MethodType
    public static final String UNKNOWN_SERVICE_NAME = "UnknownService";
    public static final String UNKNOWN_METHOD_NAME = "UnknownOperation";
    public static final String UNKNOWN_METHOD_TYPE = "UnknownMethodType";

}
