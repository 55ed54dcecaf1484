/*
 * Finds likely leaking collections and maps and hands them to the object registry for long-term
 * size monitoring. start schedules run every 60 seconds after a start-up delay. Each run first
 * drains the session's evaluation queues into current_work_queue, dropping duplicates and
 * collected objects. It then evaluates queued survivors from index onward until a time budget is
 * spent, and sends a summary. Collections over an element threshold are deep-sized, and those over
 * a byte threshold are registered. The evaluator stops itself once the reaper has stopped and the
 * queue has been fully consumed.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakDetectionSession;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashMap;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LeakCandidateEvaluator implements IAgentRunnable {
    private final String MSG_PREFIX = "LeakCandidateEvaluator:";
    private final IADLogger logger;
    private final LeakDetectionSession leakDetectionSession;
    /**
     * Looked up once when the evaluator is constructed, then used both to skip already-registered
     * objects and to register new ones.
     */
    ObjectRegistry objectRegistry = ObjectMonitoringService.getObjectRegistry();
    /**
     * Accumulates only the time spent on candidates that were deep-sized, counted from each
     * candidate's evalTimestamp. It is reset at the start of every run and compared with the
     * per-run budget after each element.
     */
    private long time_taken = 0;
    private int num_of_collections_evaluated_for_shallow_size = 0;
    private int num_of_collections_evaluated_for_deep_size = 0;
    private int maxNumOfElementsFound = 0;
    private String maxNumOfElementsFoundFor = null;
    private int maxNumOfElementsFoundFor_sysIdHashCode = 0;

    /**
     * These max-deep-size fields, like the max-element fields above, are per-run statistics: they
     * are reset in _run and only read by sendEvaluationSummary.
     */
    private long maxDeepSizeFound = 0;
    private String maxDeepSizeFoundFor = null;
    private int maxDeepSizeFoundFor_sysIdHashCode = 0;
    private int maxDeepSizeFoundFor_numOfElements = 0;

    /**
     * Per-run counts keyed by class name, cleared at the start of each run; bounded at 500
     * distinct class names.
     */
    private final Map<String, Integer> histoCountOfCollectionsShallowSized = new BoundedHashMap<String, Integer>(500, "ObjectMonitoringService", "LeakCandidateEvaluator-histoCountOfCollectionsShallowSized-limit");
    private final Map<String, Integer> histoCountOfCollectionsDeepSized = new BoundedHashMap<String, Integer>(500, "ObjectMonitoringService", "LeakCandidateEvaluator-histoCountOfCollectionsDeepSized-limit");

    /**
     * Cumulative across runs; synchronizeFromGlobalWorkQueue adds to it and no shown code resets
     * it.
     */
    private int added_during_sync = 0;
    private final int evaluated = 0;
    private volatile IAgentScheduledFuture future = null;
    /**
     * Slots before index have already been taken for evaluation and set to null; slots from index
     * to the end are still pending.
     */
    private final ArrayList<GenerationalTrackingSurvivor> current_work_queue;
    /**
     * Read during synchronization only, so that survivors already held here are not queued again.
     */
    private final ArrayList<GenerationalTrackingSurvivor> future_work_queue;
    private int index = 0;
    /**
     * Both flags are volatile because stop runs on a caller's thread while _run runs on the
     * scheduler's thread.
     */
    private volatile boolean isStopped = false;
    private volatile boolean disabled = false;


    public LeakCandidateEvaluator(IADLogger logger, LeakDetectionSession leakDetectionSession) {
        this.logger = logger;
        this.leakDetectionSession = leakDetectionSession;
        // Bounded to 500 entries. Processed slots are set to null and the index moves past them;
        // consumed entries are removed before new survivors are added.
        this.current_work_queue = new BoundedArrayList(500, "ObjectMonitoringService", "LeakCandidateEvaluator-current_work_queue-limit");
        this.future_work_queue = new ArrayList();
    }

    /**
     * The delay is converted to seconds, then runs repeat 60 seconds after each previous run ends;
     * for example, a delay of 5 minutes gives a first run after 300 seconds.
     */
    public void start(int startUpDelayInMins) {
        this.future = AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this, (long)(startUpDelayInMins * 60), (long)60, (AgentTimeUnit)AgentTimeUnit.SECONDS);
        String msg = "LeakCandidateEvaluator: Starting in [" + startUpDelayInMins + "] mins";
        this.logger.info(msg);
        this.leakDetectionSession.sendEventToDisplayInUI(msg);
    }

    /**
     * Does nothing if start was never called. disabled is set before cancel so that a run already
     * in its loop returns after finishing its current element.
     */
    public void stop(String reason) {
        if (null != this.future) {
            this.disabled = true;
            this.future.cancel(true);
            if (null != reason) {
                String msg = "LeakCandidateEvaluator: Stopped due to [" + reason + "]";
                this.logger.info(msg);
                this.leakDetectionSession.sendEventToDisplayInUI(msg);
            } else {
                String msg = "LeakCandidateEvaluator: Stopped";
                this.logger.info(msg);
                this.leakDetectionSession.sendEventToDisplayInUI(msg);
            }
            this.isStopped = true;
            this.leakDetectionSession.onLeakCandidateEvaluatorStopped();
        }
    }

    public boolean isStopped() {
        return this.isStopped;
    }

    /**
     * Called from _run once all work is consumed and the reaper has stopped; it performs the same
     * steps as stop(null).
     */
    private void stopAndClearEverything() {
        if (null != this.future) {
            this.disabled = true;
            this.future.cancel(true);
            String msg = "LeakCandidateEvaluator: Stopped";
            this.logger.info(msg);
            this.leakDetectionSession.sendEventToDisplayInUI(msg);
            this.isStopped = true;
            this.leakDetectionSession.onLeakCandidateEvaluatorStopped();
        }
    }

    /**
     * Catching Throwable keeps any failure from reaching the scheduler, so the next scheduled run
     * still happens.
     */
    public void run() {
        try {
            this._run();
        } catch (Throwable e) {
            this.logger.error("Error during leak candidate evaluation - ", e);
        }
    }

    private void _run() {
        if (this.disabled) {
            return;
        }
        if (!this.leakDetectionSession.isSessionActive()) {
            return;
        }
        if (this.isStopped) {
            return;
        }
        // Synchronizing first removes the consumed prefix and resets index to 0 before the loop
        // reads it.
        this.synchronizeFromGlobalWorkQueue();
        this.time_taken = 0L;
        this.num_of_collections_evaluated_for_deep_size = 0;
        this.num_of_collections_evaluated_for_shallow_size = 0;
        this.histoCountOfCollectionsDeepSized.clear();
        this.histoCountOfCollectionsShallowSized.clear();
        this.maxDeepSizeFound = 0L;
        this.maxDeepSizeFoundFor = null;
        this.maxDeepSizeFoundFor_sysIdHashCode = 0;
        this.maxNumOfElementsFound = 0;
        this.maxNumOfElementsFoundFor = null;
        this.maxNumOfElementsFoundFor_sysIdHashCode = 0;
        this.maxDeepSizeFoundFor_numOfElements = 0;
        // Starts at index so that a run cut short by the time budget resumes where the previous
        // run stopped.
        for (int i = this.index; i < this.current_work_queue.size(); ++i) {
            GenerationalTrackingSurvivor survivor = this.current_work_queue.get(i);
            // The slot is nulled and index advanced before evaluation, so an element that throws
            // or ends the run is never evaluated twice.
            this.current_work_queue.set(i, null);
            this.index = i + 1;
            // A null referent means the object has been collected, and it is simply skipped.
            Object candidate = survivor.getObjectReference().get();
            try {
                if (null != candidate) {
                    // The registry key is the identity hash code as a string, the same key
                    // evaluateCandidate registers under, so objects already monitored are not
                    // sized again.
                    if (!this.objectRegistry.isMemoryTypeAlreadyRegisteredOrPendingRegistration(String.valueOf(System.identityHashCode(candidate)))) {
                        this.evaluateCandidate(candidate, survivor);
                    } else if (this.logger.isDebugEnabled()) {
                        this.logger.debug("Object [" + candidate.getClass().getName() + "], id[" + System.identityHashCode(candidate) + "] is already registered or pending");
                    }
                }
            } catch (Throwable t) {
                this.logger.warn("Exception occurred while executing evaluateCandidate : ", t);
            }
            // Checked after each element; the remaining elements stay queued from index for the
            // next run.
            if (this.time_taken > (long)CollectionTracker.MAX_AMOUNT_OF_TIME_FOR_EVALUATOR_THREAD_TO_SPEND_IN_TASK_IN_MILLIS) break;
            // If the evaluator was disabled mid-run, it returns at once without sending a summary
            // or checking for self-stop.
            if (!this.disabled) continue;
            return;
        }
        this.sendEvaluationSummary();
        // index equals the queue size only when the loop ran to the end; after a time-budget break
        // there is work left, so the evaluator keeps running.
        if (this.leakDetectionSession.isReaperStopped() && this.index == this.current_work_queue.size()) {
            this.stopAndClearEverything();
        }
    }

    /**
     * Builds one message from the shallow and deep histograms and the maxima, then writes it to
     * the log and to the UI.
     */
    private void sendEvaluationSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.MSG_PREFIX).append(" Evaluated [").append(Integer.toString(this.num_of_collections_evaluated_for_shallow_size)).append("] collections [");
        int i = 0;
        for (Map.Entry<String, Integer> shallow : this.histoCountOfCollectionsShallowSized.entrySet()) {
            if (i++ > 0) {
                sb.append(",");
            }
            sb.append("[").append(shallow.getKey()).append(", ").append(shallow.getValue()).append(" times]");
        }
        sb.append(" ] for shallow size and [").append(Integer.toString(this.num_of_collections_evaluated_for_deep_size)).append("] collections [");
        i = 0;
        for (Map.Entry<String, Integer> deep : this.histoCountOfCollectionsDeepSized.entrySet()) {
            if (i++ > 0) {
                sb.append(",");
            }
            sb.append("[").append(deep.getKey()).append(", ").append(deep.getValue()).append(" times]");
        }
        sb.append("] for deep size. ");
        sb.append("\r\n");
        sb.append("### Max number of elements found [").append(this.maxNumOfElementsFound).append("] for [").append(this.maxNumOfElementsFoundFor).append("], id [").append(this.maxNumOfElementsFoundFor_sysIdHashCode).append("]");
        sb.append("\r\n");
        sb.append("### Max deep size found [").append(this.maxDeepSizeFound).append("], numOfElements [").append(this.maxDeepSizeFoundFor_numOfElements).append("] for [").append(this.maxDeepSizeFoundFor).append("], id [").append(this.maxDeepSizeFoundFor_sysIdHashCode).append("]");
        String msg = sb.toString();
        this.logger.info(msg);
        this.leakDetectionSession.sendEventToDisplayInUI(msg);
    }

    /**
     * Survivors from all drained queues are keyed by the identity hash code of their referent, so
     * a later survivor for the same object replaces an earlier one. Survivors whose referents were
     * collected are skipped. Any survivor still pending in current_work_queue (from index onward)
     * or held in future_work_queue is dropped, and the remainder is appended after the consumed
     * prefix is removed.
     */
    void synchronizeFromGlobalWorkQueue() {
        ArrayList<ArrayList<GenerationalTrackingSurvivor>> queues = new ArrayList();
        HashMap<Integer, GenerationalTrackingSurvivor> survivorHashMap = new HashMap();


        leakDetectionSession.drainEvaluationQueue(queues);

        for (ArrayList<GenerationalTrackingSurvivor> queue : queues) {
            for (GenerationalTrackingSurvivor survivor : queue) {
                Object survivorRef = survivor.getObjectReference().get();
                if (survivorRef == null) continue;
                survivorHashMap.put(System.identityHashCode(survivorRef), survivor);
            }
        }

        for (int j = this.index; j < this.current_work_queue.size(); ++j) {
            GenerationalTrackingSurvivor survivor = this.current_work_queue.get(j);
            if (null == survivor) continue;
            Object survivorRef = survivor.getObjectReference().get();
            if (null == survivorRef) continue;
            int hash = System.identityHashCode(survivorRef);
            if (!survivorHashMap.containsKey(hash)) continue;
            survivorHashMap.remove(hash);
        }
        for (GenerationalTrackingSurvivor survivor : this.future_work_queue) {
            Object survivorRef = survivor.getObjectReference().get();
            if (null == survivorRef) continue;
            int hash = System.identityHashCode(survivorRef);
            if (!survivorHashMap.containsKey(hash)) continue;
            survivorHashMap.remove(hash);
        }
        Collection<GenerationalTrackingSurvivor> survivors = survivorHashMap.values();
        // For example, with index 3 and size 5, the three nulled slots are removed, the two
        // pending entries move to positions 0 and 1, and new survivors follow them; index must be
        // reset to match.
        this.current_work_queue.subList(0, this.index).clear();
        this.index = 0;
        this.current_work_queue.addAll(survivors);
        StringBuilder sb = new StringBuilder();
        sb.append("Added [").append(Integer.toString(survivors.size())).append("] survivors ").append("to the current work queue from the global work queue.");
        String msg = sb.toString();
        this.logger.info(msg);
        this.added_during_sync += survivors.size();
    }

    /**
     * isShallow selects which histogram to update; a missing class starts at 1, otherwise the
     * stored count is replaced by count + 1.
     */
    void updateHistoCount(String clzName, boolean isShallow) {
        if (isShallow) {
            Integer count = this.histoCountOfCollectionsShallowSized.get(clzName);
            if (count == null) {
                count = new Integer(1);
                this.histoCountOfCollectionsShallowSized.put(clzName, count);
            } else {
                this.histoCountOfCollectionsShallowSized.put(clzName, new Integer(count + 1));
            }
        } else {
            Integer count = this.histoCountOfCollectionsDeepSized.get(clzName);
            if (count == null) {
                count = new Integer(1);
                this.histoCountOfCollectionsDeepSized.put(clzName, count);
            } else {
                this.histoCountOfCollectionsDeepSized.put(clzName, new Integer(count + 1));
            }
        }
    }

    /**
     * Only a Collection or a Map gets an element count and a type. Any other object keeps 0
     * elements and a null type, and it still goes through the threshold check below.
     */
    void evaluateCandidate(Object candidate, GenerationalTrackingSurvivor trackingInfo) {
        if (CollectionShallowSize.doesNotSupportSizeCalculation(candidate.getClass().getName())) {
            this.logger.warn("Excluding collection of class [" + candidate.getClass().getName() + "] as it doesn't support .size()");
        }
        long evalTimestamp = System.currentTimeMillis();
        MemoryInfo.COLLECTION_TYPE type = null;
        int noOfElements = 0;
        if (candidate instanceof Collection) {
            this.updateHistoCount(candidate.getClass().getName(), true);
            noOfElements = CollectionShallowSize.getCollectionSize((Collection)candidate);
            type = MemoryInfo.COLLECTION_TYPE.COLLECTION;
            ++this.num_of_collections_evaluated_for_shallow_size;
        } else if (candidate instanceof Map) {
            this.updateHistoCount(candidate.getClass().getName(), true);
            noOfElements = CollectionShallowSize.getMapSize((Map)candidate);
            type = MemoryInfo.COLLECTION_TYPE.MAP;
            ++this.num_of_collections_evaluated_for_shallow_size;
        }
        if (noOfElements > this.maxNumOfElementsFound) {
            this.maxNumOfElementsFound = noOfElements;
            this.maxNumOfElementsFoundFor = candidate.getClass().getName();
            this.maxNumOfElementsFoundFor_sysIdHashCode = System.identityHashCode(candidate);
        }
        // Deep sizing happens only when the element count strictly exceeds the threshold, and only
        // these candidates add to time_taken.
        if (noOfElements > CollectionTracker.MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE) {
            this.updateHistoCount(candidate.getClass().getName(), false);
            long deepSize = CollectionTracker.calculator.deepSize(candidate);
            long end = System.currentTimeMillis();
            this.time_taken += end - evalTimestamp;
            ++this.num_of_collections_evaluated_for_deep_size;
            if (deepSize > this.maxDeepSizeFound) {
                this.maxDeepSizeFound = deepSize;
                this.maxDeepSizeFoundFor = candidate.getClass().getName();
                this.maxDeepSizeFoundFor_sysIdHashCode = System.identityHashCode(candidate);
                this.maxDeepSizeFoundFor_numOfElements = noOfElements;
            }
            // For registration, the age in the description is evalTimestamp minus the survivor's
            // born timestamp; for example, a survivor born at 1,000 and evaluated at 61,000 shows
            // age 60000 ms.
            if (deepSize > CollectionTracker.MINIMUM_SIZE_FOR_EVALUATION_BYTES) {
                StringBuilder desc = new StringBuilder();
                desc.append("Added to monitor after age [").append(evalTimestamp - trackingInfo.getApproxBornTimestamp()).append("] ms, Deep size [").append(StringOperations.formatInput(deepSize)).append("] Bytes, Size [").append(noOfElements).append("]");
                HashMap<String, String> props = new HashMap<String, String>();
                props.put("SUB_TYPE", "TYPE_AUTO_DISCOVERED");
                props.put("CREATED_ON", Long.toString(trackingInfo.getApproxBornTimestamp()));
                StringBuilder uniqueKeySB = new StringBuilder();
                // This identity-hash key is the one _run checks with
                // isMemoryTypeAlreadyRegisteredOrPendingRegistration.
                uniqueKeySB.append(String.valueOf(System.identityHashCode(candidate)));
                String uniqueKey = uniqueKeySB.toString();
                // The content summary is read from the calculator immediately after this
                // candidate's deepSize call.
                MemoryInfo memoryInfo = new MemoryInfo(candidate, uniqueKey, candidate.getClass().getName(), desc.toString(), props, ApplicationDiagnosticDataType.COLLECTIONS, noOfElements, CollectionTracker.calculator.getObjectContentSummary(), type);
                // Both outcomes of registration are logged and sent to the UI; only the log level
                // differs.
                boolean success = this.objectRegistry.monitorSize(memoryInfo);
                if (success) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(this.MSG_PREFIX).append("The following collection [").append(memoryInfo).append("] qualified and will be monitored for long term growth in size trend");
                    String msg = sb.toString();
                    this.logger.info(msg);
                    this.leakDetectionSession.sendEventToDisplayInUI(msg);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(this.MSG_PREFIX).append("The following collection [").append(memoryInfo).append("] qualified but failed to be added to Object Registry.");
                    String msg = sb.toString();
                    this.logger.warn(msg);
                    this.leakDetectionSession.sendEventToDisplayInUI(msg);
                }
            }
        }
    }

}
