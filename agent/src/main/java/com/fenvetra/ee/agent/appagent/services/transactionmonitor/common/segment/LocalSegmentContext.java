/*
 * Transaction context for one segment of a server transaction, either the origin segment or a
 * child that reaches the same server transaction through its parent. Snapshot cluster lookup,
 * diagnosis and error acceptance are handed to that shared transaction. Reporting at segment end
 * is turned off, so reportLocalSegment must be called once the segment has ended. The deactivated
 * flag lets only one caller win permission to terminate, and killSegment ignores a segment once
 * that flag is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;

public class LocalSegmentContext extends CurrentTransactionContext {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.LocalSegmentContext");

    private final LocalSegmentContext parentSegment;
    private final ServerTransaction serverTransaction;
    private final AgentAtomicBooleanImpl deactivated;

    /**
     * Constructor for Origin Segment.
     */
    LocalSegmentContext(ServerTransaction serverTransaction) {
        super(serverTransaction.getBusinessTransaction());
        this.parentSegment = null;
        this.serverTransaction = serverTransaction;
        this.deactivated = new AgentAtomicBooleanImpl(false);
        // The server transaction learns its origin as soon as this context is built.
        serverTransaction.bindOriginSegment(this);
    }

    /**
     * Constructor for an Origin Segment bound to a given thread.
     */
    LocalSegmentContext(ServerTransaction serverTransaction, Thread targetThread, ITransactionMonitor txMonitor, IAgentProperties agentProperties) {
        super(serverTransaction.getBusinessTransaction(), targetThread, txMonitor, agentProperties);
        this.parentSegment = null;
        this.serverTransaction = serverTransaction;
        this.deactivated = new AgentAtomicBooleanImpl(false);
        serverTransaction.bindOriginSegment(this);
    }

    /**
     * Constructor for child segments sharing the parent's server transaction.
     */
    LocalSegmentContext(LocalSegmentContext parent, AgentBusinessTransaction abt) {
        super(abt);
        this.parentSegment = parent;
        // Child segments never bind as origin; they share the parent's server transaction.
        this.serverTransaction = parentSegment.serverTransaction;
        this.deactivated = new AgentAtomicBooleanImpl(false);
    }

    /** Null for origin segments.
     */
    LocalSegmentContext getParent() {
        return parentSegment;
    }

    @Override
    public SnapshotCluster provideSnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler) {
        return txn().provideSnapshotCluster(snapshotPolicyHandler);
    }

    boolean obtainPermissionToTerminate() {
        // Compare-and-set from false to true: exactly one caller gets true, and every later call
        // returns false.
        return deactivated.compareAndSet(false, true);
    }

    public final ServerTransaction txn() {
        return serverTransaction;
    }

    public void diagnoseTxn() {
        txn().diagnose();
    }

    public void killSegment(String abortMessage, long elapsedTime, ISegmentManager manager) {
        // A segment already granted termination is left alone, so a kill that comes after normal
        // termination does nothing.
        if (deactivated.get()) {
            logger.info("Ignoring an attempt to kill inactive segment for " + txn());
            return;
        }
        setTotalTime((int)elapsedTime);
        // Marking the segment ended before the abort lets reportLocalSegment report it afterwards.
        segmentEnded = true;

        manager.abortSegment(this, abortMessage);
    }

    @Override
    protected boolean reportErrorForTransaction(IErrorObject error) {
        // The three-way setting read from the transaction monitor decides how the error is
        // reported; the shared transaction applies it with this segment as the source.
        TransactionSnapshotProperty.Config3WayValue howToReport = txMonitor.isEnableAllRSDErrorProp();
        return txn().acceptError(howToReport, this, error);
    }

    @Override
    public void reportSegmentUnlessInExecutorMode() {
        // Local segments are reported later through reportLocalSegment instead.
        logger.trace("Skipping segment reporting at segment end");
    }

    public void reportLocalSegment() {
        // Reports only once segmentEnded is set, for example by killSegment; otherwise it logs an
        // error and reports nothing.
        if (segmentEnded) {
            doReportSegment();
        } else {
            logger.error("Attempting to report a segment before it ended");
        }
    }

    @Override
    public String toString() {
        String old = super.toString();
        // Every occurrence of CurrentTransactionContext in the base text is replaced with
        // LocalSegmentContext.
        return old.replace("CurrentTransactionContext", "LocalSegmentContext");
    }
}
