/*
 * Wraps a request data store behind the IRequestDataStore interface and picks, once at
 * construction, which store the forwarded calls reach. With a thread-local manager, the
 * constructor looks up the current request context of the thread's business-transaction context.
 * If it finds one, it saves that context's CRC queries and shares its data store. Otherwise it
 * builds a private RequestDataStore tied to the given owner thread. The target never changes
 * afterwards, so exit calls, queries, counters, user data, data gatherers and metadata written
 * through this object all land in the chosen store.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;
import com.fenvetra.ee.util.thread.ARequestThread;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestDataStoreDelegate extends ARequestThread implements IRequestDataStore
{
    /**
     * Target of every forwarding method. It is either the request context's own store, shared with
     * that context, or a fresh RequestDataStore that only this wrapper holds.
     */
    protected final IRequestDataStore requestDataStoreDelegate;

    /**
     * Uses the calling thread as owner and takes the thread-local manager from the transaction
     * monitoring service. It must therefore run on the thread whose request context should be
     * joined. A null manager from the service leads to the private-store branch.
     */
    public RequestDataStoreDelegate() {
        this(ThreadUtil.getCurrentThread(), TransactionMonitoringService.getTransactionMonitor().getThreadLocalManager());
    }

    public RequestDataStoreDelegate(Thread ownerThread, ThreadLocalManager threadLocalManager) {
        // A null manager skips the lookup entirely. A non-null one is asked for its
        // business-transaction context, whose request context can still come back null, and that
        // also leads to the private store.
        ICurrentRequestContext crc = (threadLocalManager == null) ? null :
                threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentRequestContext();
        if (crc != null) {
            // Runs before the store is captured, so each new delegate built against a live request
            // context triggers one save on that context before any call can be forwarded.
            crc.saveCRCQueries();
            requestDataStoreDelegate = crc.getRequestDataStore();
        } else {
            // The ownerThread argument is used only on this branch. When a request context was
            // found, its store keeps whatever owner thread it already had.
            requestDataStoreDelegate = new RequestDataStore(ownerThread);
        }
    }

    public Thread getOwnerThread() {
        return requestDataStoreDelegate.getOwnerThread();
    }

    /**
     * Changes the owner on the wrapped store. With a shared store, the request context sees the
     * new owner too.
     */
    public void setOwnerThread(Thread ownerThread) {
        requestDataStoreDelegate.setOwnerThread(ownerThread);
    }

    public int getThreadSwitchCounter() {
        return requestDataStoreDelegate.getThreadSwitchCounter();
    }

    /**
     * The current exit call is held by the wrapped store, not by this wrapper. A value set here is
     * what getCurrentExitCall and saveCurrentExitCall work on next.
     */
    public void setCurrentExitCall(CurrentExitCall currentExitCall) {
        requestDataStoreDelegate.setCurrentExitCall(currentExitCall);
    }

    public CurrentExitCall getCurrentExitCall() {
        return requestDataStoreDelegate.getCurrentExitCall();
    }

    public void saveCurrentExitCall(IErrorObject errorObject) {
        requestDataStoreDelegate.saveCurrentExitCall(errorObject);
    }

    /**
     * Saving and removing exit calls edit the wrapped store's saved list, the same list
     * getSavedExitCalls returns.
     */
    public void saveExitCall(CurrentExitCall currentExitCall, IErrorObject errorObject) {
        requestDataStoreDelegate.saveExitCall(currentExitCall, errorObject);
    }

    public void removeSavedExitCall(CurrentExitCall currentExitCall) {
        requestDataStoreDelegate.removeSavedExitCall(currentExitCall);
    }

    public List<CurrentExitCall> getSavedExitCalls() {
        return requestDataStoreDelegate.getSavedExitCalls();
    }

    public void addQuery(SnapshotExitCall snapshotExitCall) {
        requestDataStoreDelegate.addQuery(snapshotExitCall);
    }

    public List<SnapshotExitCall> getQueries() {
        return requestDataStoreDelegate.getQueries();
    }

    /**
     * Returns the wrapped store's array of query maps as it comes back, without copying or
     * wrapping it.
     */
    public Map<String, Map<String, SnapshotExitCall>>[] getQueryMaps() {
        return requestDataStoreDelegate.getQueryMaps();
    }

    public void saveCRCQueries() {
        requestDataStoreDelegate.saveCRCQueries();
    }

    public List<SnapshotExitCall> getCRCQueries() {
        return requestDataStoreDelegate.getCRCQueries();
    }

    public int getCorrelatedExitCallCounter() {
        return requestDataStoreDelegate.getCorrelatedExitCallCounter();
    }

    /**
     * Counter updates happen in the wrapped store. With a shared store, increments made through
     * this wrapper add to the same count that the request context's store reports and that the
     * limit checks read.
     */
    public int incrementAndGetExitCallCounter() {
        return requestDataStoreDelegate.incrementAndGetExitCallCounter();
    }

    public boolean isExitCallLimitReached() {
        return requestDataStoreDelegate.isExitCallLimitReached();
    }

    public int incrementGlobalExitCallCounter() {
        return requestDataStoreDelegate.incrementGlobalExitCallCounter();
    }

    public int getGlobalExitCallCounter() {
        return requestDataStoreDelegate.getGlobalExitCallCounter();
    }

    public Map<String, String> getUserData() {
        return requestDataStoreDelegate.getUserData();
    }

    public String getCorrelatedSequenceString() {
        return requestDataStoreDelegate.getCorrelatedSequenceString();
    }

    public void setCorrelatedSequenceString(String s) {
        requestDataStoreDelegate.setCorrelatedSequenceString(s);
    }

    /**
     * The includeUserData flag is passed through as given. The snapshot comes from the wrapped
     * store's own state.
     */
    public SnapshotExitCall getSnapshotExitCall(boolean includeUserData) {
        return requestDataStoreDelegate.getSnapshotExitCall(includeUserData);
    }

    /**
     * Forwards all seven arguments in the same order and returns the wrapped store's boolean
     * result unchanged.
     */
    public boolean addDataForMethod(Object invocationTarget, String className, String methodName, Object[] params,
                                    Throwable exception, Object returnValue, int transformerIndex) {
        return requestDataStoreDelegate.addDataForMethod(invocationTarget, className, methodName, params, exception, returnValue, transformerIndex);
    }

    public void addInfoPointData(String infoPointName, int duration) {
        requestDataStoreDelegate.addInfoPointData(infoPointName, duration);
    }

    public void setSavedExitCalls(List<CurrentExitCall> savedExitCalls) {
        requestDataStoreDelegate.setSavedExitCalls(savedExitCalls);
    }

    public IErrorObject addErrorLogMessage(IErrorObject eob) {
        return requestDataStoreDelegate.addErrorLogMessage(eob);
    }

    public int getNextErrorLogMessageCounter() {
        return requestDataStoreDelegate.getNextErrorLogMessageCounter();
    }

    public boolean isSQLCaptureLimitReached() {
        return requestDataStoreDelegate.isSQLCaptureLimitReached();
    }

    public Object[] getExitCallsForBackendMonitoring() {
        return requestDataStoreDelegate.getExitCallsForBackendMonitoring();
    }

    public void recycleSqlQueryMaps() {
        requestDataStoreDelegate.recycleSqlQueryMaps();
    }

    /**
     * Both the serviceEndCall flag and the transaction context go to the wrapped store, which
     * decides what summary to keep.
     */
    public void retainExitCallSummaryIfNotSaved(boolean serviceEndCall, ICurrentTransactionContext ctx) {
        requestDataStoreDelegate.retainExitCallSummaryIfNotSaved(serviceEndCall, ctx);
    }

    public Map<String, int[][]> getUnSavedExitCalls() {
        return requestDataStoreDelegate.getUnSavedExitCalls();
    }

    public Map<String, Map<String, ExitCallStats>> getUnSavedGenericExitCalls() {
        return requestDataStoreDelegate.getUnSavedGenericExitCalls();
    }

    /**
     * The result tells whether the wrapped store allowed the increment. This wrapper adds no limit
     * of its own.
     */
    public boolean incrementDeferredExitCallCounterIfPossible() {
        return requestDataStoreDelegate.incrementDeferredExitCallCounterIfPossible();
    }

    public int getNumOfCustomActivityHandOffs() {
        return requestDataStoreDelegate.getNumOfCustomActivityHandOffs();
    }

    /**
     * Increments and decrements of the handoff count act on the wrapped store, so
     * getNumOfCustomActivityHandOffs reflects calls made through any holder of a shared store.
     */
    public void incrementNumOfCustomActivityHandOffs() {
        requestDataStoreDelegate.incrementNumOfCustomActivityHandOffs();
    }

    public void decrementNumOfCustomActivityHandOffs() {
        requestDataStoreDelegate.decrementNumOfCustomActivityHandOffs();
    }

    public void addCustomActivityHandOff(SnapshotExitCall snapshotExitCall){
        requestDataStoreDelegate.addCustomActivityHandOff(snapshotExitCall);
    }

    @Override
    public boolean isCustomActivityHandOffWarnAlreadyLogged() {
        //TODO : Should we delegate this
        return false;
    }

    @Override
    public void setCustomActivityHandOffWarnAlreadyLogged(boolean customActivityHandOffWarnAlreadyLogged) {
        //TODO : Should we delegate this.
    }

    public void incrementNestedAsyncCallsInsideCustomExits() {
        requestDataStoreDelegate.incrementNestedAsyncCallsInsideCustomExits();
    }

    public int getNumOfNestedAsyncCallsInsideCustomExits() {
        return requestDataStoreDelegate.getNumOfNestedAsyncCallsInsideCustomExits();
    }

    public boolean isPojoDataGathererLimitReached() {
        return requestDataStoreDelegate.isPojoDataGathererLimitReached();
    }

    /**
     * Replaces the gatherer list on the wrapped store. Custom gatherers added through
     * addCustomDataGatherer are read back separately through getCustomDataGatherers.
     */
    public void setDataGatherers(List<IRequestDataGatherer> dataGatherers) {
        requestDataStoreDelegate.setDataGatherers(dataGatherers);
    }

    public List<IRequestDataGatherer> getDataGatherers() {
        return requestDataStoreDelegate.getDataGatherers();
    }
    
    public void addCustomDataGatherer(IRequestDataGatherer customDataGatherer) {
        requestDataStoreDelegate.addCustomDataGatherer(customDataGatherer);
    }

    public List<IRequestDataGatherer> getCustomDataGatherers() {
        return requestDataStoreDelegate.getCustomDataGatherers();
    }
 
    /**
     * Metadata entries are keyed by RequestDataStoreMetadataType. Set, contains and remove all act
     * on the wrapped store, so with a shared store an entry written or removed here is seen by the
     * request context as well.
     */
    public RequestDataStoreMetadata getRequestDataStoreMetadata(RequestDataStoreMetadataType key) {
        return requestDataStoreDelegate.getRequestDataStoreMetadata(key);
     }

    public void setRequestDataStoreMetadata(RequestDataStoreMetadataType key, RequestDataStoreMetadata value) {
         requestDataStoreDelegate.setRequestDataStoreMetadata(key, value);
    }

    public boolean containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType key) {
        return requestDataStoreDelegate.containsRequestDataStoreMetadataKey(key);
    }

    public RequestDataStoreMetadata removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType key) {
        return requestDataStoreDelegate.removeRequestDataStoreMetadataKey(key);
    }

    /**
     * Snapshot and analytics variants take the same arguments. Each forwards them unchanged and
     * returns the wrapped store's result.
     */
    public boolean addCustomSnapshotData(String m, Object invokedObj, Set<DataScope> dataScopes) {
        return requestDataStoreDelegate.addCustomSnapshotData(m, invokedObj, dataScopes);
    }

    public boolean addCustomAnalyticsData(String m, Object invokedObj, Set<DataScope> dataScopes) {
        return requestDataStoreDelegate.addCustomAnalyticsData(m, invokedObj, dataScopes);
    }

    /**
     * The DataGathererErrorCheck object is handed to the wrapped store as is, so any outcome
     * recorded in it is visible to the caller afterwards.
     */
    public boolean invokeTransformObjectAndAddData(Object objectContainingData, MethodInvocationDataGathererConfig invocationTransformerConfig, DataGathererErrorCheck result) {
        return requestDataStoreDelegate.invokeTransformObjectAndAddData( objectContainingData, invocationTransformerConfig, result);

}
}
