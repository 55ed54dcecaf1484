/*
 * Builds a call graph for one transaction snapshot from call stack samples. Sampling threads push
 * samples into a bounded queue through addSample and addLastSample, and a CallGraphGeneratorTask
 * drains that queue on a scheduler thread. The task's builder calls back into resolveCall and
 * isNonFiltered for each stack frame. The expected order is constructor, then
 * startSampleProcessing, then samples, then finish. After that the task reports the graph through
 * reportSnapshot and tears itself down through cancelTask. The abort flag, the queue, the
 * dropped-sample count and the task reference are shared between the sampling threads and the
 * scheduler thread.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.snapshot.ISnapshotInfoProvider;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.IMonitoredObject;
import com.fenvetra.ee.agent.util.ObjectMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CallGraphGenerator implements IMonitoredObject, ICallGraphGenerator {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CallGraphGenerator");
    private static final IADLogger cgTraceLogger = ADLoggerFactory.getLogger("CallgraphTracer");
    /**
     * One resolver is shared by every generator, so it sees frames from many transactions.
     */
    private static final CallResolver callResolver = new CallResolver();

    private final String btName;
    private final CallGraphFilteringConfig cgFilterCfg;
    /**
     * This strong reference is nulled by clear(). Code that runs after teardown must check it for
     * null or fall back to weakSnapshot.
     */
    private Snapshot snapshot;
    private static final String LOCATION_UNKNOWN = "location unknown";
    /**
     * Lets reportSnapshot still reach the snapshot after clear() has dropped the strong reference,
     * as long as the snapshot has not been collected.
     */
    private WeakReference<Snapshot> weakSnapshot;
    private final IAgentScheduledThreadPoolExecutor scheduler;
    private final ITransactionSnapshotService snapshotService;
    private final RootNode rootNode;
    private final boolean jRubyRequest;
    private final boolean coldFusionRequest;
    /**
     * Used to compute the elapsed milliseconds passed to abortBecauseCallGraphLimitExceeded.
     * setFirstSampleStartTime can move it back to the first sample's time.
     */
    private long startTime; //time the call graph generation started

    private final CallStackSample firstSample;
    private final Snapshot.CpuTimeCapture cpuTimeCapture;
    /**
     * This is the only channel from the sampling threads to the task. Its capacity is fixed at
     * queueLength, and a full queue means samples are dropped.
     */
    private final BlockingQueue<CallStackSample> samples;

    //packages excluded from the call graph, reported along with it
    private final Set<String> excludedPackages;

    /**
     * Held atomically so that clear() can take and null it in one getAndSet, which lets only one
     * caller clear the task.
     */
    private IAgentAtomicReference<CallGraphGeneratorTask> task;
    private IAgentScheduledFuture future;
    /**
     * Volatile because forceAbort writes it on one thread while the sampling threads and the
     * scheduler thread read it. Once it is true it is never reset.
     */
    private volatile boolean aborted;

    private static final String dataTruncationMessageString = "Some of the CallStack samples were dropped to avoid incurring a performance overhead in the Application.";

    /**
     * Only incremented while it reads zero, so it works as a "something was dropped" flag. Its
     * value is only compared against zero.
     */
    private final IAgentAtomicInteger nDroppedSamples;
    /**
     * Weak, so the generator does not keep the transaction context alive. The task uses it to
     * decide whether the transaction has ended.
     */
    private final WeakReference<ICurrentTransactionContext> ref2CTC;
    private final boolean debug;

    public CallGraphGenerator(ICurrentTransactionContext context,
                              ITransactionSnapshotService snapshotService,
                              RootNode rootNode,
                              CallStackSample firstSample,
                              Snapshot snapshot,
                              int queueLength,
                              Snapshot.CpuTimeCapture cpuTimeCapture,
                              IAgentScheduledThreadPoolExecutor scheduler,
                              CallGraphFilteringConfig cgFilterCfg) {

        startTime = ClockUtils.getCurrentTime();
        aborted = false;
        nDroppedSamples = new AgentAtomicIntegerImpl(0);
        excludedPackages = new HashSet<String>();
        task = new AgentAtomicReferenceImpl<CallGraphGeneratorTask>();
        debug = logger.isDebugEnabled();
        // Checked before any other field is assigned and before registration, so a failed
        // construction never registers with ObjectMonitor.
        if (firstSample == null) {
            throw new IllegalStateException("Call Graph Generator is created without collecting the first call stack sample.");
        }
        this.snapshotService = snapshotService;
        this.rootNode = rootNode;
        this.firstSample = firstSample;
        this.cgFilterCfg = cgFilterCfg;
        this.scheduler = scheduler;
        this.snapshot = snapshot;
        this.weakSnapshot = new WeakReference<Snapshot>(snapshot);
        this.cpuTimeCapture = cpuTimeCapture;
        this.btName = context.getTransaction().getInternalName();
        // LinkedBlockingQueue rejects a capacity below 1, so queueLength must be positive.
        this.samples = new LinkedBlockingQueue<CallStackSample>(queueLength);

        ref2CTC = new WeakReference<ICurrentTransactionContext>(context);
        IMatchPointPayload payload = context.getPayload();
        // Computed once per transaction and passed to the resolver for every frame.
        jRubyRequest = CallGraphGeneratorHelper.checkIfJRubyRequest(payload);
        coldFusionRequest = CallGraphGeneratorHelper.checkIfColdFusionRequest(payload);

        if (debug && snapshot != null) {
            logger.debug("Callgraph initiated for BT [" + snapshot.getTransactionId()
                    + "] GUID [" + snapshot.getSnapshotGUID() + "] reason ["
                    + snapshot.getReason() + "]");
        }
        // Registers this generator with ObjectMonitor. shouldLogIfStillAlive and
        // getLogStringIfStillAlive, near the end of the class, implement IMonitoredObject.
        ObjectMonitor.getInstance().register(this);
    }

    /**
     * Does nothing after an abort. Otherwise it picks a trace writer, creates the task that shares
     * this generator's queue and first sample, and schedules it at a fixed delay.
     */
    public void startSampleProcessing(int freq, ICallGraphTraceWriter traceWriter) {

        if (isAborted()) {
            return;
        }

        // A null writer becomes the no-op writer. Only when the tracer logger is at trace level
        // and the agent is not .NET is a file-backed writer tried, and any failure keeps the no-op
        // writer.
        if (traceWriter == null) {
            traceWriter = NullCallGraphTraceWriter.NULL_WRITER;
            if (cgTraceLogger.isTraceEnabled() && !AgentProperties.getInstance().isDotNet()) {
                try {
                    PrintWriter writer = cgFilterCfg.createTraceWriterFile();
                    traceWriter = new CallGraphTraceWriter(writer, btName, snapshot.getSnapshotGUID());
                } catch (Exception ex) {
                    logger.trace("Error creating trace file for snapshot ["
                            + snapshot.getSnapshotGUID() + "]", ex);
                }
            }

        }
        CallGraphGeneratorTask runnable = new CallGraphGeneratorTask(snapshotService, samples, firstSample, rootNode, cpuTimeCapture,
                this, traceWriter, ref2CTC);
        // Stored before scheduling so that finish() and forceAbort() can reach the task as soon as
        // it can run.
        task.set(runnable);
        // The first run is delayed by two frequency intervals.
        future = scheduler.scheduleWithFixedDelay(runnable, freq * 2, freq, AgentTimeUnit.MILLISECONDS);
        // A null future means nothing was scheduled. In that case isDone() reports true.
        if (future == null && debug)
            logger.debug(String.format("Unable to schedule CallGraphGeneratorTask %s", runnable));
        else if (logger.isTraceEnabled())
            logger.trace(String.format("CallGraphGenerator %s has CallGraphGeneratorTask %s", toString(), runnable.toString()));
    }

    public CallGraphGeneratorTask getCallGraphGeneratorTask() {
        return task.get();
    }

    /**
     * Exit-call samples that could not be recorded are counted exactly like queue overflows.
     */
    public void exitCallSampleDropped() {
        sampleDropped();
    }

    public boolean maxCapacityReached() {
        return (samples.remainingCapacity() == 0);
    }

    /**
     * Returns false without counting a drop when the generator is aborted or the stack trace is
     * empty. A full queue counts as a drop. The offer can still fail after the capacity check if
     * another producer fills the last slot first.
     */
    public boolean addSample(CallStackSample sample) {
        if (logger.isTraceEnabled())
            logger.trace(String.format("addSample() called for %s", toString()));
        if (isAborted())
            return false;

        if (sample.isEmptyStackTrace())
            return false;

        if (samples.remainingCapacity() == 0) {
            sampleDropped();
            return false;
        }
        if (debug)
            logger.debug(String.format("\n%s\nCallGraphGenerator.addSample() is called with sample %s", this, sample));

        boolean success = samples.offer(sample);
        if (!success) {
            sampleDropped();
            return false;
        }
        return true;
    }

    private static final int LAST_SAMPLE_ADD_TIMEOUT_IN_SECS = 30;

    /**
     * Unlike addSample, this waits up to 30 seconds for space. If that times out, the snapshot is
     * aborted without being sent.
     */
    public void addLastSample(CallStackSample sample) {
        if (logger.isTraceEnabled())
            logger.trace(String.format("addLastSample() called for %s", toString()));

        if (isAborted())
            return;

        try {
            boolean success = samples.offer(sample, LAST_SAMPLE_ADD_TIMEOUT_IN_SECS, TimeUnit.SECONDS);
            if (!success) {
                logger.error("Failed to add last sample within a time window of "
                        + LAST_SAMPLE_ADD_TIMEOUT_IN_SECS + " secs. Will abort the snapshot");
                boolean sendSnapshot = false;
                // clear() may already have nulled snapshot, and an abort may already be in
                // progress.
                if (null != snapshot && !isAborted()) {
                    abortSampling(snapshot.getCallGraph(), sendSnapshot);
                }
            }

        } catch (InterruptedException e) {
            // The sample is not added. Catching the exception leaves the thread's interrupt flag
            // cleared.
            logger.debug("Call Graph Generator Thread interrupted", e);
        }

    }

    /**
     * Only marks the task as finished. The task itself completes and reports the graph on a later
     * run, once the queue is empty.
     */
    public void finish() {
        if (logger.isTraceEnabled())
            logger.trace(String.format("finish() called for %s", toString()));

        if (isAborted())
            return;

        finishCallGraphGeneratorTask();
        // Copied locally because clear() on the scheduler thread can null the field between the
        // check and the use.
        Snapshot localSnapshot = snapshot;
        if (debug && localSnapshot != null) {
            logger.debug("Callgraph generator triggered for completion for BT "
                    + localSnapshot.getTransactionId());
        }
    }

    /**
     * Setting aborted first makes addSample, addLastSample and the task's run return early. Then
     * queued samples are discarded, the future is cancelled and the task is unlinked.
     */
    public void forceAbort() {
        if (debug)
            logger.debug(String.format("\n%s\nCallGraphGenerator.forceAbort() is called", this));

        aborted = true;
        finishCallGraphGeneratorTask();
        samples.clear();
        cancelTask();
    }

    private void finishCallGraphGeneratorTask() {
        CallGraphGeneratorTask runnable = task.get();
        if (runnable != null)
            runnable.finish();
    }

    /**
     * Reports the graph root as the abort location, along with the element count and the elapsed
     * milliseconds since startTime. The task passes sendSnapshot true for an oversized graph and
     * false after an error, and addLastSample passes false.
     */
    void abortSampling(CallGraph callGraph, boolean sendSnapshot) {
        String abortLocation = getAbortLocation(callGraph);
        if (debug)
            logger.debug(String.format("\n%s\nCallGraphGenerator.abortSampling() is called", this));

        int nCallElements = callGraph.getTotalElementCount();
        long timeTaken = ClockUtils.getCurrentTime() - startTime;
        snapshot.abortBecauseCallGraphLimitExceeded(abortLocation, nCallElements, timeTaken, callGraph, sendSnapshot);
    }

    void dropSnapshot() {
        if (snapshot != null) {
            snapshot.dropSnapshot();
        }
    }

    private String getAbortLocation(CallGraph callGraph) {
        if (callGraph == null) {
            return LOCATION_UNKNOWN;
        }
        CallElement root = callGraph.getRoot();
        if (root == null) {
            return LOCATION_UNKNOWN;
        }
        return root.toString() + " [line " + root.getLineNumber() + "]";
    }

    /**
     * cancel(false) lets a run already in progress finish. clear() then unlinks the task and the
     * snapshot.
     */
    void cancelTask() {
        if (debug)
            logger.debug(String.format("\n%s\nCallGraphGenerator.cancelTask() is called", this));

        if (future != null) {
            future.cancel(false);
            future = null;
        }

        clear();
    }

    /**
     * The task's clear() nulls its generator reference, so any run that was already queued returns
     * immediately.
     */
    private void clear() {
        CallGraphGeneratorTask runnable;
        if ((runnable = task.getAndSet(null)) != null) {
            if (debug)
                logger.debug(String.format("\n%s\nCallGraphGenerator.clear() is clearing runnable %s", this, runnable));
            runnable.clear();
        }
        snapshot = null;
    }

    /**
     * Keeps a truncation flag and message the builder already set. Otherwise it marks the graph as
     * truncated when any sample was dropped. Excluded packages are attached as one comma-separated
     * string.
     */
    @Override
    public void reportSnapshot(CallGraph callGraph) {
        if (logger.isTraceEnabled())
            logger.trace(String.format("reportSnapshot() called for %s", toString()));

        if (!callGraph.isDataTruncated()) {
            boolean dataTruncated = nDroppedSamples.get() > 0;
            callGraph.setDataTruncated(dataTruncated);
            if (dataTruncated) {
                callGraph.setDataTruncationMessage(dataTruncationMessageString);
            }
        }
        if (!excludedPackages.isEmpty())
            callGraph.setExcludedPackages(StringOperations.convertToCommaSeparateString(excludedPackages));

        if (debug)
            logger.debug("Tx reporting snapshot with " + callGraph.getTotalElementCount() + " elems which took "
                    + (ClockUtils.getCurrentTime() - startTime) + " ms");

        // cancelTask may already have cleared the strong reference, so the weak one is tried next.
        Snapshot snapshot = this.snapshot;
        if (snapshot == null)
            snapshot = weakSnapshot.get();
        if (snapshot != null)
            snapshot.reportSnapshot(callGraph);
    }

    /*
     * Only POJO and POCO calls are subject to filtering.
     */
    private boolean doNotFilterCallType(CallType type) {
        return type != CallType.POJO && type != CallType.POCO;
    }

    /**
     * Rules are checked in order. An override of the excluded package keeps the frame, and so does
     * an include rule for the class and method. An excluded class is filtered, and its shortened
     * package is recorded for the report. Classes starting with "$Proxy" are filtered without
     * being recorded.
     */
    private boolean isSystemFilteredCall(StackTraceElement traceElement) {
        String className = traceElement.getClassName();
        if (cgFilterCfg.overrideExcludedPackageForClass(className)) {
            return false;
        }
        String methodName = traceElement.getMethodName();
        if (cgFilterCfg.includeClassAndMethod(className, methodName))
            return false;
        if (cgFilterCfg.excludeClass(className)) {
            String shortenedPackage = StringOperations.getShortenedPackageName(className);
            excludedPackages.add(shortenedPackage);
            return true;
        }
        //Filter the entire package of dynamic proxy
        if (className.startsWith("$Proxy"))
            return true;

        return false;
    }

    /**
     * ENABLED tests every frame against the agent-class rules. PARTIAL_DISABLE keeps every frame
     * of a sample that carries an exit call. Any other value never treats a frame as an agent
     * call.
     */
    private boolean isAgentCall(StackTraceElement traceElement, ReverseArray<StackTraceElement> currentCompleteStack, int currentElementIndex, CallStackSample callStackSample) {
        TransactionSnapshotProperty.Config3WayValue filterValue = snapshotService.isAgentFilteringEnabled();
        switch (filterValue) {
            case ENABLED: {
                return isAgentCall(traceElement.getClassName(), currentCompleteStack, currentElementIndex);
            }
            case PARTIAL_DISABLE: {
                if (callStackSample != null && callStackSample.getExitCall() != null) {
                    return false;
                }
                return isAgentCall(traceElement.getClassName(), currentCompleteStack, currentElementIndex);
            }
            default:
                return false;
        }

    }

    private boolean isAgentCall(String className, ReverseArray<StackTraceElement> currentCompleteStack,
                                int currentElementIndex) {
        return cgFilterCfg.isAgentClass(className, currentCompleteStack, currentElementIndex);
    }

    /**
     * Non-POJO and non-POCO calls are always kept. Because of short-circuiting,
     * isSystemFilteredCall runs only for frames that are not agent calls, so only those frames can
     * add to excludedPackages.
     */
    @Override
    public boolean isNonFiltered(ResolvedCall resolvedCall, StackTraceElement traceElement,
                                 ReverseArray<StackTraceElement> currentCompleteStack, int currentElementIndex, CallStackSample callStackSample) {
        return doNotFilterCallType(resolvedCall.getCallType()) || (!isAgentCall(traceElement, currentCompleteStack,currentElementIndex, callStackSample) && !isSystemFilteredCall(traceElement));
    }

    @Override
    public ResolvedCall resolveCall(StackTraceElement traceElement) {
        ResolvedCall resolvedCall = callResolver.resolveCall(traceElement.getClassName(), traceElement.getMethodName(), traceElement.getFileName(),
                coldFusionRequest, jRubyRequest);
        return resolvedCall;
    }

    /**
     * The debug message is logged once per generator. Every drop is still counted on the info
     * provider when one exists.
     */
    private void sampleDropped() {
        if (0 == nDroppedSamples.get() && 1 == nDroppedSamples.incrementAndGet()) {
            logger.debug("Could not process call stack samples fast enough, or too many exit call samples reported. " +
                    "Dropping sample(s) from transaction snapshot calculations.");
        }
        ISnapshotInfoProvider infoProvider = snapshotService.getInfoProvider();
        if (infoProvider != null)
            infoProvider.incrementDroppedCallstackSamples();
    }

    /**
     * If the task was never scheduled, or cancelTask has already run, the generator counts as
     * done.
     */
    boolean isDone() {
        return future != null ? future.isDone() : true;
    }

    boolean isAborted() {
        return aborted;
    }

    public boolean shouldLogIfStillAlive() {
        return true;
    }

    public String getLogStringIfStillAlive() {
        StringBuilder sb = new StringBuilder(toString());
        CallGraphGeneratorTask runnable = task.get();
        if (runnable != null) {
            sb.append("\nCallGraphGeneratorTask is ").append(runnable.toString());
            if (future == null)
                sb.append("\nCallGraphGeneratorTask is no longer scheduled");
        } else {
            sb.append("\nCallGraphGeneratorTask has been cleared");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format("CallGraphGenerator: [%s]  Snapshot: [%s]", super.toString(), snapshot != null ? snapshot.toString() : "null");
    }

    /**
     * Moves the first sample's timestamp and startTime to the given time, so elapsed times are
     * measured from that time. The constructor rejects a null firstSample, so the guard always
     * passes.
     */
    public void setFirstSampleStartTime(long startTime) {
        if (firstSample != null) {
            firstSample.adjustTimestampMillis(startTime);
            this.startTime = startTime;
        }

    }

}
