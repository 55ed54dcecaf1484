/*
 * Provides the agent's transaction-monitoring API: beginning, continuing and ending transactions,
 * attaching the current thread, setting activity names and properties, custom external calls, and
 * tracking forked jobs. Most transaction methods check their argument, return null or false when
 * isNotInitialized() holds, forward to the NewTransactionDelegateInternal built in the
 * constructor, and catch any Exception, log it and return that same neutral value. Custom external
 * calls go to CustomExternalCallDelegate, and forked-job tracking goes to a
 * NewTransactionMonitorHelperLanguageSpecific. Entries that helper reports as removed reach the
 * nested listener, which closes the async segment and decides whether to report its metrics by
 * comparing caller chains.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionDelegateInternal;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionMonitorHelperLanguageSpecific;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import dagger.Lazy;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per injector, so delegateInternal, the id manager and the forked-job helper are
 * shared by every thread that calls into this delegate.
 */
@Singleton
public class NewTransactionDelegate extends ATransactionDelegate implements ITransactionDelegate {

    /**
     * Static, so the nested stale-entry listener logs through the same logger as the outer class.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NewTransactionDelegate");

    /**
     * Assigned only in the constructor. It receives nearly every begin, continue, end and thread
     * call made after the guard checks here.
     */
    private NewTransactionDelegateInternal delegateInternal;
    private final CustomExternalCallDelegate customExternalCallDelegate;
    private ITransactionIdManager transactionIdManager;

    /**
     * Matched with contains(), not equals(), so any component ID that includes this text counts as
     * unresolved in the caller-chain check.
     */
    private static final String UNRESOLVED = "UNRESOLVED";
    /**
     * The current caller chain needs at least two links, because the check pairs link i's target
     * with link i+1's source.
     */
    private static final int UNRESOLVED_UPSTREAM_CALLER_CHAIN_MIN_LEN = 2;

    private final NewTransactionMonitorHelperLanguageSpecific tmhls;
    /**
     * Handed to the forked-job helper at construction. Values the helper reports as removed arrive
     * at this listener's removedValue.
     */
    private final AdaptableConcurrentHashMap.StaleEntryListener staleEntryListener;

    @Inject
    public NewTransactionDelegate(IConfigManager configManager, IAgentSchedulerManager schedulerManager, NewTransactionIdManager idManager, CustomExternalCallDelegate customExternalCallDelegate,
                                  AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                  AsyncPayloadContextMap asyncPayloadContextMap, ThreadLocalManager threadLocalManager,
                                  AsyncTransactionUtil asyncTransactionUtil, DisablingHeaderReader disablingHeaderReader, ServiceEndpointDetector serviceEndpointDetector, Lazy<TransactionMonitoringService> tms) {
        // The configuration is read once, under the service name "TransactionMonitoringService",
        // and its properties seed the internal delegate.
        IServiceConfig serviceConfig = configManager.getServiceConfig("TransactionMonitoringService").getConfiguration();
        this.transactionIdManager = idManager;
        this.delegateInternal = new NewTransactionDelegateInternal(configManager, schedulerManager, serviceConfig.getConfigProperties(), idManager, asyncCorrelationADDRepository, asyncPayloadContextMap,
        		threadLocalManager, asyncTransactionUtil, disablingHeaderReader, serviceEndpointDetector);
        // The listener must exist before the helper because the helper takes it. The Lazy wrapper
        // means the monitoring service is resolved only when the first removed value is handled.
        this.staleEntryListener = new NewTransactionDelegateStaleEntryListener(tms);
        this.tmhls = new NewTransactionMonitorHelperLanguageSpecific(staleEntryListener);
        this.customExternalCallDelegate = customExternalCallDelegate;
    }
    
    public ITransactionIdManager getTransactionIdManager() {
        return this.transactionIdManager;
    }    

    /**
     * Nothing is done on a config change. The properties given to delegateInternal in the
     * constructor are not refreshed from here.
     */
    @Override
    public void serviceConfigChanged(IServiceConfigData serviceConfigData) {
    }

    /**
     * Only the custom external call delegate is started. The BCI engine argument is not passed on.
     */
    public void start(IBCIEngineService bciEngine) {
        customExternalCallDelegate.start();
    }

    /**
     * Disposal runs the same steps as a hot disable.
     */
    public void disposeTransaction() {
        onTransactionMonitorHotDisable();
    }
    
    public int getApiTransactionTimeout() {
    	return delegateInternal.getApiTransactionTimeout();
    }
    
    public int getThreadActivityTimeout() {
        return delegateInternal.getThreadActivityTimeout();
    }
    
    /**
     * Forwards to the helper and returns the helper's result unchanged. The IfAbsent variant below
     * calls the helper's ...IfAbsent method instead.
     */
    public TransactionIdentificationContext trackJob(Object trackedObject, TransactionIdentificationContext transactionIdentificationContext) {
    	return tmhls.trackForkedJobInstance(trackedObject, transactionIdentificationContext);
    }
    
    public TransactionIdentificationContext trackJobIfAbsent(Object trackedObject, TransactionIdentificationContext transactionIdentificationContext) {
    	return tmhls.trackForkedJobInstanceIfAbsent(trackedObject, transactionIdentificationContext);
    }
    
    public boolean containsJob(Object trackedObject) {
    	return tmhls.containsForkedJobInstance(trackedObject);
    }
    
    /**
     * Forwards to the helper's lookup method. Whether the entry is removed is decided by the
     * helper, not here.
     */
    public TransactionIdentificationContext removeAndGetTrackedJob(Object trackedObject) {
    	return tmhls.lookupForkedJobInstance(trackedObject);
    } 
    
    public long getTMHLSLookup() {
    	return tmhls.getLookups();
    }

    /**
     * The string-identifier form of job tracking is not supported by this delegate. Callers must
     * use the TransactionIdentificationContext methods above.
     */
    public void trackForkedJobInstance(Object trackedObject, String transactionIdentifier) {
    	throw new UnsupportedOperationException();
    }
    
    public String removeAndGetTrackedJobInstance(Object trackedObject) {
    	throw new UnsupportedOperationException();
    }

    /**
     * Disables the internal delegate first, then the id manager.
     */
    public void onTransactionMonitorHotDisable() {
        delegateInternal.onTransactionMonitorHotDisable();
        transactionIdManager.onTransactionMonitorHotDisable();
    }

    /**
     * Does nothing, so state cleared by a hot disable is not restored here.
     */
    public void onTransactionMonitorHotEnable() {
    }

    public void onResetTransactionId(final String oldTransactionId, final String newTransactionId) {
        delegateInternal.onResetTransactionId(oldTransactionId, newTransactionId);
    }

    /**
     * A null context, or one without an identification context, is ignored and nothing reaches the
     * internal delegate.
     */
    public void removeFromTransactionWatchList(final ICurrentTransactionContext currentTransactionContext) {
        if ( null != currentTransactionContext && null != currentTransactionContext.getTransactionIdentificationContext() ) {
            delegateInternal.removeFromTransactionWatchList(currentTransactionContext);
        }
    }

    /**
     * Unlike the transaction methods, there is no initialization check or catch here or in the
     * other external-call methods. Whatever the custom delegate throws reaches the caller.
     */
    public String beginExternalCall(Map<String, String> invokedServiceIdentifyingProperties, String invokedServiceDisplayName, boolean synchronous) {
        return customExternalCallDelegate.beginExternalCall(invokedServiceIdentifyingProperties, invokedServiceDisplayName, synchronous);
    }

    @Override
    public String beginExternalCall(String invokedServiceIdentifyingName, String invokedServiceDisplayName, boolean synchronous) {
        return customExternalCallDelegate.beginExternalCall(invokedServiceIdentifyingName, invokedServiceDisplayName, synchronous);
    }

    public void endExternalCall(boolean errorOccurred, String errorDetails) {
        customExternalCallDelegate.endExternalCall(errorOccurred, errorDetails);
    }

    /**
     * An empty header returns null at once. The false flag passed to the internal delegate is the
     * thread-attaching variant; beginContinuingTransaction passes true.
     */
    public String beginContinuingTransactionAndAddCurrentThread(String appDynamicsTransactionHeader, String uniqueIdentifierForTransaction) {
        if (StringOperations.isEmpty(appDynamicsTransactionHeader)) {
            if (logger.isDebugEnabled()) {
                logger.debug("beginContinuingTransactionAndAddCurrentThread :: appDynamicsTransactionHeader is empty");
            }
            return null;
        }
        try {
            if (isNotInitialized()) {
                return null;
            }

            return delegateInternal.beginContinuingTransaction(appDynamicsTransactionHeader, uniqueIdentifierForTransaction, false);
        }
        catch (Exception t) {
            logger.error("Error in beginContinuingTransactionAndAddCurrentThread with appDynamicsTransactionHeader [" + appDynamicsTransactionHeader
                    + "], uniqueIdentifierForTransaction [" + uniqueIdentifierForTransaction + "]", t);
        }

        return null;
    }

    /**
     * The correlator decides from the header whether this is a continuation. The continuing path
     * builds a TransactionIdentifier from the header; otherwise an originating transaction begins
     * with the entry point type. The results of both calls are discarded, so a true return only
     * says which path was taken, not that the thread joined. Nothing here is guarded or caught: a
     * null transactionName on the originating path throws IllegalArgumentException, and a failure
     * in the correlator propagates.
     */
    public boolean beginOrContinueTransactionAndAddCurrentThread(String transactionName, String uniqueIdentifierForTransaction, String txHeader, String entryPointType) {
    	TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
    	boolean isContinuing = TransactionCorrelator.processContinuingTransaction(txHeader, txMonitor, true);
    	if ( isContinuing )
    		continueTransactionAndAddCurrentThread(txHeader, uniqueIdentifierForTransaction);
    	else
    		beginOriginatingTransactionAndAddCurrentThread(transactionName, uniqueIdentifierForTransaction, entryPointType);
    	
    	return isContinuing;
    }

    /**
     * Same flow as the header overload, but the caller supplies a ready identification context, so
     * no header is parsed.
     */
    public TransactionIdentificationContext beginContinuingTransactionAndAddCurrentThread(TransactionIdentificationContext transactionIdentificationContext) {
    	if ( transactionIdentificationContext == null ) {
            if (logger.isDebugEnabled()) {
                logger.debug("beginContinuingTransactionAndAddCurrentThread :: transactionIdentificationCtx is empty");
            }
            return null;
        }
        try {
            if (isNotInitialized()) {
                return null;
            }

            return delegateInternal.beginContinuingTransaction(transactionIdentificationContext, false);
        }
        catch (Exception t) {
            logger.error("Error in beginContinuingTransactionAndAddCurrentThread with transactionIdCtx " + transactionIdentificationContext
                    , t);
        }

        return null;
    }

    /**
     * Passes a null error, so no error is reported before the transaction ends.
     */
    public boolean endContinuingTransactionAndRemoveCurrentThread() {
        return endContinuingTransactionAndRemoveCurrentThread(null);
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable unhandledError) {
        try {
            if (isNotInitialized()) {
                return false;
            }
            // Reads the transaction bound to the current thread. If the thread has none, false is
            // returned and nothing is ended.
            ICurrentTransactionContext ctx = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
            if (ctx == null) {
                if (logger.isDebugEnabled())
                    logger.debug("In endContinuingTransactionAndRemoveCurrentThread(),  no transaction contxt associated with current thread");
                return false;
            }

            TransactionIdentificationContext txIdCtx = ctx.getTransactionIdentificationContext();
            if (txIdCtx == null) {
                if (logger.isDebugEnabled())
                    logger.debug("In endContinuingTransactionAndRemoveCurrentThread(),  no transaction id associated with current thread");
                return false;
            }

            // The error is reported before the transaction ends, while the thread's context is
            // still in place.
            if ( null != unhandledError ) {
                IErrorObject errorObject = ErrorObjectFactory.getErrorObject(unhandledError, null);
                TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(errorObject);
            }

            // The false flag matches the thread-attaching begin calls. endContinuingTransaction
            // passes true for the header-based form.
            return delegateInternal.endContinuingTransaction(txIdCtx, false);

        }
        catch (Exception t) {
            logger.error("Error in endContinuingTransactionAndRemoveCurrentThread", t);
        }

        return false;
    }

    /**
     * The id comes from the id manager reached through the static TransactionMonitoringService,
     * not from the injected transactionIdManager field. It is null when not initialized or when
     * the lookup throws.
     */
    public String getUniqueIdentifierForTransaction() {
        String uniqueTransactionId = null;
        try {
            if (isNotInitialized()) {
                return null;
            }
            uniqueTransactionId = TransactionMonitoringService.getTransactionIdManager().getCurrentTransactionId();
        }
        catch (Exception t) {
            logger.error("In getUniqueIdentifierForTransaction error in retrieving transaction id", t);
        }

        return uniqueTransactionId;
    }

    /**
     * An empty or null id throws before the try block, so this exception reaches the caller
     * instead of being logged.
     */
    public boolean setUniqueIdentifierForTransaction(String newUniqueIdentifierForTransaction) throws IllegalArgumentException {
        if (StringOperations.isEmpty(newUniqueIdentifierForTransaction)) {
            throw new IllegalArgumentException("Error in input, newUniqueIdentifierForTransaction [" + newUniqueIdentifierForTransaction
                    + "] can't be null");
        }
        try {
            if (isNotInitialized()) {
                return false;
            }
            return TransactionMonitoringService.getTransactionIdManager().setCurrentTransactionId(newUniqueIdentifierForTransaction);
        }
        catch (Exception t) {
            logger.error("In setUniqueIdentifierForTransaction error in setting new transaction id", t);
        }

        return false;
    }

    /**
     * An empty id is logged at info level and returns false without reaching the internal
     * delegate.
     */
    public boolean addCurrentThreadToTransaction(String uniqueIdentifierForTransaction, String activityName, Map<String, String> activityProperties) {
        if (StringOperations.isEmpty(uniqueIdentifierForTransaction)) {
            logger.info("In addCurrentThreadToTransaction uniqueIdentifierForTransaction is null");
            return false;
        }

        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.addCurrentThreadToTransaction(uniqueIdentifierForTransaction, activityName, activityProperties);

        }
        catch (Exception t) {
            logger.error("Error in addCurrentThreadToTransaction with transactionName uniqueIdentifierForTransaction ["
                         + uniqueIdentifierForTransaction + "]", t);
        }

        return false;
    }

    /**
     * Same guard and catch pattern as the string overload, keyed by an identification context
     * instead of an id.
     */
    public boolean addCurrentThreadToTransaction(TransactionIdentificationContext transactionIdentificationContext, String activityName,
            Map<String, String> props) {
        if (null == transactionIdentificationContext) {
            logger.info("In addCurrentThreadToTransaction transactionIdentificationCtx is null");
            return false;
        }

        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.addCurrentThreadToTransaction(transactionIdentificationContext, activityName, props);

        }
        catch (Exception t) {
            logger.error(
                "Error in addCurrentThreadToTransaction with transactionName "
                + activityName
                + "transactionIdentificationContext [" + transactionIdentificationContext + "]", t);
        }

        return false;
    }

    /**
     * Passes a null context string, so only the throwable reaches the internal delegate.
     */
    public boolean removeCurrentThreadFromTransaction(Throwable thrownException) {
        return removeCurrentThreadFromTransaction(null, thrownException);
    }


    public boolean removeCurrentThreadFromTransaction(String context, Throwable throwable) {
        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.removeCurrentThreadFromTransaction(context, throwable);

        }
        catch (Exception t) {
            logger.error("Error in removeCurrentThreadFromTransaction ", t);
        }

        return false;
    }

    public boolean setActivityNameForCurrentThread(String activityName) {
        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.setActivityNameForCurrentThread(activityName);

        }
        catch (Exception t) {
            logger.error("Error in setActivityNameForCurrentThread with activityName [" + activityName + "]", t);
        }

        return false;
    }

    public boolean addPropertyForCurrentThread(String name, String value) {
        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.addPropertyForCurrentThread(name, value);

        }
        catch (Exception t) {
            logger.error("Error in addPropertyForCurrentThread ", t);
        }
        return false;
    }

    public boolean addPropertiesForCurrentThread(Map<String, String> properties) {
        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.addPropertiesForCurrentThread(properties);

        }
        catch (Exception t) {
            logger.error("Error in addPropertiesForCurrentThread ", t);
        }
        return false;
    }

    /**
     * Always returns null. No header is read from the message here.
     */
    public String extractTransactionHeaderFromJMSMessage(Object jmsMessage) throws IllegalArgumentException {
        return null;
    }

    /**
     * The second argument of the TransactionIdentifier is true, and the internal
     * continueTransaction call gets false. This is the path
     * beginOrContinueTransactionAndAddCurrentThread takes for a continuing header.
     */
    public String continueTransactionAndAddCurrentThread(String appDynamicsTransactionHeader, String uniqueIdentifierForTransaction) {
        if (StringOperations.isEmpty(appDynamicsTransactionHeader)) {
            if (logger.isDebugEnabled()) {
                logger.debug("beginContinuingTransactionAndAddCurrentThread :: appDynamicsTransactionHeader is empty");
            }
            return null;
        }
        try {
            if (isNotInitialized()) {
                return null;
            }
            TransactionIdentifier transactionIdentifier = new TransactionIdentifier(appDynamicsTransactionHeader, true);
            return delegateInternal.continueTransaction(appDynamicsTransactionHeader, false, transactionIdentifier);
        }
        catch (Exception t) {
            logger.error("Error in beginContinuingTransactionAndAddCurrentThread with appDynamicsTransactionHeader [" + appDynamicsTransactionHeader
                    + "], uniqueIdentifierForTransaction [" + uniqueIdentifierForTransaction + "]", t);
        }

        return null;

    }

    /**
     * The caller's uniqueIdentifierForTransaction is replaced by the GUID taken from the header. A
     * header that yields no GUID is rejected with null before the internal delegate is called.
     */
    public String beginContinuingTransaction(String appDynamicsTransactionHeader, String uniqueIdentifierForTransaction) {
        if (StringOperations.isEmpty(appDynamicsTransactionHeader)) {
            logger.info("beginContinuingTransaction :: appDynamicsTransactionHeader is empty");
            return null;
        }
        try {
            if (isNotInitialized()) {
                return null;
            }
             // lets check if this valid appDynamicsTransactionHeader
            uniqueIdentifierForTransaction = StringOperations.getGUIDFromCorrelationHeader(appDynamicsTransactionHeader);
            if (uniqueIdentifierForTransaction == null){
                logger.info("beginContinuingTransaction :: invalid appDynamicsTransactionHeader, request header is empty " + appDynamicsTransactionHeader);
                return null;
            }
            // The true flag selects the plain variant, in contrast to the false flag used by
            // beginContinuingTransactionAndAddCurrentThread.
            return delegateInternal.beginContinuingTransaction(appDynamicsTransactionHeader, uniqueIdentifierForTransaction, true);
        }
        catch (Exception t) {
            logger.error("Error in beginContinuingTransaction with appDynamicsTransactionHeader [" + appDynamicsTransactionHeader
                    + "], uniqueIdentifierForTransaction [" + uniqueIdentifierForTransaction + "]", t);
        }

        return null;
    }

    /**
     * This form ends by header string with the true flag.
     * endContinuingTransactionAndRemoveCurrentThread instead uses the thread's context and false.
     */
    public boolean endContinuingTransaction(String appDynamicsTransactionHeader) {
        if (StringOperations.isEmpty(appDynamicsTransactionHeader)) {
            logger.info("In endContinuingTransaction uniqueIdentifierForTransaction is null");
            return false;
        }
        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.endContinuingTransaction(appDynamicsTransactionHeader, true);

        }
        catch (Exception t) {
            logger.error("Error in endContinuingTransaction with uniqueIdentifierForTransaction [" + appDynamicsTransactionHeader + "]", t);
        }

        return false;
    }

    /**
     * Only null is rejected, so an empty transaction name gets through. An empty id is replaced
     * with a random UUID: for example, ("checkout", null) begins "checkout" under a fresh UUID
     * with the true flag.
     */
    public String beginOriginatingTransaction(String transactionName, String uniqueIdentifierForTransaction) throws IllegalArgumentException {
        if (transactionName == null) {
            throw new IllegalArgumentException("transactionName can't be null");
        }

        try {
            if (isNotInitialized()) {
                return null;
            }
            if (StringOperations.isEmpty(uniqueIdentifierForTransaction)) {
                uniqueIdentifierForTransaction = UUIDUtils.getRandomUUID();
            }
            return delegateInternal.beginOriginatingTransaction(transactionName, uniqueIdentifierForTransaction, true);

        }
        catch (Exception t) {
            logger.error("Error in beginOriginatingTransaction with transactionName [" + transactionName + "], uniqueIdentifierForTransaction ["
                    + uniqueIdentifierForTransaction + "]", t);
        }

        return null;

    }

    /**
     * An empty id is logged at info level and returns false. Otherwise the id is ended with the
     * true flag used by the plain begin variant.
     */
    public boolean endOriginatingTransaction(String uniqueIdentifierForTransaction) {
        if (StringOperations.isEmpty(uniqueIdentifierForTransaction)) {
            logger.info("In endOriginatingTransaction uniqueIdentifierForTransaction is null");
            return false;
        }
        try {
            if (isNotInitialized()) {
                return false;
            }
            return delegateInternal.endOriginatingTransaction(uniqueIdentifierForTransaction, true);

        }
        catch (Exception t) {
            logger.error("Error in endOriginatingTransaction with uniqueIdentifierForTransaction [" + uniqueIdentifierForTransaction + "]", t);
        }

        return false;
    }


    /**
     * Same as beginOriginatingTransaction except for the false flag, which the internal delegate
     * gets for every thread-attaching variant.
     */
    public String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String uniqueIdentifierForTransaction) {
        if (transactionName == null) {
            throw new IllegalArgumentException("transactionName can't be null");
        }

        try {
            if (isNotInitialized()) {
                return null;
            }
            if (StringOperations.isEmpty(uniqueIdentifierForTransaction)) {
                uniqueIdentifierForTransaction = UUIDUtils.getRandomUUID();
            }

            return delegateInternal.beginOriginatingTransaction(transactionName, uniqueIdentifierForTransaction, false);

        }
        catch (Exception t) {
            logger.error("Error in beginOriginatingTransactionAndAddCurrentThread with transactionName [" + transactionName + "], uniqueIdentifierForTransaction ["
                    + uniqueIdentifierForTransaction + "]", t);
        }

        return null;

    }
    
    /**
     * Forwards without an initialization check or catch, so failures reach the caller.
     */
    public void markCurrentTransactionAsError(String errorDetails){
        delegateInternal.markTransactionAsError(errorDetails);
    }
    
    /**
     * Same as the two-argument form, with the entry point type forwarded to the internal delegate.
     */
    public String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String uniqueIdentifierForTransaction, String entryPointType) {
        if (transactionName == null) {
            throw new IllegalArgumentException("transactionName can't be null");
        }

        try {
            if (isNotInitialized()) {
                return null;
            }
            if (StringOperations.isEmpty(uniqueIdentifierForTransaction)) {
                uniqueIdentifierForTransaction = UUIDUtils.getRandomUUID();
            }
            return delegateInternal.beginOriginatingTransaction(transactionName, uniqueIdentifierForTransaction, false, entryPointType);

        }
        catch (Exception t) {
            logger.error("Error in beginOriginatingTransactionAndAddCurrentThread with transactionName [" + transactionName + "], uniqueIdentifierForTransaction ["
                    + uniqueIdentifierForTransaction + "]", t);
        }

        return null;

    }

    /**
     * The id comes from getUniqueIdentifierForTransaction, which catches its own errors and
     * returns null. A thread without a transaction therefore returns false after an info log.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread() {
        try {
            if (isNotInitialized()) {
                return false;
            }
            String txId = getUniqueIdentifierForTransaction();
            if (txId == null) {
                logger.info("In endOriginatingTransactionAndRemoveCurrentThread(), no transaction id associated with current thread");
                return false;
            }
            return delegateInternal.endOriginatingTransaction(txId, false);

        }
        catch (Exception t) {
            logger.error("Error in endOriginatingTransactionAndRemoveCurrentThread", t);
        }
        return false;

    }

    /**
     * Same flow as the no-argument form, but the context string and throwable are forwarded so the
     * internal delegate receives them with the end call.
     */
    public boolean endOriginatingTransactionAndRemoveCurrentThread(String context, Throwable throwable) {
        try {
            if (isNotInitialized()) {
                return false;
            }
            String txId = getUniqueIdentifierForTransaction();
            if (txId == null) {
                logger.info("In endOriginatingTransactionAndRemoveCurrentThread(), no transaction id associated with current thread");
                return false;
            }

            return delegateInternal.endOriginatingTransaction(txId, false, context, throwable);

        }
        catch (Exception t) {
            logger.error("Error in endOriginatingTransactionAndRemoveCurrentThread", t);
        }
        return false;
    }

    /**
     * Static nested class: it holds only the Lazy service, not the outer delegate.
     */
    static class NewTransactionDelegateStaleEntryListener implements AdaptableConcurrentHashMap.StaleEntryListener {
    	
    	private final Lazy<TransactionMonitoringService> tms;

		public NewTransactionDelegateStaleEntryListener(Lazy<TransactionMonitoringService> tms) {
			this.tms = tms;
		}

		@Override
		public void removedValue(Object valueRemoved) {
            // Only identification contexts are handled. Other removed values are ignored.
            if ( valueRemoved instanceof TransactionIdentificationContext ) {
            	// an async task was submitted but never ran
            	TransactionIdentificationContext context = (TransactionIdentificationContext) valueRemoved;
            	if ( logger.isDebugEnabled() )
            		logger.debug("Cleaning up async task which never ran: " + valueRemoved);
                // The first call here is where the Lazy resolves the monitoring service.
                TransactionMonitor txMonitor = tms.get().getTransactionMonitorInstance();
                AsyncMetricReporter reporter = txMonitor.getAsyncMetricReporter();
                // endAsyncSegment returns whether the segment's metrics should be reported. The
                // caller-chain check below can only turn that true into false, never the reverse.
                boolean reportMetrics = reporter.endAsyncSegment(context);
                // This extracts or creates the business-transaction context of the thread running
                // this callback, which supplies the current caller chain to compare against.
                ICurrentTransactionContext ctc = txMonitor.getThreadLocalManager().heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
                reportMetrics = reportMetrics && !hasInvalidCallerChainForServiceProxy(context, ctc);
                // The reporter is called even when reportMetrics is false, with the flag telling
                // it whether to report.
                reporter.reportAsyncSegmentMetrics(context, reportMetrics);
            }
		}

		/*
		 * Returns true when the current caller chain passes through an UNRESOLVED component (e.g. a service proxy)
		 * and the stale transaction's own downstream also stayed UNRESOLVED, in which case the metrics of the
		 * stale async segment are not reported.
		 */
		private boolean hasInvalidCallerChainForServiceProxy(final TransactionIdentificationContext staleTic, final ICurrentTransactionContext ctc) {
			/* Missing context or caller chain too short */
			if( staleTic == null || ctc == null || ctc.getCallerComponentList() == null || ctc.getCallerComponentList().size() < UNRESOLVED_UPSTREAM_CALLER_CHAIN_MIN_LEN ) {
				return false;
			}

			// A stale context with a null or empty caller chain never suppresses reporting.
			final List<ComponentLink> staleCallerChain = staleTic.getCallerChain();
			if(staleCallerChain == null || staleCallerChain.size() == 0) {
				return false;
			}

			final List<ComponentLink> callerChain = ctc.getCallerComponentList();

			// A single-entry stale caller chain is not covered by the loop below
			if(staleCallerChain.size() < UNRESOLVED_UPSTREAM_CALLER_CHAIN_MIN_LEN) {
				// With one stale link there is no next stale link, so the current chain's first
				// pair is checked with the stale target alone. Example: current A→UNRESOLVED:p,
				// UNRESOLVED:p→B and stale A→UNRESOLVED:q gives true. If this test fails, the loop
				// below runs zero times and the method returns false.
				final String toComponentID = callerChain.get(0).getToComponentID();
				final String fromComponentID = callerChain.get(1).getFromComponentID();
				final String staleToComponentID = staleCallerChain.get(0).getToComponentID();
				if ( (staleToComponentID != null && staleToComponentID.contains(UNRESOLVED))
						&& (toComponentID != null && toComponentID.contains(UNRESOLVED) && toComponentID.equals(fromComponentID) )) {
					return true;
				}
			}

			// Both chains are indexed up to the shorter length minus one, so i+1 is valid in each.
			for( int i = 0; i < staleCallerChain.size()-1 && i < callerChain.size()-1; i++ ) {
				final String toComponentID = callerChain.get(i).getToComponentID();
				final String fromComponentID = callerChain.get(i+1).getFromComponentID();
				// Some caller went to an UNRESOLVED component; check whether the stale chain at the same position also went to an UNRESOLVED component that did not continue the chain
				if (toComponentID != null && toComponentID.contains(UNRESOLVED) && toComponentID.equals(fromComponentID)) {
					final String staleToComponentID = staleCallerChain.get(i).getToComponentID();
					final String staleFromComponentID = staleCallerChain.get(i+1).getFromComponentID();

					// Here the stale chain must not continue from its unresolved target. Example:
					// current A→UNRESOLVED:p, UNRESOLVED:p→B and stale A→UNRESOLVED:q, C→D gives
					// true at i=0. If the stale second link were UNRESOLVED:q→D, it would not
					// match.
					if (staleToComponentID != null && staleToComponentID.contains(UNRESOLVED) && !staleToComponentID.equals(staleFromComponentID) ) {
						return true;
					}
				}
			}
			// No position matched, so reporting is left as endAsyncSegment decided.
			return false;
		}
    }
}
