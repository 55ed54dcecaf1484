/*
 * Turns agent snapshots into request segment data records and buffers them, together with process
 * snapshot data, in two bounded in-memory queues. A periodic run() drains both queues and uploads
 * them to the controller in one REST request, then passes the request segments to the top backends
 * processor. During conversion, call graphs are compressed and their compressed sizes added to
 * byte counters; add(Snapshot) refuses new snapshots once the request segment byte total exceeds
 * the configured KB limit. Segments whose exit calls or segment data are still incomplete are
 * parked in the pending queue, and run() collects them again once they are complete. clear() and
 * resetSize() are meant to be called as a pair.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummary;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.collection.hppc.LongArrayList;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessAllocationGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "RequestSegmentDataQueue")
public class RequestSegmentDataQueue implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.RequestSegmentDataQueue");
    //set this to an extremely low number to test queue behavior
    private IAgentAtomicInteger maxSnapshotReporterQueueSizeInKB = new AgentAtomicIntegerImpl(1000);

    /**
     * Cap on how many consecutive missing controller responses produce a warning.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;

    /**
     * Entry-count limits, separate from the KB limit. Once a queue holds this many records, offer
     * returns false and the record is dropped.
     */
    private static final int MAX_RSDs = 500;
    private static final int MAX_PSDs = 100;
    /**
     * Shared zero-length array used in place of a null exit-call array.
     */
    private static final SnapshotExitCall[] EMPTY_SEC_ARR = new SnapshotExitCall[0];

    private final IConfigurationChannel configChannel;

    private final RSDSizeCalculator sizeCalculator;

    /**
     * Running total of compressed call-graph bytes from request segments. Only resetSize() sets it
     * back to zero, and isLimitReached() compares it to the KB limit.
     */
    private final IAgentAtomicInteger rsdQueueCurrentByteSize = new AgentAtomicIntegerImpl(0);

    private final PendingRSDQueue pendingRSDQueue;
    /**
     * The add methods treat a false result from offer as the queue being full, and log a warning.
     */
    private final BoundedConcurrentLinkedQueue<RequestSegmentData> rsds = new BoundedConcurrentLinkedQueue<RequestSegmentData>(MAX_RSDs, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "SnapshotService", "rsd-queue-limit");

    // collect the process snapshots
    private final IAgentAtomicInteger psdQueueCurrentByteSize = new AgentAtomicIntegerImpl(0);
    /**
     * Fixed capacity of MAX_PSDs. offer never blocks; it returns false when the queue is full.
     */
    private final BlockingQueue<ProcessSnapshotData> psds = new ArrayBlockingQueue<ProcessSnapshotData>(MAX_PSDs);

    private final IMetricHandler metricHandler;

    private final IAgentRESTRequestFactory agentRESTRequestFactory;

    private final IAgentDelegate agentDelegate;

    private final RequestSegmentDataProcessor rsdProcessor;

    private final TopBackendsProcessor topBackendsProcessor;

    private final BusinessTransactionRegistry btRegistry;

    /**
     * Volatile so a change made by setSendEnabled on another thread is seen by the next run().
     */
    private volatile boolean sendEnabled = true;

    /**
     * Created lazily in reportARTMetric. It stays null if creation failed, and disable() sets it
     * back to null.
     */
    private IMetricAggregator artMetricAggregator;

    /**
     * Counts consecutive uploads whose response could not be parsed. It is reset to zero by any
     * parsed response.
     */
    private int numBadResponseWarningsIssued = 0;

    @Inject
    public RequestSegmentDataQueue(IConfigurationChannel configChannel, IConfigManager configManager, IMetricHandler metricHandler, IAgentRESTRequestFactory agentRESTRequestFactory, 
                                   IAgentDelegate agentDelegate, RSDSizeCalculator sizeCalculator, RequestSegmentDataProcessor rsdProcessor,
                                   PendingRSDQueue pendingRSDQueue, TopBackendsProcessor topBackendsProcessor, BusinessTransactionRegistry btRegistry) {
        this.configChannel = configChannel;
        this.metricHandler = metricHandler;
        this.sizeCalculator = sizeCalculator;
        this.agentRESTRequestFactory = agentRESTRequestFactory;
        this.agentDelegate = agentDelegate;
        this.rsdProcessor = rsdProcessor;
        this.pendingRSDQueue = pendingRSDQueue;
        this.topBackendsProcessor = topBackendsProcessor;
        this.btRegistry = btRegistry;

        // Registers this instance with the config manager as a property-change listener, after
        // every field has been assigned.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Builds the "RSD Upload" counter under the Agent / Agent Channels category, aggregated as an
     * average. Returns null if the factory throws, so callers must check for null.
     */
    private IMetricAggregator getARTMetricAggregator(final IMetricReporterFactory metricAggregatorFactory) {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Agent Channels");
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, "RSD Upload");

        AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counterString.getStringRepresentation(), MetricAggregatorType.AVERAGE,
                MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            return metricAggregatorFactory.safeGetAggregator(metricIdentifier);
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregator for BT Registration", e);
            return null;
        }
    }

    /**
     * Returns true only when the converted record was queued. The byte limit is checked before
     * conversion, so one snapshot can push the total past the limit and still be accepted. For
     * example, with a limit of 1,024,000 bytes, a total of 1,020,000 and a snapshot compressing to
     * 10,000, the snapshot is kept, the total becomes 1,030,000, and the next add is refused.
     */
    public boolean add(Snapshot snapshot) {
        logger.debugParams("Reporting Snapshot,  POLICY [{}] REASON [{}] GUID [{}]", snapshot.getPolicy(), snapshot.getReason(), snapshot.getSnapshotGUID());

        if (snapshot.isMarkedForDelete()) {
            logger.debugParams("Snapshot marked for delete, dropping snapshot {}", snapshot);
            return false;
        }

        if(isLimitReached()){
            logger.info("Request Segment Data reporter queue length limit of "+getMaxSnapshotReporterQueueSizeInKB()+ " reached. Dropping snapshots. You may consider increasing the value of 'max-snapshot-reporter-queue-size-kb' in app-agent-config.xml");
            return false;
        }

        try {
            // Null when there is no segment data, when the business transaction id is not
            // positive, or when the record went to the pending queue. This method returns false in
            // all three cases, even though pending records are sent later.
            RequestSegmentData requestSegmentData = convertToRequestSegmentData(snapshot, rsdProcessor); // could be null if the rsd cannot be converted.

            if (null == requestSegmentData) {
                return false;
            }

            boolean success = rsds.offer(requestSegmentData);

            if (!success) {
                logger.warn("Request Segment Data Reporter Queue full. Dropping snapshot.");
            }

            // Runs whether or not the offer succeeded, so debug listeners also see dropped
            // records.
            sendSnapshotDebugEvent(requestSegmentData);

            return success;
        } catch (Throwable e) {
            logger.error("Error in processing snapshot ", e);
        }

        return false;
    }

    /**
     * Queues a record that is already built, skipping conversion, the byte-limit check and the
     * debug event.
     */
    public boolean add(RequestSegmentData requestSegmentData) {
        boolean success = rsds.offer(requestSegmentData);

        if (!success) {
            logger.warn("Request Segment Data Reporter Queue full. Dropping RSD.");
        }

        return success;
    }

    /**
     * Compression happens before queuing and adds to the process byte counter. A compression
     * IOException is only logged, and the record is still offered.
     */
    public boolean add(ProcessSnapshotData processSnapshotData) {
        try {
            compressProcessCallGraph(processSnapshotData);
            compressProcessAllocGraph(processSnapshotData);
        } catch (IOException ex) {
            logger.error("Error while compressing process call graph", ex);
        }

        boolean success = false;

        success = psds.offer(processSnapshotData);

        if (!success) {
            logger.warn("Process Snapshot Data Reporter Queue full. Dropping RSD.");
        }

        return success;
    }

    /**
     * Clear the request segment data and process snapshot queues silently. You MUST call resetSize() immediately after clear();
     * If not the internal reported queue size will never correspond to the actual queue size.
     */
    public void clear() {
        rsds.clear();
        psds.clear();
    }

    /**
     * Reset the size of the queue to zero, preparing it for future reporting. See clear().
     */
    public void resetSize() {
        rsdQueueCurrentByteSize.set(0);
        psdQueueCurrentByteSize.set(0);
    }

    /**
     * Scheduled task. It does nothing while the agent is not registered and enabled; in that case
     * the queues keep their contents. Throwable is caught so that one failed cycle does not break
     * the calling thread.
     */
    @Override
    public void run() {
        final boolean debug = logger.isDebugEnabled();
        try {

            if (!configChannel.isRegisteredAndAgentEnabled()) {
                return;
            }

            List<RequestSegmentData> rsdToSend = new ArrayList<RequestSegmentData>();

            // Process segments from pending to complete
            rsdToSend.addAll(pendingRSDQueue.processPendingRSDs());
            rsds.drainTo(rsdToSend);

            List<ProcessSnapshotData> psdToSend = new ArrayList<ProcessSnapshotData>();
            psds.drainTo(psdToSend);

            // Returns when both lists are empty, so no request is sent.
            if (rsdToSend.isEmpty() && psdToSend.isEmpty()) {
                return;
            }

            // At this point the records have already been drained, so with sending disabled they
            // are discarded, not put back.
            if (!sendEnabled) {
                if (debug) {
                    logger.debug("Request Segment Data send disabled, data is drained from queue but not sent");
                }

                return;
            }

            // Failures are handled inside this call, so the handoff below runs even if the upload
            // failed.
            sendSnapshotDataToController(rsdToSend, psdToSend, agentRESTRequestFactory);

            // A batch with only process snapshots ends here, without a handoff.
            if (rsdToSend.isEmpty()) {
                return;
            }
            handoffToTopBackendProcessor(rsdToSend);
            if (debug) {
                // The byte counters are reported as they stand; sending does not lower them.
                logger.debug("Sent [" + rsdToSend.size() + "],  current queue size [" + rsdQueueCurrentByteSize + " bytes]");
                logger.debug("Sent [" + psdToSend.size() + "],  current process snapshot queue size [" + psdQueueCurrentByteSize + " bytes]");
            }

        } catch (Throwable e) {
            logger.warn("Error processing request segment data from request segment data queue", e);
        }
    }

    public int getMaxSnapshotReporterQueueSizeInKB() {
        return maxSnapshotReporterQueueSizeInKB.get();
    }

    /**
     * Value is in kilobytes. isLimitReached() multiplies it by 1024 and compares the result only
     * with the request segment byte total.
     */
    @NodeProperty(key = "max-snapshot-reporter-queue-size-kb", defaultValue = "1000", description = "Maximum limit on compressed snapshot data (in Kbytes) in snapshot reporter queue per minute")
    public void setMaxSnapshotReporterQueueSizeInKB(int maxSnapshotReporterQueueSizeInKB) {
        this.maxSnapshotReporterQueueSizeInKB.set(maxSnapshotReporterQueueSizeInKB);
    }

    /**
     * Builds one request for the controller address and machine from the configuration channel,
     * fills in the node id and both lists, and sends it. Every path reports the elapsed time to
     * the ART metric exactly once: the failure branch reports before it returns, and all other
     * paths, including caught exceptions, reach the final report.
     */
    private void sendSnapshotDataToController(List<RequestSegmentData> rsdToSend, List<ProcessSnapshotData> psdToSend, IAgentRESTRequestFactory agentRESTRequestFactory) {
        long startTime = ClockUtils.getCurrentTime();

        try {
            ISnapshotDataRequest snapshotRequest = agentRESTRequestFactory.getSnapshotDataRequest(configChannel.getControllerHost(), configChannel.getControllerPort(), configChannel.getMachineID(), logger);

            snapshotRequest.setComponentNodeId(configChannel.getNodeIDString());

            snapshotRequest.setRequestSegmentData(rsdToSend);
            snapshotRequest.setProcessSnapshotData(psdToSend);

            // Logs each record in full, and only when debug logging is on.
            debugRSDForErrors(rsdToSend);

            IHttpExecutionResponse response = snapshotRequest.sendRequest();
            // Both a transport exception and a non-OK HTTP status count as failure. The response
            // body is not parsed in that case.
            if (response.isExceptionHappened() || response.isStatusNotOk()) {
                logger.error("Could not send snapshots to controller " + response.getExceptionMessage());
                reportARTMetric(ClockUtils.getCurrentTime() - startTime);
                return;
            } else {
                try {
                    ISnapshotDataRequest responseObj = agentRESTRequestFactory.getSnapshotDataResponse(response, logger);
                    if (responseObj != null) {
                        // Resetting here means a later run of missing responses is warned about
                        // again.
                        numBadResponseWarningsIssued = 0;
                        // The response decides whether the request/response pair goes to the
                        // contextual request logger.
                        if (responseObj.isContextualLoggingEnabled()) {
                            AgentRequestLogger.log("ADDRegistration", snapshotRequest, responseObj);
                        }
                        // An HTTP-level success can still carry a failed processing status from
                        // the controller; that case is only logged.
                        if (!responseObj.isStatusSuccess()) {
                            logger.warn("Error in processing snapshots in controller " + responseObj.getStatusMessage());
                        }
                        logger.debugParams("Snapshot Data Response received from controller : {}", responseObj.getStatusMessage());
                    } else {
                        // only the first few consecutive missing responses are logged
                        if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
                            logger.warn("Unable to get Snapshot Data Response from controller");
                        }
                    }

                } catch (ResponseReadException e) {
                    logger.error("Error in reading snapshot response from controller " + e);
                }
            }
        } catch (Exception e) {
            logger.warn("Could not send request segment data to controller", e);
        }

        reportARTMetric(ClockUtils.getCurrentTime() - startTime);
    }

    /**
     * Builds the aggregator on first use, and retries on each call while creation keeps failing.
     */
    private void reportARTMetric(long time) {
        if (artMetricAggregator == null) {
            IMetricReporterFactory reporterFactory = metricHandler.getAggregatorFactory();
            artMetricAggregator = getARTMetricAggregator(reporterFactory);
        }

        if (artMetricAggregator != null) {
            artMetricAggregator.report(time);
        }
    }

    /**
     * Packs the batch into one flat array: the tag "RSD" at index 0, then a GUID and exit-call
     * array pair for each record. For two records the array has length 5: "RSD", guid1, calls1,
     * guid2, calls2. Exit-call arrays are added even when null or empty.
     */
    private void handoffToTopBackendProcessor(List<RequestSegmentData> rsdToSend) {
        boolean atleastOneSECExists = false;
        Object[] exitCalls = new Object[rsdToSend.size() * 2 + 1];
        int i = 1;
        exitCalls[0] = "RSD";
        for (RequestSegmentData rsd : rsdToSend) {
            exitCalls[i] = rsd.getRequestGUID();
            exitCalls[i + 1] = rsd.getSnapshotExitCalls();
            i = i + 2;

            if (rsd.getSnapshotExitCalls() != null && rsd.getSnapshotExitCalls().length > 0) {
                atleastOneSECExists = true;
            }
        }

        // only hand off when at least one segment has exit calls
        if (atleastOneSECExists) {
            topBackendsProcessor.process(exitCalls);
        }
    }

    /**
     * Same as add(RequestSegmentData) but without logging when the queue is full.
     */
    public boolean offer(RequestSegmentData requestSegmentData) {
        return rsds.offer(requestSegmentData);
    }

    /**
     * Returns the live queue, not a copy, so changes through it affect what run() drains.
     */
    protected Queue<RequestSegmentData> getRsds() {
        return rsds;
    }

    public int getQueueByteSize() {
        return rsdQueueCurrentByteSize.get();
    }

    /**
     * Called during call-graph compression; the returned value is the new total.
     */
    public int incByteSize(int compressedByteLength) {
        return rsdQueueCurrentByteSize.addAndGet(compressedByteLength);
    }

    public int incProcSnapByteSize(int compressedByteLength) {
        return psdQueueCurrentByteSize.addAndGet(compressedByteLength);
    }

    /**
     * Converting a snapshot into request segment data (RSD). The caller should explicity check if null object
     *  is returned after the conversion. If null is returned then no more processing should be done on RSD.
     * @param snapshot
     * @param rsdProcessor
     * @return Request Segment Data converted from a CurrentSegmentData, or null if it cannot be converted
     *         or was added to the pending queue.
     * @throws IOException
     */
    public RequestSegmentData convertToRequestSegmentData(Snapshot snapshot, RequestSegmentDataProcessor rsdProcessor) throws IOException {
        long btId = snapshot.getTransactionId();
        CurrentSegmentData csd = snapshot.getCurrentSegmentData();
        
        // .NET agents log this at debug level and all others at warn; either way no record is
        // built.
        if (null == csd) {
            if (AgentProperties.getInstance().isDotNet()) {
                logger.debug("Snapshot does not have a CurrentSegmentData.");
            } else {
                logger.warn("Snapshot does not have a CurrentSegmentData.");
            }
            return null;
        }

        if (btId <= 0) {
            return null;
        }
        RequestSegmentData rsd = new RequestSegmentData();
        LongArrayList serviceEndPointIds = csd.getServiceEndPoints();
        if (null != serviceEndPointIds && serviceEndPointIds.Size() > 0) {
            rsd.setServiceEndPointIds(serviceEndPointIds.ToArray());
        }
        rsd.setApplicationComponentNodeId(configChannel.getNodeID());
        rsd.setBusinessTransactionId(btId);

        // defer the call graph compression while exit calls are still pending
        boolean deferCallgraphCompression = pendingRSDQueue.exitCallStillPending(snapshot.getExitCallSummary().getExitCalls());

        fillRSDFromSnapshot(rsd, snapshot, configChannel.getSkewHandler(), deferCallgraphCompression);

        // Checked only when assertions are enabled; otherwise a mismatch passes silently.
        assert csd.getBusinessTransaction().getId() == btId;

        RequestUserExperience userExperience = csd.getUserExperience();
        rsd.setUserExperience(EnumHelper.getName(userExperience, userExperience));

        // checks whether the rsd is complete
        boolean pending = rsdProcessor.fillRSDFromCSD(rsd, csd);
        if (pending || deferCallgraphCompression) {
            logger.debugParams("Adding RSD [{}] to pending queue", rsd.getRequestGUID());
            pendingRSDQueue.add(rsd, csd.getErrors(), snapshot.getReason());
            return null;
        }
        // Only records returned directly get their summary message here.
        RequestSegmentDataUtils.setRSDSummaryMessage(rsd, snapshot.getReason());

        if (logger.isDebugEnabled()) {
            sizeCalculator.printRSDSize(rsd, true);
        }

        return rsd;
    }

    /**
     * Copies timing, sequence, caller chain, exit calls, call graph, properties, end-to-end fields
     * and thread-pool wait data. The start time is passed through the controller skew handler
     * before it is stored.
     */
    private void fillRSDFromSnapshot(RequestSegmentData rsd, Snapshot snapshot, IControllerTimeSkewHandler skewHandler, boolean deferCallGraphCompression) throws IOException {
        rsd.setTimeTakenInMilliSecs(snapshot.getAdjustedTimeTaken());
        rsd.setSnapshotExitSequence(snapshot.getSnapshotSequenceCounter());
        rsd.setServerStartTime(skewHandler.adjustWithSkew(snapshot.getSnapshotStartTime()));
        // fill the call chain
        setRSDCallerChain(rsd, snapshot.getCallerChain());
        // fill the exit call summary
        setRSDExitCallSummary(rsd, snapshot.getExitCallSummary());
        setRSDCallGraph(rsd, snapshot, deferCallGraphCompression);
        rsd.setTransactionProperties(NameValuePair.convertMap(snapshot.getTransactionProperties()));

        rsd.setEndToEndLatency(snapshot.getEteLatencyTime());
        rsd.setEndToEndUserExperience(snapshot.getEndToEndUserExperience());
        rsd.setEndSegment(snapshot.isEndSegment());
        // The thread-pool name is set only when a resource was waited on, but the wait time is
        // always copied.
        if (snapshot.getThreadPoolResourceWaitedOn() != null) {
            rsd.setThreadPoolName(snapshot.getThreadPoolResourceWaitedOn().getName());
        }
        rsd.setThreadPoolWaitTime(snapshot.getTimeWaitingForThreadPoolDispatch());
    }

    // Fill the caller chain (ComponentLinks) of the request.
    private void setRSDCallerChain(RequestSegmentData rsd, List<ComponentLink> callerChain) {
        // Requires a non-null list. An empty chain marks the record as first in chain and leaves
        // the call chain unset.
        if (callerChain.isEmpty()) {
            rsd.setFirstInChain(true);
        } else {
            rsd.setCallChain(ComponentLinkHelper.convertToString(callerChain));
        }
    }

    // Set the call graph (which would be the snapshot data) and the tags to
    // show the type of snapshot it is
    private void setRSDCallGraph(RequestSegmentData rsd, Snapshot snapshot, boolean deferCallgraphCompression) throws IOException {
        // Without a call graph there is no snapshot data, no deep-dive flags and nothing counted,
        // but the agent delegate is still given the snapshot and record.
        CallGraph callGraph = snapshot.getCallGraph();
        if (null != callGraph) {
            TransactionSnapshotData snapshotData = new TransactionSnapshotData();
            snapshotData.setCallGraph(callGraph);
            // Wait and block totals are taken from the root node only.
            if (callGraph.getRoot() != null) {
                rsd.setTotalWaitTime(callGraph.getRoot().getWaitTime());
                rsd.setTotalBlockTime(callGraph.getRoot().getBlockTime());
            }
            rsd.setSnapshotData(snapshotData);
            rsd.setHasDeepDiveData(true);
            rsd.setDeepDivePolicy(snapshot.getPolicy());
            rsd.setDelayedDeepDive(snapshot.isDelayedSnapshot());
            rsd.setDelayedDeepDiveOffSet(snapshot.getOffsetFromStart());
            // Deferred graphs are neither compressed nor counted here.
            if (!deferCallgraphCompression) {
                int compressedByteLength = RequestSegmentDataReporterHelper.compressTransactionSnapshotData(rsd);
                incByteSize(compressedByteLength);
            }
            // Only logs; the record is still built and returned.
            if (isLimitReached()) {
                logger.info("Request Segment Data reporter queue length limit of " + getMaxSnapshotReporterQueueSizeInKB() + "kb reached.");
            }
            
            // set the diagnostic session GUID of this snapshot
            rsd.setDiagnosticSessionGUID(snapshot.getDiagnosticSessionGUID());
        }
        // Runs whether or not there is a call graph, after any GUID set above.
        agentDelegate.setDiagSessionGUID(rsd, snapshot);
    }

    /**
     * Assumes getSnapshotData() is non-null. The limit check below uses isLimitReached(), which
     * reads only the request segment total.
     */
    private void compressProcessCallGraph(ProcessSnapshotData processSnapshotData) throws IOException {
        ProcessCallGraph callGraph = processSnapshotData.getSnapshotData().getCallGraph();
        if (null != callGraph) {
            int compressedByteLength = RequestSegmentDataReporterHelper.compressProcessCallGraphData(processSnapshotData);
            incProcSnapByteSize(compressedByteLength);
            if (isLimitReached()) {
                logger.info("Process Snapshot Data reporter queue length limit of " + getMaxSnapshotReporterQueueSizeInKB() + "kb reached.");
            }
        }
    }

    private void compressProcessAllocGraph(ProcessSnapshotData processSnapshotData) throws IOException {
        // Assumes getAllocationData() is non-null; a null graph is skipped without any counting.
        ProcessAllocationGraph allocationGraph = processSnapshotData.getAllocationData().getAllocationGraph();
        if (null != allocationGraph) {
            int compressedByteLength = RequestSegmentDataReporterHelper.compressProcessAllocationGraphData(processSnapshotData);
            incProcSnapByteSize(compressedByteLength);
            if (isLimitReached()) {
                logger.info("Process Snapshot Data reporter queue length limit of " + getMaxSnapshotReporterQueueSizeInKB() + "kb reached.");
            }
        }
    }

    private void setRSDExitCallSummary(RequestSegmentData rsd, SnapshotExitCallSummary exitCallSummary) {
        final SnapshotExitCall[] exitCalls = exitCallSummary.getExitCalls();
        // A null array becomes the shared empty array; otherwise invalid entries are filtered out
        // by the utility.
        rsd.setSnapshotExitCalls(exitCalls == null ? EMPTY_SEC_ARR : RequestSegmentDataUtils.filterInvalidExitCalls(exitCalls, logger));
        rsd.setExitCallsDataTruncated(exitCallSummary.isDataTruncated());
        rsd.setExitCallsDataTruncationMessage(exitCallSummary.getDataTruncationMessage());
    }

    /**
     * Strict comparison: with the default 1000 KB, a total of exactly 1,024,000 bytes is not yet
     * over the limit, but 1,024,001 is.
     */
    public boolean isLimitReached() {
        return (rsdQueueCurrentByteSize.get() > (getMaxSnapshotReporterQueueSizeInKB() * 1024));
    }

    public void enable() {
        // nothing to do
    }

    /**
     * Dropping the aggregator makes the next report fetch a new one from the metric handler's
     * factory.
     */
    public void disable() {
        artMetricAggregator = null;
    }

    /**
     * Takes effect on the next run(); queued data keeps being drained either way.
     */
    public void setSendEnabled(boolean b) {
        sendEnabled = b;
    }

    private void debugRSDForErrors(List<RequestSegmentData> rsdToSend) {
        boolean debug = logger.isDebugEnabled();
        if (debug) {
            for (RequestSegmentData rsd : rsdToSend) {
                logger.debug(rsd.toString());
            }
        }
    }

    /**
     * Does nothing unless snapshot listeners exist. If the registry has no entry, a bare business
     * transaction carrying only the id is used. Records that are first in chain are labeled
     * "originating", the rest "continuing". Throwable is caught so a failing debug event cannot
     * change add's result.
     */
    private void sendSnapshotDebugEvent(RequestSegmentData requestSegmentData) {
        if (AgentDebugEventSender.hasSnapshotListeners) {
            try {
                AgentBusinessTransaction abt = btRegistry.getBusinessTransactionForID(requestSegmentData.getBusinessTransactionId());
                BusinessTransaction bt = new BusinessTransaction();
                bt.setId(requestSegmentData.getBusinessTransactionId());
                AgentDebugEventSender.getInstance().onEvent(new AgentDebugSnapshotEvent("snapshot_object", requestSegmentData, requestSegmentData.isFirstInChain() ? "originating" : "continuing", requestSegmentData.getRequestGUID(), requestSegmentData.getDiagnosticSessionGUID(), (abt != null) ? abt.toDTO() : bt, requestSegmentData.getDeepDivePolicy()));
            } catch (Throwable e) {
                logger.error(e.toString(), e);
            }
        }
    }
}
