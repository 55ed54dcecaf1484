/*
 * Instruments the Couchbase core send call as an asynchronous custom exit. On entry it returns
 * early when the request argument is missing, looks up or queues the Couchbase ADD registration
 * id, and then runs the inherited tracking flow through the hooks overridden here.
 * createCurrentExitCall builds a CouchbaseExitCall from the server pool, vendor and bucket read
 * off the invoked object and the request, and links it to the request object across threads. The
 * snapshot hooks add the async-exit property, the request's class name and its reflected context
 * properties, with the statement reduced and truncated. Trace and transaction context propagation
 * do nothing, and backend resolution uses the Couchbase delegate's resolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.sql.SQLTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so one instance holds the resolver and registration info fetched at construction; ID
 * is the ordinal of this class's constant in FastInterceptorClassRegistry.Id.
 */
@Singleton
public class CouchbaseExitInterceptor extends AFastTransactionExitPointInterceptor {

    private static final String INTERCEPTOR = CouchbaseExitInterceptor.class.getSimpleName();

    /**
     * Description and name both embed the simple class name, giving
     * "exit.couchbase.CouchbaseExitInterceptor" and "com.fenvetra.CouchbaseExitInterceptor".
     */
    private static final String DESC = "exit.couchbase." + INTERCEPTOR;

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;

    private static final int ID = FastInterceptorClassRegistry.Id.CouchbaseExitInterceptor.ordinal();

    private static final IADLogger logger
            = ADLoggerFactory.getLogger("com.fenvetra.tm.couchbase." + INTERCEPTOR);

    private final CouchbaseExitPointDelegate couchbaseExitPointDelegate;

    private final AGenericExitTypeBackendResolver backendResolver;

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;

    private final ADDRegistrationInfo couchbaseADDRegInfo;

    private final CouchbaseRequestReflector couchbaseRequestReflector;

    private final JDBCConfiguration jdbcConfiguration;

    private final CouchbaseConfiguration couchbaseConfiguration;

    @Inject
    public CouchbaseExitInterceptor(AsyncExitADDRegistrar asyncExitADDRegistrar,
                                    AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                    CouchbaseRequestReflector couchbaseRequestReflector,
                                    JDBCConfiguration jdbcConfiguration,
                                    CouchbaseConfiguration couchbaseConfiguration) {
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        // The registration info is read once here and reused on every call to
        // getRegisteredIdOrQueueForRegistration.
        couchbaseADDRegInfo = asyncExitADDRegInfoRegistry.getCouchbaseADDRegInfo();
        // The delegate is looked up under "Couchbase", the value CouchbaseExitPointDelegate
        // returns from getGenericExitPointType. It must already be in the map when this
        // constructor runs, because the next statement dereferences it.
        this.couchbaseExitPointDelegate = (CouchbaseExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get("Couchbase");
        this.backendResolver = this.couchbaseExitPointDelegate.getBackendResolver();
        this.couchbaseRequestReflector = couchbaseRequestReflector;
        this.jdbcConfiguration = jdbcConfiguration;
        this.couchbaseConfiguration = couchbaseConfiguration;
    }

    @Override
    protected boolean isMetricsReporter(){
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected boolean isAsync(){
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * No transaction correlation is done at method begin or end for any transformation id.
     * Correlation for this exit comes from the activity producer and consumer rules set up by
     * CouchbaseExitRuleApplier.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId){
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId){
        return false;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId){
        // Without a request argument there is nothing to tag or describe, so null is returned
        // before the base class sees the call. The later hooks therefore read paramValues[0]
        // without checking it for null.
        if (paramValues[0] == null) {
            logger.debug("Request object is missing");
            return null;
        }
        // The id may be null while the registration is still queued. That id and the monitor go to
        // AsyncExitPointUtil before the base class begins tracking.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(couchbaseADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, this.txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Left empty, so nothing is written into the Couchbase request. Cross-thread linking relies on
     * the request object that createCurrentExitCall tracks.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {

    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext currentTransactionContext, int transformationId) {

    }

    /**
     * Returns the same resolver for every call, whatever the arguments; it is the one the delegate
     * handed over at construction.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore fastDataStore, CurrentExitCall currentExitCall) {
        return this.backendResolver;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // Only exit calls built by createCurrentExitCall carry Couchbase data. Any other kind is
        // logged and left without details.
        if (!(currentExitCall instanceof CouchbaseExitCall)) {
            logger.debug("CEC is not a CouchbaseExitCall");
            return;
        }
        // The detail string is the request's simple class name, so different kinds of request can
        // be told apart in the snapshot.
        exitCallDetail.setDetailString(paramValues[0].getClass().getSimpleName());
        final Map<String, Object> serviceContext;
        serviceContext = couchbaseRequestReflector.getRequestContext(paramValues[0]);
        List<NameValuePair> properties = new ArrayList<NameValuePair>();
        // Entries with null values are skipped and logged at debug level, so getNameValuePair
        // never receives a null object.
        for (Map.Entry<String, Object> entry : serviceContext.entrySet()) {
            if (entry.getValue() != null) {
                properties.add(getNameValuePair(paramValues[0], entry.getKey(), entry.getValue()));
            } else {
                logger.debugParams("Null value found for property {}", new Object[]{entry.getKey()});
            }
        }
        exitCallDetail.addProperties(properties);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected String getExitPointName() {
        return "Couchbase";
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext currentTransactionContext,
                                                ICurrentRequestContext currentRequestContext, IRequestDataStore fastDataStore, CurrentExitCall currentExitCall, boolean isChildTx,
                                                int txLevel, IErrorObject errorObject, ADLevel errorLogWarning) {
        // The base class builds the snapshot first. The async-exit property is then added using
        // the current transaction context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, currentTransactionContext,
                currentRequestContext, fastDataStore, currentExitCall, isChildTx, txLevel, errorObject, errorLogWarning);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, this.txMonitor, currentTransactionContext);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext iBTContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The server pool comes from the invoked Core object, the bucket from the request, and the
        // vendor from the reflector alone.
        CouchbaseExitCall currentExitCall = new CouchbaseExitCall(this, couchbaseRequestReflector.getServerPool(invokedObject),
                couchbaseRequestReflector.getVendor(), couchbaseRequestReflector.getBucket(paramValues[0]));
        // Associates the request object with this exit call in the monitor, so code that later
        // sees the same request on another thread can reach this exit.
        txMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[0], currentExitCall);
        if (logger.isTraceEnabled()) {
            logger.traceParams("Tracking param couchbase request: {}", new Object[]{paramValues[0]});
        }
        return currentExitCall;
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

    /**
     * Keys other than "statement" keep the value's toString(). For "statement" the passed value is
     * ignored and the text is read again from the request. When JDBC bind-variable capture is off,
     * the text is replaced by the tokenizer's reduced form and then cut to the Couchbase maximum.
     * Example: with a maximum of 10, a 25-character statement becomes its first 10 characters plus
     * "...", 13 characters in all, while a statement of exactly 10 characters is kept whole.
     */
    protected NameValuePair getNameValuePair(Object request, String key, Object object) {
        String value = object.toString();
        if ("statement".equals(key)) {
            value = couchbaseRequestReflector.getStatement(request);
            if (!jdbcConfiguration.areBindVariablesCaptured()) {
                value = new SQLTokenizer(value).getReducedString();
            }
            int maxStatementLength = couchbaseConfiguration.getMaxStatementLengthCouchbase();
            if (value.length() > maxStatementLength) {
                value = value.substring(0, maxStatementLength);
                value += "...";
            }
        }
        return new NameValuePair(key, value);
    }

}
