package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;
import com.fenvetra.ee.util.thread.IRequestThread;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data a request gathers while it runs on its owner thread: the exit call in progress, the exit
 * calls and queries saved for the snapshot, the exit call counters and limits, the data gatherers
 * and their collected user data, logged errors and typed metadata.
 * It is the request thread whose owner thread the data belongs to. RequestDataStore holds the
 * data; RequestDataStoreDelegate (and so the request and transaction
 * contexts) forwards every call to one backing store.
 */
public interface IRequestDataStore extends IRequestThread {

    // owner thread

    Thread getOwnerThread();

    /**
     * Moves the gathered data to another owner thread.
     */
    void setOwnerThread(Thread ownerThread);

    int getThreadSwitchCounter();

    // exit calls

    void setCurrentExitCall(CurrentExitCall currentExitCall);

    CurrentExitCall getCurrentExitCall();

    /**
     * Keeps the current exit call for the snapshot, with the error it ended with (may be null).
     */
    void saveCurrentExitCall(IErrorObject errorObject);

    /**
     * Saves a given exit call rather than the current one, with the error it ended with.
     */
    void saveExitCall(CurrentExitCall currentExitCall, IErrorObject errorObject);

    /**
     * Undoes saveExitCall or saveCurrentExitCall for that exit call.
     */
    void removeSavedExitCall(CurrentExitCall currentExitCall);

    List<CurrentExitCall> getSavedExitCalls();

    /**
     * Replaces the whole saved list, not just adding to it.
     */
    void setSavedExitCalls(List<CurrentExitCall> savedExitCalls);

    /**
     * Summarises the exit calls that were not saved individually, so their counts still reach the
     * snapshot of the given transaction.
     */
    void retainExitCallSummaryIfNotSaved(boolean serviceEndCall, ICurrentTransactionContext ctx);

    /**
     * Keyed by string, each value a two-dimensional int array of counts for exit calls not saved
     * one by one.
     */
    Map<String, int[][]> getUnSavedExitCalls();

    /**
     * Generic exit calls not saved one by one, keyed by two strings down to their stats.
     */
    Map<String, Map<String, ExitCallStats>> getUnSavedGenericExitCalls();

    /**
     * Returned as Object[], so callers have to know the element types.
     */
    Object[] getExitCallsForBackendMonitoring();

    // queries

    void addQuery(SnapshotExitCall snapshotExitCall);

    List<SnapshotExitCall> getQueries();

    /**
     * An array of maps, each keyed by two strings down to one SnapshotExitCall.
     */
    Map<String, Map<String, SnapshotExitCall>>[] getQueryMaps();

    void saveCRCQueries();

    List<SnapshotExitCall> getCRCQueries();

    /**
     * When true, further SQL queries are past the capture limit.
     */
    boolean isSQLCaptureLimitReached();

    /**
     * Maps taken from getQueryMaps before this call may be reused after it.
     */
    void recycleSqlQueryMaps();

    // counters and limits

    int getCorrelatedExitCallCounter();

    /**
     * Returns the count after this exit call is added.
     */
    int incrementAndGetExitCallCounter();

    boolean isExitCallLimitReached();

    /**
     * A counter kept apart from the one incrementAndGetExitCallCounter raises.
     */
    int incrementGlobalExitCallCounter();

    int getGlobalExitCallCounter();

    /**
     * Increments only while still allowed and reports whether it did, so false means the deferred
     * exit call was not counted.
     */
    boolean incrementDeferredExitCallCounterIfPossible();

    String getCorrelatedSequenceString();

    /**
     * Replaces the value getCorrelatedSequenceString returns.
     */
    void setCorrelatedSequenceString(String sequenceString);

    /**
     * includeUserData decides whether the collected user data goes into the returned exit call.
     */
    SnapshotExitCall getSnapshotExitCall(boolean includeUserData);

    // custom activity hand-offs

    int getNumOfCustomActivityHandOffs();

    /**
     * Each increment needs a matching decrement, or the hand-off count drifts.
     */
    void incrementNumOfCustomActivityHandOffs();

    void decrementNumOfCustomActivityHandOffs();

    void addCustomActivityHandOff(SnapshotExitCall snapshotExitCall);

    boolean isCustomActivityHandOffWarnAlreadyLogged();

    /**
     * Lets the hand-off warning be logged once per request rather than on every hand-off.
     */
    void setCustomActivityHandOffWarnAlreadyLogged(boolean customActivityHandOffWarnAlreadyLogged);

    /**
     * No decrement is offered for this count.
     */
    void incrementNestedAsyncCallsInsideCustomExits();

    int getNumOfNestedAsyncCallsInsideCustomExits();

    // data gathering

    Map<String, String> getUserData();

    /**
     * Runs the data gatherer at transformerIndex on a method's invocation and keeps what it
     * collects; returns whether anything was added.
     */
    boolean addDataForMethod(Object invocationTarget, String className, String methodName, Object[] params,
                             Throwable exception, Object returnValue, int transformerIndex);

    void addInfoPointData(String infoPointName, int duration);

    /**
     * Checked before more POJO data is gathered.
     */
    boolean isPojoDataGathererLimitReached();

    /**
     * Replaces the whole gatherer list; custom gatherers are kept in their own list, added one at
     * a time.
     */
    void setDataGatherers(List<IRequestDataGatherer> dataGatherers);

    List<IRequestDataGatherer> getDataGatherers();

    void addCustomDataGatherer(IRequestDataGatherer customDataGatherer);

    List<IRequestDataGatherer> getCustomDataGatherers();

    /**
     * Returns whether the value was accepted; dataScopes decides where it is reported.
     */
    boolean addCustomSnapshotData(String key, Object value, Set<DataScope> dataScopes);

    boolean addCustomAnalyticsData(String key, Object value, Set<DataScope> dataScopes);

    /**
     * Besides the boolean, result carries the outcome of the data gatherer error check back to the
     * caller.
     */
    boolean invokeTransformObjectAndAddData(Object objectContainingData,
                                            MethodInvocationDataGathererConfig invocationTransformerConfig,
                                            DataGathererErrorCheck result);

    // errors

    IErrorObject addErrorLogMessage(IErrorObject errorObject);

    int getNextErrorLogMessageCounter();

    // metadata

    RequestDataStoreMetadata getRequestDataStoreMetadata(RequestDataStoreMetadataType key);

    /**
     * One value per metadata type.
     */
    void setRequestDataStoreMetadata(RequestDataStoreMetadataType key, RequestDataStoreMetadata value);

    boolean containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType key);

    /**
     * Returns the removed value, or what the store yields for a missing key.
     */
    RequestDataStoreMetadata removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType key);
}
