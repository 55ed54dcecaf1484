/*
 * Holds the class, method and field names the CQL interceptors match on, plus helpers for reading
 * intercepted objects. These cover DataStax driver classes on the client side and Apache Cassandra
 * and Netty classes on the server side. A per-thread flag is set by mark and cleared by unmark.
 * getClusterName reads the cluster name through a getter chain. addQueryStringToPairs sorts the
 * statement argument by class in getArgType, then unpackageStatement pulls its query text by
 * reflection, descending into batch statements and optionally reducing the text with SQLTokenizer.
 * Each resulting text is appended as a "Query" pair, and the top-level result becomes the exit
 * call's detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.sql.CassandraConfig;
import com.fenvetra.ee.util.sql.SQLTokenizer;

import java.util.Collection;
import java.util.List;

/**
 * Utility methods for the CQL binary remoting protocol.
 */
public abstract class CQLRemotingUtil {
    public static final String DEFAULT_HOST = "Unknown Cassandra Backend";

    public static final String DEFAULT_PORT = null;

    static final String DATASTAX_ENTERPRISE_PREFIX = "com.datastax";
    private static final String OSS_CASSANDRA_PREFIX = "org.apache";

    /**
     * Each suffix below starts with a dot, so a prefix plus a suffix forms a full class name. For
     * example, "org.apache" + QUERY_MESSAGE gives
     * "org.apache.cassandra.transport.messages.QueryMessage".
     */
    static final String[] PACKAGE_PREFIXES = {DATASTAX_ENTERPRISE_PREFIX, OSS_CASSANDRA_PREFIX};

    // Both Ent and OSS
    static final String QUERY_MESSAGE = ".cassandra.transport.messages.QueryMessage";
    static final String PREPARE_MESSAGE = ".cassandra.transport.messages.PrepareMessage";
    static final String EXECUTE_MESSAGE = ".cassandra.transport.messages.ExecuteMessage";
    static final String RESULT_MESSAGE = ".cassandra.transport.messages.ResultMessage";

    static final String[] CLIENT_SIDE_MESSAGES = {
            QUERY_MESSAGE,
            PREPARE_MESSAGE,
            EXECUTE_MESSAGE,
    };

    static final String PROTOCOL_ENCODER = ".cassandra.transport.Message$ProtocolEncoder";
    static final String PROTOCOL_DECODER = ".cassandra.transport.Message$ProtocolDecoder";
    /**
     * Unlike the suffixes above, this is a full org.apache name, so isAReply matches only that
     * form.
     */
    static final String ERROR_MESSAGE = "org.apache.cassandra.transport.messages.ErrorMessage";

    // Ent client
    static final String CLIENT_SIDE_ENTRY_CLASS = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.RequestHandler";
    static final String RESPONSE_ERROR_CLASS = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Responses$Error";
    static final String CLIENT_SIDE_EXIT_POINT = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Session";
    static final String CONNECTION = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Connection";
    static final String[] QUERY_PARAM_TYPE = new String[]{DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Query"};
    static final String LISTENABLE_FUTURE_TYPE = "com.google.common.util.concurrent.ListenableFuture";
    static final String REGULAR_STATEMENT_TYPE = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.RegularStatement";
    static final String RESULT_SET_FUTURE_TYPE = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.ResultSetFuture";
    /**
     * Written as a JVM type descriptor (L...;), not as a dotted class name like most constants
     * here.
     */
    static final String RESPONSE_CALLBACK_TYPE = "Lcom/datastax/driver/core/Connection$ResponseCallback;";
    static final String[] RESPONSE_CALLBACK_PARAM_TYPES = new String[]{RESPONSE_CALLBACK_TYPE};

    static final String SERVER_SIDE_RESULT_MESSAGE_CLASS = "org.apache.cassandra.transport.messages.ResultMessage";
    static final String SERVER_SIDE_EXIT_POINT = "org.apache.cassandra.transport.Message$ProtocolEncoder";
    static final String SERVER_SIDE_CORRELATION_CLASS = "org.apache.cassandra.transport.Message$ProtocolDecoder";
    static final String RESPONSE = "org.apache.cassandra.transport.Message$Response";
    static final String CONNECTION_DISPATCHER = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Connection$Dispatcher";

    static final String BOUND_STATEMENT_CLASS = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.BoundStatement";
    static final String STATEMENT_CLASS = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Statement";
    static final String REGULAR_STATEMENT_CLASS = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.RegularStatement";
    static final String BATCH_STATEMENT_CLASS = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.BatchStatement";
    /**
     * The anonymous first inner class of Statement; getArgType maps it to PREPARED_STATEMENT by
     * exact name.
     */
    static final String DEFAULT_NULL_STATEMENT = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Statement$1";

    // Ent/OSS server
    static final String SERVER_SIDE_ENTRY_CLASS = "org.jboss.netty.handler.execution.ExecutionHandler";
    static final String ABSTRACT_CHANNEL = "org.jboss.netty.channel.AbstractChannel";
    static final String CHANNEL = "org.jboss.netty.channel.Channel";
    static final String CHANNEL_FUTURE_TYPE = "Lorg/jboss/netty/channel/ChannelFuture;";

    // shared
    static final String CLIENT_SIDE_ENTRY_METHOD = "setFinalResult";
    static final String MESSAGE_CORRELATION_METHOD = "encode";
    static final String CLIENT_SIDE_OUTGOING_CORRELATION_METHOD = MESSAGE_CORRELATION_METHOD;
    static final String EXECUTE_ASYNC_METHOD = "executeAsync";
    static final String AS_EXCEPTION_METHOD = "asException";
    static final String ADDRESS_FIELD = "address";
    static final String EXECUTE_METHOD = "execute";
    static final String PREPARE_METHOD = "prepare";
    public static final String QUERY_METHOD = "query";
    static final String WRITE_METHOD = "write";
    static final String CORRELATION_METHOD = "decode";
    static final String SERVER_SIDE_ENTRY_METHOD = "handleUpstream";
    static final String ON_SET_METHOD = "onSet";
    static final String SET_FINAL_EXCEPTION_METHOD = "setFinalException";
    static final String MSG_RCVD_METHOD = "messageReceived";
    static final String OBJECT_TYPE = "Ljava/lang/Object;";
    static final String HOST_TYPE = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.Host";
    static final String SPECULATIVE_EXECUTION = DATASTAX_ENTERPRISE_PREFIX + ".driver.core.RequestHandler$SpeculativeExecution";
    static final String[] OBJECT_PARAM_TYPES = new String[]{OBJECT_TYPE};
    /**
     * Passed as a chain to invokeSimpleGetterRecursive in getClusterName, in this order.
     */
    static final String[] CLUSTER_NAME_GETTERS = new String[]{"getCluster", "getMetadata", "getClusterName"};

    static final String LOCALHOST = "localhost";
    static final String EMBEDDED_ADDRESS = "Embedded Address";
    static final String JBOSS_LOCALHOST_ADDRESS = "org.jboss.netty.channel.local.LocalAddress";
    static final String JBOSS_EMBEDDED_ADDRESS = "org.jboss.netty.handler.codec.embedder.EmbeddedSocketAddress";

    public static final String GET_SOCKET_ADDRESS_METHOD = "getSocketAddress";
    public static final String GET_ADDRESS_METHOD = "getAddress";

    public static final String ANONYMOUS_CLASS_OUTER_CLASS_REFERENCE = "this$0";

    public static final String STATEMENT_FIELD = "statement";
    public static final String MANAGER_FIELD = "manager";

    static final String COM_DATASTAX_DRIVER_CORE_SIMPLE_STATEMENT = "com.datastax.driver.core.SimpleStatement";

    /**
     * Codes returned by getArgType; a class matching none of them yields -1, which falls to the
     * default branch of unpackageStatement.
     */
    private static final int BOUND_STATEMENT = 0;
    private static final int REGULAR_STATEMENT = 1;
    private static final int STRING = 2;
    private static final int BATCH_STATEMENT = 3;
    private static final int PREPARED_STATEMENT = 4;

    private static final String GET_QUERY = "getQueryString";
    /**
     * Chain for bound statements: the preparedStatement getter, then getQueryString on its result.
     */
    private static final String[] BOUND_STMT_GETTERS = new String[]{"preparedStatement", GET_QUERY};
    private static final String GET_STATEMENTS = "getStatements";
    private static final String[] REQUEST_FIELD = new String[]{"request"};

    public static final String UTF_8 = "UTF-8";
    public static final String CASSANDRA = "Cassandra";
    private static final String BATCH_STATEMENT_DETAIL = "CQL Batch Statement: See Exit Call Details";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.CQLRemotingUtil");

    /**
     * Starts as FALSE on each thread, so isMarked is false on a thread that never called mark. A
     * TRUE value stays on that thread until unmark is called.
     */
    private static final ThreadLocal<Boolean> marked = new ThreadLocal<Boolean>() {
        protected final Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    static void mark() {
        marked.set(Boolean.TRUE);
    }

    static void unmark() {
        marked.set(Boolean.FALSE);
    }

    static boolean isMarked() {
        return marked.get();
    }

    /**
     * Compares exact class names, so invokedObject must be non-null. A reply is either the
     * server-side ResultMessage or the org.apache ErrorMessage.
     */
    public static boolean isAReply(Object invokedObject) {
        return invokedObject.getClass().getName().equals(SERVER_SIDE_RESULT_MESSAGE_CLASS) ||
                invokedObject.getClass().getName().equals(ERROR_MESSAGE);

    }

    /**
     * Logs through the caller's logger rather than the class's own. If reflection fails, the
     * "Unknown Cassandra Cluster" default is returned. A cached exception is not logged again.
     */
    public static String getClusterName(Object sessionObj, IADLogger logger) {
        String result = "Unknown Cassandra Cluster";
        try {
            result = (String) ReflectionUtility.invokeSimpleGetterRecursive(sessionObj, CLUSTER_NAME_GETTERS);
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("The cluster name could not be identified.  Exception string: " + re);
                logger.debug("Error details:", re);
            }
        }
        return result;
    }

    static final int MAGIC_TAG = -1091568946; // 0xBEEFFACE

    private static String unpackageStatement(Object statement,
                                             Object speculativeExecution,
                                             List<NameValuePair> pairs,
                                             boolean captureRawCQL,
                                             int maxBatchStmt) {
        String result = null;

        // The limit is checked before anything else. Once pairs holds maxBatchStmt entries, each
        // further statement returns this message and adds no pair. For example, with a limit of 2
        // and a batch of 3, the first two children add Query pairs and the third is dropped. With
        // a limit of 0, even a single top-level statement gets the message.
        if (pairs.size() >= maxBatchStmt)
        {
            return "Batch Query limit reached: Maximum Batch query limit of [" + maxBatchStmt + "] reached.";
        }

        try {

            switch (getArgType(statement)) {
                case BOUND_STATEMENT:
                    // Bound statements have no query text of their own, so the text comes from
                    // their prepared statement.
                    result = (String) ReflectionUtility.invokeSimpleGetterRecursive(statement, BOUND_STMT_GETTERS);
                    break;
                case REGULAR_STATEMENT:
                    result = (String) ReflectionUtility.invokeMethod(statement, GET_QUERY);
                    break;
                case STRING:
                    result = (String) statement;
                    break;
                case BATCH_STATEMENT:
                    // Each child is handled by a recursive call that adds its own pair and counts
                    // toward the limit. The children's return values are discarded. If
                    // getStatements does not return a Collection, no pairs are added.
                    Object statements = ReflectionUtility.invokeMethod(statement, GET_STATEMENTS);
                    if (statements instanceof Collection) {
                        for (Object batchStatement : (Collection<?>) statements) {
                            unpackageStatement(batchStatement, speculativeExecution, pairs, captureRawCQL, maxBatchStmt);
                        }
                    }
                    // Returns early, so the batch itself is never tokenized or added as a pair;
                    // the detail string only points to the per-child pairs.
                    return BATCH_STATEMENT_DETAIL;
                case PREPARED_STATEMENT:
                    // For this case the text is the string form of the speculative execution's
                    // request. Without a speculative execution, result stays null and no pair is
                    // added.
                    if (speculativeExecution != null) {
                        Object request = ReflectionUtility.invokeSimpleGetterRecursive(
                                speculativeExecution, REQUEST_FIELD);
                        result = String.valueOf(request);
                    }
                    break;
                default:
                    // Also reached for the -1 code from getArgType.
                    result = "Unknown statement of type: " + statement.getClass().getName();
                    break;
            }
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("A reflection exception occurred while examining the payload.  The error was caught and handled, but this payload will not be correlated.  Exception string: "
                        + re);
                logger.debug("Error details:", re);
            }
        }

        // When raw capture is off, the reduced string replaces the text both in the pair and in
        // the return value, and so also in the detail string.
        if (!captureRawCQL) {
            SQLTokenizer tokenizer = new SQLTokenizer(result, new CassandraConfig());
            result = tokenizer.getReducedString();
            logger.traceParams("Masked Cassandra query is : {} ", new Object[]{result});
        }

        // A null result adds no pair but is still returned.
        if (result != null) {
            pairs.add(new NameValuePair("Query", result));
        }
        return result;
    }

    public static void addQueryStringToPairs(Object exitPointArg,
                                             Object speculativeExecution,
                                             List<NameValuePair> pairs,
                                             SnapshotExitCall snapshotExitCall,
                                             boolean captureRawCQL,
                                             int maxBatchStmt) {
        // The detail is one of three things: the single statement's text, the batch notice, or the
        // limit message when pairs was already full.
        String detailString = unpackageStatement(exitPointArg, speculativeExecution, pairs, captureRawCQL, maxBatchStmt);
        snapshotExitCall.setDetailString(detailString);
    }

    /**
     * Check order matters. String is tested first. RegularStatement follows, and SimpleStatement
     * is matched by exact name in case the prior check misses it. Then BoundStatement, then
     * BatchStatement, and last the anonymous Statement$1 by exact name.
     */
    private static int getArgType(Object exitPointArg) {
        int result = -1;
        Class c = exitPointArg.getClass();

        if (c.equals(String.class)) {
            result = STRING;

        } else if (AgentReflectionUtility.equalsOrIsAssignableFrom(c, REGULAR_STATEMENT_CLASS)) {
            result = REGULAR_STATEMENT;

        } else if (exitPointArg.getClass().getName().equals(COM_DATASTAX_DRIVER_CORE_SIMPLE_STATEMENT)) {
            result = REGULAR_STATEMENT;
        } else if (AgentReflectionUtility.equalsOrIsAssignableFrom(c, BOUND_STATEMENT_CLASS)) {
            result = BOUND_STATEMENT;
        } else if (AgentReflectionUtility.equalsOrIsAssignableFrom(c, BATCH_STATEMENT_CLASS)) {
            result = BATCH_STATEMENT;
        } else if (exitPointArg != null && exitPointArg.getClass().getName().equals(DEFAULT_NULL_STATEMENT)) {
            result = PREPARED_STATEMENT;
        }

        return result;
    }
}
