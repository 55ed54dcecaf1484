/*
 * Finishes tracking a Datastax 4 asynchronous Cassandra request at its end point, using the
 * invoked object as the key for the correlation info recorded at its start. When that info exists,
 * createCurrentExitCall builds a CQLDatastax4CurrentExitCall from the reflected request, session,
 * node and socket address, and seeds it with the recorded start times and snapshot exit call.
 * populateSnapshot and addBackendCallDetailsForSnapshot then copy the component id, detail string
 * and properties (query, host, port, cluster name) onto that original snapshot exit call, so the
 * start-side record carries what was learned at the end. Backend resolution goes through the
 * resolver of the "Cassandra CQL" generic exit delegate, fetched once in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLDatastax4CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLDatastax4Util;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.ThriftRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Datastax4AsyncExitEndInterceptor extends AAsyncExitPointEndInterceptor
{

    /**
     * The id is the enum constant's ordinal, so it changes if constants are inserted before it or
     * reordered in FastInterceptorClassRegistry.Id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Datastax4AsyncExitEndInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Datastax4AsyncExitEndInterceptor";
    private static final String DESC = "exit.cassandra.datastax4ExitEnd";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.Datastax4AsyncExitEndInterceptor");

    /**
     * Read once from the registry at construction and returned for every transformation id.
     */
    private final ADDRegistrationInfo datastaxADDRegInfo;
    /**
     * Resolver taken from the "Cassandra CQL" generic delegate; getBackendResolver returns it for
     * every call, whatever the arguments.
     */
    private final AGenericExitTypeBackendResolver backendResolver;
    /**
     * Supplies the bind-variable capture flag and the batch statement limit used when the query
     * string is added to snapshot properties.
     */
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public Datastax4AsyncExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                            AsyncExitADDRegistrar exitADDRegistrar, final JDBCConfiguration jdbcConfiguration,
                                            final SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.datastaxADDRegInfo = asyncExitADDRegInfoRegistry.getDatastaxAddRegInfo();
        // Construction needs a delegate registered under "Cassandra CQL" that is an
        // AGenericExitPointDelegate; a missing entry or another delegate type makes the next line
        // throw, and the interceptor is not created.
        IExitPointDelegate iExitPointDelegate = TransactionMonitoringService.getGenericExitPointDelegates().get("Cassandra CQL");
         this.backendResolver = ((AGenericExitPointDelegate)iExitPointDelegate).getBackendResolver();
        this.jdbcConfiguration = jdbcConfiguration;
    }


    /**
     * return the payload object for this datastax4 async call
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // The invoked object itself is the payload, the same choice the start interceptor makes,
        // so both sides key correlation on the same object. The other arguments are ignored.
        return invokedObject;
    }

    /**
     * Returns null, so that no exit call is tracked, in three cases: the payload is null, no
     * correlation info is found for it, or any reflection step throws.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The payload is the invoked object, so this check fails only when invokedObject is null.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        if (payload == null) {
            logger.debug("payload is null");
            return null;
        }


        // The result can be null when no start was recorded for this payload. No exit call is
        // created in that case.
        AsyncExitCorrelationInfo asyncExitCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        if (asyncExitCorrelationInfo == null) {
            logger.debug("async exit correlation info is null");
            return null;
        }

        //get request handler
        Object requestHandler = DatastaxReflectorUtils.getRequestHandler(invokedObject, paramValues);

        // All reflection steps share one try block, so a failure at any step, even after the exit
        // call object exists, discards it and returns null.
        try {
            final Object request = DatastaxReflectorUtils.getRequestObject(invokedObject, requestHandler);
            final Object manager = DatastaxReflectorUtils.getSessionObject(requestHandler);

            // The exit call gets the start times and snapshot exit call stored in the correlation
            // info rather than values taken at this end point.
            CQLDatastax4CurrentExitCall cqlExitCall = new CQLDatastax4CurrentExitCall(this, manager, request, asyncExitCorrelationInfo.getStartTimeInMS(),
                    asyncExitCorrelationInfo.getStartTimeInNS(), asyncExitCorrelationInfo.getSnapshotExitCall());

            // The socket address is read from the node object, so the node must be resolved first;
            // both are stored on the exit call.
            final Object nodeObject = DatastaxReflectorUtils.getNodeObject(requestHandler, paramValues, methodName);
            final Object sockAddress = DatastaxReflectorUtils.getSockAddress(nodeObject);
            cqlExitCall.setNodeObject(nodeObject);
            cqlExitCall.readSocketAddress(sockAddress);
            return cqlExitCall;

        } catch (ReflectionException e) {
            // Errors flagged as cached are not logged again; in both cases no exit call is
            // created.
            if (!e.isCached()) {
                logger.error("A reflection error occurred while trying to create CQLCurrentExitCall.", e);
            }
            return null;
        }
    }

    /**
     * overriding this method here only to correlate with the original exit call
     */
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        // The base snapshot is always built first; for exit calls of any other type it is returned
        // unchanged.
        SnapshotExitCall snapshotExitCall =  super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);

        if (!(currentExitCall instanceof CQLDatastax4CurrentExitCall)) {
            return snapshotExitCall;
        }

        CQLDatastax4CurrentExitCall cqlDatastax4CurrentExitCall = (CQLDatastax4CurrentExitCall) currentExitCall;
        //correlate the snapshotExitCallDetail to the original one


        AsyncExitCorrelationInfo asyncExitCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(invokedObject);

        // Correlation info is looked up again with invokedObject, the same key getPayload uses. If
        // it or its snapshot exit call is missing, nothing is copied and only the new snapshot is
        // returned.
        if (asyncExitCorrelationInfo != null) {
            SnapshotExitCall originalSEC = asyncExitCorrelationInfo.getSnapshotExitCall();
            if (originalSEC != null){
                // The component id and detail string resolved at the end are written onto the
                // snapshot exit call recorded at the start.
                originalSEC.setToComponentId(cqlDatastax4CurrentExitCall.getComponentIDForSnapshotExitCall());
                originalSEC.setDetailString(cqlDatastax4CurrentExitCall.getDetailString());
            }
        }

        return snapshotExitCall;

    }

    /**
     * Registers the class as a Cassandra POJO mapping, then, only for CQLDatastax4 exit calls,
     * builds one property list and applies it to both this snapshot and the original one.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();
        // The class mapping is added before the type check, so it is recorded even when the exit
        // call is of another type.
        tm.getSnapshotService().addClassMapping(className,CallType.POJO,"Cassandra");

        if (!(currentExitCall instanceof CQLDatastax4CurrentExitCall)) {
            return;
        }

        CQLDatastax4CurrentExitCall cqlDatastax4CurrentExitCall = (CQLDatastax4CurrentExitCall) currentExitCall;

        // The pairs end up ordered with the query entries first, when captured, followed by Host,
        // Port and Cluster Name.
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        // With parameter capture disabled, no query string is added, but host, port and cluster
        // name still are.
        if (!ThriftRuleApplier.DISABLE_CASSANDRA_PARAMS_CAPTURE) {
            CQLDatastax4Util.addQueryStringToPairs(cqlDatastax4CurrentExitCall.getStatement(), pairs, cqlDatastax4CurrentExitCall, jdbcConfiguration.areBindVariablesCaptured(), jdbcConfiguration.getMaxSqlStatementsToCaptureInBatch());
        } else {
            logger.debug("Cassandra params are not configured to be captured");
        }
        pairs.add(new NameValuePair("Host",cqlDatastax4CurrentExitCall.getHost()));
        pairs.add(new NameValuePair("Port",cqlDatastax4CurrentExitCall.getPort()));
        pairs.add(new NameValuePair("Cluster Name",cqlDatastax4CurrentExitCall.getClusterName()));
        // Each toArray call creates its own array, so this snapshot and the original get separate
        // arrays that hold the same NameValuePair objects.
        exitCallDetail.setProperties(pairs.toArray(new NameValuePair[pairs.size()]));

        //lookup correlationInfo to get the original snapshot exit call
        AsyncExitCorrelationInfo asyncExitCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(invokedObject);

        // The lookup is repeated here rather than shared with populateSnapshot; with no
        // correlation info or no original exit call, only this snapshot carries the properties.
        if (asyncExitCorrelationInfo != null) {
            SnapshotExitCall originalSEC = asyncExitCorrelationInfo.getSnapshotExitCall();


            if (originalSEC != null) {
                //add the same properties to the original exit call
                originalSEC.addProperties(pairs.toArray(new NameValuePair[pairs.size()]));
            }

        }

    }

    /**
     * Get the kind of exit point type in addition to the details
     *
     * @return the exit point type
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        // Matches the start interceptor, which also reports CUSTOM_ASYNC.
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    /**
     * get the Datastax ADD registration info
     */
    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        // The transformation id is ignored; one registration info serves all transformations.
        return datastaxADDRegInfo;
    }


    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // Same detail string that populateSnapshot copies onto the original snapshot exit call.
        return currentExitCall.getDetailString();
    }

    /**
     * Extracts the throwable of the async call, to keep track of its exception.
     */
    @Override
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
      // Extraction is delegated to DatastaxReflectorUtils, which receives both the invoked object
      // and the parameters.
      return  DatastaxReflectorUtils.extractThrowable(invokedObject, paramValues);

    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    /**
     * Returns a unique positive integer ID for the interceptor. This ID should be referenced by an
     * entry in the class
     * <code>com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id</code>
     * which is an enum type enumerating over all interceptor IDs.
     *
     * @return The unique integer ID for this interceptor. Each interceptor bound to a transformation
     *         must have a unique id associated with it which will be used henceforth during
     *         binding operations.
     */
    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returns the name of the interceptor.
     *
     * @return The name of the interceptor. Interceptor names are always fully qualified Java
     * class names (i.e. prefixed by package name) to ensure uniqueness of interceptors
     * among several agent-based instrumentation products.
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Returns a description of the interceptor.
     *
     * @return A description of what the interceptor does.
     */
    @Override
    public String getDescription() {
        return DESC;
    }




}
