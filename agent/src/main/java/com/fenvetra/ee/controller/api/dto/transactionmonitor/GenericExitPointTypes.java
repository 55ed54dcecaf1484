package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.annotations.GenericExitPointType;

/**
 * Names of the generic exit point types: exits reported as {@link TransactionExitPointType#CUSTOM}
 * with one of these names as subtype. Each constant's annotation names the delegate that detects
 * exits of that type; the value is what the delegate's generic exit point type returns and what
 * default backend discovery configs carry as exit point subtype.
 */
public final class GenericExitPointTypes {

    private GenericExitPointTypes() {
    }

    /**
     * delegateClassName is plain text, so the compiler does not catch a renamed or moved delegate
     * class. Update the string by hand.
     */
    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate")
    public static final String MONGO_DB = "Mongo DB";

    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLExitPointDelegate")
    public static final String CASSANDRA_CQL = "Cassandra CQL";

    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaExitPointDelegate")
    public static final String KAFKA = "Kafka";

    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitPointDelegate")
    public static final String COUCHBASE = "Couchbase";

    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSExitPointDelegate")
    public static final String AMAZON_WEB_SERVICES = "Amazon Web Services";

    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonExitPointDelegate")
    public static final String AXON = "Axon";

    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltExitPointDelegate")
    public static final String JOLT = "Jolt";

    /**
     * The value "Vertx-Msg", not the constant name, is what has to match.
     */
    @GenericExitPointType(delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitPointDelegate")
    public static final String VERTX_MESSAGE = "Vertx-Msg";
}
