/*
 * Intercepts request execution in the Datastax v4 Cassandra driver and reports it as an
 * asynchronous Cassandra CQL exit call through the fast exit-point base class. At method begin it
 * fetches the async-exit ADD id and drops the async exit info when that id is null, then hands off
 * to the base class. The overridden hooks supply the rest: createCurrentExitCall pulls the session
 * and request out of the invoked object by reflection, and populateSnapshot tags the snapshot as
 * async. The backend resolver is read once, at construction, from the generic delegate stored
 * under the same name that getExitPointName returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLDatastax4CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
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
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Datastax V4 Java driver exit call
 */
@Singleton
public class Datastax4ExitPointInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * This is the interceptor's position in the registry enum, returned by getInterceptorId.
     * Reordering that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Datastax4ExitPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Datastax4ExitPointInterceptor";
    private static final String DESC = "exit.cassandra.datastax4Exit";

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.Datastax4ExitPointInterceptor");

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Read once from the registry, then handed to the registrar on every method begin.
     */
    private final ADDRegistrationInfo datastaxADDRegInfo;
    /**
     * Shared resolver taken from the Cassandra CQL generic delegate. getBackendResolver returns
     * this same instance for every call.
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    @Inject
    public Datastax4ExitPointInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                AsyncExitADDRegistrar asyncExitADDRegistrar) {
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.datastaxADDRegInfo = asyncExitADDRegInfoRegistry.getDatastaxAddRegInfo();
        // A delegate must be registered under "Cassandra CQL" before this constructor runs. A
        // missing entry yields null, and the next line then throws NullPointerException. A
        // delegate of any other type throws ClassCastException.
        IExitPointDelegate iExitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Cassandra CQL");
        backendResolver = ((AGenericExitPointDelegate) iExitPointDelegate).getBackendResolver();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The id may come back null. The next step uses that null to decide whether the async exit
        // info is kept for this call.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(datastaxADDRegInfo);

        // Remove AsyncExitInfo since it supports correlation only when ADD is registered.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        // The removal happens before the base class starts tracking, so the base processing runs
        // with the async info already dropped whenever there is no id.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
                                                    String clazz, String methodName, Object[] methodArgs, int interceptorId) {
        // The request handler is looked up from the invoked object and its arguments. Both the
        // request and the session are then read from that handler.
        Object requestHandler = DatastaxReflectorUtils.getRequestHandler(invokedObject, methodArgs);

        try {
            Object request = DatastaxReflectorUtils.getRequestObject(invokedObject, requestHandler);
            Object sessionObject = DatastaxReflectorUtils.getSessionObject(requestHandler);
            return new CQLDatastax4CurrentExitCall(this, sessionObject, request);
        } catch (ReflectionException ex) {
            // A reflection failure returns null instead of an exit call. The error is logged only
            // when the exception reports it is not cached, so a cached failure returns null
            // without logging.
            if (!ex.isCached()) {
                logger.error("A reflection error occurred while trying to create CQLCurrentExitCall.", ex);
            }
            return null;
        }
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String clazz, String methodName, Object[] methodArgs, Throwable thrownException, Object methodReturnValue, ICurrentTransactionContext context, ICurrentRequestContext maybeNullRequestContext, IRequestDataStore maybeNullContinuationInfoHolder, CurrentExitCall currentExitCall, boolean reportAsError, int timeTaken, IErrorObject errorObjectRepresentingThrownException, ADLevel reportedLevel) {
        // The base class builds the snapshot first. The async exit property is then added using
        // the transaction monitor and context, and that result is what gets returned.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, clazz, methodName, methodArgs, thrownException, methodReturnValue, context, maybeNullRequestContext, maybeNullContinuationInfoHolder, currentExitCall, reportAsError, timeTaken, errorObjectRepresentingThrownException, reportedLevel);

        // Add async exit property
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String clazz, String methodName, Object[] methodArgs, Throwable thrownException, Object methodReturnValue, SnapshotExitCall exitCallDetail) {

        // Only calls built by createCurrentExitCall have this type. Any other exit call leaves the
        // snapshot untouched.
        if (!(currentExitCall instanceof CQLDatastax4CurrentExitCall)) {
            return;
        }
        // A fixed detail string is set here. Unlike the older driver's interceptor, no query text,
        // host, port or cluster properties are added.
        exitCallDetail.setDetailString("Unknown statement detail");
    }

    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall){
        return true;
    }

    /**
     * Transaction correlation is off at both begin and end. This fits the empty propagate methods
     * below, since nothing is written into the outgoing request.
     */
    protected boolean isTransactionCorrelationOnMethodBegin(int interceptorId){
        return false;
    }

    protected boolean isTransactionCorrelationOnMethodEnd(int interceptorId){
        return false;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected String getExitPointName() {
        // This is the same string as the delegate key used in the constructor, so the reported
        // exit point and its backend resolver share one name.
        return "Cassandra CQL";
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String clazz, String methodName, Object[] methodArgs, Throwable thrownException, Object methodReturnValue, ICurrentTransactionContext context, int interceptorId) {
        // NO-OP
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] methodArgs, Throwable thrownException, Object methodReturnValue, TraceContext traceContext) {
        // NO-OP
    }

    @Override
    protected final IFastBackendResolver getBackendResolver(Object invokedObject, String clazz, String methodName, Object[] methodArgs, Throwable thrownException, Object methodReturnValue, IRequestDataStore context, CurrentExitCall currentExitCall) {
        return backendResolver;
    }
}
