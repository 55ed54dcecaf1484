package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.List;

/**
 * The SnapshotCluster corresponds to a callgraph tree. The tree
 * is composed of Snapshot nodes, where each node corresponds to
 * a segment of the request. For multi-segment dnts, there will
 * be multiple nodes in the callgraph.
 *
 * The SnapshotCluster is essentially a placeholder for a tree
 * that is under construction. Snapshot nodes are enrolled as they
 * are created, and finalized or dropped as they complete. Once all
 * of the nodes are available, the cluster is processed all at once
 * and each resulting snapshot is submitted to the SnapshotPolicyHandler.
 */
public class SnapshotCluster {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotCluster");

    public static IADLogger logger() { return logger; }

    // the number of segments that are still active (include nodes that are unattached)
    private int nOutstandingSnapshots;

    // whether this cluster has been explicitly unpinned. if a cluster is not pinned
    // and the outstanding segment count drops to zero, it means the cluster is dead
    private boolean isPinned;

    // All of the nodes in the tree. Also used as the lock guarding the
    // outstanding count and the pinned state.
    private final List<Snapshot> allSnapshots;

    // Reference to the root of the tree. Set when the first node is enrolled.
    private Snapshot rootSnapshot;

    // this is essentially a cached version of snapshotPolicyHandler.getSnapshotProcessor().
    // when the SPH is disabled, this variable will be null, prompting the cluster
    // to behave differently
    private final Processor snapshotProcessor;
    // handle to the SnapshotPolicyHandler. Used by the cluster to submit snapshots.
    private final SnapshotPolicyHandler snapshotPolicyHandler;
    // the first segment detected for this snapshot cluster.
    private final ICurrentTransactionContext firstSegment;

    /**
     * Constructs a new cluster.
     */
    public SnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler, ICurrentTransactionContext ctc) {
        this.snapshotPolicyHandler = snapshotPolicyHandler;
        this.firstSegment = ctc;
        this.allSnapshots = new ArrayList<Snapshot>();
        // Starts at one for the pin itself, so the cluster cannot complete before unpin, even with
        // no segments enrolled yet.
        this.nOutstandingSnapshots = 1;
        this.isPinned = true;
        this.snapshotProcessor = snapshotPolicyHandler.getSnapshotProcessor();
    }

    // whether snapshot processing is disabled for this cluster
    private boolean isInactive() {
        return snapshotProcessor == null;
    }

    /**
     * Add a snapshot node to the tree.
     *
     * @param snapshot Snapshot object to be enrolled. Only the first object enrolled to this cluster
     * will be considered the POSSIBLE root node.
     * @return A boolean indicating if the enrollment was successful. If a snapshot could not be enrolled, it might be
     * because:
     * - the cluster has already completed, so submitting segments will be meaningless
     * - there is no snapshot processor, and we aren't really monitoring the business transaction
     */
    public boolean enrollSnapshot(Snapshot snapshot) {
        // With no processor, nothing is counted, so finalizeSnapshot submits directly and the
        // count is never touched.
        if (isInactive()) {
            // no snapshot processor is available
            return false;
        }

        boolean success;
        synchronized (allSnapshots) {
            // if this is the first snapshot to be enrolled, then it is possible that this
            // is the root node
            if (rootSnapshot == null) {
                rootSnapshot = snapshot;
            }

            // Once the count reaches zero the cluster has completed and been handed off, so a late
            // segment must not revive it. For example, after unpin and the last finalize the count
            // is 0 and enrollment returns false.
            if (nOutstandingSnapshots > 0) {
                // the cluster is alive, so accept the segment
                nOutstandingSnapshots += 1;
                success = true;
            } else {
                // the cluster is dead, so reject the segment
                success = false;
            }
        }

        if (logger.isDebugEnabled()) {
            if (success) {
                // The count is read outside the lock, so the logged number may already be stale.
                logger.debugParams("Enlisted a new snapshot, now {} outstanding", new Object[]{nOutstandingSnapshots});
            } else {
                logger.debugParams("Rejected enlisting a new snapshot, the cluster size is {}", new Object[]{allSnapshots.size()});
            }
        }
        return success;
    }

    /**
     * A snapshot is finalized after its entire subtree of the callgraph
     * has been completed.
     *
     * @param snapshot The snapshot object being finalized.
     */
    public void finalizeSnapshot(Snapshot snapshot) {
        if(isInactive()) {
            // no processing is possible, so submit the snapshot directly
            snapshotPolicyHandler.submit(snapshot);
            return;
        }

        // check if the snapshot is the root of the tree
        boolean isRoot = snapshot == rootSnapshot;
        snapshot = snapshotProcessor.preProcess(snapshot, isRoot);
        if (isRoot) {
            // the processor may have replaced the root snapshot
            rootSnapshot = snapshot;
        }

        boolean clusterCompleted;
        synchronized (allSnapshots) {
            // A null result from preProcess means the processor dropped the node; it still counts
            // as finished below.
            if (snapshot != null) {
                // snapshots can be dropped from a tree, so no need to add them
                allSnapshots.add(snapshot);
            }
            // decrement the count
            clusterCompleted = --nOutstandingSnapshots == 0;
        }

        logger.debugParams("Finalized a snapshot, now {} outstanding", new Object[]{nOutstandingSnapshots});

        // Now, check if the cluster has finished.
        if (clusterCompleted) {
            onClusterComplete();
        }
    }

    /**
     * A snapshot is dropped along with its entire subtree of the callgraph.
     *
     * @param snapshot The snapshot object being dropped.
     */
    public void dropSnapshot(Snapshot snapshot) {

        boolean clusterCompleted;
        synchronized (allSnapshots) {
            // decrement the count
            clusterCompleted = --nOutstandingSnapshots == 0;
        }

        logger.debugParams("Dropping a snapshot, now {} outstanding", new Object[]{nOutstandingSnapshots});

        // Now, check if the cluster has finished. Since certain nodes have
        // been dropped, those nodes will never complete.
        if (clusterCompleted) {
            onClusterComplete();
        }
    }

    /**
     * A snapshot cluster is unpinned after the top level business transaction has been completed.
     */
    public void unpin() {
        boolean clusterCompleted = false;
        synchronized (allSnapshots) {
            // set the pinned status
            if (isPinned) {
                isPinned = false;
                // decrement the count
                clusterCompleted = --nOutstandingSnapshots == 0;
            }
        }

        logger.debugParams("Unpinning snapshot cluster, now {} outstanding", new Object[]{nOutstandingSnapshots});

        // Now, check if the cluster has finished.
        if (clusterCompleted) {
            onClusterComplete();
        }
    }

    /**
     * A Processor helps with completing snapshots and sequencing the Snapshot processing.
     */
    public interface Processor {
        public Snapshot preProcess(Snapshot snapshot, boolean isRootSnapshot);
        public List<Snapshot> processAll(List<Snapshot> allSnapshots, Snapshot rootSnapshot);
    }


    /**
     * Called only by the thread that moved the count to zero, so this runs once per cluster.
     */
    private void onClusterComplete() {
        // check if this cluster should have a starter segment added to it
        addStartingSegmentIfNeeded();

        if (snapshotProcessor != null) {
            // hand the completed cluster over for processing, on the scheduler if one is available
            logger.debugParams("SnapshotCluster with {} snapshots has completed", new Object[]{allSnapshots.size()});
            IAgentRunnable task = new ClusterCompleteTask(this);
            IAgentScheduledExecutorService executorService = snapshotPolicyHandler.getSnapshotProcessingScheduler();
            // Without a scheduler, processing runs inline on the calling thread.
            if (executorService == null) {
                task.run();
            } else {
                executorService.schedule(task, 0, AgentTimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Synthesizes a segment at the beginning if the root is not properly marked. This
     * node will be used to contain the root, and every other segment will go underneath
     * this.
     */
    private void addStartingSegmentIfNeeded() {
        // A synthetic root is added only when the first segment has no callers and the current
        // root still has a caller chain. A null root also gets one.
        if (!needsStartingSegment() || isStartingSegment(rootSnapshot)) return;

        logger.debugParams("Adding a starting segment for request GUID={}", new Object[]{firstSegment.getRequestGUID()});

        rootSnapshot = snapshotPolicyHandler.createBogusSnapshot(firstSegment, rootSnapshot, "This segment has been synthesized to make other segments visible");
        allSnapshots.add(rootSnapshot);
    }

    private boolean needsStartingSegment() {
        return firstSegment.getCallerComponentList().isEmpty();
    }

    private boolean isStartingSegment(Snapshot s) {
        return s != null && s.getCallerChain().isEmpty();
    }

    /**
     * Once a cluster becomes completed, all of its segments are processed
     * and each result is submitted to the SnapshotPolicyHandler.
     */
    private static class ClusterCompleteTask implements IAgentRunnable {
        private final SnapshotCluster cluster;
        public ClusterCompleteTask(SnapshotCluster cluster) {
            this.cluster = cluster;
        }

        @Override
        public void run() {
            List<Snapshot> processed = cluster.snapshotProcessor.processAll(cluster.allSnapshots, cluster.rootSnapshot);
            for (Snapshot snapshot : processed) {
                cluster.snapshotPolicyHandler.submit(snapshot);
            }
            // The list is emptied after submission; the cluster holds no snapshots once processed.
            cluster.allSnapshots.clear();
        }
    }
}
