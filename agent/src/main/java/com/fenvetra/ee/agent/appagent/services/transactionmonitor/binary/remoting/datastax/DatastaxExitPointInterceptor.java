/*
 * Intercepts a request execution in the older Datastax Cassandra driver and turns it into a CQL
 * remoting exit call. createCurrentExitCall reads the request handler from the invoked object's
 * enclosing instance. It then reads the statement and manager from that handler and fills in the
 * socket address and host from the first method argument. addBackendCallDetailsForSnapshot later
 * records the query string, when capture is enabled, plus host, port and cluster name as snapshot
 * properties. Each reflective lookup sits in its own protected method, which a subclass can
 * override.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.ACQLExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLRemotingCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLRemotingUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.ThriftRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Datastax Java driver exit call
 */
@Singleton
public class DatastaxExitPointInterceptor extends ACQLExitPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.DatastaxExitPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.DatastaxExitPointInterceptor";
    private static final String DESC = "exit.cassandra.datastax2";

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.DatastaxExitPointInterceptor");

    /**
     * Supplies the bind-variable capture flag and the batch statement limit used when the query
     * string is built.
     */
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public DatastaxExitPointInterceptor(JDBCConfiguration jdbcConfiguration) {
        this.jdbcConfiguration = jdbcConfiguration;
    }

    protected Object getSockAddress(Object invokedObject, Object[] methodArgs) throws ReflectionException {
        // A null or empty argument array returns null. createCurrentExitCall then passes that null
        // on to readSocketAddress.
        if (methodArgs == null || methodArgs.length < 1)
            return null;
        return ReflectionUtility.invokeMethod(methodArgs[0], "getSocketAddress");
    }

    /**
     * Uses the same guard as getSockAddress. The first argument itself becomes the host object, or
     * null is returned when there are no arguments.
     */
    protected Object getHostObject(Object invokedObject, Object[] methodArgs) {
        if (methodArgs == null || methodArgs.length < 1)
            return null;
        return methodArgs[0];
    }

    /**
     * The invoked object itself is the execution handed to the query-string builder.
     */
    protected Object getSpeculativeExecution(Object invokedObject, Object[] methodArgs) {
        return invokedObject;
    }

    protected Object getRequestObject(Object requestHandler) throws ReflectionException {
        // A ReflectionException from this read propagates to createCurrentExitCall, which turns it
        // into a null exit call.
        return ReflectionUtility.getField(requestHandler, "statement");
    }

    protected Object getRequestHandler(Object invokedObject, Object[] methodArgs) {
        try {
            // this$0 is the synthetic field Java gives an inner-class instance for its enclosing
            // object. The invoked object must therefore be an inner-class instance whose outer
            // object is the request handler.
            return ReflectionUtility.getField(invokedObject, "this$0");
        } catch (ReflectionException e) {
            // On failure, the warning is logged only for an uncached exception, and null is
            // returned.
            if (!e.isCached()) {
                logger.warn("Could not get RequestHandler from SpeculativeExecution", e);
            }
            return null;
        }
    }

    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall){
        return true;
    }

    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String clazz, String methodName, Object[] methodArgs, Throwable thrownException, Object methodReturnValue, SnapshotExitCall exitCallDetail) {
        // The class mapping is recorded before the type check, so every call gets the Cassandra
        // POJO mapping, even one that is not a CQL remoting exit call.
        TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();
        tm.getSnapshotService().addClassMapping(clazz, CallType.POJO, "Cassandra");

        if (!(currentExitCall instanceof CQLRemotingCurrentExitCall)) {
            return;
        }

        CQLRemotingCurrentExitCall cqlExitCall = (CQLRemotingCurrentExitCall) currentExitCall;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // When capture is disabled, no query or bind values are added, but host, port and cluster
        // name below still are.
        if (!ThriftRuleApplier.DISABLE_CASSANDRA_PARAMS_CAPTURE) {
            Object execution = getSpeculativeExecution(invokedObject, methodArgs);
            CQLRemotingUtil.addQueryStringToPairs(cqlExitCall.getStatement(), execution, nameValuePairs, exitCallDetail, this.jdbcConfiguration.areBindVariablesCaptured(), this.jdbcConfiguration.getMaxSqlStatementsToCaptureInBatch());
        } else
            logger.debug("Cassandra params are not configured to be captured");

        // These are appended after any query pairs, so the order is always query pairs first, then
        // Host, Port and Cluster Name.
        nameValuePairs.add(new NameValuePair("Host", cqlExitCall.getHost()));
        nameValuePairs.add(new NameValuePair("Port", cqlExitCall.getPort()));
        nameValuePairs.add(new NameValuePair("Cluster Name", cqlExitCall.getClusterName()));

        // The list is copied into an array that becomes the snapshot's property set.
        exitCallDetail.setProperties(nameValuePairs.toArray(new NameValuePair[nameValuePairs.size()]));
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String clazz, String methodName, Object[] methodArgs, int interceptorId) {
        // A null handler from this lookup is still passed to the reflective reads that follow.
        Object requestHandler = getRequestHandler(invokedObject, methodArgs);

        try {
            Object request = getRequestObject(requestHandler);
            // The call is built from the manager and the request, then the socket address and host
            // object are set. Any ReflectionException along the way discards the partly built
            // call.
            Object manager = ReflectionUtility.getField(requestHandler, "manager");
            CQLRemotingCurrentExitCall cqlExitCall = new CQLRemotingCurrentExitCall(this, manager, request);

            Object sockAddress = getSockAddress(invokedObject, methodArgs);
            cqlExitCall.readSocketAddress(sockAddress, true);

            cqlExitCall.setHostObject(getHostObject(invokedObject, methodArgs));

            return cqlExitCall;
        } catch (ReflectionException ex) {
            // The error is logged only when not cached. In every reflection failure no exit call
            // is created.
            if (!ex.isCached()) {
                logger.error("A reflection error occurred while trying to create CQLCurrentExitCall.", ex);
            }
            return null;
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }
}
