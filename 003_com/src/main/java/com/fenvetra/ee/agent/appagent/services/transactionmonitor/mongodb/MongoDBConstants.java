/*
 * Collects, as constants of one interface, the MongoDB driver class, interface, method and field
 * names that the agent's instrumentation matches by string, plus node property keys and their
 * defaults for capturing BSON text. Several driver types appear under two or more fully qualified
 * names, one per package layout, so that either layout can be matched. Some values are derived
 * from others when the interface is initialized, such as the slash-separated internal names and
 * type descriptors of the command event classes. Classes that implement the interface, such as the
 * cleanup interceptor below, use the constants without qualification.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

public interface MongoDBConstants {
    String APPD_MONGODB_EVENT_LISTENER = "com.fenvetra.AppDynamicsMongoDBEventListener";

    String COMMAND_LISTENER_INTERFACE = "com.mongodb.event.CommandListener";
    /**
     * Same interface name with slashes instead of dots, the form used for internal class names in
     * bytecode.
     */
    String COMMAND_LISTENER_INTERFACE_INTERNAL = "com/mongodb/event/CommandListener";
    String COMMAND_STARTED = "commandStarted";
    String COMMAND_SUCCEEDED = "commandSucceeded";
    String COMMAND_FAILED = "commandFailed";

    /**
     * mongo client
     */
    String MONGO_CLASS = "com.mongodb.Mongo";

    String SYNC_MONGO_CLIENT_IMPL_CLASS = "com.mongodb.client.MongoClientImpl";

    //In new versions of driver moved to new package - 'client.internal.MongoClientImpl'
    String SYNC_MONGO_CLIENT_IMPL_CLASS_2 = "com.mongodb.client.internal.MongoClientImpl";

    String CREATE_CLUSTER_METHOD = "createCluster";

    /**
     * sync query protocol executor
     */
    String QUERY_PROTOCOL_EXECUTOR = "com.mongodb.connection.QueryProtocol";

    String QUERY_PROTOCOL_EXECUTOR_2 = "com.mongodb.internal.connection.QueryProtocol";

    String COMMAND_PROTOCOL_IMPL = "com.mongodb.internal.connection.CommandProtocolImpl";

    String EXECUTE = "execute";
    /**
     * instrumentation attributes
     */
    String COMMAND_EVENT = "com.mongodb.event.CommandEvent";

    String COMMAND_STARTED_EVENT = "com.mongodb.event.CommandStartedEvent";

    /**
     * Dots become slashes, giving "com/mongodb/event/CommandStartedEvent"; the succeeded and
     * failed events below follow the same two-step derivation.
     */
    String COMMAND_STARTED_EVENT_INTERNAL = COMMAND_STARTED_EVENT.replace(".", "/");

    /**
     * Wraps the internal name as an object type descriptor, "L" + internal name + ";", giving
     * "Lcom/mongodb/event/CommandStartedEvent;".
     */
    String COMMAND_STARTED_EVENT_TYPE_DESCRIPTOR = "L" + COMMAND_STARTED_EVENT_INTERNAL + ";";

    String COMMAND_SUCCEEDED_EVENT = "com.mongodb.event.CommandSucceededEvent";

    String COMMAND_SUCCEEDED_EVENT_INTERNAL = COMMAND_SUCCEEDED_EVENT.replace(".", "/");

    String COMMAND_SUCCEEDED_EVENT_TYPE_DESCRIPTOR = "L" + COMMAND_SUCCEEDED_EVENT_INTERNAL + ";";

    String COMMAND_FAILED_EVENT = "com.mongodb.event.CommandFailedEvent";

    String COMMAND_FAILED_EVENT_INTERNAL = COMMAND_FAILED_EVENT.replace(".", "/");

    String COMMAND_FAILED_EVENT_TYPE_DESCRIPTOR = "L" + COMMAND_FAILED_EVENT_INTERNAL + ";";

    String THROWABLE_FIELD_NAME = "throwable";

    /**
     * async mongo client
     */
    String MONGO_CLIENTS_CLASS_ASYNC = "com.mongodb.async.client.MongoClients";

    //In new versions of driver moved to new package - 'internal.async.client.AsyncMongoClients'
    String ASYNC_MONGO_CLIENTS_CLASS = "com.mongodb.internal.async.client.AsyncMongoClients";

    String CREATE_MONGO_CLIENT_METHOD = "createMongoClient";

    /**
     * The "$" separates the nested class DefaultServerProtocolExecutor from its enclosing
     * DefaultServer; the _V3_8 constant names the same nested class under the internal package.
     */
    String DEFAULT_SERVER_PROTOCOL_EXECUTOR = "com.mongodb.connection.DefaultServer$DefaultServerProtocolExecutor";

    String DEFAULT_SERVER_PROTOCOL_EXECUTOR_V3_8 = "com.mongodb.internal.connection.DefaultServer$DefaultServerProtocolExecutor";

    String EXECUTE_ASYNC_METHOD = "executeAsync";

    /**
     * async query protocol executor
     */
    String APPD_MONGODB_ASYNC_EVENT_LISTENER = "com.appdynamics.AppDynamicsMongoDBAsyncEventListener";

    String ON_RESULT_METHOD = "onResult";

    String ASYNC_OPERATION_EXECUTOR_INTERFACE = "com.mongodb.operation.AsyncOperationExecutor";

    String OPERATION_EXECUTOR_INTERFACE_V3_8 = "com.mongodb.async.client.OperationExecutor";

    String OPERATION_EXECUTOR_INTERFACE_V4 = "com.mongodb.internal.async.client.OperationExecutor";

    String ASYNC_CALLABLE_WITH_CONNECTION_INTERFACE = "com.mongodb.operation.OperationHelper$AsyncCallableWithConnection";

    String ASYNC_CALLABLE_WITH_CONNECTION_INTERFACE_V4 = "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnection";

    String ASYNC_CALLABLE_WITH_CONNECTION_SOURCE_INTERFACE = "com.mongodb.operation.OperationHelper$AsyncCallableWithConnectionAndSource";

    String ASYNC_CALLABLE_WITH_CONNECTION_SOURCE_INTERFACE_V4 = "com.mongodb.internal.operation.OperationHelper$AsyncCallableWithConnectionAndSource";

    String CALL_METHOD = "call";

    String OPERATION_HELPER_CLASS = "com.mongodb.operation.OperationHelper";

    String OPERATION_HELPER_CLASS_V4 = "com.mongodb.internal.operation.OperationHelper";

    //settings and options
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

    /*other */
    String INSERT = "insert";
    String GET_COMMAND_NAME = "getCommandName";
    /**
     * Dot-separated getter names to be called in order starting from a command event, each on the
     * previous result; the host and port chains extend this one by one further getter.
     */
    String COMMAND_EVENT_SERVER_ADDRESS_GETTER_CHAIN = "getConnectionDescription.getConnectionId.getServerId.getAddress";
    String COMMAND_EVENT_HOST_GETTER_CHAIN = "getConnectionDescription.getConnectionId.getServerId.getAddress.getHost";
    String COMMAND_EVENT_PORT_GETTER_CHAIN = "getConnectionDescription.getConnectionId.getServerId.getAddress.getPort";
    String COMMAND_EVENT_DATABASE_NAME_FIELD = "databaseName";
    String COMMAND = "command";
    String COMMAND_NAME = "commandName";
    /**
     * Java field names inside inner and anonymous classes: val$callback holds a captured local
     * variable named callback, while this$0 and this$1 hold references to enclosing instances.
     */
    String CALLBACK_FIELD = "val$callback";
    String THIS = "this";
    String THIS$0 = "this$0";
    String THIS$1 = "this$1";
    String ASYNC = "async";
    String COMMAND_LISTENERS_FIELD = "commandListeners";
    String WRAPPED_FIELD = "wrapped";

    /**
     * insert BSON will be located in parameters bundle in the snapshot - the customer may indicate wanting this
     * by enabling the node property COLLECT_INSERT_BSON_NODE_PROPERTY_KEY
     */
    String COLLECT_INSERT_BSON_NODE_PROPERTY_KEY = "mongodb-collect-insert-bson";

    /**
     * Text that stands in for the BSON of insert commands; the key is spliced in, so it ends with:
     * enable node property "mongodb-collect-insert-bson".
     */
    String INSERT_DUMMY_BSON = "Insert command. To enable BSON for 'insert' commands, enable node property \"" + COLLECT_INSERT_BSON_NODE_PROPERTY_KEY + "\".";

    /**
     * Default for the collect-insert-BSON property: off.
     */
    boolean COLLECT_INSERT_BSON_DEFAULT = false;

    String MONGODB_MAX_BSON_LENGTH_PROPERTY_KEY = "mongodb-max-bson-length";

    /**
     * Default cap on BSON text length, paired with the mongodb-max-bson-length key above.
     */
    int DEFAULT_MAX_BSON_TEXT_LENGTH = 200;

    String MONGODB_BSON_MAX_NUMBER_LENGTH_PROPERTY_KEY = "mongodb-bson-max-number-length";

    /**
     * Default cap on the length of a number inside BSON text, paired with the
     * mongodb-bson-max-number-length key above.
     */
    int DEFAULT_MAX_NUMBER_LENGTH_IN_BSON = 100;

    String MONGO_NAME_PREFIX = "com.fenvetra.mongo.";

}
