/*
 * Public counters for batches, events, reports, latency, errors and drops; every field except
 * haveFragmentedReports is volatile, so readers see other threads' latest writes.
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
	public volatile long eventsDropped;


}
