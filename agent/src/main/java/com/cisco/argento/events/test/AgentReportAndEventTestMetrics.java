/*
 * Holds counters and latency values for event batches and report sends as public fields, which
 * other code reads and updates directly; every field except the fragmented-reports flag is a
 * volatile long.
 */
package com.cisco.argento.events.test;

public class AgentReportAndEventTestMetrics {
    public volatile long batchEventsSent;
    public volatile long maxEventsInBatch;
    public volatile long nullSecurityEvents;
    public volatile long eventsSent;
    public volatile long nonTransEventsSent;
    public volatile long eventsSentSuccessful;
    public volatile long reportEventsSent;
    public boolean haveFragmentedReports;
    public volatile long reportEventsSentSuccessful;

    public volatile long latency;
    public volatile long maxLatency;

    public volatile long batchEventsSentWithErrors;
    public volatile long batchEventsSentWithParsingErrors;
    public volatile long batchEventsSentWithSizeErrors;
    public volatile long eventsDropped;
}
