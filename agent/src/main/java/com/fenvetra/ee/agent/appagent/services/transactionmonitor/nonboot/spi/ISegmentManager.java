package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.StallRequestMonitor;

/**
 * Keeps track of the async tasks (the "fulcrum" objects: runnables, futures, ...) a transaction
 * hands to other threads, so the thread that runs a task continues the transaction as a new
 * segment, and knows when every segment of a transaction has ended. SegmentManager implements it.
 */
public interface ISegmentManager {

    /**
     * Takes a StallRequestMonitor, while ITransactionMonitor hands out a
     * SlowAndStallRequestMonitor.
     */
    @Deprecated
    void setStallRequestMonitor(StallRequestMonitor mon);

    /**
     * Creates the context of a new top-level transaction on the current thread.
     */
    ICurrentTransactionContext createAndStartNewTransaction(AgentBusinessTransaction abt, ITransactionMonitor txMonitor);

    /**
     * Unlike createAndStartNewTransaction, targets a given thread and takes the agent properties.
     */
    ICurrentTransactionContext createContextForThread(AgentBusinessTransaction abt, Thread thread,
                                                      ITransactionMonitor txMonitor, IAgentProperties agentProperties);

    // async hand-off of tasks

    /**
     * Registers a task announced by the segment described by soi; returns false if the task was
     * already registered.
     */
    boolean checkInFutureTask(Object fulcrum, SegmentOriginInfo soi);

    /**
     * Withdraws a registration made by checkInFutureTask.
     */
    void cancelFutureTask(Object fulcrum);

    /**
     * Takes the registration of a task that may run more than once (a cloned task).
     */
    SegmentOriginInfo checkOutClonedTask(Object fulcrum);

    /**
     * Takes (removes) the registration of a task when a thread starts running it; null if the task
     * was not announced by a transaction.
     */
    SegmentOriginInfo checkOutFutureTask(Object fulcrum);

    /**
     * Looks up the registration of a task without taking it.
     */
    SegmentOriginInfo locateFutureTask(Object fulcrum);

    /**
     * Takes the registration returned by a check-out or lookup, not the task itself.
     */
    void disposeTask(SegmentOriginInfo soi);

    // segments

    ICurrentTransactionContext beginSegment(TransactionIdentificationContext parent, AgentBusinessTransaction abt);

    /**
     * Every segment begun has to end here or be aborted, or the manager cannot tell when all of a
     * transaction's segments have ended.
     */
    void endSegment(ICurrentTransactionContext segment);

    /**
     * The reason records why the segment was not ended normally.
     */
    void abortSegment(LocalSegmentContext lsc, String reason);

    // transaction monitoring switched off and on

    void onTransactionMonitorHotDisable();

    /**
     * Pairs with onTransactionMonitorHotDisable.
     */
    void onTransactionMonitorHotEnable();
}
