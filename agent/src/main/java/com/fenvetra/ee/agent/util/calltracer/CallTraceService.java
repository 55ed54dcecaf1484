/*
 * Publishes collected call traces as agent events once a minute. The constructor sets the store's
 * enabled flag, hands the same store to CallTraceInterceptor, which fills it on tracked method
 * entry, and schedules run. Each run turns every traced method into one event whose detail map
 * groups callers by hit count, then empties the store. propertyChanged toggles the flag at
 * runtime.
 */
package com.fenvetra.ee.agent.util.calltracer;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.agent.util.calltracer.trace.AllocationTraceStore;
import com.fenvetra.ee.agent.util.calltracer.trace.AllocationTraces;
import com.fenvetra.ee.agent.util.calltracer.trace.CallTraceInterceptor;
import com.fenvetra.ee.agent.util.calltracer.trace.ITraceStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.reflect.ClassCacheHashKey;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * call tracing class - adds task to the global scheduler to report on a 1 minute interval
 */
public class CallTraceService implements IAgentRunnable, IPropertyChangeListener {
	
	private static IADLogger logger = 
			ADLoggerFactory.getLogger("com.fenvetra.CallTracer");
	
	// Property key that enables or disables call tracing
	public static final String ENABLE_CALL_TRACE = "enable-call-trace";
	
	/**
	 * Used both as the initial delay and as the period, so the first report comes one minute after
	 * construction.
	 */
	private static final int INTERVAL_IN_SECONDS = 60;
	
	private ITraceStore traceStore = new AllocationTraceStore(logger);
	
	public CallTraceService(IAgentScheduledExecutorService scheduler, boolean enable) {
		traceStore.setTraceEnabled(enable);
		// Installs this store in a static field, so the interceptor records into the store of the
		// most recently built service.
		CallTraceInterceptor.setTraceStore(traceStore);
		scheduler.scheduleAtFixedRate(this, INTERVAL_IN_SECONDS, INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
	}	
			
	public void run() {
		// When tracing is off, nothing is published and the store is not cleared.
		if (!traceStore.isTracingEnabled()) {
			return;
		}
		processCallTraces();
	}


	private void processCallTraces() {
		
		Map<ClassCacheHashKey, AllocationTraces> tracesMap = traceStore.getAllAllocationTraces();
		try {
			// Event data maps occurrence label to invokers, so stacks with the same count
			// share one entry in detailMap.
			for (ClassCacheHashKey tracerKey : tracesMap.keySet()) {
				String summary = "Call Tracer diagnostic data for " + tracerKey ;
	
				Map<String, String> detailMap = new HashMap<String, String>();
				
				Map<String, AtomicInteger> occMap = tracesMap.get(tracerKey).getAllocationTraces();
				for (String trace : occMap.keySet()) {
					// Traces with equal counts share a label. For example, A and B seen 3 times
					// and C seen once give "Occurrence [3] times" mapped to "Invoker [A], Invoker
					// [B]" and "Occurrence [1] times" mapped to "Invoker [C]".
					String label = "Occurrence [" + occMap.get(trace) + "] times";
					String invoker = "Invoker [" + trace + "]";
					String previous = detailMap.get(label);
					detailMap.put(label, previous == null ? invoker : previous + ", " + invoker);
				}
	
				JavaAgentBootExtension.getInstance().getBootServiceProvider()
				.writeAgentEventData(ClockUtils.getCurrentTime(), NotificationSeverityBoot.INFO,
						EventTypeBoot.ACTIVITY_TRACE, detailMap, summary);
			}
	
			if (tracesMap.size() > 0) {
				logger.info("Published event with call trace info for " +  tracesMap);
			}
		}
		catch (Throwable t) {
			// Throwable is caught, so a failed publish is logged instead of propagating into the
			// scheduler.
			logger.error("Error in processing call trace map " +  tracesMap.keySet(), t);
		}
		
		finally {
			// Clearing in finally makes each interval start from an empty store, even when
			// publishing threw.
			traceStore.clear();
		}
	
	}

	/**
	 * Only the enable-call-trace property is acted upon; it toggles tracing.
	 */
	public void propertyChanged(String propertyName, String newPropertyValue) {
		logger.info("Updated property " + propertyName + ", Val " + newPropertyValue);
		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other value,
		// null included, disables tracing.
		if (propertyName.equals(ENABLE_CALL_TRACE)) {
			traceStore.setTraceEnabled(Boolean.parseBoolean(newPropertyValue));
		}
	}
}
