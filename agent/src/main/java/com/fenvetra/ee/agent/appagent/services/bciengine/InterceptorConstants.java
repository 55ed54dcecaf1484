/*
 * String prefixes that group interceptor-related names into families. Most are built by
 * concatenating a base prefix, so ENTRY_PREFIX + "jms." gives "entry.jms." and EXIT_PREFIX +
 * "http." gives "exit.http.", and members of a family share a leading segment. Every field is a
 * compile-time constant, so its value is copied into the classes that reference it, and those
 * classes must be recompiled after a change.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Constants used in our {@link com.fenvetra.ee.agent.appagent.services.bciengine.spi.IInterceptorInjectionCallback}
 * implementations.
 */
public class InterceptorConstants {
    /**
     * Written out in full rather than built from EXIT_PREFIX, yet its value still starts with
     * "exit.".
     */
    public static final String CASSANDRA_EXIT_PREFIX = "exit.cassandra.";
    /**
     * Starts with the same text as ENTRY_PREFIX without being built from it.
     */
    public static final String CUSTOM_ENTRY_PREFIX = "entry.custom.";
    /**
     * Base for EUM_PREFIX, which becomes "data.eum.".
     */
    public static final String DATA_PREFIX = "data.";
    public static final String EUM_PREFIX = DATA_PREFIX + "eum.";
    /**
     * The diag constants form their own family with no base constant; each ends in a dot.
     */
    public static final String DIAG_BT = "diag.tx.";
    public static final String DIAG_MEM = "diag.mem.";
    public static final String DIAG_SNAPSHOT = "diag.snapshot.";
    public static final String DIAG_UNINSTRUMENTED = "diag.uninstrumented.";
    public static final String DIAG_LIVEMODE = "diag.livemode.";
    public static final String EJB_ENTRY_PREFIX = "entry.ejb.";
    public static final String ENTRY_FORK = "entry.thread.";
    /**
     * Bases for most entry and exit constants below. A startsWith check against either one matches
     * every constant derived from it.
     */
    public static final String ENTRY_PREFIX = "entry.";
    public static final String EXIT_PREFIX = "exit.";
    public static final String HTTP_EXIT_PREFIX = EXIT_PREFIX + "http.";
    public static final String JDBC_EXIT_PREFIX = EXIT_PREFIX + "jdbc.";
    public static final String MONGO_EXIT_PREFIX = EXIT_PREFIX + "mongo.";
    public static final String JMS_ENTRY_PREFIX = ENTRY_PREFIX + "jms.";
    public static final String JMS_EXIT_PREFIX = EXIT_PREFIX + "jms.";
    public static final String KAFKA_EXIT_PREFIX = EXIT_PREFIX + "kafka.";
    public static final String KAFKA_ENTRY_PREFIX = ENTRY_PREFIX + "kafka.";
    public static final String AXON_EXIT_PREFIX = EXIT_PREFIX + "axon.";
    public static final String AXON_ENTRY_PREFIX = ENTRY_PREFIX + "axon.";
    public static final String LOGGER_PREFIX = "logger.";
    public static final String MULE = "mule.";
    public static final String MULE_EXIT = EXIT_PREFIX + MULE;
    /**
     * "entry.pojo." is itself a prefix of LOCAL_POJO_ENTRY_PREFIX "entry.pojo.local.", so a
     * startsWith test for POJO_ENTRY_PREFIX also matches local names; test the longer value first
     * to tell them apart.
     */
    public static final String POJO_ENTRY_PREFIX = ENTRY_PREFIX + "pojo.";
    public static final String LOCAL_POJO_ENTRY_PREFIX = ENTRY_PREFIX + "pojo.local.";
    public static final String SERVLET_ENTRY_PREFIX = ENTRY_PREFIX + "servlet.";
    public static final String SOAP_EXIT_PREFIX = EXIT_PREFIX + "soap.";
    /**
     * Its value is "custom.exit", so it neither starts with EXIT_PREFIX nor ends in a dot.
     */
    public static final String CUSTOM_EXIT_PREFIX = "custom.exit";
    public static final String SPRING_ENTRY_PREFIX = ENTRY_PREFIX + "spring.";
    /**
     * "exit.spring." is also a prefix of SPRING_INTEGRATION_EXIT_PREFIX "exit.spring.int.", and
     * the two entry constants overlap the same way.
     */
    public static final String SPRING_EXIT_PREFIX = EXIT_PREFIX + "spring.";
    public static final String SPRING_INTEGRATION_EXIT_PREFIX = EXIT_PREFIX + "spring.int.";
    public static final String SPRING_INTEGRATION_ENTRY_PREFIX = ENTRY_PREFIX + "spring.int.";
    public static final String STRUTS_ENTRY_PREFIX = ENTRY_PREFIX + "struts.";
    /**
     * No trailing dot, so its value is "entry.synapse".
     */
    public static final String SYNAPSE_ENTRY_PREFIX = ENTRY_PREFIX + "synapse";
    public static final String THRIFT_ENTRY_PREFIX = ENTRY_PREFIX + "thrift.";
    public static final String THRIFT_EXIT_PREFIX = EXIT_PREFIX + "thrift.";
    public static final String WEBSERVICE_ENTRY_PREFIX = ENTRY_PREFIX + "webservice.";
    public static final String WEBSOCKET_ENTRY_PREFIX = ENTRY_PREFIX + "websocket.";
    public static final String WEBSOCKET_EXIT_PREFIX = EXIT_PREFIX + "websocket.";
    /**
     * Like the socket, npm, jruby, heap count and error capture constants below, this one has no
     * trailing dot.
     */
    public static final String JDBC_RESULTSET_PREFIX = "jdbc.resultset";
    public static final String ASYNC_HANDOFF_PREFIX = "async.handoff.";
    public static final String ASYNC2_PREFIX = "async2.";
    /**
     * Base for the producer and consumer prefixes, which the vert.x and IBM BPM activity constants
     * extend further, for example "activity.producer.vertx.http.".
     */
    public static final String CUSTOM_ACTIVITY = "activity.";
    public static final String CUSTOM_ACTIVITY_PRODUCER = CUSTOM_ACTIVITY + "producer.";
    public static final String CUSTOM_ACTIVITY_CONSUMER = CUSTOM_ACTIVITY + "consumer.";
    public static final String NETWORK_SOCKET_PREFIX = "socket.interceptor";
    public static final String NPM_PREFIX = "npm.socket";
    public static final String JRUBY_PREFIX = "jruby";
    /**
     * Built on EXIT_PREFIX despite its name, giving "exit.aws.".
     */
    public static final String AWS_PREFIX = EXIT_PREFIX + "aws.";
    public static final String CLEANUP_PREFIX = "cleanup.";
    public static final String HEAP_COUNT_PREFIX = "heap.count";
    public static final String ERROR_CAPTURE_PREFIX = "error.capture";

    // Netty core
    public static final String MICRONAUT = "netty.micronaut.";

    // Play
    public static final String PLAY_PREFIX = "play.";

    // vert.x
    public static final String VERTX_HTTP_ENTRY_PREFIX = ENTRY_PREFIX + "vertx.http.";
    public static final String VERTX_HTTP_EXIT_PREFIX = EXIT_PREFIX + "vertx.http.";
    /**
     * Error constants such as this one start with "error." written directly; no shared error base
     * constant exists.
     */
    public static final String VERTX_HTTP_ERROR_PREFIX = "error.vertx.http.";
    public static final String VERTX_HTTP_INPROCESS_PRODUCER_PREFIX = CUSTOM_ACTIVITY_PRODUCER  + "vertx.http.";
    public static final String VERTX_HTTP_INPROCESS_CONSUMER_PREFIX = CUSTOM_ACTIVITY_CONSUMER  + "vertx.http.";
    public static final String VERTX_MESSAGE_ENTRY_PREFIX = ENTRY_PREFIX + "vertx.message.";
    public static final String VERTX_MESSAGE_EXIT_PREFIX = EXIT_PREFIX + "vertx.message.";

    // Akka local activity detection
    public static final String AKKA_LOCAL_PREFIX = "akka.local.activity.";

    // Tibco back-end support
    public static final String TIBCO_PREFIX = "tibco.";

    // IBM BPM REST Backend
    public static final String IBM_BPM_REST_PREFIX = "ibmbpm.rest.";
    /**
     * Has the same value as ENTRY_PREFIX + IBM_BPM_REST_PREFIX, but repeats the literal instead of
     * reusing that constant, so the two must be edited together.
     */
    public static final String IBM_BPM_REST_ENTRY_PREFIX = ENTRY_PREFIX + "ibmbpm.rest.";
    public static final String IBM_BPM_POJO_PREFIX = "ibmbpm.pojo.";
    public static final String IBM_BPM_POJO_ENTRY_PREFIX = ENTRY_PREFIX + "ibmbpm.pojo.";
    /**
     * Extends the activity producer prefix with the REST segment, giving
     * "activity.producer.ibmbpm.rest."; the consumer constant mirrors it.
     */
    public static final String IBM_BPM_CUSTOM_ACTIVITY_PRODUCER = CUSTOM_ACTIVITY_PRODUCER  + "ibmbpm.rest.";
    public static final String IBM_BPM_CUSTOM_ACTIVITY_CONSUMER = CUSTOM_ACTIVITY_CONSUMER  + "ibmbpm.rest.";

    public static final String RESOURCE_ENTRY_PREFIX = ENTRY_PREFIX + "resource.";

    // netty v4 http classes
    public static final String NETTY_V4_ENTRY_PREFIX = ENTRY_PREFIX + "netty.v4.http.";
    /**
     * Starts with "error." directly and, unlike the entry and exit constants beside it, has no
     * base constant.
     */
    public static final String NETTY_V4_HTTP_ERROR_PREFIX = "error.netty.v4.http.";
    public static final String NETTY_V4_EXIT_PREFIX = EXIT_PREFIX + "netty.v4.http.";

    // ribbon exits
    public static final String RIBBON_HTTP_ERROR_PREFIX = "error.ribbon.http.";

    // data pipeline feature
    public static final String DATAPIPELINE_PREFIX = "datapipeline.";
    
    // GRPC prefix
    public static final String GRPC_ENTRY_PREFIX = ENTRY_PREFIX + "grpc.";
    public static final String GRPC_EXIT_PREFIX = EXIT_PREFIX + "grpc.";
 
    // couchbase prefix
    public static final String COUCHBASE_EXIT_PREFIX = EXIT_PREFIX + "couchbase.";
    
 // micronaut http
    public static final String MICRONAUT_ENTRY_PREFIX = ENTRY_PREFIX + "micronaut.http.";
    /**
     * Distinct from MICRONAUT above, whose value "netty.micronaut." has no entry or exit base.
     */
    public static final String MICRONAUT_EXIT_PREFIX = EXIT_PREFIX + "micronaut.http.";
    
//wso2 http
    public static final String WSO2_HTTP_ENTRY_PREFIX = ENTRY_PREFIX + "wso2.http.";
    public static final String WSO2_HTTP_EXIT_PREFIX = EXIT_PREFIX + "wso2.http.";

}
