/*
 * Holds the names and settings the MongoDB instrumentation uses to find driver classes, methods
 * and fields by string, plus the node-property keys and defaults that limit captured BSON text.
 * Many driver types appear more than once, one entry per package location, for example
 * com.mongodb.connection and com.mongodb.internal.connection for the same simple class name.
 * Interface fields are implicitly public static final, so the derived descriptor strings are
 * computed once, when the interface is initialized. Numbered suffixes such as _2, _V3_8, _V4 and
 * _V4_2 mark these alternatives and should be kept distinct when adding another layout.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

public interface MongoDBConstants {

    String APPD_MONGODB_EVENT_LISTENER = "com.fenvetra.AppDynamicsMongoDBEventListener";

    String COMMAND_LISTENER_INTERFACE = "com.mongodb.event.CommandListener";

    /**
     * Slash-separated internal form of COMMAND_LISTENER_INTERFACE, the spelling the JVM uses for
     * class names inside class files, so it must be kept in step with the dotted constant above.
     */
    String COMMAND_LISTENER_INTERFACE_INTERNAL = "com/mongodb/event/CommandListener";

    String COMMAND_STARTED = "commandStarted";

    String COMMAND_SUCCEEDED = "commandSucceeded";

    String COMMAND_FAILED = "commandFailed";

    String MONGO_CLASS = "com.mongodb.Mongo";

    String SYNC_MONGO_CLIENT_IMPL_CLASS = "com.mongodb.client.MongoClientImpl";

    String SYNC_MONGO_CLIENT_IMPL_CLASS_2 = "com.mongodb.client.internal.MongoClientImpl";

    String CREATE_CLUSTER_METHOD = "createCluster";

    String QUERY_PROTOCOL_EXECUTOR = "com.mongodb.connection.QueryProtocol";

    String QUERY_PROTOCOL_EXECUTOR_2 = "com.mongodb.internal.connection.QueryProtocol";

    String COMMAND_PROTOCOL_IMPL = "com.mongodb.internal.connection.CommandProtocolImpl";

    String EXECUTE = "execute";

    String COMMAND_EVENT = "com.mongodb.event.CommandEvent";

    String COMMAND_STARTED_EVENT = "com.mongodb.event.CommandStartedEvent";

    /**
     * String.replace(CharSequence, CharSequence) swaps every literal '.' for '/' with no regex,
     * turning "com.mongodb.event.CommandStartedEvent" into
     * "com/mongodb/event/CommandStartedEvent".
     */
    String COMMAND_STARTED_EVENT_INTERNAL = COMMAND_STARTED_EVENT.replace(".", "/");

    /**
     * Wrapping the internal name in "L" and ";" gives a JVM object type descriptor, here
     * "Lcom/mongodb/event/CommandStartedEvent;". Editing COMMAND_STARTED_EVENT updates both
     * derived values automatically.
     */
    String COMMAND_STARTED_EVENT_TYPE_DESCRIPTOR = "L" + COMMAND_STARTED_EVENT_INTERNAL + ";";

    String COMMAND_SUCCEEDED_EVENT = "com.mongodb.event.CommandSucceededEvent";

    /**
     * Derived the same way as the started-event pair, so only the dotted name needs editing.
     */
    String COMMAND_SUCCEEDED_EVENT_INTERNAL = COMMAND_SUCCEEDED_EVENT.replace(".", "/");

    String COMMAND_SUCCEEDED_EVENT_TYPE_DESCRIPTOR = "L" + COMMAND_SUCCEEDED_EVENT_INTERNAL + ";";

    String COMMAND_FAILED_EVENT = "com.mongodb.event.CommandFailedEvent";

    /**
     * Same dot-to-slash derivation, feeding the descriptor on the next line.
     */
    String COMMAND_FAILED_EVENT_INTERNAL = COMMAND_FAILED_EVENT.replace(".", "/");

    String COMMAND_FAILED_EVENT_TYPE_DESCRIPTOR = "L" + COMMAND_FAILED_EVENT_INTERNAL + ";";

    String THROWABLE_FIELD_NAME = "throwable";

    String MONGO_CLIENTS_CLASS_ASYNC = "com.mongodb.async.client.MongoClients";

    String ASYNC_MONGO_CLIENTS_CLASS = "com.mongodb.internal.async.client.AsyncMongoClients";

    String CREATE_MONGO_CLIENT_METHOD = "createMongoClient";

    String MONGO_CLIENTS_CLASS_REACTIVESTREAMS = "com.mongodb.reactivestreams.client.MongoClients";

    String DEFAULT_SERVER_PROTOCOL_EXECUTOR = "com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor";

    String DEFAULT_SERVER_PROTOCOL_EXECUTOR_V3_8 = "com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor";

    String EXECUTE_ASYNC_METHOD = "executeAsync";

    String APPD_MONGODB_ASYNC_EVENT_LISTENER = "com.appdynamics.AppDynamicsMongoDBAsyncEventListener";

    String ON_RESULT_METHOD = "onResult";

    String ASYNC_OPERATION_EXECUTOR_INTERFACE = "com.mongodb.operation.AsyncOperationExecutor";

    String OPERATION_EXECUTOR_INTERFACE_V3_8 = "com.mongodb.async.client.OperationExecutor";

    String OPERATION_EXECUTOR_INTERFACE_V4 = "com.mongodb.internal.async.client.OperationExecutor";

    String OPERATION_EXECUTOR_INTERFACE_V4_2 = "com.mongodb.reactivestreams.client.internal.OperationExecutor";

    String ASYNC_CALLABLE_WITH_CONNECTION_INTERFACE = "com.mongodb.operation.OperationHelper$AsyncCallableWithConnection";

    String ASYNC_CALLABLE_WITH_CONNECTION_INTERFACE_V4 = "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnection";

    String ASYNC_CALLABLE_WITH_CONNECTION_SOURCE_INTERFACE = "com.mongodb.operation.OperationHelper$AsyncCallableWithConnectionAndSource";

    String ASYNC_CALLABLE_WITH_CONNECTION_SOURCE_INTERFACE_V4 = "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnectionAndSource";

    String CALL_METHOD = "call";

    String OPERATION_HELPER_CLASS = "com.mongodb.operation.OperationHelper";

    String OPERATION_HELPER_CLASS_V4 = "com.mongodb.internal.operation.OperationHelper";

    String CLUSTER_SETTINGS_CLASS = "com.mongodb.connection.ClusterSettings";

    String CLUSTER_SETTINGS_BUILDER_CLASS = "com.mongodb.connection.ClusterSettings$Builder";

    String MONGO_DRIVER_INFO_CLASS = "com.mongodb.client.MongoDriverInformation";

    String MONGO_DRIVER_INFO_CLASS_2 = "com.mongodb.MongoDriverInformation";

    String CLIENT_OPTIONS_CLASS = "com.mongodb.MongoClientOptions";

    String ASYNC_CLIENT_SETTINGS_CLASS = "com.mongodb.async.client.MongoClientSettings";

    String CLIENT_SETTINGS_CLASS = "com.mongodb.MongoClientSettings";

    String STREAM_FACTORY_CLASS = "com.mongodb.connection.StreamFactory";

    String CLOSEABLE_CLASS = "java.io.Closeable";

    String LIST_CLASS = "java.util.List";

    String INSERT = "insert";

    String GET_COMMAND_NAME = "getCommandName";

    /**
     * Dot-separated sequence of no-argument getter names; the host and port chains below extend
     * this one by a single final step, so a change to the shared prefix has to be made in all
     * three.
     */
    String COMMAND_EVENT_SERVER_ADDRESS_GETTER_CHAIN = "getConnectionDescription.getConnectionId.getServerId.getAddress";

    String COMMAND_EVENT_HOST_GETTER_CHAIN = "getConnectionDescription.getConnectionId.getServerId.getAddress.getHost";

    String COMMAND_EVENT_PORT_GETTER_CHAIN = "getConnectionDescription.getConnectionId.getServerId.getAddress.getPort";

    String COMMAND_EVENT_DATABASE_NAME_FIELD = "databaseName";

    String COMMAND = "command";

    String COMMAND_NAME = "commandName";

    /**
     * These names follow the Java naming pattern for hidden fields of inner and anonymous classes:
     * val$ for a captured local variable, this$0 for the enclosing instance and this$1 for one
     * nesting level deeper.
     */
    String CALLBACK_FIELD = "val$callback";

    String THIS = "this";

    String THIS$0 = "this$0";

    String THIS$1 = "this$1";

    String ASYNC = "async";

    String REACTIVE_STREAMS = "reactivestreams";

    String COMMAND_LISTENERS_FIELD = "commandListeners";

    String WRAPPED_FIELD = "wrapped";

    String COLLECT_INSERT_BSON_NODE_PROPERTY_KEY = "mongodb-collect-insert-bson";

    /**
     * Placeholder text used instead of insert BSON; it spells out the property key literally, so
     * renaming COLLECT_INSERT_BSON_NODE_PROPERTY_KEY means updating this message too.
     */
    String INSERT_DUMMY_BSON = "Insert command. To enable BSON for 'insert' commands, enable node property \"mongodb-collect-insert-bson\".";

    /**
     * Insert BSON collection stays off unless the node property above turns it on.
     */
    boolean COLLECT_INSERT_BSON_DEFAULT = false;

    String MONGODB_MAX_BSON_LENGTH_PROPERTY_KEY = "mongodb-max-bson-length";

    /**
     * Default for the mongodb-max-bson-length property when it is not set.
     */
    int DEFAULT_MAX_BSON_TEXT_LENGTH = 200;

    String MONGODB_BSON_MAX_NUMBER_LENGTH_PROPERTY_KEY = "mongodb-bson-max-number-length";

    /**
     * Default for the mongodb-bson-max-number-length property when it is not set.
     */
    int DEFAULT_MAX_NUMBER_LENGTH_IN_BSON = 100;

    String MONGO_NAME_PREFIX = "com.fenvetra.mongo.";

}
