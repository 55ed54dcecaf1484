/*
 * Shared names and defaults for the Couchbase exit: class and method names from the Couchbase
 * client library that are matched by name, a property key, and defaults such as the
 * statement-length limit and the cluster manager port.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

public interface CouchbaseExitConstants {
    String SEND_METHOD = "send";
    String REQUEST_CLASS = "com.couchbase.client.core.msg.Request";
    String BASE_REQUEST_CLASS = "com.couchbase.client.core.msg.BaseRequest";
    String[] SEND_METHOD_PARAMS = {REQUEST_CLASS};

    String SUCCEED_METHOD = "succeed";
    String FAIL_METHOD = "fail";
    String CANCEL_METHOD = "cancel";

    String[] REQUEST_COMPLETION_METHODS = {
            SUCCEED_METHOD,
            FAIL_METHOD,
            CANCEL_METHOD
    };

    String CORE_CLASS = "com.couchbase.client.core.Core";
    String SCOPED_REQUEST_INTERFACE = "ScopedRequest";
    String SERVICE_CONTEXT_METHOD = "serviceContext";
    String STATEMENT_METHOD = "statement";
    String SEED_NODES = "seedNodes";
    String ADDRESS = "address";
    String CLUSTER_MANAGER_PORT_GETTER = "clusterManagerPort().value";

    String BUCKET = "bucket";

    String THIS = "this";

    String VENDOR = "COUCHBASE";
    String DEFAULT_BUCKET = "DEFAULT";
    String NODE_IDENTIFIER_DELIMITER = "\n";
    String HOST_PORT_SEPARATOR = ":";

    String COUCHBASE_MAX_STATEMENT_LENGTH_PROPERTY_KEY = "couchbase-max-statement-length";
    /**
     * CouchbaseConfiguration uses this cap when the property is unset or cannot be parsed.
     */
    int DEFAULT_MAX_STATEMENT_LENGTH = 500;

    int DEFAULT_CLUSTER_MANAGER_PORT = 8091;

    String TRUNCATION_SENTINEL = "...";

}
