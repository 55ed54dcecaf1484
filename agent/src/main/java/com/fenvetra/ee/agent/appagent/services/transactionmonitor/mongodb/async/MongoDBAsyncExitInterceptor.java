/*
 * Records asynchronous MongoDB calls as custom async exit calls. Before the base begin-handling
 * runs, the interceptor gets the registration ID for the Mongo async registration info, or queues
 * that info for registration, and AsyncExitPointUtil may clear async exit info on the transaction
 * monitor when no ID came back. An exit call is built only when the current transaction's request
 * data store holds a MongoDB payload under MONGODBEXIT. That payload is then tracked across
 * threads against the new exit call, and MongoDBConsumerInterceptor later removes the entry by the
 * same payload. Snapshots carry the call's BSON as detail text plus an async-exit property, and
 * correlation and context propagation are switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBAsyncExitInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String INTERCEPTOR = "MongoDBAsyncExitInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBAsyncExitInterceptor");
    private static final String NAME = "com.fenvetra.mongo.MongoDBAsyncExitInterceptor";
    /**
     * Taken from the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
     * changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBAsyncExitInterceptor.ordinal();
    private static final String DESC = "exit.mongo.MongoDBAsyncExitInterceptor";

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once at construction and passed on each method begin to the registrar.
     */
    private final ADDRegistrationInfo mongoADDRegInfo;
    private final AGenericExitTypeBackendResolver backendResolver;
    private final MongoDBExitPointDelegate mongoDBExitPointDelegate;
    private final CommandEventUtil commandEventUtil;

    @Inject
    public MongoDBAsyncExitInterceptor(AsyncExitADDRegistrar asyncExitADDRegistrar,
                                       AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                       CommandEventUtil commandEventUtil) {
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.mongoADDRegInfo = asyncExitADDRegInfoRegistry.getMongoADDRegInfo();
        // Looked up under the same "Mongo DB" key that getExitPointName returns, and cast to
        // MongoDBExitPointDelegate. Construction therefore needs that entry to exist and to have
        // this type.
        this.mongoDBExitPointDelegate = (MongoDBExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Mongo DB");
        // Resolved once here and returned unchanged by getBackendResolver for every call, whatever
        // its arguments.
        this.backendResolver = mongoDBExitPointDelegate.getBackendResolver();
        this.commandEventUtil = commandEventUtil;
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
    public Object onMethodBeginTracked(Object invokedObject, final String className, final String methodName, Object[] paramValues, int transformationId) {
        // The result is a boxed Long and may be null, and the next line keys its cleanup on that
        // null.
        final Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(mongoADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        // The base class runs after the registration step whether or not an ID was obtained.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        //Extract Payload
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // Without a current transaction there is no request data store to read the payload from,
        // and returning null means no exit call is created.
        if(ctc == null) {
            logger.debug("Unable to extract payload as ctc is null, so not creating an Exit Call!");
            return null;
        }
        IRequestDataStore requestDataStore = ctc.getRequestDataStore();
        // Reads the same MONGODBEXIT metadata entry that
        // MongoDBAsyncExitStartInterceptor.getPayload reads.
        MongoDBPayloadDataStore payloadDataStore = (MongoDBPayloadDataStore) requestDataStore.getRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT);
        // Both a missing store and a store with a null payload stop here, because the payload is
        // needed as the correlation key below.
        if(payloadDataStore == null || payloadDataStore.getPayload() == null ) {
            logger.debug("No payload stored in RequestDataStore, so not creating an Exit Call!");
            return null;
        }
        // commandEventUtil builds the exit call from the intercepted parameters and may return
        // null.
        MongoDBExitCall currentExitCall = commandEventUtil.createCurrentExitCall(logger, this, paramValues);
        // The payload object is linked to the exit call only when one was built.
        // MongoDBConsumerInterceptor later passes the same payload to
        // removeInstanceForCorrelationInfo.
        if(currentExitCall != null)
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(payloadDataStore.getPayload(), currentExitCall);
        return currentExitCall;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Host resolution happens at method begin for every exit call of this interceptor.
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // Guards the cast below. Any other CurrentExitCall type leaves the snapshot's detail
        // string unset.
        if(!(currentExitCall instanceof MongoDBExitCall)) {
            logger.debug("CEC is not a MongoDBExitCall");
            return;
        }
        MongoDBExitCall mongoDBExitCall = (MongoDBExitCall) currentExitCall;
        exitCallDetail.setDetailString(mongoDBExitCall.getBson());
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
        return "Mongo DB";
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * Correlation is disabled at both begin and end for every transformation ID. The cross-thread
     * link set up in createCurrentExitCall serves instead.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    /**
     * Left empty, so no transaction context is written into the intercepted call.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {

    }

    /**
     * Left empty, so no trace context is written into the intercepted call.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {

    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return backendResolver;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(final Object invokedObject, final String className,
                                                final String methodName, final Object[] paramValues, final Throwable thrownException,
                                                final Object returnValue, final ICurrentTransactionContext context,
                                                final ICurrentRequestContext requestContext, final IRequestDataStore exitCallTracker,
                                                final CurrentExitCall currentExitCall, final boolean isDBCall,
                                                final int timeTaken, final IErrorObject errorObject, final ADLevel logLevel) {

        // The base snapshot is built first, and the async-exit property is then added to it using
        // the transaction monitor and the current context.
        final SnapshotExitCall snapshotExitCall =
                super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                        context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject,
                        logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall,
                txMonitor, context);
    }
}
