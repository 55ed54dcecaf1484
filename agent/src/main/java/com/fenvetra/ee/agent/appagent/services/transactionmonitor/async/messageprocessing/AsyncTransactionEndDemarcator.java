/*
 * On the end of an intercepted method, measures how long the current transaction took end to end
 * and reports it. The latency is the skew-adjusted current time minus the transaction's
 * skew-adjusted begin timestamp, which is parsed from a string. When the latency is above the
 * threshold held by the latency monitor, an error event is raised and the call is counted as slow.
 * Application-level metrics are then reported, followed by business-transaction metrics. The begin
 * hook does no work. The end hook returns early when monitoring is off, there is no current
 * transaction, the transaction is a defined ETE latency transaction, or the timestamp is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

public class AsyncTransactionEndDemarcator extends AFastTrackedMethodInterceptor{
	    
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AsyncTransactionEndDemarcator");
	
	private static final String NAME = "com.fenvetra.AsyncTransactionEndDemarcator";
	private static final String DESC = "entry.AsyncTransactionEndDemarcator";	
	private static final int ID = FastInterceptorClassRegistry.Id.AsyncTransactionEndDemarcator.ordinal();
	private static final String MESSAGE = "Message took more time to be processed end to end than the set threshold ";
	private static final String TIME = " milliseconds, actual time taken [";
	private static final String MS = "] ms";
	
	/**
	 * Looked up once when the interceptor is created; every later call in this class reads the
	 * monitor, event service and reporters through this reference.
	 */
	private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
	
	public AsyncTransactionEndDemarcator(){
		
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {	
		// No state is carried from begin to end; all measurement happens in onMethodEndTracked.
		return null;
	}

	/**
	 * Builds a message such as "...threshold 500 milliseconds, actual time taken [750] ms" and
	 * files it as an ERROR application event. The event carries the current transaction's user
	 * data, and its time is the raw local clock, not the skew-adjusted one.
	 */
	private void throwHighLatencyEvent(long latency, int threshold){
		StringBuilder builder = new StringBuilder();
		builder.append(MESSAGE).append(threshold).append(TIME).append(latency).append(MS);
		// Fetches the context again rather than receiving it from onMethodEndTracked, so it reads
		// whatever the monitor reports as current at this moment.
		ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
		Map<String, String> userData = context.getUserData();
		
		if(logger.isDebugEnabled()){
			logger.debug("user data from data collectors " + userData); 
		}
		IEventGenerationService eventService = txMonitor.getEventService();
		AgentEventData event = new AgentEventData(
				System.currentTimeMillis(), NotificationSeverity.ERROR, EventType.HIGH_END_TO_END_LATENCY, userData, builder.toString());
		eventService.addApplicationEvent(event);
	}
	
	/**
	 * Adds one occurrence to the end-to-end message rate and the latency to the average end-to-end
	 * latency. It also adds one slow-message occurrence when slow is true. All three counters are
	 * tied to the reporting component ID.
	 */
	private void reportBTMetric(ICurrentTransactionContext context, long latency, boolean slow){
		TransactionMetricReporter transactionMetricReporter = txMonitor.getTransactionMetricReporter();
		if(logger.isDebugEnabled()){
			logger.debug("reporting BT metrics");
		}
		long reportingComponentID = TransactionMonitoringService.getComponentID();
		AgentBusinessTransaction bt = context.getTransaction();
		// Without a business transaction no BT metrics are recorded, although the application
		// metrics have already been reported by then.
		if (bt != null) {
			BTPerformanceCounter messageRateCounter = new BTPerformanceCounter(reportingComponentID, BTPerformanceCounterType.END_TO_END_MESSAGES_RATE, null);
			transactionMetricReporter.addToOccurrenceRate(bt, messageRateCounter);
			
			BTPerformanceCounter messageARTCounter = new BTPerformanceCounter(reportingComponentID, BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY, null);
			transactionMetricReporter.reportTimeTaken(bt, messageARTCounter, latency);
			
			if(slow){
				BTPerformanceCounter noOfSlowMessagesCounter = new BTPerformanceCounter(reportingComponentID, BTPerformanceCounterType.NUMBER_OF_SLOW_END_TO_END_MESSAGES, null);
				transactionMetricReporter.addToOccurrence(bt, noOfSlowMessagesCounter);
				
			}
		}
	}
	
	/**
	 * Records the latency in the application-wide end-to-end time and bumps the slow-message count
	 * when slow. Unlike the other helpers, it looks up the monitor again through
	 * TransactionMonitoringService.
	 */
	private void reportApplicationMetric(long latency, boolean slow){
		if(logger.isDebugEnabled()){
			logger.debug("reporting app metrics");
		}
		ApplicationMetricReporter appMetricReporter = TransactionMonitoringService.getTransactionMonitor().getApplicationMetricReporter();
		appMetricReporter.reportEndToEndMessageTime(latency);
		if(slow){
			appMetricReporter.addToSlowMessagesProcessed();
		}
	}
	
	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue,
			int transformationId) {
		
		// Nothing is measured or reported while enable-latency-monitoring is off.
		if(!txMonitor.getEndToEndLatencyMonitor().isEnabled()){
			return;
		}
		ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
		if(logger.isDebugEnabled()){
			logger.debug("on method end of ATED " + context);
		}
		if(context == null){
			return;
		}
		
		TransactionIdentificationContext tic = context.getTransactionIdentificationContext();
		// Transactions flagged as defined ETE latency transactions are left out of this
		// measurement entirely: no event and no metrics.
		if(tic != null && tic.isDefinedETELatencyTransaction()){
			if(logger.isDebugEnabled()){
				AgentBusinessTransaction abt = context.getTransaction();
				logger.debug(String.format("AsyncTransactionEndDemarcator.onMethodEnd called ignored because transaction %s is defined as a ETELatency Transaction",
						(abt!=null) ? abt.getDisplayName() : "unknown"));
			}
			return;
		}
		
		String skewAdjustedTimeStampStr = context.getSkewAdjustedBeginTimestamp();
		if(logger.isDebugEnabled()){
			logger.debug("context skew adjusted time stamp " + skewAdjustedTimeStampStr);
		}
		// An empty timestamp means the transaction has no origin time to measure from, so nothing
		// is reported.
		if(StringOperations.isEmpty(skewAdjustedTimeStampStr)){
			return;
		}
		// A timestamp that is not a number is logged separately. Any other throwable from the skew
		// handler, event service or reporters is caught as well, so no exception leaves this
		// method.
		try{
			long skewAdjustedOriginTimeStamp = Long.parseLong(skewAdjustedTimeStampStr);
			
			IControllerTimeSkewHandler skewHandler = txMonitor.getConfigChannel().getSkewHandler();
			
			
			// Both ends are skew-adjusted, so the origin time and the local end time are on the
			// same clock before they are subtracted.
			long skewAdjustedEndTimeStamp = skewHandler.adjustWithSkew(System.currentTimeMillis());
			
			int threshold = txMonitor.getEndToEndLatencyMonitor().getLatencyThreshold();
			// Example: origin 1000, adjusted end 1750 gives a latency of 750 ms. Against a
			// threshold of 500, that call is slow.
			long latency = skewAdjustedEndTimeStamp - skewAdjustedOriginTimeStamp;
			if(logger.isDebugEnabled()){
				logger.debug("origin time stamp [" + ClockUtilsHelper.getDateFromLong(skewAdjustedOriginTimeStamp) + "] end time stamp ["+
				ClockUtilsHelper.getDateFromLong(skewAdjustedEndTimeStamp) + "] latency ["+ latency+"] threshold ["+threshold+"]");
			}
			boolean slow = false;
			// The comparison is strict: a latency equal to the threshold is not slow. With the
			// default threshold of 0, any positive latency counts as slow.
			if(latency > threshold){
				throwHighLatencyEvent(latency, threshold);
				slow = true;
			}
			
			// Application metrics come first. Both calls share the try block, so a failure in the
			// first one also skips the BT metrics.
			reportApplicationMetric(latency, slow);
			reportBTMetric(context, latency, slow);
			
		} catch (NumberFormatException e) {
			logger.warn("Error reading timestamp", e);
		} catch (Throwable e) {
			logger.warn("Error sending latency event/reporting metric", e);
		}
	
	}
	

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public int getPriority() {
		return 9901;
	}
	
}
