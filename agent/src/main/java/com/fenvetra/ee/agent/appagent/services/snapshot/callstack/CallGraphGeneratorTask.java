/*
 * Scheduled repeatedly by CallGraphGenerator, each run drains the shared sample queue into a
 * CallGraphBuilder. The first sample is processed on the first run that finds a queued sample. A
 * run ends early when processSample returns true. Once the queue is empty and the transaction is
 * finished, the run reports the graph and cancels the schedule. An oversized graph or any error
 * aborts the snapshot through the generator. The generator reference is nulled by clear(), which
 * makes later runs return at once.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.IMonitoredObject;
import com.fenvetra.ee.agent.util.ObjectMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;

/**
 * Handles generating the call graph.
 */
public class CallGraphGeneratorTask implements IAgentRunnable, IMonitoredObject {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CallGraphGeneratorTask");

    private final BlockingQueue<CallStackSample> samples;
    private final ITransactionSnapshotService snapshotService;
    private final WeakReference<ICurrentTransactionContext> ref2CTC;
    private final ICallGraphTraceWriter traceWriter;
    private final boolean debug;
    private final CallGraphBuilder cgBuilder;

    /**
     * Volatile because finish() is called from another thread while run() reads it on the
     * scheduler thread.
     */
    private volatile boolean finished;

    // Cleared when the generator is no longer valid
    private CallGraphGenerator generator;

    public CallGraphGeneratorTask(ITransactionSnapshotService snapshotService,
                                  BlockingQueue<CallStackSample> samples,
                                  CallStackSample firstSample,
                                  RootNode rootNode,
                                  Snapshot.CpuTimeCapture cpuTimeCapture,
                                  CallGraphGenerator generator,
                                  ICallGraphTraceWriter traceWriter,
                                  WeakReference<ICurrentTransactionContext> ref2CTC) {
        finished = false;
        this.cgBuilder = new CallGraphBuilder(rootNode, cpuTimeCapture, firstSample, traceWriter, generator);
        this.debug = logger.isDebugEnabled();
        this.snapshotService = snapshotService;
        this.generator = generator;
        this.ref2CTC = ref2CTC;
        this.samples = samples;
        this.traceWriter = traceWriter;
        if (debug)
            logger.debug(String.format("\n%s\nCallGraphGeneratorTask is created.  generator = %s", this, generator));
        ObjectMonitor.getInstance().register(this);
    }

    @Override
    public void run() {

        if (logger.isTraceEnabled()) {
            logger.trace(String.format("run() called for %s", this.toString()));
        }
        // Copied locally because clear() can null the field while this run is in progress.
        final CallGraphGenerator generator = this.generator;
        if (generator == null || generator.isAborted())
            return;

        try {
            // If no sample ever arrived and the transaction has ended, the snapshot is dropped and
            // scheduling stops. If the queue is empty but the transaction is still running, the
            // run waits for the next one.
            if (cgBuilder.isFirstSampleProcessingRequired()) {
                if (samples.isEmpty() && isFinished()) {
                    logger.warn(String.format("\n%s\nCancelling CallGraphGeneratorTask because samples is empty, finish is true, and firstSample is non-null", this));
                    generator.dropSnapshot();
                    generator.cancelTask();
                    return;
                }
                if (CollectionHelper.queueSize(samples) == 0) {
                    if (debug) {
                        logger.debug(String.format("\n%s\nCallGraphGeneratorTask.run() returning immediately because firstSample is non-null but samples queue is empty", this));
                    }
                    return;
                }
                cgBuilder.processFirstSample();
            }
            if (logger.isTraceEnabled())
                logger.trace(String.format("processSample loop called for %s", this.toString()));

            while (!samples.isEmpty()) {
                CallStackSample currentSample = samples.poll();
                if (currentSample == null) {
                    break;
                }
                // A true result ends this run. Samples still in the queue wait for the next
                // scheduled run.
                if (cgBuilder.processSample(currentSample)) {
                    if (debug)
                        logger.debug(String.format("\n%s\nCallGraphGeneratorTask.run() is restarting because processSample() returned true", this));

                    return;
                }
            }
            // Checked after draining. The abort sends the snapshot, and this run still goes on to
            // the completion check below.
            if (isLargeCallGraph()) {
                if (debug)
                    logger.debug(String.format("\n%s\nCallGraphGeneratorTask.run() is aborting because of large or long call graph", this));

                boolean sendSnapshot = true;
                generator.abortSampling(cgBuilder.getCallGraph(), sendSnapshot);
            }

            // Completion needs both an empty queue and a finished transaction. Reporting before
            // cancelTask matters, because cancelTask clears the generator's snapshot reference.
            if (samples.isEmpty() && isFinished()) {
                if (debug)
                    logger.debug(String.format("\n%s\nCallGraphGeneratorTask.run() is finishing because queue is empty and finish is set", this));
                CallGraph callGraph = cgBuilder.finishCallGraph();

                generator.reportSnapshot(callGraph);

                generator.cancelTask();
            }
        } catch (Throwable t) {
            logger.warn(String.format("\n%s\nError while processing callgraph - queue size: %d", this, samples.size()), t);

            traceWriter.printStackTrace(t);
            boolean sendSnapshot = false;
            generator.abortSampling(cgBuilder.getCallGraph(), sendSnapshot);
            samples.clear();
        } finally {
            traceWriter.flush();
        }

    }

    /*
     * Finished once finish() was called, or when the transaction context
     * has been collected or is no longer active.
     */
    private boolean isFinished() {
        // finish() is checked first, then whether the context has been collected, then whether it
        // is inactive. A context that is inactive but marked as the start of async work still
        // counts as running.
        if (finished)
            return true;

        ICurrentTransactionContext ctc = ref2CTC.get();
        if (ctc == null) {
            logger.warn(String.format("\n%s\nCallGraphGenerator.finished flag is true, but CTC has been deleted", this));
            return true;
        }
        if (!ctc.isActiveTransaction() && !ctc.isStartOfAsync()) {
            logger.warn(String.format("\n%s\nCallGraphGenerator.finished flag is true, but CTC:%s is no longer active", this, ctc));
            return true;
        }
        return false;
    }

    protected void finish() {
        if (debug)
            logger.debug(String.format("\n%s\nCallGraphGeneratorTask.finish() is called", this));

        finished = true;
    }

    protected void clear() {
        this.generator = null;
    }

    /**
     * The limit is strictly exceeded. With a maximum of 5000, a graph of 5000 elements passes and
     * one of 5001 aborts.
     */
    protected boolean isLargeCallGraph() {
        return cgBuilder.getCallGraph().getTotalElementCount() > snapshotService.getMaxCallElementsPerSnapshot();
    }

    public boolean shouldLogIfStillAlive() {
        return true;
    }

    /**
     * Reports whether the generator link is still present or has been cleared.
     */
    public String getLogStringIfStillAlive() {
        if (generator != null)
            return String.format("\nCallGraphGenerator is %s", generator.toString());
        else
            return "\nCallGraphGenerator has been cleared";
    }
}
