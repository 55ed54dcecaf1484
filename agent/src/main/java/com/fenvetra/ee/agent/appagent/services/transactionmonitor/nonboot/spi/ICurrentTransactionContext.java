/*
 * Declares the per-transaction context as one contract that merges three inherited roles: request
 * data store, boot-side context base and socket usage reporter. Code holding any of those types
 * can therefore be handed this same object. Most members are single-value get/set or is/set pairs.
 * The rest take collaborators: a snapshot policy handler, metric holders, resources or a request
 * context. getRequestDataStore and getOriginalCTC reach related objects through their own
 * interface types.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderChain;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResourceUsageHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EUMContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.TurboMetricDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.Collection;
import java.util.List;

/**
 * The state of one business transaction (or one segment of it) on the thread that runs it: the
 * business transaction, its snapshot, errors, correlation header and trace context, socket and
 * resource statistics, metric holders and the flags of async hand-off. It is also the request data
 * store of that thread (exit calls, queries, data gatherers), and the boot-side transaction context
 * that socket and snapshot code sees. CurrentTransactionContext implements it.
 */
public interface ICurrentTransactionContext extends IRequestDataStore, ICurrentTransactionContextBase, ISocketUsageReporter {

    // state of the transaction

    boolean isReportBTMetrics();
    /**
     * setInvalidated takes no argument, and no member here clears the flag, so isInvalidated can
     * only be turned on through this interface.
     */
    void setInvalidated();
    boolean isInvalidated();
    AgentBusinessTransaction getTransaction();
    /**
     * Typed as ICurrentTransactionContext, so whatever it returns offers this full contract,
     * including its own getOriginalCTC.
     */
    ICurrentTransactionContext getOriginalCTC();
    String getTransactionName();
    TransactionDataHandler getDataHandler();
    void setDataHandler(TransactionDataHandler transactionDataHandler);
    /**
     * Paired with getCallerComponentList, which is declared among the snapshot members further
     * down.
     */
    void setCallerComponentList(List<ComponentLink> callerComponentList);
    boolean isContinuingTransaction();
    void setContinuingTransaction(boolean continuingTransaction);
    void setSnapshotEnabled(boolean snapshotEnabled);
    void setDevModeEnabled(boolean devModeEnabled);
    boolean isDevModeEnabled();

    // request identity and snapshots

    String getRequestGUID();
    void setRequestGUID(String requestGUID);
    /**
     * The two createSnapshot overloads differ only by the trailing SnapshotExitCallSummary. Both
     * take the policy name, the reason text and the policy handler in that order, and both return
     * a Snapshot. getSnapshot and setSnapshot read and replace a Snapshot.
     */
    Snapshot createSnapshot(String policyName, String reason, SnapshotPolicyHandler snapshotPolicyHandler);
    Snapshot createSnapshot(String policyName, String reason, SnapshotPolicyHandler snapshotPolicyHandler, SnapshotExitCallSummary exitCallSummary);
    Snapshot getSnapshot();
    void setSnapshot(Snapshot snapshot);
    /**
     * provideSnapshotCluster takes the same handler type as createSnapshot.
     * shutDownSnapshotCluster has no argument, so the context itself decides which cluster it
     * ends.
     */
    SnapshotCluster provideSnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler);
    void shutDownSnapshotCluster();
    List<ComponentLink> getCallerComponentList();

    // errors

    boolean isErrorInTransaction();
    String getErrorDetail();
    void setDoNotPropagate(boolean doNotPropagate);
    boolean isDoNotPropagate();
    /**
     * reportError returns a boolean rather than void, so callers that drop it lose whatever the
     * implementation signals. getErrors hands back a Collection of the same IErrorObject type.
     */
    boolean reportError(IErrorObject error);
    Collection<IErrorObject> getErrors();
    String getTransactionIdentifier();
    boolean isActiveTransaction();
    void setActiveTransaction(boolean activeTransaction);
    boolean isTransactionEnded();
    void setTransactionEnded(boolean transactionEnded);
    void setActivityName(String activityName);
    String getSlowInflightRequestMessage();
    boolean isSlowInflightRequest();
    /**
     * The setter's parameter is named for a slow checker's snapshot message. It is grouped with
     * getSlowInflightRequestMessage and isSlowInflightRequest.
     */
    void setSlowInflightRequestMessage(String slowCheckerSnapshotMessage);
    ThresholdCompareResult getThresholdCompareResult();
    void setThresholdCompareResult(ThresholdCompareResult thresholdCompareResult);
    HeaderChain getHeaderChain();
    void setHeaderChain(HeaderChain headerchain);

    // async, timing and naming

    boolean isAsync();
    RequestUserExperience getRequestExperience();
    void setRequestExperience(RequestUserExperience requestExperience);
    boolean isStalledRequest();
    void setStallEventMsg(String stallEventMsg);
    String getStallEventMsg();
    boolean isMarkedSlowByInflightChecker();
    /**
     * The skew-adjusted begin timestamp is a String, while getNodeBeginTimestamp returns a long,
     * so the two cannot be compared without converting one of them.
     */
    String getSkewAdjustedBeginTimestamp();
    void setSkewAdjustedBeginTimestamp(String skewAdjustedBeginTimestamp);
    long getNodeBeginTimestamp();
    /**
     * Setter for isMarkedSlowByInflightChecker, which is declared three lines above.
     */
    void setMarkedSlowByInflightChecker(boolean markedSlowByInflightChecker);
    boolean isMultiThreadedTransaction();
    void setMultiThreadedTransaction(boolean multiThreadedTransaction);
    boolean isBackgroundTask();
    /**
     * Setter for isBackgroundTask; the parameter name isBG stands for the same flag.
     */
    void setBackgroundTask(boolean isBG);
    String getGlueOperationName();
    void setGlueOperationName(String glueOperationName);
    IMatchPointPayload getPayload();
    void setPayload(IMatchPointPayload payload);
    boolean isErrorCodeSet();
    void setErrorCodeSet(boolean errorCodeSet);

    // correlation and identification

    IRequestDataStore getRequestDataStore();
    /**
     * The correlation header is a plain String and the trace context a TraceContext object. Each
     * has its own setter, so one can be replaced without touching the other.
     */
    String getCorrelationHeader();
    void setCorrelationHeader(String correlationHeader);
    TraceContext getTraceContext();
    void setTraceContext(TraceContext traceContext);
    IMatchPointPayload getOwnerMatchPointPayload();
    void setOwnerMatchPointPayload(IMatchPointPayload ownerMatchPointPayload);
    boolean isDoNotResolve();
    void setDoNotResolve(boolean doNotResolve);
    /**
     * No setter exists for the content length, so the int read by getContentLength changes only
     * through incrementContentLength calls.
     */
    void incrementContentLength(int contentLength);
    int getContentLength();
    TransactionIdentificationContext getTransactionIdentificationContext();
    void setTransactionIdentificationContext(TransactionIdentificationContext transactionIdentificationContext);
    /**
     * The entry class and method are exposed as Strings, while the whole RootNode can only be set
     * here, not read back.
     */
    String getRootNodeEntryClass();
    String getRootNodeEntryMethod();
    void setRootNode(RootNode rootNode);
    boolean mustTakeSnapshot();
    AgentBusinessTransaction getParentBusinessTransaction();
    void setParentBusinessTransaction(AgentBusinessTransaction aParentBusinessTransaction);
    void setEUMContext(EUMContext eumContext);
    EUMContext getEUMContext();

    // service end points and socket statistics

    LongArrayList getServiceEndPointIds();
    /**
     * getServiceEndPointIds returns an LongArrayList of primitive longs. addServiceEndPointId
     * takes one id per call.
     */
    void addServiceEndPointId(long serviceEndPointId);

    // metrics

    void reportMetrics(boolean isElapsedTimeInNanos, boolean isError, GeneralPerformanceDataHolder metricAggregator, long value);
    /**
     * The boolean arguments sit in different places. reportMetrics takes isError second, while
     * reportTurboMetrics takes it last, after the value. Swapping them would not fail to compile,
     * because both are booleans.
     */
    void reportTurboMetrics(boolean isElapsedTimeInNanos, TurboMetricDataHolder metricDataHolder, long value, boolean isError);
    /**
     * The holder comes back keyed by the custom exit point id and the nanos flag, and it is the
     * type that reportTurboMetrics takes as its holder argument.
     */
    TurboMetricDataHolder getTurboMetricHolder(long customExitPointId, boolean timeElapsedInNanos);
    void flushMetrics();

    // call graph anchors

    boolean isRequiresAsyncRootNodeInCallGraph();
    void setRequiresAsyncRootNodeInCallGraph(boolean requiresAsyncRootNode);
    /**
     * The custom root node anchor is set as two separate Strings, a class name and a method name,
     * each with its own getter.
     */
    String getClassNameAnchorForCustomRootNodeInCallGraph();
    void setClassNameAnchorForCustomRootNodeInCallGraph(String className);
    String getMethodNameAnchorForCustomRootNodeInCallGraph();
    void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodName);

    // async continuation and end-to-end latency

    boolean isEteLatencyDefinedTransaction();
    void setEteLatencyDefinedTransaction(boolean eteLatencyDefinedTransaction);
    boolean isAsyncContinuationTransaction();
    boolean hasETELatencyLatencyTimeBeenReported();
    /**
     * The only setter in this group; the other members here are read-only through this interface.
     */
    void setIsAsync2ContinuingTransaction(boolean isAsync2ContinuingTransaction);
    boolean isSnapshotEnabledForCrossAppBT();

    // heap allocations and in-process segments

    long getNumberOfHeapAllocations();
    void setNumberOfHeapAllocations(long numHeapAllocations);
    /**
     * The counter is supplied as an IAgentAtomicInteger through setInProcessSegmentsCounter.
     * incrementAndGetInProcessSegmentsCount returns an int after incrementing.
     */
    int incrementAndGetInProcessSegmentsCount();
    void setInProcessSegmentsCounter(IAgentAtomicInteger asyncSegmentCounter);
    IAgentAtomicInteger getInProcessSegmentsCounter();

    // resources and thread pools

    boolean isComponentIdCorrected();
    void setComponentIdCorrected(boolean isCorrected);
    IThreadPoolResource getAssociatedThreadPool();
    /**
     * Both the owned and the not-owned notification take the same pair of arguments: the IResource
     * and the underlying object as a plain Object.
     */
    void notifyResourceOwned(IResource resource, Object realResource);
    void notifyResourceNotOwned(IResource resource, Object realResource);
    /**
     * Time is added per resource and per metric name as a long.
     * incrementResourceAggregatorsAtEndOfTran takes no arguments.
     */
    void incrementResourceTime(IResource resource, String metricName, long time);
    void incrementResourceAggregatorsAtEndOfTran();
    ResourceUsageHolder getResourceUsageHolder();
    /**
     * notifyWaitingForResource takes only the resource. getTimeWaitingForThreadPool returns the
     * accumulated wait as a long.
     */
    void notifyWaitingForResource(IResource resource);
    long getTimeWaitingForThreadPool();

    // async hand-off and segments

    void setAsyncTransaction(boolean asyncTransaction);
    boolean isAsyncTransaction();
    void setStartOfAsync(boolean startAsync);
    boolean isStartOfAsync();
    void setDispatched(boolean dispatched);
    boolean isDispatched();
    boolean isRegistered();
    /**
     * Its setter's parameter is named for a notification made on method begin.
     */
    boolean isSocketEventNotified();
    void setSocketEventNotified(boolean isSocketEventNotifiedOnMethodBegin);
    long getStartTime();
    void setStartTime(long startTime);
    /**
     * endSegment is the only member here that takes an ICurrentRequestContext.
     */
    void endSegment(ICurrentRequestContext currentRequestContext);
    void reportSegmentUnlessInExecutorMode();
    /**
     * The total time is an int, while getStartTime and setStartTime use a long.
     */
    void setTotalTime(int totalTime);
    int getTotalTime();
    void prepareToFinishSnapshot();
}
