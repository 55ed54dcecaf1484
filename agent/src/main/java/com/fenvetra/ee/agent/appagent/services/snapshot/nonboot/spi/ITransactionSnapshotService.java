/*
 * Declares the agent service that runs transaction snapshots: starting and finishing them,
 * reporting stalls, collecting call samples and exit calls, resolving class names to call
 * identification data, managing snapshot policies, and exposing the limits and switches that bound
 * snapshot work. It joins the agent service lifecycle, a shutdown hook and the class
 * identification calls of ITransactionSnapshotServiceBase. LeafSamplingInterceptor reaches it
 * through the transaction monitor to call collectSampleForLeaf.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.ISnapshotInfoProvider;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.ISnapshotPolicy;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotTrigger;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.CallIdentificationData;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.Map;

public interface ITransactionSnapshotService extends IAgentService, IShutdownHook, ITransactionSnapshotServiceBase
{
    /**
     * Two overloads; the second also takes the request context alongside the transaction context
     * and call stack root node.
     */
    void startSnapshotIfNeeded(ICurrentTransactionContext context, RootNode rootNode);

    void startSnapshotIfNeeded(ICurrentTransactionContext context, ICurrentRequestContext requestContext, RootNode rootNode);

    void finishSnapshotIfNeeded(ICurrentTransactionContext context);

    /**
     * Takes the start time of the exit point that produced the sampled error.
     */
    void startSnapshotForSampledError(ICurrentTransactionContext context, long exitPointStartTime);

    void finishSnapshotForStall(ICurrentTransactionContext context);

    /**
     * Besides both contexts, takes the channel for stall status, the stalled thread, the stall
     * rule's name and id, whether a snapshot should be grabbed, a stall profile id and the stall
     * number.
     */
    void reportStallRSD(ICurrentTransactionContext transactionContext, ICurrentRequestContext snapshotContext
        , IConfigurationChannel stallRSDStatusChannel
        , Thread stalledThread
        , String stallRuleName
        , int stallRuleId
        , boolean shouldGrabSnapshot
        , long stallProfileId
        , int stallNum);

    /**
     * Takes a single class name, unlike the ClassFilter overload inherited from
     * ITransactionSnapshotServiceBase.
     */
    void registerClassIdentificationRule(String className, CallType componentType);

    /**
     * Marked deprecated; resolveCall returns the mapped identification data instead of only
     * whether a mapping exists.
     */
    @Deprecated
    boolean hasMappingForClassName(String className);

    boolean showRawSQL();

    /**
     * Begin and end come as a pair for one exit call; the end form also carries the
     * SnapshotExitCall built for that call.
     */
    void collectSampleForExitCallBegin(ICurrentTransactionContext context, TransactionExitPointType exitPointType,
        CurrentExitCall exitCall);

    void collectSampleForExitCallEnd(ICurrentTransactionContext context, SnapshotExitCall snapshotExitCall,
        TransactionExitPointType exitPointType, CurrentExitCall exitCall);

    void addExitCall(ICurrentTransactionContext context, SnapshotExitCall snapshotExitCall);

    /**
     * Pause and resume act on the same transaction context and come as a pair.
     */
    void pauseSnapshot(ICurrentTransactionContext ctx);

    void resumeSnapshot(ICurrentTransactionContext ctx);

    boolean isWithinGlobalSnapshotLimits(ICurrentTransactionContext currentTransactionContext);

    int getAppropriateMinDurationForJDBCCallSample();

    void setIsCapacityReached(boolean on);

    void addSQLExitCalls( ICurrentTransactionContext txContext,Map<String,Map<String,SnapshotExitCall>> allExitCallMap);

    void sendSnapshotDebugEvent();

    CallIdentificationData resolveCall(String className);


    void proxyStartSnapshot(ICurrentTransactionContext currentTransactionContext);

    public SnapshotTrigger proxyCheckIfSnapshotIsNeeded( ICurrentTransactionContext txCtx);

    void submitProcessSnapshot(ProcessSnapshotData processSnapshotData);

    /**
     * LeafSamplingInterceptor calls this only with a non-null context, passing the start time of a
     * leaf that lasted at least its minimum duration.
     */
    void collectSampleForLeaf(ICurrentTransactionContext context, long leafStartTime);

    /**
     * Policies are added and removed by passing the same ISnapshotPolicy object type to both
     * calls.
     */
    void defineNewPolicy(ISnapshotPolicy snapshotPolicy);

    void removePolicy(ISnapshotPolicy snapshotPolicy);

    boolean isDiagSessionActiveForBT(long btId);

    /**
     * Also takes the id of the SQL statement the exit call corresponds to.
     */
    void addTurboExitCall(ICurrentTransactionContext context, SnapshotExitCall snapshotExitCall, int correspondingSQLStatementId);

    /**
     * Returns a three-way setting rather than a boolean.
     */
    TransactionSnapshotProperty.Config3WayValue isAgentFilteringEnabled();

    boolean isCaptureSpringBeanNames();

    void setCaptureSpringBeanNames(boolean value);

    boolean isShouldMonitorLeak();

    boolean isEnableInfoPointDataInSnapshots();

    boolean isEnableSampleForSavedExitCalls();

    boolean isShouldOptimizeCustomActivityHandOffCallForSampling();

    /**
     * Below are getters for the thresholds, intervals, counts and queue limits that bound snapshot
     * and sampling work.
     */
    int getAdaptiveSamplingSnapshotThreshold();

    int getCallSampleProcessorInterval();

    int getCallStackSamplerLockTimeout();

    int getCallStackSamplerTryLockBoundMicroSec();

    ISnapshotInfoProvider getInfoProvider();

    int getMaxCallElementsPerSnapshot();

    int getMaxCallSampleQueueLength();

    int getMaxConcurrentSnapshots();

    int getMaxContinuingConcurrentSnapshots();

    int getMaxContinuingSnapshotsPerMinute();

    int getMaxCustomActivityHandOffs();

    int getMaxExitCalls();

    int getMaxForcedSnapshotsPerMinute();

    int getMaxJDBCCallSamplesPerCallgraph();

    int getMaxNestedAsyncCallsInsideCustomExits();

    int getMaxOriginatingConcurrentSnapshots();

    int getMaxSnapshotHoldTimeInMs();

    int getMaxThreadPoolQueueSize();

    int getMaxJDBCCallsPerSnapshot();

    int getMinDurationForCustomActivityHandOffCallSample();

    int getMinDurationForExitCallSave();

    int getMinJdbcSummaryCount();

    int getMinJdbcSummaryTime();

    /**
     * Unlike the int getters, returns an IAgentAtomicInteger rather than a plain int.
     */
    IAgentAtomicInteger getDelayBeforeSamplingStartsMins();

    boolean isEnableContentionTracking();

}
