/*
 * Collects security events into batches and sends them over HTTP to each configured management
 * URL, and sends reporting events, splitting large component reports into fragments. Request
 * threads add events to the current batch; when a batch fills up, or when a fixed-rate timer
 * fires, the synchronized flush swaps in a fresh batch and hands the old one to a fixed thread
 * pool as a SendEventThread task. Sending serializes a batch once, posts it to every URL, and
 * records latency, error and success counters. A per-URL failure map means a send error is logged
 * only once until that URL succeeds again. init must run before flushing starts, because it
 * creates the sender pool and the flush timer.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.events.ComponentVulnerabilityEvent;
import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.events.PermissionEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.events.reports.ReportingEvent;
import com.cisco.argento.events.test.AgentReportAndEventTestMetrics;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.transport.NetworkUtilities;
import com.cisco.argento.transport.ProtocolUtilities;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

public class EventProcessor {


    /**
     * Name prefix for the thread that sendReportingEventThread creates for each reporting event;
     * the event id is appended to it.
     */
    private static final String HANDLE_REPORTING_EVENT_THREAD_PREFIX = "Cisco-Argento-Process-Reporting-Event-";

    /**
     * Text searched for in a server response; a match counts the batch as sent, because sending it
     * again would fail the same way.
     */
    private static final String PARSING_ERROR_MSG = "Unable to parse JSON payload";

    /**
     * Text searched for in a server response; it is checked only after the parsing message and is
     * handled in the same way.
     */
    private static final String SIZE_ERROR_MSG = "Request size exceeds allowed limit";

    private final NetworkUtilities networkUtilities;
    private final ProtocolUtilities protocolUtilities;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final HandlerUtils handlerUtils;
    private final EventUtils eventUtils;
    private final InfrequentEvents infrequentEvents;
    private final LearnedEventUtils learnedEventUtils;

    /**
     * Read once from policy in the constructor, so a later policy change does not resize a pool
     * that already exists.
     */
    private final int eventThreadPoolSize;
    /**
     * Period of the timer flush, also read once at construction; getEventStats shows the current
     * policy value, which can differ from this one.
     */
    private final long eventThreadFlushTimeMs;

    // Details about the last event sending error...
    private String lastEventSentError;

    /**
     * Counters for flushes and flushed events; they are written inside the synchronized flush and
     * read without a lock by getEventStats.
     */
    private volatile long eventFlushesTime;
    private volatile long eventFlushesSize;
    private volatile long eventsFlushed;
    private volatile long eventsFlushedNonTransaction;
    private volatile long emptyFlushes;
    /**
     * Counts detached batches that were dropped because too many tasks were waiting for the sender
     * pool.
     */
    private volatile long eventsDiscardedDuetoThreadPool;

    // Track number or requests and "flagged" requests
    @Getter
    @Setter
    private volatile long transactions = 0;
    /**
     * Plain counters with Lombok accessors, raised by the increment methods below; clearEventStats
     * resets only the permission-policy one.
     */
    @Getter
    @Setter
    private long blockedTransactionBasedOnPermissionPolicy = 0;
    @Getter
    @Setter
    private long blockedTransactionBasedOnSocketConnectionPolicy = 0;
    @Getter
    @Setter
    private long blockedTransactionsBasedOnCiscoCommand = 0;

    /**
     * Replaced with a new fixed pool on each call to initOrRestartSendEventThreadPool.
     */
    private ThreadPoolExecutor eventSenderThreadPool;

    /**
     * Set by init; while it is null, logEvent neither logs per-event sends nor writes recorded
     * events.
     */
    private String eventLogDir;

    // Event Processing. We collect events together and then batch them as a
    // request is completed. To make this thread safe we always work against
    // a reference to this transport object...
    @Getter
    private SecurityEventBatch currentSecurityEventBatch;

    // Track test metrics
    @Getter
    private AgentReportAndEventTestMetrics agentReportAndEventTestMetrics;

    /**
     * Created only when the launcher thread from startFlushEventsTimerThread runs, so it can still
     * be null during shutdown.
     */
    private ScheduledExecutorService scheduledFlushEventsThreadPool;

    // When unit testing, send for real instead of simulating a good response
    @Getter
    @Setter
    private boolean allowUTSendErrors;

    // Event logging for testing...
    private boolean doEventLog;
    /**
     * Recording stream, opened by openEventRecording and closed and set to null by
     * closeEventRecording.
     */
    private FileOutputStream eventRecordFos;
    private String eventRecordFileName;
    private long eventsRecorded;
    /**
     * Used to write recorded events as JSON lines and to parse them back when recording is closed.
     */
    private final ObjectMapper objectMapper;
    /**
     * High watermark of waiting pool tasks; calcWaitingThreadPoolTasks only raises it and
     * clearEventStats does not reset it.
     */
    private long maxWaitingThreadPoolTasks;

    /**
     * Largest total event count seen in a sent batch, used only to log when a new peak is reached.
     */
    private int maxEventsInBatch = 0;

    /**
     * Used as a set of URLs that are currently failing: a URL is added on its first error and
     * removed on its next success.
     */
    private final Map<String, String> lastSendStatusHash = new HashMap<>();

    /** 
     * Constructor
     * 
     * @param mtAgentTenantAPI The MTAgentTenantAPI Object Instance
     * @param handlerUtils The HandlerUtils Object Instance
     * @param networkUtilities The NetworkUtilities Object Instance
     * @param protocolUtilities The ProtocolUtilities Object Instance
     * @param eventUtils The EventUtils Object Instance
     * @param infrequentEvents The InfrequentEvents Object Instance
     * @param learnedEventUtils The LearnedEventUtils Object Instance
     */
    public EventProcessor(
    		MTAgentTenantAPI mtAgentTenantAPI,
			HandlerUtils handlerUtils,
            NetworkUtilities networkUtilities,
            ProtocolUtilities protocolUtilities,
            EventUtils eventUtils,
            InfrequentEvents infrequentEvents,
            LearnedEventUtils learnedEventUtils) {
    	
    	// Metrics object shared by all send paths and cleared in part by clearEventStats.
    	this.agentReportAndEventTestMetrics = new AgentReportAndEventTestMetrics();
    	this.mtAgentTenantAPI = mtAgentTenantAPI;
    	this.handlerUtils = handlerUtils;
    	
        this.networkUtilities = networkUtilities;
        this.protocolUtilities = protocolUtilities;
        this.eventUtils = eventUtils;
        this.infrequentEvents = infrequentEvents;
        this.learnedEventUtils = learnedEventUtils;
        // Both pool settings come from the policy at construction time and are never re-read.
        this.eventThreadPoolSize = AgentPolicy.getPolicy().getEventThreadPoolSize();
        this.eventThreadFlushTimeMs = AgentPolicy.getPolicy().getEventBatchFlushTimeMs();
        this.objectMapper = new ObjectMapper();

        // Creates the first batch, so currentSecurityEventBatch is non-null before any event
        // arrives or init runs.
        setNextSecurityEventBatchQueue();
    }

    /**
     * Increment blocked transaction based on permission policy
     */
    public void incrementBlockedTransactionBasedOnPermissionPolicy() {
        blockedTransactionBasedOnPermissionPolicy++;
    }

    /**
     * Increment blocked transaction based on socket connection policy
     */
    public void incrementBlockedTransactionBasedOnSocketConnectionPolicy() {
        blockedTransactionBasedOnSocketConnectionPolicy++;
    }

    /**
     * Increment blocked transactions based on Cisco command
     */
    public void incrementBlockedTransactionsBasedOnCiscoCommand() {
        blockedTransactionsBasedOnCiscoCommand++;
    }


    /**
     * Increment transactions.
     */
    public void incrementTransactions() {
        transactions++;
    }
    
    /**
     * Must run before events are flushed, because it creates the sender pool and schedules the
     * timer that flushEvent paths depend on.
     */
    public void init(String inEventLogDir) {

        this.eventLogDir = inEventLogDir;

        initOrRestartSendEventThreadPool();

    }

    private long calcWaitingThreadPoolTasks() {
        // Submitted minus completed tasks gives the tasks queued plus running; for example, 50
        // submitted and 42 completed gives 8.
        long currentWaitingThreadPoolTasks = eventSenderThreadPool.getTaskCount() - eventSenderThreadPool.getCompletedTaskCount();

        if (currentWaitingThreadPoolTasks > maxWaitingThreadPoolTasks) {
            maxWaitingThreadPoolTasks = currentWaitingThreadPoolTasks;
            // Logged only when a new maximum is reached, so a queue that stays at its peak logs
            // once.
            mtAgentTenantAPI.log("Max event processing threads task queue size is now " + maxWaitingThreadPoolTasks);
        }

        return currentWaitingThreadPoolTasks;
    }

    /**
     * Daemon threads, so pending event sends do not keep the JVM alive at exit.
     */
    private ThreadFactory getEventThreadPoolThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * Each call creates a new fixed pool and a new timer launcher; the earlier pool and timer are
     * not shut down here.
     */
    public void initOrRestartSendEventThreadPool() {
        mtAgentTenantAPI.log("Launching event processing threads thread pool...max size is " + eventThreadPoolSize + " threads...");
        // The cast relies on the JDK fixed pool being a ThreadPoolExecutor; its task queue is
        // unbounded, so the waiting-task limit checked in the flush is what caps the backlog.
        eventSenderThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(eventThreadPoolSize, getEventThreadPoolThreadFactory());
        startFlushEventsTimerThread();
    }

    /**
     * Stops both executors with shutdownNow, which interrupts running sends, then empties the
     * current batch's lists.
     */
    public void shutdownEventProcessorThreads() {
        mtAgentTenantAPI.log("Shutting down event processing threads...");

        if (eventSenderThreadPool != null) {
            eventSenderThreadPool.shutdownNow();
        }
        if (scheduledFlushEventsThreadPool != null) {
            scheduledFlushEventsThreadPool.shutdownNow();
        }

        try {
            // Three-second pause before the lists are cleared, so that interrupted tasks can wind
            // down; any exception from sleep is ignored.
            Thread.sleep(3000);

        } catch (Exception e) {
            // who cares
        }

        // Only the current batch is cleared; batches already handed to the pool are not touched.
        currentSecurityEventBatch.getSecurity_event_batch_list().clear();
        currentSecurityEventBatch.getRetransmit_security_event_batch_list().clear();

    }

    /**
     * Resets the send and error counters and the last error text; the socket and command block
     * counters, the flush event counts, empty flushes and latency maxima keep their values.
     */
    public String clearEventStats() {

        transactions = 0;
        blockedTransactionBasedOnPermissionPolicy = 0;

        agentReportAndEventTestMetrics.eventsSent = 0;
        agentReportAndEventTestMetrics.nonTransEventsSent = 0;
        agentReportAndEventTestMetrics.eventsSentSuccessful = 0;

        agentReportAndEventTestMetrics.batchEventsSent = 0;

        agentReportAndEventTestMetrics.reportEventsSent = 0;
        agentReportAndEventTestMetrics.reportEventsSentSuccessful = 0;

        this.eventFlushesSize = 0;
        this.eventFlushesTime = 0;

        this.eventsDiscardedDuetoThreadPool = 0;

        agentReportAndEventTestMetrics.batchEventsSentWithErrors = 0;
        agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors = 0;
        agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors = 0;
        agentReportAndEventTestMetrics.eventsDropped= 0;
        lastEventSentError = null;

        return "Event Stats cleared...";
    }

    /**
     * Serializes the shared metrics object through the tenant API; any serialization failure is
     * passed to the caller.
     */
    public String getAgentReportAndEventTestMetricsJson() throws Exception {
        return mtAgentTenantAPI.toJson(agentReportAndEventTestMetrics);
    }

    /**
     * Builds an HTML fragment separated by <br> tags; any Throwable part way through is appended
     * to the text built so far rather than thrown.
     */
    public String getEventStats() {
        
        StringBuilder sbuf = new StringBuilder();
        try {
        	
        	// Before init the pool is null, so only this message is returned.
        	if (eventSenderThreadPool == null) {
        		return "Thread pool is not enabled...";
        	}

            sbuf.append("<br>Thread Pool Size==>");
            sbuf.append("<br>");
            sbuf.append("<br>Thread Pool Size: ").append(this.eventSenderThreadPool.getPoolSize());
            sbuf.append("<br>Thread Pool Active Tasks: ").append(this.eventSenderThreadPool.getActiveCount());
            sbuf.append("<br>Thread Pool Completed Tasks: ").append(this.eventSenderThreadPool.getCompletedTaskCount());
            sbuf.append("<br>Thread Pool Total Tasks: ").append(this.eventSenderThreadPool.getTaskCount());
            sbuf.append("<br>Thread Pool Max Waiting Tasks: ").append(maxWaitingThreadPoolTasks);
            sbuf.append("<br>Thread Pool Maxed Out Waiting Event Discards: ").append(this.eventsDiscardedDuetoThreadPool);

            sbuf.append("<br><br>Event Management Servers==>");
            sbuf.append("<br>");
            // Shows only the first security URL, although batches are posted to every URL in that
            // array.
            sbuf.append("<br>Send security events to: ").append(AgentPolicy.getPolicy().getSendEventSecurityMgmtServiceURLs()[0]);
            sbuf.append("<br>Send reporting events to: ").append(AgentPolicy.getPolicy().getSendEventReportMgtServiceURL());
            sbuf.append("<br>Global Events Enabled: ").append(eventUtils.isEnableEventsGlobal());
            sbuf.append("<br>Security Events Allowed: ").append(AgentPolicy.getPolicy().isArgentoAllowAnySecurityEvents());

            sbuf.append("<br><br>Event Watermarks==>");
            sbuf.append("<br>");
            sbuf.append("<br>Max Generic Events in Transaction:  ").append(GenericEvent.getMaxGenericEventsPerTransaction());
            sbuf.append("<br>Max Exception Events in Transaction:  ").append(ExceptionEvent.getMaxExceptionEventsPerTransaction());
            sbuf.append("<br>Max Permission Events in Transaction:  ").append(PermissionEvent.getMaxPermissionEventsPerTransaction());
            sbuf.append("<br>Exceeded Max Generic Events in Transaction:  ").append(GenericEvent.getExceededMaxGenericEventsPerTransaction());
            sbuf.append("<br>Exceeded Max Exception Events in Transaction:  ").append(ExceptionEvent.getExceededMaxExceptionEventsPerTransaction());
            sbuf.append("<br>Exceeded Max Permission Events in Transaction:  ").append(PermissionEvent.getExceededMaxPermissionEventsPerTransaction());

            sbuf.append("<br><br>Event Recording==>");
            sbuf.append("<br>");
            sbuf.append("<br>Event recording: ").append(doEventLog ? "Yes" : "No");
            sbuf.append("<br>Event recording file: ").append(doEventLog ? eventRecordFileName : "None");
            sbuf.append("<br>Events recorded: ").append(eventsRecorded);

            sbuf.append("<br><br>Event Triggers==>");
            sbuf.append("<br>");
            sbuf.append("<br>Number of transactions seen: ").append(transactions);
            sbuf.append("<br>Number of transactions blocked permission policy: ").append(blockedTransactionBasedOnPermissionPolicy);
            sbuf.append("<br>Number of transactions blocked Cisco header: ").append(blockedTransactionsBasedOnCiscoCommand);
            sbuf.append("<br>Socket Connections: ").append(SocketConnectionEvent.getSocketConnectionsMap().size());

            sbuf.append("<br><br>Event Transmissions==>");
            sbuf.append("<br>");
            sbuf.append("<br>Event Max Latency: ").append(agentReportAndEventTestMetrics.maxLatency).append(" ms");
            // Average is summed latency divided by send attempts, with zero when there were none;
            // for example, 1200 ms over 4 attempts shows 300 ms.
            sbuf.append("<br>Event Avg Latency: ").append(agentReportAndEventTestMetrics.batchEventsSent > 0 ? agentReportAndEventTestMetrics.latency / agentReportAndEventTestMetrics.batchEventsSent : 0).append(" ms");
            sbuf.append("<br>Report Events sent: ").append(agentReportAndEventTestMetrics.reportEventsSent);
            sbuf.append("<br>Report Events sent successfully: ").append(agentReportAndEventTestMetrics.reportEventsSentSuccessful);
            sbuf.append("<br>Any Report Events sent fragmented: ").append(agentReportAndEventTestMetrics.haveFragmentedReports);
            sbuf.append("<br>Null Events Sent: ").append(agentReportAndEventTestMetrics.nullSecurityEvents);
            sbuf.append("<br>Max Events in Batch sent rest: ").append(agentReportAndEventTestMetrics.maxEventsInBatch);
            sbuf.append("<br>Batched Events sent rest: ").append(agentReportAndEventTestMetrics.batchEventsSent);
            sbuf.append("<br>Security Events sent rest: ").append(agentReportAndEventTestMetrics.eventsSent);
            sbuf.append("<br>Security Events sent successfully: ").append(agentReportAndEventTestMetrics.eventsSentSuccessful);
            
            sbuf.append("<br><br>Event Queue==>");
            sbuf.append("<br>");
            sbuf.append("<br>Event Queue Flushes Time: ").append(this.eventFlushesTime);
            sbuf.append("<br>Event Queue Flushes Size: ").append(this.eventFlushesSize);
            sbuf.append("<br>Event Queue Policy Flush Time: ").append(AgentPolicy.getPolicy().getEventBatchFlushTimeMs());
            sbuf.append("<br>Event Queue Policy Flush Size: ").append(AgentPolicy.getPolicy().getEventBatchFlushSize());
            sbuf.append("<br>Event Queue Flushed Transaction Events: ").append(this.eventsFlushed);
            sbuf.append("<br>Event Queue Flushed Non-Transaction Events: ").append(this.eventsFlushedNonTransaction);
            sbuf.append("<br>Event Queue Empty Flushes: ").append(this.emptyFlushes);
            sbuf.append("<br>Current Batch Queue Object: ").append(currentSecurityEventBatch);
            sbuf.append("<br>Current Transaction Queue Size: ").append(currentSecurityEventBatch != null ? currentSecurityEventBatch.getSecurity_event_batch_list().size() : -1);
            sbuf.append("<br>Current Non Transaction Queue:  ").append(currentSecurityEventBatch != null ? currentSecurityEventBatch.getNonTransactionSecurityEvent() : Integer.valueOf(-1));
            sbuf.append("<br>Current Error Retransmission Transaction Queue Size:  ").append(currentSecurityEventBatch.getRetransmit_security_event_batch_list().size());

            sbuf.append("<br><br>Event Errors==>");
            sbuf.append("<br>");
            sbuf.append("<br>Events Dropped: ").append(agentReportAndEventTestMetrics.eventsDropped);
            sbuf.append("<br>Events with errors: ").append(agentReportAndEventTestMetrics.batchEventsSentWithErrors);
            sbuf.append("<br>Events with Json Parsing errors: ").append(agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors);
            sbuf.append("<br>Events with Size Limit Exceeded errors: ").append(agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors);
            sbuf.append("<br>Last Event Error Msg: ").append(lastEventSentError);

            sbuf.append("<br><br>Learned Events Tracking==>");
            sbuf.append("<br>");
            sbuf.append("<br>").append(learnedEventUtils.getLearnedEventsSummary());

            sbuf.append("<br><br>Events BT Correlation==>");
            sbuf.append("<br>");
            sbuf.append("<br>Events without BT id: ").append(eventUtils.getEventsWithoutBtId());
            sbuf.append("<br>Events without Request GUID: ").append(eventUtils.getEventsWithoutRequestGuid());

            sbuf.append("<br><br>Events Traces==>");
            sbuf.append("<br>");
            sbuf.append("<br>Events without Traces: ").append(eventUtils.getEventsWithoutTraces());
        } catch (Throwable t) {
            sbuf.append(t.toString());
        }
        return sbuf.toString();
    }

    /**
     * Stops only the sender pool; the flush timer keeps running.
     */
    public void shutdownEventProcessing() {
        if (eventSenderThreadPool != null) {
            eventSenderThreadPool.shutdownNow();
        }
    }

    /**
     * Updates the largest-batch metric and counts null entries in the list, logging a warning for
     * each one; it does not remove them.
     */
    private void checkBatchEvents(SecurityEventBatch seb) {

        if (seb.security_event_batch_list.size() > agentReportAndEventTestMetrics.maxEventsInBatch) {
            agentReportAndEventTestMetrics.maxEventsInBatch = seb.security_event_batch_list.size();
        }

        for (SecurityEvent securityEvent : seb.security_event_batch_list) {

            if (securityEvent == null) {
                agentReportAndEventTestMetrics.nullSecurityEvents++;

                mtAgentTenantAPI.logWarning("We have a null security Event, batch size: " + seb.security_event_batch_list.size());
            }
        }
    }

    /**
     * Posts one batch to every configured security URL and returns true if at least one URL
     * accepted it, or gave a size or parsing error.
     */
    public boolean sendBatchedSecurityEventsThread(SecurityEventBatch seb, boolean hasNonTransaction) throws Exception {

        // When the agent is disabled, both lists are emptied before anything is serialized.
        if (!mtAgentTenantAPI.isAgentEnabled()) {

            seb.getRetransmit_security_event_batch_list().clear();
            seb.getSecurity_event_batch_list().clear();
        }

        // Outside production, the batch checks itself for null JSON before it is sent.
        if (!mtAgentTenantAPI.isProduction() ) {
        	// Confirm no null events before sending
        	seb.checkNullJson();
        }

        StringBuilder errorBuffer = null;

        // Create event json payload and it's payload type only once per attempt batch send...
        byte[] payloadBytes = null;
        String payloadType = null;
        boolean isSuccess = false;
        // Taken before sending so that the watermark check at the end uses the batch's full count.
        int totalEvents = seb.totalEventCount();
        
        // Only records metrics and warnings about null entries, so it does not change what is
        // sent.
        checkBatchEvents(seb);

        // isSuccess is never reset inside the loop, so a success on any URL makes the method
        // return true even if later URLs fail.
        for (String sendEventURL : AgentPolicy.getPolicy().getSendEventSecurityMgmtServiceURLs()) {

            long startStamp = System.currentTimeMillis();
            // Counted per URL attempt, so a batch of 10 events sent to two URLs adds 2 batches and
            // 20 events.
            agentReportAndEventTestMetrics.batchEventsSent++;
            agentReportAndEventTestMetrics.eventsSent += seb.getSecurity_event_batch_list().size();
            if (hasNonTransaction) {
                agentReportAndEventTestMetrics.nonTransEventsSent++;
            }

            // Load response error buffer per request
            errorBuffer = new StringBuilder();

            try {

                // Create response buffer packet...
                if (payloadBytes == null) {
                    // Serialized only on the first URL; every later URL reuses the same bytes and
                    // content type.
                    payloadBytes = protocolUtilities.serialize(seb);
                    payloadType = protocolUtilities.getContentType();
                }

                byte[] eventResponseBytes = null;

                // In unit tests a freshly built EventResponse stands in for the server reply
                // unless allowUTSendErrors asks for a real send.
                if (mtAgentTenantAPI.isUnitTesting() && !allowUTSendErrors) {

                    // Simulate a good response...
                    EventResponse eventResponse = new EventResponse();
                    eventResponseBytes = mtAgentTenantAPI.toJson(eventResponse).getBytes();

                } else {
                    eventResponseBytes = networkUtilities.genericHTTPRequest(
                    		AgentPolicy.getPolicy().isSendEventUsingGzip(),
                            sendEventURL,
                            "SendingSecurityEvent",
                            "POST",
                            payloadType,
                            payloadBytes, errorBuffer);
                }

                // Treat response to genericHTTPRequest() "null" as being something mostly bad, 
                // because if that call experiences HTTP errors or other exceptions, then just
                // treat as bad and do not continue.
                EventResponse eventResponse = null;
                if (eventResponseBytes != null) {

                    try {
                    	// A reply that cannot be deserialized ends the whole method with false, so
                    	// the remaining URLs, the beacons and the watermark update are skipped.
                    	eventResponse = (EventResponse) protocolUtilities.deserialize(eventResponseBytes, EventResponse.class);
                    } catch (Exception e) {
                    	// We would get an error trying to deserialize this special event response,
                    	// consider serialized bytes not processed and bail...
                    	mtAgentTenantAPI.logError("Error deserializing the Event Response of " + new String(eventResponseBytes) + ", Error: " + e);
                    	return false;
                    }
                    // A reply that the server marks as an error is turned into a null response, so
                    // it goes down the same error path as a failed request.
                    if (eventResponse.is_error) {
                        eventResponseBytes = null;
                        errorBuffer.append("Error Response From Server: " + eventResponse.response);
                    }
                }

                if (eventResponseBytes == null) {

                	// No response or an error response from the server, record the error
                	logError(sendEventURL, errorBuffer.toString());

                } else if (checkResponseForSizeOrParsingErrorMsg(sendEventURL, eventResponse.response)) {

                	// The response from server is one that will not benefit from any retransmission
                	// because of payload size or parser/deserializer errors. Treat as successful so
                	// the batch is not retransmitted.
                	isSuccess = true;

                } else {

                    // No more errors
                    if (lastSendStatusHash.get(sendEventURL) != null) {
                    	lastSendStatusHash.remove(sendEventURL);
                        mtAgentTenantAPI.log("Event Sending communications now restored with " + sendEventURL);
                    }

                    // If we are logging, then log
                    if (AgentPolicy.getPolicy().isEventLog() || doEventLog) {
                        for (SecurityEvent se : seb.getSecurity_event_batch_list()) {
                            logEvent(se, payloadBytes, sendEventURL);
                        }
                    }

                    isSuccess = true;

                    // Good response...
                    agentReportAndEventTestMetrics.eventsSentSuccessful += seb.getSecurity_event_batch_list().size();
                }

            } catch (Exception e) {
            	// Exceptions from serializing or sending are recorded for this URL, and the loop
            	// moves on to the next URL.
            	logError(sendEventURL, e.toString());
            }

            // Latency is measured per URL, failures included, and is added to the total that the
            // average in getEventStats uses.
            long currentLatency = System.currentTimeMillis() - startStamp;
            agentReportAndEventTestMetrics.latency += currentLatency;

            if (currentLatency > agentReportAndEventTestMetrics.maxLatency) {
                agentReportAndEventTestMetrics.maxLatency = currentLatency;
            }
        }

        // Beacons go out after all URLs have been tried, whatever the outcome, unless the
        // deserialize failure above returned early.
        sendEventBeacons(seb);

        if (totalEvents > maxEventsInBatch) {
            
        	mtAgentTenantAPI.log(">>>>> Security Batch Event Volume Watermark: Max event transmission updated to " + totalEvents + ", current list of event types: \n" + seb.logMaxEvents());
            maxEventsInBatch = totalEvents;
        }

        return isSuccess;
    }

    /**
     * Turns recording on or off; the return value is a status message and is also the only result
     * when recording is already in the requested state.
     */
    public String setEventLogging(boolean onOff) {
        if (onOff) {
            if (doEventLog) {
                return "Already enabled";
            } else {
                return openEventRecording();
            }
        } else {
            if (!doEventLog) {
                return "Not enabled";
            } else {
                doEventLog = false;
                return closeEventRecording();
            }
        }
    }

    /**
     * Returns true when the response contains either known error text; the parsing text is checked
     * first, so a response containing both is counted only as a parsing error.
     */
    private boolean checkResponseForSizeOrParsingErrorMsg(String sendEventURL, String response) {
        
    	if (response == null || response.isEmpty()) {
			return false;
		}
    	
    	if (response.contains(PARSING_ERROR_MSG)) {
    		lastEventSentError = "Parsing Error sending event to " + sendEventURL + ", Error: " + response;
    		agentReportAndEventTestMetrics.batchEventsSentWithErrors++;
            agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors++;
            // Warns only on the first occurrence since the counters were last cleared; later ones
            // only update counters and lastEventSentError.
            if (agentReportAndEventTestMetrics.batchEventsSentWithParsingErrors == 1) {
                mtAgentTenantAPI.logWarning(lastEventSentError);
            }
            return true;
    	} else if (response.contains(SIZE_ERROR_MSG)) {
    		lastEventSentError = "Size Error sending event to " + sendEventURL + ", Error: " + response;
    		agentReportAndEventTestMetrics.batchEventsSentWithErrors++;
            agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors++;
            if (agentReportAndEventTestMetrics.batchEventsSentWithSizeErrors == 1) {
                mtAgentTenantAPI.logWarning(lastEventSentError);
            }
    		return true;
    	} else {
    		return false;
    	}
	}

	/**
	 * Counts and records every failure, but logs it only when the URL is not already in the
	 * failure map, so repeated failures to one URL log once until it succeeds.
	 */
	private void logError(String sendEventURL, String errorMsg) {
    	agentReportAndEventTestMetrics.batchEventsSentWithErrors++;
        lastEventSentError = "Error sending event to " + sendEventURL + ", Error: " + errorMsg;
        if (lastSendStatusHash.get(sendEventURL) == null) {
        	lastSendStatusHash.put(sendEventURL, sendEventURL);
            mtAgentTenantAPI.logError(lastEventSentError);
        }
	}

	/**
	 * For each event in the batch, sends one UDP message carrying the event id to every beacon
	 * address; beaconPorts is indexed in step with beaconAddresses.
	 */
	private void sendEventBeacons(SecurityEventBatch seb) {
		
        for (SecurityEvent se : seb.getSecurity_event_batch_list()) {

            String[] beaconAddresses = AgentPolicy.getPolicy().getBeaconAddresses();

            if (beaconAddresses != null && beaconAddresses.length > 0) {

                String msg = "appdynamics.securityEventId: " + se.getEvent_id();

                int[] beaconPorts = AgentPolicy.getPolicy().getBeaconPorts();
                
                for (int i = 0; i < beaconAddresses.length; i++) {
                    // The last argument passes whether an event log directory has been set.
                    networkUtilities.genericUDPRequest(beaconAddresses[i], beaconPorts[i], msg, eventLogDir != null);
                }
            }
        }
	}

	/**
	 * Does nothing unless eventLogDir is set; otherwise it logs the send and, while recording is
	 * open, appends the event as one JSON line.
	 */
	private void logEvent(SecurityEvent se, byte[] payloadBytes, String sendEventURL) {
        String transaction = se.getTransaction_details_map().get("tx.detail.url");
        try {
            if (eventLogDir != null) {
                if (transaction != null) {
                    mtAgentTenantAPI.log("Successfully sent event " + se.getEvent_id()
                            + " to " + sendEventURL + " for transaction " + se.getTransaction_details_map().get("tx.detail.url"));
                    
                } else {
                    mtAgentTenantAPI.log("Successfully sent event " + se.getEvent_id() + " to " + sendEventURL);
                }

                if (eventRecordFos != null) {
                    eventsRecorded++;
                    // Each record is one line, which is what closeEventRecording relies on when it
                    // reads the file back line by line.
                    eventRecordFos.write((objectMapper.writeValueAsString(se) + "\n").getBytes());
                }
            }
        } catch (Exception e) {
            // Write failures are logged and swallowed, so a recording error never affects the send
            // result.
            mtAgentTenantAPI.logError("Error writing event to logs" + ",ERROR: " + e);
        }
	}

	/**
	 * Closes the recording file, reads it back and parses each line as a SecurityEvent; the
	 * reported verified count is the number of lines read back.
	 */
	private String closeEventRecording() {
        List<String> eventList = null;
        try {
            eventRecordFos.close();

            // Verify recorded events
            eventList = Files.readAllLines(mtAgentTenantAPI.pathsGetMethodWithWindowsCheck(eventRecordFileName), StandardCharsets.UTF_8);
            for (String event : eventList) {
                SecurityEvent parsedEvent = objectMapper.readValue(event, SecurityEvent.class);
            }
        } catch (Exception e) {
        	// Any failure while closing or reading is only logged, and the method still returns a
        	// summary.
        	mtAgentTenantAPI.logError("Error closing recording, error is: " + e);
        }

        // The stream and the counter are reset even after an error, so a new recording starts from
        // zero.
        eventRecordFos = null;
        int verified = eventList != null ? eventList.size() : 0;
        String msg = "Closed after recording " + eventsRecorded + " events, number verified: " + verified;

        eventsRecorded = 0;

        return msg;
    }

    /**
     * Opens a timestamped JSON file in eventLogDir; doEventLog is set only after the file opens,
     * so a failure leaves recording off.
     */
    private String openEventRecording() {
        try {
            eventRecordFileName = eventLogDir + File.separator + "eventRecording_" + mtAgentTenantAPI.getFileTimeStamp() + ".json";
            eventRecordFos = new FileOutputStream(eventRecordFileName);
            doEventLog = true;
            return "Recording file is " + eventRecordFileName + " , now recording...";
        } catch (Exception e) {
            return "Error opening recording file: " + e;
        }
    }

    /**
     * Adds the event to the current batch and triggers a size flush when addTransactionEvent
     * returns true.
     */
    public void processEventOnTransactionEnd(SecurityEvent se) {
        if (currentSecurityEventBatch.addTransactionEvent(se)) {
            executeFlushEventThreadOnSizeOrAge(true);
        }
    }

    /**
     * Replaces the current batch with a fresh one sized from the policy's flush size and returns
     * it.
     */
    public SecurityEventBatch setNextSecurityEventBatchQueue() {
        currentSecurityEventBatch = new SecurityEventBatch(this, AgentPolicy.getPolicy().getEventBatchFlushSize());
        return currentSecurityEventBatch;
    }

    /**
     * Synchronized, so a size flush from a request thread and a timer flush cannot detach the same
     * batch twice; isSize only chooses which flush counter is raised.
     */
    private synchronized void executeFlushEventThreadOnSizeOrAge(boolean isSize) {

        if (isSize) {
            eventFlushesSize++;
        } else {
            eventFlushesTime++;
        }

        // The full batch is detached before the swap, so events that arrive afterwards go into the
        // new current batch.
        SecurityEventBatch flushingSecurityEventBatch = currentSecurityEventBatch;
        setNextSecurityEventBatchQueue();

        long tasksWaitingForThreadPool = calcWaitingThreadPoolTasks();

        // Over the waiting-task limit, the detached batch is dropped, including its retransmit
        // list, and only the discard counter changes.
        if (tasksWaitingForThreadPool > AgentPolicy.getPolicy().getEventMaxTaskWaitingQueueSize()) {

            // The error is logged only while the discard count is zero, so once after start or
            // after clearEventStats.
            if (eventsDiscardedDuetoThreadPool == 0) {
                mtAgentTenantAPI.logError("Hit limit (" + AgentPolicy.getPolicy().getEventMaxTaskWaitingQueueSize() + "} for maximum Tasks Waiting for Thread Pool...Discarding Events...");
            }

            // We will discard events at this point as the network is too far behind letting them in
            eventsDiscardedDuetoThreadPool++;

        } else {

            SecurityEvent nonTransactionSecurityEvent = flushingSecurityEventBatch.getNonTransactionSecurityEvent();
            // A non-transaction event counts only when it reports that it has something to send.
            boolean hasNonTransaction = nonTransactionSecurityEvent != null && nonTransactionSecurityEvent.haveEventToSend();

            if (hasNonTransaction) {
                eventsFlushedNonTransaction++;
                // The non-transaction event is added to the transaction list so that it goes out
                // in the same payload.
                flushingSecurityEventBatch.addTransactionEvent(nonTransactionSecurityEvent);
            }

            // Fill this batch with error retransmissions. Any beyond the allowed count are moved to the next batch's retransmit list
            addRetransmissionEvents(flushingSecurityEventBatch, AgentPolicy.getPolicy().getEventThreadRetransmissionBatchSize());

            // Now send this current batch of events...
            int queueSize = flushingSecurityEventBatch.getSecurity_event_batch_list().size();

            // An empty batch is counted as an empty flush and no task is submitted.
            if (queueSize > 0) {

                eventsFlushed += queueSize;
                // The task receives the new current batch as well as the one being sent, along
                // with this processor and the non-transaction flag.
                SendEventThread sendEventRunnable = new SendEventThread(this, currentSecurityEventBatch, flushingSecurityEventBatch, mtAgentTenantAPI, hasNonTransaction);
                eventSenderThreadPool.execute(sendEventRunnable);
                
            } else {
                emptyFlushes++;
            }
        }
    }

    /**
     * Moves events waiting for retransmission into the batch being flushed, up to the flush size
     * plus the retransmission allowance; the rest go to the retransmit list of the new current
     * batch.
     */
    private void addRetransmissionEvents(SecurityEventBatch flushingSecurityEventBatch, int retransmissionBatchSize) {

        List<SecurityEvent> retransmitTransactionSecurityEventList = flushingSecurityEventBatch.getRetransmit_security_event_batch_list();
        int restransmitEventsCount = retransmitTransactionSecurityEventList.size();

        if (restransmitEventsCount == 0) {
            return;
        }

        // Amount of transactions that can be added to this batch
        int allowedCount = (int) (flushingSecurityEventBatch.getMaxSizeFlush() + retransmissionBatchSize - flushingSecurityEventBatch.getSecurity_event_batch_list().size());

        if (allowedCount >= restransmitEventsCount) {
            // Space for all to be added back into the queue
            for(SecurityEvent se : retransmitTransactionSecurityEventList) {
                flushingSecurityEventBatch.addTransactionEvent(se);
            }
        } else {

            int idx = 0;
            for (; idx < allowedCount; idx++) {
                flushingSecurityEventBatch.addTransactionEvent(retransmitTransactionSecurityEventList.get(idx));
            }

            // After specified amount added, then this will add any remaining back in the queue...
            if (idx == allowedCount) {
                // currentSecurityEventBatch already refers to the new batch here, because the
                // flush swapped it before calling this method.
                currentSecurityEventBatch.getRetransmit_security_event_batch_list().addAll(retransmitTransactionSecurityEventList.subList(allowedCount, restransmitEventsCount));
            }
        }
    }

    /**
     * Default JDK threads marked as daemons, so the flush timer does not keep the JVM running.
     */
    private ThreadFactory getScheduledFlushThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * Renames the timer thread while a time-based flush runs and again when it finishes, so thread
     * dumps show whether a flush is in progress.
     */
    private Runnable getFlushEventsThreadRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("Cisco-Argento-Flush-Events-Timer-Thread-Active-" + Thread.currentThread().getId());
                executeFlushEventThreadOnSizeOrAge(false);
                Thread.currentThread().setName("Cisco-Argento-Flush-Events-Timer-Thread-Idle-" + Thread.currentThread().getId());
            }
        };
    }

    /**
     * Creates the single-threaded flush scheduler on a launcher thread that is handed to the
     * tenant API instead of being started directly.
     */
    private void startFlushEventsTimerThread() {

        // Now create a pool of event runnables, unlike the threads that process what we 
        // capture, this guy will be single threaded...
        Thread t = new Thread("Cisco-Argento-Launch-Event-Flush-Timer-Thread")  {
            @Override
            public void run() {
                // Now we can activate...
                scheduledFlushEventsThreadPool = Executors.newScheduledThreadPool(1, getScheduledFlushThreadFactory());

                // The first flush runs at once, then one runs every flush period; a single
                // scheduler thread means timer flushes never overlap one another.
                scheduledFlushEventsThreadPool.scheduleAtFixedRate(getFlushEventsThreadRunnable(), 0, eventThreadFlushTimeMs, TimeUnit.MILLISECONDS);
            }
        };
        t.setDaemon(true);
        // Until this launcher thread runs, scheduledFlushEventsThreadPool stays null, which
        // shutdownEventProcessorThreads allows for.
        mtAgentTenantAPI.waitOnAgentStartBeforeStartingThread(t, "In Event Processing...");

        mtAgentTenantAPI.log("Started Flush Events Timer Thread...");
    }

    /**
     * Sleeps one flush period so the timer gets a chance to flush whatever is pending; an
     * interrupted sleep is ignored.
     */
    public void waitForFlush() {
        try {
            // Make sure all events are flushed based on policy...
            Thread.sleep(AgentPolicy.getPolicy().getEventBatchFlushTimeMs());
        } catch (Exception e) {
            // who cares
        }
    }

    /**
     * Sends the report on its own daemon thread, named from the prefix and event id, with retry
     * settings taken from the policy.
     */
    public void sendReportingEventThread(final ReportingEvent re, final String eventId, final String eventSource) {

        // Create a thread to finish up and send the serialized event data..
        Thread reportingThread = new Thread(HANDLE_REPORTING_EVENT_THREAD_PREFIX + eventId) {
            @Override
            public void run() {

                sendReportingEvent(re, eventId, eventSource, 
                		AgentPolicy.getPolicy().getEventReportingRetries(), 
                		AgentPolicy.getPolicy().getEventReportingRetryInterval());
            }
        };
        reportingThread.setDaemon(true);
        reportingThread.start();
    }

    /**
     * Makes up to retrys + 1 attempts with a sleep between failures; for example, retrys = 3 and
     * sleepFor = 5000 allow four attempts and up to 15 s of waiting.
     */
    public boolean sendReportingEvent(ReportingEvent re, String eventId, String eventSource, long retrys, long sleepFor) {
    	
    	boolean isSuccess = false;
    	
    	int retryCount = 0;
    	while (!isSuccess) {
    		
    		isSuccess = _sendReportingEvent(re, eventId, eventSource);
    		if (isSuccess) {
    			break;
    		}
    		
    		if (retryCount < retrys) {
    			++retryCount;
    			try {
    				// An interrupted sleep is ignored and the retry goes ahead.
    				Thread.sleep(sleepFor);
    			} catch (Exception e) {
    			    // who cares
    			} 
    		} else {
    			break;
    		}
    	}
    	
    	return isSuccess;
    }
    
    /**
     * Sends one attempt of a report; only the component details report can be split into
     * fragments, and only when its serialized size is above the policy's alert size.
     */
    private boolean _sendReportingEvent(ReportingEvent re, String eventId, String eventSource) {

        boolean isComponentReport = false;
        boolean isSuccess = false;

        if (eventId.equals("componentDetailsEvent")) {
            // This requires fragmenting in some cases...
            isComponentReport = true;
        }

        String sendEventURL = AgentPolicy.getPolicy().getSendEventReportMgtServiceURL();

        // Counted once per attempt, while the successful count in _sendReportingEventFragments is
        // raised once per accepted fragment.
        agentReportAndEventTestMetrics.reportEventsSent++;
        long startStamp = System.currentTimeMillis();

        mtAgentTenantAPI.log("Reporting Event being sent for event ID " + eventId + ", event source is " + eventSource );

        try {

            // Default single-fragment header, used when no split is needed.
            re.is_done = true;
            re.fragment_index=1;
            re.max_fragments=1;
            byte[] payloadBytes = protocolUtilities.serialize(re);
            
            // Named after HTTP 413, the status for a request body that is too large; reports other
            // than component details are never split.
            boolean couldTrigger413 = isComponentReport ? payloadBytes.length > AgentPolicy.getPolicy().getAlertOnHttpPostSize() : false;

            if (!couldTrigger413) {

                isSuccess = _sendReportingEventFragments(re, eventId, eventSource, sendEventURL, payloadBytes);

            } else {

                // Cleared because more than one fragment will follow; each fragment sets the flag
                // again inside the loop.
                re.is_done = false;

                if (!agentReportAndEventTestMetrics.haveFragmentedReports) {
                    mtAgentTenantAPI.logWarning("NOTE: We are breaking a Vulnerability Report into fragments...");
                }
                agentReportAndEventTestMetrics.haveFragmentedReports = true;

                List<ComponentVulnerabilityEvent> existingArtifactList = re.report_component_vulnerability_list;
                re.report_component_vulnerability_list = new ArrayList<>();

                // Calculate generic max fragments for event message
                long existingCount = existingArtifactList.size();
                // Rounded up: 250 artifacts with a fragment size of 100 give 2, and the remainder
                // of 50 makes it 3.
                re.max_fragments = existingCount / AgentPolicy.getPolicy().getMaxHttpPostFragmentEventSize();
                if (existingArtifactList.size() % AgentPolicy.getPolicy().getMaxHttpPostFragmentEventSize() != 0) {
                    re.max_fragments++;
                }

                for(int i = 0; i < existingArtifactList.size(); i++) {

                    re.report_component_vulnerability_list.add(existingArtifactList.get(i));

                    // Marks the fragment that holds the last artifact as done, so the receiver can
                    // tell the report is complete.
                    re.is_done = i == existingArtifactList.size() - 1;

                    // If we've got max fragment size, or we are done copying all artifacts, 
                    // then proceeding with POST...
                    if (re.report_component_vulnerability_list.size() ==
                    		AgentPolicy.getPolicy().getMaxHttpPostFragmentEventSize() || re.is_done ) {

                        // Now send over... 
                        payloadBytes = protocolUtilities.serialize(re);
                        // Each fragment overwrites isSuccess, so the method returns the result of
                        // the last fragment that was sent.
                        isSuccess = _sendReportingEventFragments(re, eventId, eventSource, sendEventURL, payloadBytes);

                        // Clear the list and increment the fragment index...
                        re.report_component_vulnerability_list.clear();
                        // Fragment indexes go 1, 2, 3 in step with the count computed above.
                        re.fragment_index++;
                    }
                }

                // Put the full list back so that a later attempt sends the whole report again.
                re.report_component_vulnerability_list = existingArtifactList;
            }

        } catch (Exception e) {

            // Reached on serialization or other failures outside the fragment sender; it uses the
            // same log-once-per-URL rule as logError.
            lastEventSentError = "Error sending reporting event to " + sendEventURL + ", Error: " + e.toString();

            if (lastSendStatusHash.get(sendEventURL) == null) {
            	lastSendStatusHash.put(sendEventURL, sendEventURL);
                mtAgentTenantAPI.logError(lastEventSentError);
            }

            isSuccess = false;
        }

        return isSuccess;

    }

    /**
     * Posts one serialized payload and returns true on an accepted reply; in the OTEL agent mode
     * it returns the pipeline result directly.
     */
    private boolean _sendReportingEventFragments(ReportingEvent re, String eventId, String eventSource, String sendEventURL, byte[] payloadBytes) {

        boolean isSuccess = false;
        StringBuilder errorBuffer = new StringBuilder();

        try {
            String payloadType = protocolUtilities.getContentType();

            byte[] eventResponseBytes = null;

            // In unit tests a freshly built EventResponse is used unless allowUTSendErrors asks
            // for a real send.
            if (mtAgentTenantAPI.isUnitTesting() && !allowUTSendErrors) {

                // Simulate a good response...
                EventResponse eventResponse = new EventResponse();
                eventResponseBytes = mtAgentTenantAPI.toJson(eventResponse).getBytes();

            } else {
            	
            	// The HTTP post is made only when the tenant API enables it; otherwise the
            	// response stays null, unless the OTEL branch below returns first.
            	if (mtAgentTenantAPI.isSendCSaasEnabled()) {
        
	                eventResponseBytes = networkUtilities.genericHTTPRequest(
	                		AgentPolicy.getPolicy().isSendEventUsingGzip(),
	                        sendEventURL,
	                        "SendingReportingEvent-" + eventId,
	                        "POST",
	                        payloadType,
	                        payloadBytes, errorBuffer);
            	}
            	
                // In the OTEL agent mode the report is written as JSON to the tenant pipeline and
                // the method returns at once, so any HTTP reply above is ignored and the success
                // counter and failure map are not updated on success.
                if (mtAgentTenantAPI.isSplunkOtelAgent()) {
                	// The label replaces the URL, so an OTEL failure is logged and tracked in the
                	// failure map under this label.
                	sendEventURL = "Fake-Event-OTEL-Signal";
                	boolean didSend =  mtAgentTenantAPI.addOTELFakeStandaloneEventToPipeline(new ObjectMapper().writeValueAsString(re), "Security",  "com.cisco.secureapp.report.v1", null, null);
                	if (!didSend) {
                		// A rejected add becomes an exception so that the catch below records it
                		// like a send failure.
                		throw new Exception("Error response sending to OTEL Pipeline...");
                	} else {
                		return didSend;
                	}
                }
                
            }

            if (eventResponseBytes != null) {
            	
            	EventResponse eventResponse = null;
                try {
					eventResponse =(EventResponse) protocolUtilities.deserialize(eventResponseBytes, EventResponse.class);
				} catch (Exception e) {
					mtAgentTenantAPI.logError("Error deserializing the Event Response " + new String(eventResponseBytes) + ", Error: " + e);
					// A reply that cannot be deserialized counts as a failure but is not added to
					// the failure map.
					return false;
				}
                if (eventResponse.is_error) {
                    eventResponseBytes = null;
                    errorBuffer.append("Error Response From Server: " + eventResponse.response);
                }
            }

            // No reply or an error reply goes through logError, which also raises the batch error
            // counter used for security events.
            if (eventResponseBytes == null) {

                logError(sendEventURL, errorBuffer.toString());

            } else {

                // The first success after a failure clears this URL from the failure map and logs
                // that communication is restored.
                if (lastSendStatusHash.get(sendEventURL) != null) {
                	lastSendStatusHash.remove(sendEventURL);
                    mtAgentTenantAPI.log("Report Event Sending communications now restored with " + sendEventURL);
                }

                // Good response...
                agentReportAndEventTestMetrics.reportEventsSentSuccessful++;

                isSuccess = true;
            }
        } catch (Exception e) {

            lastEventSentError = "Error sending reporting event to " + sendEventURL + ", Error: " + e.toString();

            if (lastSendStatusHash.get(sendEventURL) == null) {
            	lastSendStatusHash.put(sendEventURL, sendEventURL);
                mtAgentTenantAPI.logError(lastEventSentError);
            }
        }

        return isSuccess;
    }

	 
}
