/*
 * Holds the data of one transaction snapshot: identity copied from the transaction context,
 * request properties, an exit-call summary, per-resource wait times and an optional call graph
 * built by stack sampling. The full constructor enrolls the snapshot in a cluster when one is
 * offered, registers it with ObjectMonitor and raises the info provider's live-snapshot count.
 * startCallStackSampling then wires a CallStackSampler that feeds samples to a CallGraphGenerator.
 * A snapshot ends through finishSnapshot or reportSnapshot (submitting to the cluster if enrolled,
 * otherwise to the policy handler), through forceAbort or abortBecauseCallGraphLimitExceeded, or
 * through dropSnapshot. The aborted, sendIfAborted and infoProviderNotifiedOfEnd flags decide
 * whether an aborted snapshot is still reported and guard the live-count decrement against being
 * repeated.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSample;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CoalescedCallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ISnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.AlwaysEligible;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.ISnapshotEligibility;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.ISnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitTypeNameMapping;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.IMonitoredObject;
import com.fenvetra.ee.agent.util.ObjectMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.resource.ThreadManagementBeanProviderFactory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointTypeHelperLanguageSpecific;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Snapshot - contains the information of one snapshot: call graph, time spent, policy etc.
 * SnapshotCluster - groups Snapshot objects that are correlated with the same logical transaction.
 *
 * Multiple Snapshot objects can belong to a single SnapshotCluster
 */
public class Snapshot
        implements ISnapshot, IMonitoredObject {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.Snapshot");
    /**
     * Its debug level alone decides whether prepareFinishSnapshot records the sampler's quality
     * string as the "snapshot-quality" property.
     */
    private static final IADLogger qualityLogger = ADLoggerFactory.getLogger("debug.SnapshotQuality");

    /**
     * Property key written by the full constructor, and only when the context reports a content
     * length above zero.
     */
    private static final String CONTENT_LENGTH = "Content length";
    private static final int NO_DATA_AVAILABLE = -1;
    private final Long transactionId;
    private final long transactionSegmentId;
    private final long snapshotStartTime;
    /**
     * True when the context is not continuing a transaction started elsewhere; the three-argument
     * constructor sets it to true. It is passed to decrementCounters on every abort, drop and
     * report path.
     */
    private final boolean originatingComponent;
    private final String reason;
    private final String snapshotGUID;
    private final String policyName;
    private final String snapshotSequenceCounter;
    private final SnapshotPolicyHandler snapshotPolicyHandler;
    private final List<ComponentLink> callerChain;
    /**
     * Total wait in milliseconds per resource, summed by addDelayForResource and turned into one
     * property per resource in finishSnapshot.
     */
    private final Map<IResource, Long> resourceWaitTimeMap = new HashMap<IResource, Long>();
    /**
     * Null when the context supplied no cluster or the cluster refused enrollment; submitSelf and
     * the abort paths then skip the cluster.
     */
    private final SnapshotCluster snapshotCluster;
    private final SnapshotExitCallSummary exitCallSummary;
    private final ITransactionSnapshotService snapshotService; //For CE, this can be null
    /**
     * Set by forceAbort; once true, abort and drop calls return early and reporting depends on
     * sendIfAborted.
     */
    private final IAgentAtomicBoolean aborted = new AgentAtomicBooleanImpl();
    /**
     * Holds the sendAnyway argument of the last effective forceAbort; reportSnapshot and
     * finishSnapshot still submit an aborted snapshot when it is true.
     */
    private final IAgentAtomicBoolean sendIfAborted = new AgentAtomicBooleanImpl();

    /**
     * Set by finishSnapshot or setTimeTaken, and by the three-argument constructor from the
     * context's total time; getAdjustedTimeTaken may report the call graph's root time instead.
     */
    private int timeTaken; //total
    private int offsetFromStart;
    /**
     * Reported as a property by finishSnapshot only when positive and a thread pool resource is
     * known.
     */
    private long timeWaitingForThreadPoolDispatch;
    private boolean errorOccurred;
    private boolean markedForDelete;
    private boolean endSegment;
    /**
     * Together with a non-empty caller chain, makes getAdjustedTimeTaken prefer the call graph's
     * root time.
     */
    private boolean isAsyncSnapshot;
    private boolean delayedSnapshot;
    private String errorString;
    private String diagnosticSessionGUID;
    /**
     * Created lazily by the first property added, so getTransactionProperties returns null until
     * then.
     */
    private Map<String, String> transactionProperties = null;
    /**
     * Stays null unless startCallStackSampling got a non-empty initial stack; a null sampler is
     * what isCallStackSamplingEnabled reports as sampling off.
     */
    private CallStackSampler callStackSampler;
    private CallGraphGenerator callGraphGenerator;
    /**
     * Filled by reportSnapshot or setCallGraph; getAdjustedTimeTaken reads its root node.
     */
    private CallGraph callGraph;
    private IResource threadPoolResourceWaitedOn;
    /**
     * Starts as the always-eligible policy, and the setter ignores null, so it is never null.
     */
    private ISnapshotEligibility snapshotEligibility = AlwaysEligible.ALWAYS_ELIGIBLE;
    private CurrentSegmentData currentSegmentData;
    private AgentBusinessTransaction transaction;
    /**
     * Set only by the full constructor from the policy handler; the scrubAndAdd methods depend on
     * it.
     */
    private SensitiveDataScrubber sensitiveDataScrubber;
    /**
     * Set through setSnapshotFinished; once true, forceAbort returns without doing anything.
     */
    private volatile boolean snapshotFinished;
    /**
     * Records that the live-snapshot count was already decremented, so forceAbort and
     * finishSnapshot skip the second decrement.
     */
    private volatile boolean infoProviderNotifiedOfEnd;
    private volatile int exitCallSamplesForCallGraphCount;

    //EUM fields for ETE correlation
    private volatile int eteLatencyTime = -1;
    /**
     * Stays null unless setETELatencyTimeAndUserExperience finds an error or a mappable threshold
     * result.
     */
    private volatile String endToEndUserExperience;

    /**
     * Copies identity fields from the context's transaction, tries to join a snapshot cluster,
     * records content length, JVM process id and the GUID properties, then registers with
     * ObjectMonitor and raises the live-snapshot count that forceAbort or finishSnapshot lowers
     * again.
     */
    public Snapshot(ICurrentTransactionContext transactionContext, ITransactionSnapshotService snapshotService,
                    String policyName, String reason, SnapshotPolicyHandler snapshotPolicyHandler,
                    SnapshotExitCallSummary exitCallSummary, String eumGUID, String parentGUID) {

        this.snapshotService = snapshotService;
        this.transactionId = transactionContext.getTransaction().getId();
        this.transactionSegmentId = transactionContext.getTransaction().getUniqueSegmentId();
        this.transaction = transactionContext.getTransaction();
        this.snapshotGUID = transactionContext.getRequestGUID();
        this.snapshotStartTime = transactionContext.getStartTime();
        this.policyName = policyName;
        this.callerChain = transactionContext.getCallerComponentList();
        this.snapshotPolicyHandler = snapshotPolicyHandler;
        this.originatingComponent = !transactionContext.isContinuingTransaction();
        this.snapshotSequenceCounter = transactionContext.getCorrelatedSequenceString();
        this.reason = reason;

        //Check if the snapshot cluster is not expired or dropped, if yes, remove the cluster reference for this snapshot
        SnapshotCluster cluster = transactionContext.provideSnapshotCluster(snapshotPolicyHandler);
        // A refused enrollment (the cluster is expired or dropped) clears the reference, so
        // submission falls back to the policy handler.
        if (cluster != null && !cluster.enrollSnapshot(this)) {
            cluster = null;
        }
        this.snapshotCluster = cluster;

        // Zero or negative content lengths are not recorded.
        if (transactionContext.getContentLength() > 0) {
            addToProperty(CONTENT_LENGTH, Integer.toString(transactionContext.getContentLength()));
        }
        //Adding ProcessID as property
        String jvmPID = SystemUtils.getVMPID(logger);
        // The process id property is added only when the id could be read as a non-empty string.
        if (StringOperations.isNotEmpty(jvmPID)) {
            addToProperty("ProcessID", jvmPID);
        }

        // Without a shared summary a fresh one bound to this snapshot service is created, so exit
        // calls always have somewhere to go.
        if (exitCallSummary == null) {
            this.exitCallSummary = new SnapshotExitCallSummary(snapshotService);
        } else {
            this.exitCallSummary = exitCallSummary;
        }

        // A null GUID is skipped; the assert rejects an empty one only when assertions are
        // enabled.
        if (eumGUID != null) {
            assert (eumGUID.length() > 0);
            addToProperty("EUM Request GUID", eumGUID);
        }
        // Both null and empty parent GUIDs are skipped.
        if (!StringOperations.isEmpty(parentGUID)) {
            addToProperty("Parent Snapshot GUID", parentGUID);
        }

        ObjectMonitor.getInstance().register(this);
        // Raised once per constructed snapshot; the matching decrement happens in forceAbort or
        // finishSnapshot.
        ISnapshotInfoProvider infoProvider = snapshotService.getInfoProvider();
        if (infoProvider != null) {
            infoProvider.incrementNumberOfCurrentSnapshots();
        }
        sensitiveDataScrubber = snapshotPolicyHandler.getSensitiveDataScrubber();
    }

    //Constructor for CE
    public Snapshot(ICurrentTransactionContext transactionContext, String policyName, String reason) {
        this.transactionId = transactionContext.getTransaction().getId();
        this.transactionSegmentId = transactionContext.getTransaction().getUniqueSegmentId();
        this.transaction = transactionContext.getTransaction();
        this.snapshotGUID = transactionContext.getRequestGUID();
        this.snapshotStartTime = transactionContext.getStartTime();
        this.timeTaken = transactionContext.getTotalTime();
        this.policyName = policyName;
        this.callerChain = transactionContext.getCallerComponentList();
        this.snapshotSequenceCounter = transactionContext.getCorrelatedSequenceString();
        this.reason = reason;
        this.originatingComponent = true;  //for CE 'we are always the originating component'
        this.snapshotPolicyHandler = null;
        this.snapshotCluster = null;
        this.exitCallSummary = new SnapshotExitCallSummary(null);
        this.snapshotService = null;
    }

    public String getReason() {
        return reason;
    }

    public CallStackSampler getCallStackSampler() {
        return callStackSampler;
    }

    /**
     * Captures the current stack through ThreadUtil using the context's root-node anchors, then
     * delegates. When an exit call is already in progress, sampling starts paused and the first
     * sample is stamped with that exit call's start time; otherwise it starts running and the
     * sample is stamped with the current time.
     */
    public boolean startCallStackSampling(final ICurrentTransactionContext context, RootNode rootNode,
                                          final IAgentScheduledThreadPoolExecutor samplerScheduler,
                                          final IAgentScheduledThreadPoolExecutor processorScheduler,
                                          ISnapshotCountTracker snapshotCountTracker,
                                          CallGraphFilteringConfig callGraphFilteringConfig, boolean coalescedCallStackSampling) {

        context.setRootNode(rootNode);
        final StackTraceElement[] initialStack = ThreadUtil.getStackTrace(context, context.isRequiresAsyncRootNodeInCallGraph(),
                context.getClassNameAnchorForCustomRootNodeInCallGraph(), context.getMethodNameAnchorForCustomRootNodeInCallGraph(),
                context.getRootNodeEntryClass(), context.getRootNodeEntryMethod());

        final CurrentExitCall currentExitCall = context.getCurrentExitCall();
        // For example, an exit call that began at 1000 gives a paused start with initial timestamp
        // 1000 rather than the present time.
        boolean startAsPaused = currentExitCall != null;
        long initialTimeStamp = currentExitCall != null ? currentExitCall.getStartTime()
                : ClockUtils.getCurrentTime();
        return startCallStackSampling(context, rootNode, samplerScheduler, processorScheduler,
                snapshotCountTracker, callGraphFilteringConfig, initialStack, initialTimeStamp, startAsPaused, coalescedCallStackSampling);
    }

    /**
     * Returns false if no initial stack could be captured on a non-.NET agent, true otherwise
     */
    public boolean startCallStackSampling(final ICurrentTransactionContext context, final RootNode rootNode,
                                          final IAgentScheduledThreadPoolExecutor samplerScheduler,
                                          final IAgentScheduledThreadPoolExecutor processorScheduler,
                                          ISnapshotCountTracker snapshotCountTracker,
                                          CallGraphFilteringConfig callGraphFilteringConfig, final StackTraceElement[] initialStack,
                                          long initialTimeStamp, boolean coalescedCallStackSampling) {
        // This overload takes a stack captured by the caller and always starts sampling unpaused.
        return startCallStackSampling(context, rootNode, samplerScheduler, processorScheduler, snapshotCountTracker,
                callGraphFilteringConfig, initialStack, initialTimeStamp, false, coalescedCallStackSampling);
    }

    /**
     * Configures the schedulers, rejects or tolerates an empty stack, chooses the CPU-time capture
     * mode, then builds the generator and sampler around a first sample and starts both. Returns
     * false only when the stack is empty and the agent is not .NET.
     */
    private boolean startCallStackSampling(final ICurrentTransactionContext context, final RootNode rootNode,
                                           final IAgentScheduledThreadPoolExecutor samplerScheduler,
                                           final IAgentScheduledThreadPoolExecutor processorScheduler,
                                           ISnapshotCountTracker snapshotCountTracker, CallGraphFilteringConfig callGraphFilteringConfig,
                                           final StackTraceElement[] initialStack, final long initialTimeStamp,
                                           final boolean startAsPaused, boolean coalescedCallStackSampling) {

        if (logger.isTraceEnabled()) {
            logger.trace(String.format("startCallStackSampling() called for %s", toString()));
        }

        context.setRootNode(rootNode);

        // With leak monitoring on, both schedulers log through this class and have their queue
        // size capped; otherwise only their loggers are cleared, and any earlier limit is left as
        // it was.
        if (snapshotService.isShouldMonitorLeak()) {
            samplerScheduler.setLogger(logger);
            processorScheduler.setLogger(logger);
            samplerScheduler.setLimit(snapshotService.getMaxThreadPoolQueueSize());
            processorScheduler.setLimit(snapshotService.getMaxThreadPoolQueueSize());
        } else {
            samplerScheduler.setLogger(null);
            processorScheduler.setLogger(null);
        }

        // On .NET an empty stack is tolerated: the method still returns true, but no sampler is
        // created, so finishSnapshot submits directly with no call graph.
        if (initialStack.length == 0) {
            if (!AgentProperties.getInstance().isDotNet()) {
                logger.warn("Failed to start snapshot, can't capture Execution Detail for [" + context + "]");
                return false;
            } else {
                logger.debug("Could not capture Execution Detail for [" + context
                        + "]. Snapshot will have no call graph.");
            }
        }
        if (initialStack.length > 0) {
            // The last minute's average response time is passed to the sampler along with the
            // slow-in-flight flag.
            int avgResponseTimeForLastMinute = context.getTransaction().getPerformanceDataHolder().getAverageResponseTimeForLastMinute();
            boolean blockAndWaitCalculationSupported = !AgentProperties.getInstance().isDotNet();
            // Block and wait times are calculated only when the agent is not .NET and transaction
            // CPU monitoring, this transaction's CPU capture and thread contention monitoring are
            // all enabled.
            boolean calculateBlockAndWaitEnabled = blockAndWaitCalculationSupported &&
                    TransactionMonitoringService.getTransactionMonitor().isBTCpuTimeMonitoringEnabled() &&
                    context.getTransaction().isCPUTimeCaptureEnabled() &&
                    ThreadManagementBeanProviderFactory.getThreadManagementBeanProvider().isThreadContentionMonitoringEnabled();

            // Mode choice: all four conditions plus extended capture gives BLOCK_WAIT_CPU; all
            // four without extended capture gives BLOCK_WAIT; failing them on a non-.NET agent
            // with contention tracking on gives ESTIMATE_BLOCK_WAIT; anything else, including
            // every .NET case, stays NONE.
            CpuTimeCapture cpuTimeCapture = CpuTimeCapture.NONE;
            if (calculateBlockAndWaitEnabled && TransactionSnapshotService.isExtendedCpuTimeCaptureEnabled()) {
                cpuTimeCapture = CpuTimeCapture.BLOCK_WAIT_CPU;
            } else if (calculateBlockAndWaitEnabled) {
                cpuTimeCapture = CpuTimeCapture.BLOCK_WAIT;
            } else if (blockAndWaitCalculationSupported && CoalescedCallStackSampler.isContentionTrackingEnabled()) {
                cpuTimeCapture = CpuTimeCapture.ESTIMATE_BLOCK_WAIT;
            }
            // The initial stack becomes the seed sample of the generator, and the sampler then
            // fills in its CPU time.
            CallStackSample firstSample = new CallStackSample(initialTimeStamp, initialStack);
            // The generator is built first because the sampler is given it as the destination for
            // its samples.
            callGraphGenerator = new CallGraphGenerator(context, snapshotService, rootNode, firstSample, this,
                    snapshotService.getMaxCallSampleQueueLength(), cpuTimeCapture, processorScheduler, callGraphFilteringConfig);
            callStackSampler = new CallStackSampler(context, samplerScheduler, callGraphFilteringConfig,
                    snapshotCountTracker, snapshotService, callGraphGenerator, avgResponseTimeForLastMinute,
                    context.isSlowInflightRequest(), cpuTimeCapture, startAsPaused, coalescedCallStackSampling);
            callStackSampler.populateCpuTime(firstSample);
            // Collection starts before processing, so samples can queue up before the generator
            // begins its periodic draining.
            callStackSampler.startSampleCollection(this);

            // periodically checks the call sample queue for samples to process
            callGraphGenerator.startSampleProcessing(callGraphFilteringConfig.getSamplingInterval(context.isSlowInflightRequest()), null);


            if (logger.isTraceEnabled()) {
                logger.trace(String.format("%s has CallStackSampler %s and CallGraphGenerator %s", toString(),
                        callStackSampler.toString(), callGraphGenerator.toString()));
            }
        }
        // Also reached on .NET with an empty stack, where no sampling was started.
        return true;
    }

    /**
     * Does nothing when sampling never started.
     */
    public void setFirstSampleStartTime(long startTime) {
        if (callGraphGenerator != null) {
            callGraphGenerator.setFirstSampleStartTime(startTime);
        }
    }

    /**
     * Selected in startCallStackSampling and passed to both the generator and the sampler to
     * decide how block, wait and CPU time are obtained.
     */
    public enum CpuTimeCapture {
        NONE,
        BLOCK_WAIT,
        ESTIMATE_BLOCK_WAIT,
        BLOCK_WAIT_CPU
    }
    
    /**
     * This will get older exit calls list and process it as exitcallsummary
     *
     * @param exitCalls
     */
    public void processOldExitCalls(List<CurrentExitCall> exitCalls, IRequestDataStore requestDataStore) {
        // Each saved exit call is turned into its own SnapshotExitCall and added to the summary in
        // list order.
        final int size = exitCalls.size();
        for (int i = 0; i < size; i++) {
            final CurrentExitCall cec = exitCalls.get(i);
            // Custom activities carry no exit point type; they are marked and named separately
            // below.
            TransactionExitPointType exitPointType = null;
            if (!cec.isCustomActivity()) {
                exitPointType = cec.getExitType();
            }
            // Each entry counts as one call, with an error count of 1 when an error object is
            // attached and 0 otherwise.
            final SnapshotExitCall sec = new SnapshotExitCall(exitPointType, cec.getComponentIDForSnapshotExitCall(),
                    cec.getElapsedTime(), 1, cec.getErrorObject() != null ? 1 : 0);

            if (cec.getErrorObject() != null) {
                sec.setErrorDetails(cec.getErrorObject().getSummary());
            }

            // Custom activities keep their own sequence string and get a fixed name and id -1.
            // Other calls get the correlated sequence string, a bar and their counter: for
            // example, "A" and counter 3 give "A|3", and a null string gives just "3".
            if (cec.isCustomActivity()) {
                sec.setCustomActivity(true);
                sec.setSnapshotSequenceCounter(cec.getSnapshotSequenceString());
                sec.setExitPointName("ASYNC ACTIVITY");
                sec.setCustomExitPointId(-1L);
            } else {
                String seqString = requestDataStore.getCorrelatedSequenceString();
                seqString = seqString != null ? seqString + "|" : "";
                sec.setSnapshotSequenceCounter(seqString + cec.getExitCallCounter());
            }
            sec.setDetailString(cec.getDetailString());

            //Collect inline sample
            if (callStackSampler != null && cec.getStackTrace() != null) {
                // An inline sample is attached only when sampling is running and the saved exit
                // call kept its stack trace.
                callStackSampler.collectSavedExitCallSample(sec, cec.getStackTrace());
            }

            getExitCallSummary().addToExitCalls(sec);
        }
    }
    

    /**
     * Does nothing when no sampler exists.
     */
    public void pauseCallStackSampling() {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("pauseCallStackSampling() called for %s", toString()));
        }
        if (callStackSampler != null) {
            callStackSampler.pauseSampling();
        }
    }

    /**
     * Does nothing when no sampler exists.
     */
    public void resumeSampling() {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("resumeSampling() called for %s", toString()));
        }
        if (callStackSampler != null) {
            callStackSampler.resumeSampling();
        }
    }

    /**
     * Sampling counts as enabled exactly when startCallStackSampling created a sampler.
     */
    public boolean isCallStackSamplingEnabled() {
        return callStackSampler != null;
    }

    /**
     * reportSnapshot calls this between setting the call graph and submitting.
     */
    public void doProcessing() {
        exitCallSummary.convertToArray();
    }

    @Override
    public CallGraph getCallGraph() {
        return callGraph;
    }

    @Override
    public Long getTransactionId() {
        return transactionId;
    }

    @Override
    public String getSnapshotGUID() {
        return snapshotGUID;
    }

    @Override
    public long getSnapshotStartTime() {
        return snapshotStartTime;
    }

    @Override
    public int getTimeTaken() {
        return timeTaken;
    }

    /**
     * Overwrites the value set by the three-argument constructor or by finishSnapshot.
     */
    public void setTimeTaken(int timeTaken) {
        this.timeTaken = timeTaken;
    }

    @Override
    public boolean isOriginatingComponent() {
        return originatingComponent;
    }

    public SnapshotExitCallSummary getExitCallSummary() {
        return exitCallSummary;
    }

    public List<ComponentLink> getCallerChain() {
        return callerChain;
    }

    @Override
    public String getSnapshotSequenceCounter() {
        return snapshotSequenceCounter;
    }

    @Override
    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    @Override
    public void setErrorOccurred(boolean errorOccurred) {
        this.errorOccurred = errorOccurred;
    }

    @Override
    public String getErrorString() {
        return errorString;
    }

    @Override
    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    @Override
    public String getPolicy() {
        return policyName;
    }

    /**
     * Counts exit-call samples attached to the call graph; read back through
     * getExitCallSamplesForCallGraphCount.
     */
    public void incrementExitCallSamplesForCallGraphCount() {
        this.exitCallSamplesForCallGraphCount++;
    }

    public int getExitCallSamplesForCallGraphCount() {
        return exitCallSamplesForCallGraphCount;
    }

    /**
     * Creates the map on first use; a later put with the same key replaces the earlier value.
     */
    @Override
    public void addToProperty(String key, String value) {
        if (transactionProperties == null) {
            transactionProperties = new HashMap<String, String>();
        }
        transactionProperties.put(key, value);
    }

    /**
     * Stores the scrubbed URI under "Servlet URI"; the scrubber receives both url and uri and
     * needs the full constructor to have set it.
     */
    public void scrubAndAddUriProperty(String url, String uri) {
        if (transactionProperties == null) {
            transactionProperties = new HashMap<String, String>();
        }

        //Perform scrubbing before uri is put as transaction property
        String scrubbedUri = sensitiveDataScrubber.scrubURI(url, uri);
        transactionProperties.put("Servlet URI", scrubbedUri);
    }

    /**
     * scrubDataMap's return value is not used; the map passed in is what gets rendered with
     * mapToString after scrubbing and stored under "Cookies".
     */
    public void scrubAndAddCookieProperty(Map<String, String> cookies) {
        if (transactionProperties == null) {
            transactionProperties = new HashMap<String, String>();
        }

        //Perform scrubbing before cookies are put as transaction property
        sensitiveDataScrubber.scrubDataMap(cookies, SensitiveDataConfig.Type.HTTP_COOKIES);
        transactionProperties.put("Cookies", CollectionHelper.mapToString(cookies));
    }

    /**
     * Same pattern as the cookie method: the passed map is scrubbed as header data, rendered and
     * stored under "Headers".
     */
    public void scrubAndAddHeaderProperty(Map<String, String> requestHeaders) {
        if (transactionProperties == null) {
            transactionProperties = new HashMap<String, String>();
        }
        sensitiveDataScrubber.scrubDataMap(requestHeaders, SensitiveDataConfig.Type.HTTP_HEADERS);
        transactionProperties.put("Headers", CollectionHelper.mapToString(requestHeaders));
    }

    public Map<String, String> getTransactionProperties() {
        return transactionProperties;
    }

    /**
     * A null evaluator is ignored, so the current one stays.
     */
    public void setEligibilityEvaluator(ISnapshotEligibility snapshotEligibility) {
        if (snapshotEligibility != null) {
            this.snapshotEligibility = snapshotEligibility;
        }
    }

    public ISnapshotEligibility getEligibilityEvaluator() {
        return snapshotEligibility;
    }

    public boolean isMarkedForDelete() {
        return markedForDelete;
    }

    public void setMarkedForDelete(boolean markAsDelete) {
        this.markedForDelete = markAsDelete;
    }

    public String getDiagnosticSessionGUID() {
        return diagnosticSessionGUID;
    }

    public void setDiagnosticSessionGUID(String diagnosticSessionGUID) {
        this.diagnosticSessionGUID = diagnosticSessionGUID;
    }

    public boolean isDelayedSnapshot() {
        return delayedSnapshot;
    }

    public void setDelayedSnapshot(boolean delayedSnapshot) {
        this.delayedSnapshot = delayedSnapshot;
    }

    public int getOffsetFromStart() {
        return offsetFromStart;
    }

    public void setOffsetFromStart(int offsetFromStart) {
        this.offsetFromStart = offsetFromStart;
    }

    public CurrentSegmentData getCurrentSegmentData() {
        return currentSegmentData;
    }

    public void setCurrentSegmentData(CurrentSegmentData currentSegmentData) {
        this.currentSegmentData = currentSegmentData;
    }

    @Override
    public String toString() {
        return "Snapshot btId [" + transactionId + "], timeTaken [" + timeTaken + "], policy [" + policyName + "]";
    }

    /**
     * Aborts without asking for the snapshot to be sent, so later report and finish calls skip it.
     */
    public void forceAbort() {
        forceAbort(false);
    }

    /**
     * Stops the call graph generator and the sampler, marks the snapshot aborted, records whether
     * it should still be sent, and lowers the live-snapshot count if no earlier path did. The
     * finally block decrements the policy counters and leaves the cluster even when stopping
     * threw.
     */
    void forceAbort(boolean sendAnyway) {
        logger.debugParams("forceAbort({}) called for {}", sendAnyway, this);
        // A finished or already aborted snapshot is left alone, so repeated aborts do not
        // decrement the counters twice.
        if (isSnapshotFinished() || aborted.get()) {
            logger.debug("Ignoring snapshot abort, already done");
            return;
        }
        try {
            if (callGraphGenerator != null) {
                callGraphGenerator.forceAbort();
            }
            if (isCallStackSamplingEnabled()) {
                callStackSampler.forceAbort();
            }
            aborted.set(true);
            sendIfAborted.set(sendAnyway);
            // Shares the flag with finishSnapshot so the live count is lowered only by whichever
            // runs first.
            if (!infoProviderNotifiedOfEnd) {
                ISnapshotInfoProvider infoProvider = snapshotService.getInfoProvider();
                if (infoProvider != null) {
                    infoProvider.decrementNumberOfCurrentSnapshots();
                    infoProviderNotifiedOfEnd = true;
                }
            }
        } catch (Exception e) {
            logger.error("Error aborting call graph generation", e);
        } finally {
            // Runs even after an exception, so the policy handler's counters and cluster
            // membership are released on every path past the early return.
            snapshotPolicyHandler.decrementCounters(isOriginatingComponent());
            if (snapshotCluster != null) {
                snapshotCluster.dropSnapshot(this);
            }
        }
    }

    /**
     * Builds a warning naming the exceeded limit, aborts, raises an internal event and marks the
     * given call graph as truncated. The element limit is checked first: with a limit of 5000,
     * 6000 elements give the element message even if the hold time was also exceeded; with neither
     * exceeded, only the base message is used.
     */
    public void abortBecauseCallGraphLimitExceeded(String location, int nCallElements, long timeTaken,
                                                   CallGraph callGraph, boolean sendSnapshotAnyway) {
        // An already aborted snapshot returns at once, so no duplicate warning or event is raised.
        if (aborted.get()) {
            return;
        }

        String message =  "Aborting snapshot started from " + location;
        if (nCallElements > snapshotService.getMaxCallElementsPerSnapshot()) {
            message = message + " because the number of calls [" + nCallElements + "]" +
                    " exceeded threshold ["+snapshotService.getMaxCallElementsPerSnapshot()+"]";
        } else if (timeTaken > snapshotService.getMaxSnapshotHoldTimeInMs()) {
            message = message + " because it ran for [" + timeTaken + " ms] longer than" +
                    " threshold ["+snapshotService.getMaxSnapshotHoldTimeInMs()+" ms]";
        }
        logger.warn(message);

        forceAbort(sendSnapshotAnyway);

        sendEvent(transactionId, location, nCallElements, timeTaken,
                message);
        if(callGraph!=null){
            callGraph.setDataTruncated(true);
            callGraph.setDataTruncationMessage(message);
        }
    }

    /**
     * Releases the policy counters and cluster membership without reporting; skipped when aborted
     * because forceAbort already released both.
     */
    public void dropSnapshot() {
        if (aborted.get()) {
            return;
        }
        snapshotPolicyHandler.decrementCounters(isOriginatingComponent());
        if (snapshotCluster != null) {
            snapshotCluster.dropSnapshot(this);
        }
    }

    /**
     * Raises an internal event carrying BT, location, element count and time. The BT name is
     * appended directly to the id, for example 42 and "checkout" give "42checkout", and is empty
     * when the registry does not know the id.
     */
    private void sendEvent(Long btId, String location, int nCallElements, long timeTaken, String message) {
        IEventGenerationService evtService = TransactionMonitoringService.getTransactionMonitor().getEventService();

        final Map<String, String> eventDetails = new HashMap<String, String>(3);
        //Fetch bt name
        AgentBusinessTransaction bt = TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry().getBusinessTransactionForID(btId);
        String btName = bt != null ? bt.getInternalName() : "";
        eventDetails.put("BT", btId + btName);
        eventDetails.put("BT location", location);
        eventDetails.put("Call elements", String.valueOf(nCallElements));
        eventDetails.put("Time taken", String.valueOf(timeTaken) + " ms");
        evtService.getInternalEventGenerator().throwInternalEvent(message, eventDetails);
    }

    /* Reports a snapshot by submitting it. */
    public void reportSnapshot(CallGraph callGraph) {
        logger.debugParams("reportSnapshot() called for {}", this);
        // Read once so the send check and the counter decision below use the same value.
        boolean isAborted = aborted.get();
        if (isAborted && !shouldSendIfAborted()) {
            logger.debug("Aborted and should not send, not reporting");
            return;
        }

        // The graph is set and the summary converted before submission, so the receiver sees both.
        setCallGraph(callGraph);
        doProcessing();
        submitSelf();

        // An aborted snapshot already had its counters decremented in forceAbort's finally block.
        if (!isAborted) {
            snapshotPolicyHandler.decrementCounters(isOriginatingComponent());
        }
    }

    /**
     * Lets the sampler prepare to finish and may record its quality string. When too few samples
     * were taken, the snapshot is still kept and only a debug line is logged.
     */
    public void prepareFinishSnapshot() {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("prepareFinishSnapshot() called for %s", toString()));
        }
        if (callStackSampler != null) {
            callStackSampler.prepareFinishSampling();

            if(qualityLogger.isDebugEnabled()) {
                addToProperty("snapshot-quality", callStackSampler.getQualityTracker().getQualityString());
            }

            if (!callStackSampler.isEnoughSamplesTaken()) {
                //Keep reporting snapshot with low call graph data quality.
                logger.debug("Call graph quality low, but using it since no hotspot data was collected");
            }
        }
    }

    /* finish snapshot: hands it to the call stack sampler, or submits it directly when sampling is off */
    @Override
    public void finishSnapshot(int timeTaken) {
        logger.debugParams("finishSnapshot({}) called for {}", timeTaken, this);
        // An aborted snapshot goes on only when it was aborted with sendAnyway set.
        if (aborted.get() && !shouldSendIfAborted()) {
            logger.debugParams("finishSnapshot() ignoring aborted snapshot {}", this);
            return;
        }
        // The completed count rises on each call that gets past the abort check, but the live
        // count is lowered only if no earlier path did so.
        ISnapshotInfoProvider infoProvider = snapshotService.getInfoProvider();
        if (infoProvider != null) {
            if (!infoProviderNotifiedOfEnd) {
                infoProvider.decrementNumberOfCurrentSnapshots();
                infoProviderNotifiedOfEnd = true;
            }
            infoProvider.incrementCompletedShapshots(transaction.getDisplayName(), policyName);
        }
        // Stored before the sampler is handed this snapshot, so it sees the final time.
        this.timeTaken = timeTaken;
        // With sampling on, finishSampling receives this snapshot; without it, the summary is
        // converted and the snapshot submitted here.
        if (isCallStackSamplingEnabled()) {
            callStackSampler.finishSampling(this);
        } else {
            exitCallSummary.convertToArray();
            submitSelf();
        }

        // Adds one property per waited resource, for example "Resource delay for X" with value
        // "120 milli-seconds".
        for (IResource resource : resourceWaitTimeMap.keySet()) {
            Long waitTime = resourceWaitTimeMap.get(resource);
            this.addToProperty(String.format("Resource delay for %s", resource.getName()),
                    String.format("%d milli-seconds", waitTime));
        }

        // Added only when the wait was positive and the pool resource is known.
        if (timeWaitingForThreadPoolDispatch > 0 && threadPoolResourceWaitedOn != null) {
            this.addToProperty(String.format("Thread Pool delay for %s", threadPoolResourceWaitedOn.getName()),
                    String.format("%d milli-seconds", timeWaitingForThreadPoolDispatch));
        }
    }

    /**
     * Enrolled snapshots are finalized through their cluster; all others go straight to the policy
     * handler.
     */
    private void submitSelf() {
        if (snapshotCluster != null) {
            snapshotCluster.finalizeSnapshot(this);
        } else {
            snapshotPolicyHandler.submit(this);
        }
    }

    /**
     * Does nothing when sampling is off.
     */
    public void collectSampleForLeaf(long leafStartTime) {
        if (isCallStackSamplingEnabled()) {
            callStackSampler.collectSampleForLeaf(leafStartTime);
        }
    }

    public void pauseSamplingForExitCallBegin() {
        if (isCallStackSamplingEnabled()) {
            callStackSampler.pauseSamplingForExitCallBegin();
        }
    }

    /**
     * Returns false without a sampler; otherwise the sampler's result.
     */
    public boolean collectSampleForExitCallEnd(SnapshotExitCall exitCall, CurrentExitCall currentExitCall) {
        if (isCallStackSamplingEnabled()) {
            return callStackSampler.collectSampleForExitCallEnd(exitCall, currentExitCall);
        }
        return false;
    }

    /**
     * Returns false without a sampler; otherwise the sampler's result.
     */
    public boolean collectInlineSample(SnapshotExitCall exitCall) {
        if (isCallStackSamplingEnabled()) {
            return callStackSampler.collectInlineSampleForExitCall(exitCall);
        }
        return false;
    }

    /**
     * Returns false without a sampler; otherwise the sampler's result.
     */
    public boolean collectSampleForCustomActivityHandOffEnd(SnapshotExitCall customActivity) {
        if (isCallStackSamplingEnabled()) {
            return callStackSampler.collectSampleForCustomActivityHandOffEnd(customActivity);
        }
        return false;
    }

    /**
     * Does nothing when sampling is off.
     */
    public void reportMethodInLoop(String className, String methodName) {
        if (isCallStackSamplingEnabled()) {
            callStackSampler.reportMethodInLoop(className, methodName);
        }
    }

    /**
     * Forwarded only when a generator was created.
     */
    public void exitCallSampleDropped() {
        if (callGraphGenerator != null){
            callGraphGenerator.exitCallSampleDropped();
        }
    }

    /**
     * Null or empty saved lists are skipped; otherwise each entry is converted by
     * processOldExitCalls.
     */
    public void processSavedExitCalls(IRequestDataStore requestDataStore) {
        List<CurrentExitCall> savedExitCalls = requestDataStore.getSavedExitCalls();
        if (savedExitCalls != null && savedExitCalls.size() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("converting saved exit calls:" + savedExitCalls);
            }
            processOldExitCalls(savedExitCalls, requestDataStore);
        }
    }

    /**
     * Adds aggregated exit calls from two sources: per-type integer tables keyed by component or
     * backend id, then generic exit calls keyed by id and subtype.
     */
    public void processUnsavedExitCalls(IRequestDataStore requestDataStore) {
        Map<String, int[][]> unSavedExitCalls = requestDataStore.getUnSavedExitCalls();
        if (unSavedExitCalls != null && unSavedExitCalls.size() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("For Snapshot " + snapshotGUID + ", BT [" + transactionId + "], processing unsaved exit calls " + unSavedExitCalls);
            }

            //Process and populate unsaved exit calls count
            Collection<String> compOrBackendIds = unSavedExitCalls.keySet();
            for (final String compOrBackendId : compOrBackendIds) {
                //Get exit type count tuple for eg: {1,2,3,4....}{3,6,7,8}
                int[][] transactionExitPointTypeMap = unSavedExitCalls.get(compOrBackendId);
                //For each exit type {1,2,3,4,5,...}
                for (int index = 0; index < transactionExitPointTypeMap.length; index++) {
                    // The row index is passed to getExitPointType as the exit type; null rows mean
                    // no calls of that type and are skipped.
                    int[] exitPointData = transactionExitPointTypeMap[index];
                    if (exitPointData != null) {
                        TransactionExitPointType transactionExitPointType = TransactionExitPointTypeHelperLanguageSpecific.getExitPointType(index);

                        // Row layout: count, time in ms, name id, error count, sequence count. For
                        // example {3, 450, 7, 1, 12} gives 3 calls taking 450 ms, name id 7, 1
                        // error and sequence 12.
                        int count = exitPointData[0];
                        int timeTakenInMillis = exitPointData[1];
                        int id = exitPointData[2];
                        int errorCount = exitPointData[3];
                        int exitCallSequenceCount = exitPointData[4];

                        // A null subtype makes processSnapshotExitCall look the name up by id.
                        processSnapshotExitCall(requestDataStore, compOrBackendId, transactionExitPointType, null,
                                count, timeTakenInMillis, id, errorCount, exitCallSequenceCount);
                    }
                }
            }
        }
        //Process generic exit calls
        Map<String, Map<String, ExitCallStats>> backendIdVsExitSubtypeVsExitCallStats = requestDataStore.getUnSavedGenericExitCalls();

        // Generic calls are recorded as CUSTOM with their subtype as the name and id -1.
        if (backendIdVsExitSubtypeVsExitCallStats != null && ! backendIdVsExitSubtypeVsExitCallStats.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("For Snapshot " + snapshotGUID + ", BT [" + transactionId + "], processing unsaved exit calls " + backendIdVsExitSubtypeVsExitCallStats);
            }

            Set<String> componentOrBackendIds = backendIdVsExitSubtypeVsExitCallStats.keySet();
            for (String componentOrBackendId : componentOrBackendIds) {
                Map<String, ExitCallStats> exitTypeVsExitCallStats = backendIdVsExitSubtypeVsExitCallStats.get(componentOrBackendId);
                Set<String> exitSubtypes = exitTypeVsExitCallStats.keySet();
                for (String exitSubtype : exitSubtypes) {
                    ExitCallStats exitCallStats = exitTypeVsExitCallStats.get(exitSubtype);
                    processSnapshotExitCall(requestDataStore, componentOrBackendId,
                            TransactionExitPointType.CUSTOM, exitSubtype,
                            exitCallStats.getCallCount(), exitCallStats.getTotalTimeMs(), -1,
                            exitCallStats.getErrorCount(), exitCallStats.getExitCallCounter());
                }
            }
        }
    }

    /**
     * Builds one aggregated exit call from counts and times, names it, gives it a sequence counter
     * and adds it to the summary.
     */
    private void processSnapshotExitCall(final IRequestDataStore requestDataStore,
                                         final String compOrBackendId,
                                         final TransactionExitPointType exitType,
                                         final String exitSubtype,
                                         final int count,
                                         final int timeTakenInMillis,
                                         final int id,
                                         final int errorCount,
                                         final int exitCallSequenceCount) {

        final SnapshotExitCall sec = new SnapshotExitCall(exitType, compOrBackendId, timeTakenInMillis, count, errorCount);

        // Generic types are named by their subtype; all others by the name mapped to their id.
        if (ExitTypeConfiguration.isGenericExitType(exitType, exitSubtype)) {
            sec.setExitPointName(exitSubtype);
        } else {
            String exitPointTypeName = ExitTypeNameMapping.getInstance().getNameForId(id);
            sec.setExitPointName(exitPointTypeName);
        }
        //Get exitpoint seq string
        String seqString = requestDataStore.getCorrelatedSequenceString();
        // A null correlated string gives a counter with no prefix; otherwise the string and a bar
        // come first, as in "A|12".
        seqString = seqString != null ? seqString + "|" : "";

        //Set exit call sequence
        sec.setSnapshotSequenceCounter(seqString + exitCallSequenceCount);

        //Database exit calls get a placeholder detail string
        if (EntryExitPointTypeUtils.isDatabaseType(exitType)) {
            //Set param query detail
            sec.setDetailString("<SQL CALL(s)>");
        }
        // Added to the same summary that doProcessing and finishSnapshot convert before
        // submission.
        this.getExitCallSummary().addToExitCalls(sec);
    }

    private boolean isAborted() {
        return aborted.get();
    }

    /**
     * True only after forceAbort was called with sendAnyway set.
     */
    private boolean shouldSendIfAborted() {
        return sendIfAborted.get();
    }

    public void setCallGraph(CallGraph callGraph) {
        this.callGraph = callGraph;
    }

    public long getTransactionSegmentId() {
        return transactionSegmentId;
    }

    /**
     * finishSnapshot reads this transaction's display name for the completed-snapshot count.
     */
    public void setTransaction(AgentBusinessTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Prefer the transaction id over holding on to the BT.
     */
    @Deprecated
    public AgentBusinessTransaction getTransaction() {
        return transaction;
    }

    /**
     * Once set, forceAbort returns without doing anything.
     */
    public void setSnapshotFinished() {
        this.snapshotFinished = true;
    }

    public boolean isSnapshotFinished() {
        return snapshotFinished;
    }

    /**
     * Returns false without a sampler; otherwise the sampler's result.
     */
    public boolean collectSampleForServiceEndPoint(long serviceEndPointId) {
        if (isCallStackSamplingEnabled()) {
            return callStackSampler.collectInlineSampleForServiceEndPoint(serviceEndPointId);
        }
        return false;
    }

    /**
     * Returns true unconditionally.
     */
    public boolean shouldLogIfStillAlive() {
        return true;
    }

    /**
     * Records the latency and sets the experience. An error wins over the threshold result, so an
     * error with a SLOW result still gives ERROR. When there is no error and no result or no
     * mapping, the earlier value is kept.
     */
    public void setETELatencyTimeAndUserExperience(int timeTaken, ThresholdCompareResult compareResult, ICurrentTransactionContext ctc) {
        this.eteLatencyTime = timeTaken;

        //If error: UE=ERROR
        //Else if non error: UE=Threshold comparer result(SLOW/VERY_SLOW/NORMAL)
        //Else unknown
        if (ctc.getDataHandler().hasError()) {
            this.endToEndUserExperience = EnumHelper.getNameForEnumConstant(RequestUserExperience.ERROR, RequestUserExperience.ERROR);
        } else if (compareResult != null) {
            RequestUserExperience experience = ThresholdCompareResult.convertToRequestUserExperience(compareResult.getResult());
            if (experience != null) {
                this.endToEndUserExperience = EnumHelper.getName(experience, experience);
            }
        }
        //else do nothing
    }

    public int getEteLatencyTime() {
        return eteLatencyTime;
    }

    public String getEndToEndUserExperience() {
        return endToEndUserExperience;
    }

    /**
     * Stored only as a transaction property.
     */
    public void setParentSnapshotExitGUID(String parentSnapshotExitGUID) {
        this.addToProperty("Parent Snapshot Exit GUID", parentSnapshotExitGUID);
    }

    /**
     * Stored only as a transaction property.
     */
    public void setParentSnapshotApplicationId(String appId) {
        this.addToProperty("Parent Snapshot Application Id", appId);
    }

    public void setEndSegment(boolean endSegment) {
        this.endSegment = endSegment;
    }

    public boolean isEndSegment() {
        return endSegment;
    }

    /**
     * Appends the sampler and generator descriptions only when they exist.
     */
    public String getLogStringIfStillAlive() {
        StringBuilder sb = new StringBuilder(toString());
        if (callStackSampler != null) {
            sb.append("\ncallStackSampler:  ").append(callStackSampler.toString());
        }
        if (callGraphGenerator != null) {
            sb.append("\ncallGraphGenerator:  ").append(callGraphGenerator.toString());
        }
        return sb.toString();
    }

    /* Add delay for resource wait when snapshot is being captured online */
    public void addDelayForResource(IResource resource, long timeWaitStarted, long waitTime) {
        if (waitTime > 0) {

            if (callStackSampler != null) {
                callStackSampler.addDelayForResource(resource, timeWaitStarted, waitTime);
            }

            //Update the resource wait times
            Long previousWaitTime = resourceWaitTimeMap.get(resource);
            // The first wait for a resource is stored as it is; later ones are added to it.
            if (previousWaitTime == null) {
                previousWaitTime = waitTime;
                resourceWaitTimeMap.put(resource, previousWaitTime);
            } else {
                resourceWaitTimeMap.put(resource, previousWaitTime + waitTime);
            }
        }
    }

    /* Get amount of timed spent wating for thread pool dispatch */
    public long getTimeWaitingForThreadPoolDispatch() {
        return timeWaitingForThreadPoolDispatch;
    }

    /* Get the thread pool waits on */
    public IResource getThreadPoolResourceWaitedOn() {
        return threadPoolResourceWaitedOn;
    }

    /* set time waiting for thread pool dispatch and the thread pool waited on */
    public void setTimeWaitingForThreadPoolDispatch(long timeWaitingForThreadPoolDispatch, IResource threadPoolResource) {
        // The wait and the pool are set together, since finishSnapshot reports the wait only when
        // a pool resource is present.
        this.timeWaitingForThreadPoolDispatch = timeWaitingForThreadPoolDispatch;
        this.threadPoolResourceWaitedOn = threadPoolResource;
    }

    /**
     * True only for snapshots marked async that also have a non-empty caller chain.
     */
    public boolean shouldRetrieveTimeFromCallGraph() {
        return isAsyncSnapshot && callerChain.size() != 0;
    }

    public void markSnapshotAsync(boolean isAsync) {
        this.isAsyncSnapshot = isAsync;
    }

    /**
     * Returns the call graph root's time when the snapshot qualifies and that time is positive;
     * otherwise timeTaken. For example, timeTaken 800 with a root time of 650 gives 650, and a
     * root time of 0 gives 800.
     */
    public int getAdjustedTimeTaken() {
        if((shouldRetrieveTimeFromCallGraph()) && (getCallGraph() != null) && (getCallGraph().getRoot() != null)) {
            int callGraphTimeTaken = getCallGraph().getRoot().getTimeSpentInMilliSec();
            if(callGraphTimeTaken > 0) {
                return callGraphTimeTaken;
            }
        }
        return timeTaken;
    }
}
