package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Implementation of {@link SnapshotCluster.Processor} which links multiple
 * {@link Snapshot segments} of a BT trace into a single call graph.
 */
public class SnapshotCallGraphConsolidator implements SnapshotCluster.Processor {

    /**
     * Logger for segment consolidation; failures here are logged and never propagated to the
     * caller.
     */
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotCallGraphConsolidator");

    protected final SnapshotMetricHolder metricHolder;

    private final AgentAtomicIntegerImpl summaryTimeNanos;

    /**
     * Counts async hand-offs dropped because no segment matched their target; it is never reset,
     * so it accumulates over every cluster this instance processes.
     */
    private int danglingHandOffCount;

    public SnapshotCallGraphConsolidator(SnapshotMetricHolder metricHolder) {
        this.metricHolder = metricHolder;
        this.summaryTimeNanos = new AgentAtomicIntegerImpl(0);
        this.danglingHandOffCount = 0;
    }

    @Override
    public Snapshot preProcess(Snapshot snapshot, boolean isRoot) {
        return snapshot;
    }

    @Override
    public List<Snapshot> processAll(List<Snapshot> snapshots, Snapshot root) {
        // On CorruptDataException the graphs are left as far as they got, since orphan adoption
        // and dangling-call removal are skipped, and the time is still reported.
        long t0 = currentTimeNanos();
        try {
            consolidateCallGraphs(snapshots, root);
        } catch (CorruptDataException e) {
            logger.warn(e.getMessage());
            // and continue without pruning
        }
        long t1 = currentTimeNanos();
        int trimmingTimeNanos = summaryTimeNanos.get();
        // The cast keeps only the low 32 bits, so a consolidation longer than about 2.1 seconds
        // would wrap to a wrong value.
        int consolidationTimeNanos = (int) (t1 - t0);
        // The reported time is the accumulated trimming time plus this consolidation, for example
        // 40000 + 15000 ns gives 55 microseconds.
        metricHolder.reportTrimmingTime(trimmingTimeNanos + consolidationTimeNanos);
        logger.debugParams("Consolidated {} CallGraphs in {}+{} \u03bcs, " +
                "eliminated {} incomplete hand-offs, BTid={}",
                new Object[]{snapshots.size(), consolidationTimeNanos / 1000, trimmingTimeNanos / 1000,
                danglingHandOffCount, root == null ? -1L : root.getTransactionId().longValue()});
        return snapshots;
    }

    /**
     * Overridable so tests can supply a controlled clock.
     */
    protected long currentTimeNanos() {
        return System.nanoTime();
    }

    /**
     * Adds to the trimming total that processAll reports; the long is cast to int, so very large
     * values wrap.
     */
    protected void recordProcessingTime(long timeNanos) {
        int elapsed = (int) timeNanos;
        summaryTimeNanos.addAndGet(elapsed);
    }

    /**
     * Pairs a call element with one of its async exit calls so that a copy of that call can later
     * be aimed at another segment.
     */
    private static class CallSite {
        private final CallElement caller;
        private final SnapshotExitCall existingCall;

        public CallSite(CallElement caller, SnapshotExitCall snapshotExitCall) {
            this.caller = caller;
            this.existingCall = snapshotExitCall;
        }

        /**
         * Appends a copy of the existing call, retargeted to the given segment, instead of
         * altering the original, so the call to the original target stays in place.
         */
        public void accommodateTargetSegment(String targetSequenceCounter) {
            // add the detected call as a new element
            SnapshotExitCall newCall = new SnapshotExitCall(existingCall);
            newCall.setSnapshotSequenceCounter(targetSequenceCounter);

            SnapshotExitCall[] snapshotExitCalls = caller.getExitCalls();
            int n = snapshotExitCalls.length;
            SnapshotExitCall[] newSnapshotExitCalls = new SnapshotExitCall[n + 1];
            System.arraycopy(snapshotExitCalls, 0, newSnapshotExitCalls, 0, n);
            newSnapshotExitCalls[n] = newCall;
            caller.setExitCalls(newSnapshotExitCalls);
        }

    }

    /**
     * Returns the sequence counter shortened by its last segment,
     * or an empty string if there is no separator.
     */
    private static String parentKey(String sequenceCounter) {
        // For example "1|4|2" gives "1|4"; "1" gives "", which ends the ancestor walk in
        // tryToAdoptOrphans.
        int k = sequenceCounter.lastIndexOf('|');
        if (k < 0) {
            return "";
        }
        return sequenceCounter.substring(0, k);
    }

    /**
     * Tries to find for all orphan call subtrees their parents. The parent is found
     * by shortening the orphan SSC key by one segment at a time, until any parent
     * is found in {@code targetToCallSite}.
     * <p/>
     * Adds exit calls to the found call sites.
     *
     * @param orphans  list of SSC that lead to roots of subsegments for which we haven't
     *                 found a parent yet.
     * @param targetToCallSite maps SSC of a TG call segment to its caller within owner snapshot
     */
    private void tryToAdoptOrphans(List<String> orphans, Map<String, CallSite> targetToCallSite) {
        for (String orphanSeqCounter : orphans) {
            // The loop starts at the direct parent and climbs, so the nearest known ancestor wins;
            // for the orphan "1|4|2" it tries "1|4", then "1".
            for (String ancestorKey = parentKey(orphanSeqCounter);
                 ancestorKey.length() > 0;
                 ancestorKey = parentKey(ancestorKey)) {
                CallSite callSite = targetToCallSite.get(ancestorKey);
                if (callSite != null) {
                    // found an existing call leading to an ancestor of the orphan;
                    // add an additional call from that call site to the orphan
                    callSite.accommodateTargetSegment(orphanSeqCounter);
                    logger.traceParams("Created a new call site for {}", new Object[]{orphanSeqCounter});
                    // Only one call site adopts each orphan; an orphan with no known ancestor
                    // stays unlinked.
                    break;
                }
            }
        }
    }

    private void consolidateCallGraphs(List<Snapshot> allSnapshotsOfThisBt,
                                       Snapshot root) throws CorruptDataException {
        logger.traceParams("Consolidating CallGraphs for {} segments",
                new Object[]{allSnapshotsOfThisBt.size()});
        // first, gather data:
        // - childSeqCounters - all non-root SSCs
        // - targetToCallSite - maps SSC of a TG call segment to its caller within owner snapshot
        // - handOffSites - list of all CallElements with async hand-offs
        // - we also check for same segments appearing twice and throw

        Set<String> childSeqCounters = new HashSet<String>();
        Map<String, CallSite> targetToCallSite = new HashMap<String, CallSite>();
        List<CallElement> handOffSites = new ArrayList<CallElement>();

        buildMaps(childSeqCounters, targetToCallSite, handOffSites, allSnapshotsOfThisBt, root);
        logger.traceParams("Found {} CallElements with async hand-offs", new Object[]{handOffSites.size()});
        // second, find orphans and handle them:
        // - for each orphan, through its SSC shortened by one element, find the call
        //   from which the given SSC branched.
        // - add a call to the orphan at that call site

        List<String> orphans = new ArrayList<String>();
        // An orphan is a non-root segment that no async exit call targets directly.
        Collection<String> allTargets = targetToCallSite.keySet();
        for (String seqCounter : childSeqCounters) {
            if (!allTargets.contains(seqCounter)) {
                orphans.add(seqCounter);
            }
        }
        logger.traceParams("Number of orphan segments is {}", new Object[]{orphans.size()});
        // Adoption must run before dangling removal: new calls are added to orphans, which are in
        // childSeqCounters, so the later check keeps them.
        tryToAdoptOrphans(orphans, targetToCallSite);
        removeDanglingAsyncCalls(handOffSites, childSeqCounters);
    }

    /**
     * Fills in the child sequence counter set, the target-to-call-site map
     * and the {@code handOffSites} list.
     *
     * @param childSeqCounters sequence counters of all non-root segments
     * @param targetToCallSite maps TG segment sequence counters to the corresponding caller call site.
     * @param handOffSites     call elements with async hand-offs
     * @param allSnapshotsOfThisBt   root and all other segments
     */
    private void buildMaps(Set<String> childSeqCounters,
                           Map<String, CallSite> targetToCallSite,
                           List<CallElement> handOffSites,
                           List<Snapshot> allSnapshotsOfThisBt, Snapshot root) throws CorruptDataException {
        for (Snapshot snapshot : allSnapshotsOfThisBt) {
            String snapshotSequenceCounter = snapshot.getSnapshotSequenceCounter();
            // The root segment may have a null counter, and it is not added to the child set.
            if (snapshot != root) {
                if (snapshotSequenceCounter == null) {
                    throw new CorruptDataException("Non-root segments must have snapshot sequence counter, " +
                            "BTid=" + snapshot.getTransactionId());
                }
                boolean success = childSeqCounters.add(snapshotSequenceCounter);
                if (!success) {
                    throw new CorruptDataException("Found duplicate snapshot sequence counter [" + snapshotSequenceCounter + "]" +
                            (root == null ? "" : " for BTid=" + root.getTransactionId()));
                }
            }
            // collect call graph elements
            if (snapshot.getCallGraph() == null || snapshot.getCallGraph().getRoot() == null) {
                continue;
            }
            traverseCallGraphAndCollectCallSites(snapshotSequenceCounter, snapshot.getCallGraph().getRoot(),
                    targetToCallSite, handOffSites);
        }
    }

    private void traverseCallGraphAndCollectCallSites(String segmentSequenceCounter,
                                                      CallElement root,
                                                      Map<String, CallSite> targetToCallSite,
                                                      List<CallElement> handOffSites) throws CorruptDataException {
        // A root segment with a null counter accepts any exit call counter, because the required
        // prefix is then empty.
        String requiredSequenceCounterPrefix = segmentSequenceCounter == null? "" : segmentSequenceCounter + "|";
        Queue<CallElement> callElementQueue = new LinkedList<CallElement>();
        callElementQueue.add(root);
        // Breadth-first walk; a queue avoids recursion depth limits on deep call graphs.
        while (callElementQueue.peek() != null) {
            CallElement callElement = callElementQueue.poll();
            CallElement[] childCallElements = callElement.getChildren();
            if (!ArrayUtils.isEmpty(childCallElements)) {
                callElementQueue.addAll(Arrays.asList(childCallElements));
            }
            SnapshotExitCall[] snapshotExitCalls = callElement.getExitCalls();
            if (ArrayUtils.isEmpty(snapshotExitCalls)) {
                continue;
            }
            boolean callElementAdded = false;
            for (SnapshotExitCall snapshotExitCall : snapshotExitCalls) {
                String exitCallSequenceCounter = snapshotExitCall.getSnapshotSequenceCounter();
                if (exitCallSequenceCounter == null) {
                    continue;
                }
                if (!isAsyncHandOff(snapshotExitCall)) {
                    continue;
                }
                // An exit call must lead to a descendant of its own segment, for example segment
                // "1" may only call "1|...".
                if (!exitCallSequenceCounter.startsWith(requiredSequenceCounterPrefix)) {
                    throw new CorruptDataException("Exit call sequence counter [" + exitCallSequenceCounter + "] " +
                            "seen within segment [" + segmentSequenceCounter + "]");
                }
                // Each target counter may be claimed by only one exit call in the whole cluster.
                Object previousEntry = targetToCallSite.put(exitCallSequenceCounter, new CallSite(callElement, snapshotExitCall));
                if (previousEntry != null) {
                    throw new CorruptDataException("Multiple snapshot exit calls with the same target snapshot sequence counter" +
                            " [" + exitCallSequenceCounter + "] detected");
                }
                // One element may carry several hand-offs but is listed once, so it is rewritten
                // only once in removeDanglingAsyncCalls.
                if (!callElementAdded) {
                    // add the call element only once
                    handOffSites.add(callElement);
                    callElementAdded = true;
                }
            }
        }
    }

    /**
     * Rewrites exit call arrays only when something was dropped; if every call is dropped, the
     * array becomes null instead of empty.
     */
    private void removeDanglingAsyncCalls(List<CallElement> handOffSites, Set<String> childSeqCounters) {
        for (CallElement callElement : handOffSites) {
            SnapshotExitCall[] snapshotExitCalls = callElement.getExitCalls();
            List<SnapshotExitCall> validCalls = new ArrayList<SnapshotExitCall>();
            boolean anyCallsSkipped = verifyCallTargets(snapshotExitCalls, validCalls, childSeqCounters);
            if (anyCallsSkipped) {
                if (validCalls.size() == 0) {
                    callElement.setExitCalls(null);
                } else {
                    SnapshotExitCall[] newSnapshotExitCalls = validCalls.toArray(new SnapshotExitCall[validCalls.size()]);
                    callElement.setExitCalls(newSnapshotExitCalls);
                }
            }
        }
    }

    /**
     * Returns true if any async hand-off pointed to a segment absent from the cluster; non-async
     * calls and calls with null counters are always kept.
     */
    private boolean verifyCallTargets(SnapshotExitCall[] existingCalls, List<SnapshotExitCall> validCalls, Set<String> childSeqCounters) {
        boolean result = false;
        for (SnapshotExitCall snapshotExitCall : existingCalls) {
            String exitCallSequenceCounter = snapshotExitCall.getSnapshotSequenceCounter();
            if (exitCallSequenceCounter != null && isAsyncHandOff(snapshotExitCall)) {
                if (childSeqCounters.contains(exitCallSequenceCounter)) {
                    validCalls.add(snapshotExitCall);
                } else {
                    // there was no valid "child" snapshot for this TG call:
                    // remove the target from the exit call and drop the call
                    result = true;
                    // The call element is cleared as well as dropped from the array, so the
                    // removed call no longer holds the subtree.
                    snapshotExitCall.setCallElement(null);
                    danglingHandOffCount++;
                    logger.traceParams("No target for async hand-off [{}]", new Object[]{exitCallSequenceCounter});
                }
            } else {
                validCalls.add(snapshotExitCall);
            }
        }
        return result;
    }

    /**
     * Decides whether an exit call is an async hand-off: it has no type
     * and one of the async activity exit point names.
     *
     * @param exitCall exit call
     * @return {@code true} if the exit call is an async hand-off
     */
    protected boolean isAsyncHandOff(SnapshotExitCall exitCall) {
        // A call with any type set is never treated as a hand-off, whatever its exit point name.
        return exitCall.getType() == null
                && (ASYNC_HANDOFF_EXIT_POINT_NAME1.equals(exitCall.getExitPointName())
                || ASYNC_HANDOFF_EXIT_POINT_NAME2.equals(exitCall.getExitPointName()));
    }

    /**
     * Exception to be thrown when transaction cluster
     * violates assumptions which are true in standard situation.
     */
    private static class CorruptDataException extends Exception {
        public CorruptDataException(String detailMessage) {
            super(detailMessage);
        }
    }

    private static final String ROOT_SEGMENT_SEQUENCE_COUNTER = "";

    private static final String ASYNC_HANDOFF_EXIT_POINT_NAME1 = "ASYNC ACTIVITY";
    private static final String ASYNC_HANDOFF_EXIT_POINT_NAME2 = "Async.Activity";
}
