/*
 * Keeps, for one server transaction, a diagnostic record of each segment-origin object's
 * lifecycle: check-in creates a History, and check-out, segment start and then end, abort, cancel,
 * dispose or loss move it to EXPIRED, after which it is dropped once it has no per-thread clones.
 * Clones are tracked by thread ID beside the main state, so one origin can also be run from other
 * threads. recordTransition is synchronized and throws IllegalStateException for out-of-order
 * steps, which onTransition logs as a warning instead of passing on. diagnose reports whatever is
 * still in the map, plus the transaction's own originating segment if it never ended.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tracks the checked-in/checked-out lifecycle of the SegmentOriginInfos (Fulcrums) of a
 * ServerTransaction. This class offers diagnostic capabilities for detecting orphaned
 * Fulcrums or zombie ServerTransactions.
 */
public class TxnTracer {
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.TxnTracer");
    private final ServerTransaction txn;
    /**
     * Starts at 1 and is set to 0 when the originating segment ends or aborts; diagnose adds it to
     * the anomaly count.
     */
    private int primordialSegmentRunning;
    /**
     * Captured when the tracer is built, so diagnose can show where an originating segment that
     * never ended was started.
     */
    private final CapturedStackTrace stackTraceForTxn;
    /**
     * Keyed by identity, so two equal() origin objects still get separate histories; entries left
     * here are exactly what diagnose reports.
     */
    private final IdentityHashMap<SegmentOriginInfo, History> stateMap;
    /**
     * Lets a transition given a null origin object find it from its segment context; filled on
     * SEGMENT_START and cleared on SEGMENT_END or SEGMENT_ABORT.
     */
    private final IdentityHashMap<LocalSegmentContext, SegmentOriginInfo> segmentOriginInfoMap;

    /**
     * This enum identifies the parts of the lifecycle that are tied to a special
     * stackTrace capture (allowing to trace the time of fulcrum-checkouts and their
     * operations)
     */
    enum Action {
        CHECK_IN, CHECK_OUT, CLONE_OUT, CANCEL, LOST_ENTRY, DISPOSE, SEGMENT_START, SEGMENT_END, SEGMENT_ABORT
    }

    /**
     * Main lifecycle state of a History; only EXPIRED makes an entry eligible for removal.
     */
    private enum State {
        CHECKED_IN,
        CHECKED_OUT,
        RUNNING,
        EXPIRED
    }

    TxnTracer(ServerTransaction transaction) {
        this.txn = transaction;
        this.primordialSegmentRunning = 1;
        this.stackTraceForTxn = currentStackTrace(Action.SEGMENT_START);
        this.stateMap = new IdentityHashMap<SegmentOriginInfo, History>();
        this.segmentOriginInfoMap = new IdentityHashMap<>();
    }

    /**
     * Records a state transition in the history of a {@link SegmentOriginInfo}
     *
     * @param operation     Operation that is causing a transition in the SOI state
     * @param soi           Fulcrum whose state is changing
     * @param segmentOrigin Context of the segment that will use or is used by this SOI
     */
    void onTransition(Action operation, SegmentOriginInfo soi, LocalSegmentContext segmentOrigin) {
        // Only IllegalStateException is caught here; any other exception from the transition
        // reaches the caller.
        try {
            recordTransition(operation, soi, segmentOrigin);
        } catch (IllegalStateException e) {
            logger.warn("Illegal transition for ServerTransaction@" + txn.hashCode(), e);
        }
    }

    synchronized void recordTransition(Action operation, SegmentOriginInfo soi, LocalSegmentContext segmentOrigin) {
        // With a null origin object the segment context is used to find it; if none is mapped and
        // the context is the transaction's originating segment, only end or abort is accepted, and
        // it just clears the originating-segment flag.
        if (soi == null) {
            soi = segmentOriginInfoMap.get(segmentOrigin);
            if (soi == null) {
                if (!txn.isOriginatingSegment(segmentOrigin)) {
                    throw new IllegalStateException("No SegmentOriginInfo for transition " + operation);
                }
                if (operation == Action.SEGMENT_END || operation == Action.SEGMENT_ABORT) {
                    this.primordialSegmentRunning = 0;
                    return;
                } else {
                    throw new IllegalStateException("Operation " + operation + " is not allowed for originating segment");
                }
            }
        }

        History history = stateMap.get(soi);
        // A transition for an origin never checked in, or already purged, is logged and ignored
        // rather than thrown.
        if (history == null && operation != Action.CHECK_IN) {
            logger.info("Unknown SegmentOriginInfo for transition " + operation);
            return;
        }

        switch (operation) {
            case CHECK_IN: {
                // Checking in the same instance twice throws while its History exists; once
                // purged, the same instance can be checked in again with a fresh History.
                if (history != null) {
                    throw new IllegalStateException("Reusing SegmentOriginInfo for another announcement");
                }
                history = new History();
                stateMap.put(soi, history);
                history.recordTransition(operation, State.CHECKED_IN);
                break;
            }

            case CHECK_OUT: {
                if (history.lastState() != State.CHECKED_IN) {
                    throw new IllegalStateException("Check-out for SegmentOriginInfo in state " + history.lastState());
                }

                history.recordTransition(operation, State.CHECKED_OUT);
                break;
            }

            // Cloning leaves the main state unchanged and only logs if it is not CHECKED_IN; each
            // thread may hold one clone at a time, so a second clone-out on the same thread before
            // that clone ends or is disposed throws.
            case CLONE_OUT: {
                if (history.lastState() != State.CHECKED_IN) {
                    logger.info("Check-out cloned while not checked-in, state = " + history.lastState());
                }
                Long threadId = currentThreadId();
                CloneState cloned = history.cloneForThread(threadId);
                if (cloned != null) {
                    throw new IllegalStateException("Check-out cloned while not completed previous clone, clone running = "
                            + cloned.isRunning);
                }

                // Creates a non-running CloneState with a stack trace of the clone-out.
                history.recordCloneOperation(threadId, operation);
                break;
            }

            // Cancelling is only allowed before check-out and moves straight to EXPIRED.
            case CANCEL: {
                if (history.lastState() != State.CHECKED_IN) {
                    throw new IllegalStateException("Cancelling while state is " + history.lastState());
                }
                history.recordTransition(operation, State.EXPIRED);
                purgeHistoryIfTxnComplete(soi, history);
                break;
            }

            // If the object was already checked out the state is left as it is, so the purge below
            // removes the entry only if it had already expired.
            case LOST_ENTRY: {
                if (history.lastState() == State.CHECKED_IN) {
                    logger.info("Fulcrum has been GC'ed before it was used", history.announcementStackTrace);
                    history.recordTransition(operation, State.EXPIRED);
                } else {
                    logger.info("Fulcrum has been GC'ed after it was used", history.checkoutStackTrace);
                }
                purgeHistoryIfTxnComplete(soi, history);
                break;
            }

            // A non-running clone on the calling thread is disposed first; only a thread without a
            // clone disposes the main check-out, which must be CHECKED_OUT.
            case DISPOSE: {
                Long threadId = currentThreadId();
                CloneState cloned = history.cloneForThread(threadId);
                if (cloned != null) {
                    if (cloned.isRunning) {
                        throw new IllegalStateException("Dispose while running a clone");
                    } else {
                        history.deleteClone(threadId);
                    }
                } else {
                    if (history.lastState() != State.CHECKED_OUT) {
                        throw new IllegalStateException("Dispose while state = " + history.lastState());
                    }
                    history.recordTransition(operation, State.EXPIRED);
                }

                purgeHistoryIfTxnComplete(soi, history);
                break;
            }

            // A clone on the calling thread takes precedence and is marked running; otherwise the
            // main state must be CHECKED_OUT and becomes RUNNING.
            case SEGMENT_START: {
                segmentOriginInfoMap.put(segmentOrigin, soi);
                Long threadId = currentThreadId();
                CloneState cloned = history.cloneForThread(threadId);
                if (cloned != null) {
                    if (cloned.isRunning) {
                        throw new IllegalStateException("Segment start while already running a clone");
                    } else {
                        cloned.isRunning = true;
                    }
                } else {
                    if (history.lastState() != State.CHECKED_OUT) {
                        throw new IllegalStateException("Starting a segment while state = " + history.lastState());
                    }
                    history.recordTransition(operation, State.RUNNING);
                }
                break;
            }

            // End and abort are handled alike. Example on one thread: CHECK_IN, CHECK_OUT,
            // SEGMENT_START, SEGMENT_END moves CHECKED_IN to CHECKED_OUT to RUNNING to EXPIRED,
            // and the purge then removes the entry.
            case SEGMENT_END:
            case SEGMENT_ABORT: {
                segmentOriginInfoMap.remove(segmentOrigin);
                Long threadId = currentThreadId();
                CloneState cloned = history.cloneForThread(threadId);
                if (cloned != null) {
                    if (!cloned.isRunning) {
                        throw new IllegalStateException("Ending (clone) segment while segment not running");
                    } else {
                        history.deleteClone(threadId);
                    }
                } else {
                    if (history.lastState() != State.RUNNING) {
                        throw new IllegalStateException("Ending segment while state = " + history.lastState());
                    }
                    history.recordTransition(operation, State.EXPIRED);
                }

                purgeHistoryIfTxnComplete(soi, history);
                break;
            }
        }
    }

    /**
     * An expired entry that still has clones stays in the map, so diagnose reports those clones
     * even though the main lifecycle finished.
     */
    private void purgeHistoryIfTxnComplete(SegmentOriginInfo soi, History history) {
        if (history.lastState() == State.EXPIRED) {
            boolean noPendingClones = history.clones.isEmpty();
            if (noPendingClones) {
                stateMap.remove(soi);
            }
        }
    }

    /**
     * Main state, the stack traces of the announcement and of the latest check-out, and clones
     * keyed by thread ID.
     */
    private static class History {
        private State state;
        final CapturedStackTrace announcementStackTrace;
        private CapturedStackTrace checkoutStackTrace;
        private final HashMap<Long, CloneState> clones;

        History() {
            setState(State.CHECKED_IN);
            this.announcementStackTrace = currentStackTrace(Action.CHECK_IN);
            this.clones = new HashMap<>();
        }

        CloneState cloneForThread(Long threadId) {
            return clones.get(threadId);
        }

        void deleteClone(Long threadId) {
            clones.remove(threadId);
        }

        /**
         * CHECKED_OUT records where the check-out happened; RUNNING keeps that trace so an
         * unterminated segment can be logged with it; EXPIRED drops it.
         */
        void recordTransition(Action operation, State newState) {
            switch (newState) {
                case CHECKED_OUT:
                    this.checkoutStackTrace = currentStackTrace(operation);
                    break;
                case EXPIRED:
                    this.checkoutStackTrace = null;
                    break;
            }
            setState(newState);
        }

        /**
         * Creates a CloneState for the thread if it has none; SEGMENT_START marks it running, and
         * DISPOSE, SEGMENT_END and SEGMENT_ABORT remove it.
         */
        void recordCloneOperation(Long threadId, Action operation) {
            CloneState cloneState = clones.get(threadId);
            if (cloneState == null) {
                cloneState = new CloneState(currentStackTrace(operation));
                clones.put(threadId, cloneState);
            }

            boolean shouldRemoveClone = false;
            switch (operation) {
                case DISPOSE:
                    shouldRemoveClone = true;
                    break;
                case SEGMENT_START:
                    cloneState.isRunning = true;
                    break;
                case SEGMENT_END:
                case SEGMENT_ABORT:
                    shouldRemoveClone = true;
                    break;
            }

            if (shouldRemoveClone) {
                clones.remove(threadId);
            }
        }

        State lastState() {
            return this.state;
        }

        private void setState(State state) {
            this.state = state;
        }

        CapturedStackTrace getCheckoutStackTrace() {
            return checkoutStackTrace;
        }
    }

    /**
     * isRunning is false from clone-out until a segment starts on that thread.
     */
    private static class CloneState {
        boolean isRunning;
        final CapturedStackTrace cloneStackTrace;

        CloneState(CapturedStackTrace stackTrace) {
            this.cloneStackTrace = stackTrace;
        }
    }

    /**
     * Boxed so it can key the clones map directly.
     */
    private static Long currentThreadId() {
        return Thread.currentThread().getId();
    }

    /**
     * CapturedStackTrace is an Exception, so building it records the calling thread's stack; it is
     * later passed to the logger to show where the step happened.
     */
    private static CapturedStackTrace currentStackTrace(Action operation) {
        String threadName = ThreadUtil.getName(Thread.currentThread());
        return new CapturedStackTrace(operation, threadName);
    }

    /**
     * Logs every SegmentOriginInfo that has not finished yet, and the originating segment
     * if it is still running.
     *
     * @return number of anomalies found
     */
    public synchronized int diagnose() {
        // A live view of the map's keys, read while diagnose holds the lock.
        Set<SegmentOriginInfo> unfinished = getForensicEvidence();
        int n = unfinished.size();
        if (n > 0) {
            logger.info("Found " + n + " unfinished SegmentOriginInfos");

            for (SegmentOriginInfo soi : unfinished) {
                logState(soi);
            }
        }

        if (this.primordialSegmentRunning > 0) {
            logger.info("The originating segment has not completed", this.stackTraceForTxn);
        }

        if (n + primordialSegmentRunning == 0) {
            logger.info("No anomalies detected for transaction");
        }

        // Example: two unfinished origin objects and an originating segment still running give 2 +
        // 1 = 3.
        return n + primordialSegmentRunning;
    }

    /**
     * Runs under the lock held by diagnose.
     */
    private void logState(SegmentOriginInfo soi) {
        History history = stateMap.get(soi);

        String txnId = "ServerTransaction@" + txn.hashCode();
        String segmentId = "SegmentToken@" + System.identityHashCode(soi);

        // EXPIRED has no case here because such entries remain only for their clones, which the
        // loop below logs.
        switch (history.lastState()) {
            case CHECKED_OUT:
                logger.info(txnId + " - No segment created for checked-out task " + segmentId,
                        history.getCheckoutStackTrace());
                break;
            case CHECKED_IN:
                logger.info(txnId + " - No matching check-out for announced task " + segmentId,
                        history.announcementStackTrace);
                break;
            case RUNNING:
                logger.info(txnId + " - Unterminated segment " + segmentId, history.getCheckoutStackTrace());
                logger.info(txnId + " - The announcement for the above segment is " + segmentId, history.announcementStackTrace);
                break;
        }

        for (CloneState cloneState : history.clones.values()) {
            logger.info(txnId + " - Unterminated " + (cloneState.isRunning ? "running " : "")
                        + " segment cloned at\n" + cloneState.cloneStackTrace);
        }
    }

    private Set<SegmentOriginInfo> getForensicEvidence() {
        return stateMap.keySet();
    }

    /**
     * Used only as a carrier of a stack trace, with a message naming the action and thread.
     */
    private static class CapturedStackTrace extends Exception {
        CapturedStackTrace(Action operation, String threadName) {
            super("for operation " + operation + " on thread " + threadName);
        }
    }
}
