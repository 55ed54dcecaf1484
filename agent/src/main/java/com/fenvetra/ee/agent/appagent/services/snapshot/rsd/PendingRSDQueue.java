package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds request segments that could not be reported yet and, on each processing pass, either hands
 * them back for sending, drops them, or queues them again.
 */
@Singleton
public class PendingRSDQueue {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.snapshot.PendingRSDQueue");

    /**
     * Bounded at 500 entries; with the silent-fail policy an offer beyond the bound is refused
     * without throwing, so add() reports it through its return value.
     */
    private final ConcurrentLinkedQueue<PendingRSDWrapper> pendingQueue =
            new BoundedConcurrentLinkedQueue<>(500,
                    BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "SnapshotService", "rsd-queue-limit");

    private final RequestSegmentDataProcessor rsdProcessor;

    /**
     * A wrapper is retried on its first five passes; on the sixth pass its count exceeds this and
     * it is sent only if sendPendingRSDIfPossible allows, else dropped.
     */
    protected static final int RSD_ERROR_MAX_RETRY = 5;

    @Inject
    public PendingRSDQueue(RequestSegmentDataProcessor rsdProcessor) {
        this.rsdProcessor = rsdProcessor;
    }

    /**
     * Returns the segments ready to send on this pass; entries still waiting are put back on the
     * queue for the next pass.
     */
    public List<RequestSegmentData> processPendingRSDs() {
        if (pendingQueue.isEmpty()) {
            return CollectionHelper.emptySerializableList();
        }
        List<RequestSegmentData> rsdsToSend = new ArrayList<>();

        List<PendingRSDWrapper> pendingRSDsToProcess = new ArrayList<>();
        // The size is captured once so that wrappers re-queued during this pass are not taken
        // again in the same pass; only entries present at the start are drained.
        int currentQueueSize = pendingQueue.size();
        for (int i = 0; i  < currentQueueSize; i++) {
            PendingRSDWrapper wrapper = pendingQueue.remove();
            pendingRSDsToProcess.add(wrapper);
        }

        for (PendingRSDWrapper wrapper : pendingRSDsToProcess) {
            // The count is incremented before the check, so a new wrapper is on retry 1 during its
            // first pass.
            wrapper.incrementRetry();
            if (wrapper.getRetryCount() > RSD_ERROR_MAX_RETRY) {
                sendPendingRSDIfPossible(wrapper, rsdsToSend);
            } else {
                retryProcessPendingRSD(wrapper, rsdsToSend);
            }
        }

        return rsdsToSend;
    }

    /**
     * Last chance for a wrapper that has used up its retries: it is either added to rsdsToSend or
     * dropped, and never re-queued.
     */
    private void sendPendingRSDIfPossible(PendingRSDWrapper wrapper, List<RequestSegmentData> rsdsToSend) {
        boolean debug = logger.isDebugEnabled();
        // This means that the agent is unable to register remaining errors
        // There are two cases
        boolean toSend = false;
        if (wrapper.requestSegmentData.isHasDeepDiveData()) {
            // A. The transaction has deepdive data (even incomplete (stacktrace exceeded) deepdive data) in which
            // case we will send the summary and then send the deepdive data at a later time.
            toSend = true;
            if (debug) {
                logger.debug("Sending RSD[" + wrapper.requestSegmentData.getRequestGUID()
                        + "] despite not having all errors registered because it has deep dive data.");
            }

            // We indicate that this RSD may not have complete information about the errors
            wrapper.setSendLimitedInfo(!hasCompleteError(wrapper.errorObjects));

            try {
                compressRSDCallGraph(wrapper);
            } catch (IOException e) {
                logger.error("Error in processing pending snapshot after pending queue timeout", e);
                // A segment whose call graph fails to compress is dropped rather than sent.
                toSend = false;
            }
        } else if (wrapper.errorObjects != null) {
            // B. The transaction does not have deepdive data. In this case we can only afford to send it if it has some
            // complete errors otherwise we should drop it
            toSend = hasCompleteError(wrapper.errorObjects);
        }

        if (toSend) {
            addInfoToRSDWrapper(wrapper);
            RequestSegmentDataUtils.setRSDSummaryMessage(wrapper.requestSegmentData, wrapper.reason);
            rsdsToSend.add(wrapper.requestSegmentData);
        } else if (debug) {
            logger.debug("Dropping RSD[" + wrapper.requestSegmentData.getRequestGUID()
                        + "] as the agent has exceeded maximum number of retries.");
        }
    }

    /**
     * Sends the segment once error collection is no longer waiting and no exit call is still
     * running; otherwise it is re-queued for the next pass.
     */
    private void retryProcessPendingRSD(PendingRSDWrapper wrapper, List<RequestSegmentData> rsdsToSend) {
        boolean debug = logger.isDebugEnabled();
        RequestSegmentDataProcessor.ErrorCollectionState state = processErrorObjects(wrapper);
        // A segment with no deep dive data whose errors hit the stacktrace limit is dropped
        // outright, even before its retries run out.
        if (!wrapper.requestSegmentData.isHasDeepDiveData()
                && state == RequestSegmentDataProcessor.ErrorCollectionState.STACKTRACE_LIMIT_REACHED) {
            // There are potentially two scenarios where this will be true
            // 1. The transaction completed within the timeout and it reached its stacktrace limit. However it does
            // not register all the possible ids
            // 2. A previously sent transaction is queued in the pending queue because it still has some exit calls
            // oustanding. This transaction reached its stacktrace limit, drop it - it would have already been
            // reported
            if (debug) {
                // The two string pieces join without a space, so the logged text reads "limit
                // anddoes".
                logger.debugParams("Dropping RSD [{}] because it reached stacktrace limit and" +
                        "does not have deepDiveData", new Object[]{wrapper.requestSegmentData.getRequestGUID()});
            }
            return;
        }

        boolean allAsyncExitsComplete = !exitCallStillPending(wrapper.requestSegmentData.getSnapshotExitCalls());
        if (state != RequestSegmentDataProcessor.ErrorCollectionState.WAIT_FOR_PROCESS && allAsyncExitsComplete) {
            // Errors that could be collected had been, and this should be sent
            try {
                compressRSDCallGraph(wrapper);
            } catch (IOException e) {
                logger.error("Error in processing pending snapshot", e);
                // On a compression failure the wrapper is neither sent nor re-queued, so it is
                // lost.
                return;
            }

            // This RSD seems to have all the error information that we could hope for. We can report
            addInfoToRSDWrapper(wrapper);

            RequestSegmentDataUtils.setRSDSummaryMessage(wrapper.requestSegmentData, wrapper.reason);
            rsdsToSend.add(wrapper.requestSegmentData);
            if (debug) {
                logger.debug("Delayed RSD[" + wrapper.requestSegmentData.getRequestGUID()
                        + "] has all errors registered. Will now be reported");
            }
        } else {
            // Re-adding can fail silently if the bound has been reached.
            pendingQueue.add(wrapper);
        }
    }

    /**
     * Returns false when the queue is full and the segment was not queued.
     */
    public boolean add(RequestSegmentData rsd, Collection<IErrorObject> errors, String reason) {
        return pendingQueue.offer(new PendingRSDWrapper(rsd, errors, reason));
    }

    public void clear() {
        pendingQueue.clear();
    }

    /**
     * Holds a pending RSD together with its error objects, the report reason and its retry state.
     */
    protected static class PendingRSDWrapper {
        public final RequestSegmentData requestSegmentData;
        public final Collection<IErrorObject> errorObjects;
        public final String reason;
        private int retryCount = 0;
        private boolean sendLimitedInfo = false;

        protected PendingRSDWrapper(RequestSegmentData requestSegmentData,
                                    Collection<IErrorObject> errorObjects,
                                    String reason) {
            this.requestSegmentData = requestSegmentData;
            this.errorObjects = errorObjects;
            this.reason = reason;
        }

        protected int getRetryCount() {
            return retryCount;
        }

        protected void incrementRetry() {
            retryCount++;
        }

        protected boolean isSendLimitedInfo() {
            return sendLimitedInfo;
        }

        protected void setSendLimitedInfo(boolean sendLimitedInfo) {
            this.sendLimitedInfo = sendLimitedInfo;
        }
    }

    protected boolean isEmpty() {
        return pendingQueue.isEmpty();
    }

    /**
     * Also marks the wrapper for limited error information when either the stacktrace or the ID
     * registration limit was reached; the flag is never cleared here.
     */
    protected RequestSegmentDataProcessor.ErrorCollectionState processErrorObjects(PendingRSDWrapper wrapper) {
        RequestSegmentDataProcessor.ErrorCollectionState state = rsdProcessor.getErrorReportState(wrapper.errorObjects);
        if (state == RequestSegmentDataProcessor.ErrorCollectionState.STACKTRACE_LIMIT_REACHED
                || state == RequestSegmentDataProcessor.ErrorCollectionState.ID_REGISTRATION_LIMIT_REACHED) {
            // We indicate that this RSD may not have complete information about the errors
            wrapper.setSendLimitedInfo(true);
        }

        if (logger.isDebugEnabled()) {
            logger.debugParams("RSD id = [{}] error state [{}]",
                    new Object[]{wrapper.requestSegmentData.getRequestGUID(), state});
        }
        return state;
    }

    /**
     * Returns true if at least one error object is complete; null or empty gives false.
     */
    protected boolean hasCompleteError(Collection<IErrorObject> errorObjects) {
        if (errorObjects != null && errorObjects.size() != 0) {
            for (IErrorObject errorObject : errorObjects) {
                if (rsdProcessor.isComplete(errorObject)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * An exit call whose time taken is -1 counts as still running; a null or empty array means
     * nothing is pending.
     */
    protected boolean exitCallStillPending(SnapshotExitCall[] snapshotExitCalls) {
        if (snapshotExitCalls != null && snapshotExitCalls.length != 0) {
            for (SnapshotExitCall snapshotExitCall : snapshotExitCalls) {
                if (snapshotExitCall.getTimeTakenInMillis() == -1) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when there is no snapshot data or it is already compressed, so compressing twice
     * is avoided.
     */
    protected int compressRSDCallGraph(PendingRSDWrapper wrapper) throws IOException {
        TransactionSnapshotData tsd = wrapper.requestSegmentData.getSnapshotData();
        if (tsd != null && !tsd.isCompressed()) {
            return RequestSegmentDataReporterHelper.compressTransactionSnapshotData(wrapper.requestSegmentData);
        } else {
            return 0;
        }
    }

    /**
     * Chooses between limited and registered error information based on the flag set during
     * processing.
     */
    protected void addInfoToRSDWrapper(PendingRSDWrapper wrapper) {
        if (wrapper.isSendLimitedInfo()) {
            rsdProcessor.addLimitedErrorInformation(wrapper.requestSegmentData, wrapper.errorObjects);
        } else {
            rsdProcessor.addRegisteredErrorInformation(wrapper.requestSegmentData, wrapper.errorObjects);
        }
    }
}
