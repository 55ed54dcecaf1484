/*
 * Records component-level performance metrics for monitored transactions: load and response time,
 * errors, socket statistics, stalls and slow calls, exit calls, incoming calls, async processing,
 * message timing and resource usage. Every aggregator lives in one ComponentPerformanceDataHolder
 * built in the constructor, and each method here either forwards to it or looks up an aggregator
 * for a counter and reports a value. Most methods first derive an async activity id from the last
 * link of a caller chain, so the metric is scoped under that id, or under null when that link did
 * not fork a thread. Type-mismatch and overflow exceptions from aggregator lookup are caught,
 * logged as warnings and dropped, so a failed metric never reaches the instrumented caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitForeignAppComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResourceUsageHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ISocketUsageReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance receives transaction-monitor lifecycle events and all component metric
 * reports, so every caller feeds the same data holder.
 */
@Singleton
public class ComponentMetricReporter implements IBTDataLifecycleListener {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ComponentMetricReporter");
	
	/**
	 * Each counted occurrence adds one to a per-minute counter.
	 */
	private static final int INCREMENT_VALUE = 1;

	/**
	 * Owns every aggregator this reporter writes to; it is created once per reporter and never
	 * replaced.
	 */
	private final ComponentPerformanceDataHolder componentDataHolder;
	final private IConfigManager configManager;
	
	@Inject
	public ComponentMetricReporter (IMetricHandler metricService, IConfigManager configManager) {
		// The holder gets the aggregator factory from the metric service, while the config manager
		// is also kept here so that getComponentId can read the component id on each call.
		componentDataHolder = new ComponentPerformanceDataHolder(metricService.getAggregatorFactory(), configManager);
		this.configManager = configManager;
	}

	@Override
	public void onTransactionMonitorHotDisable() {
		// Only the holder reacts to a hot disable; a hot enable needs no work here.
		componentDataHolder.onTransactionMonitorHotDisable();
	}

	@Override
	public void onTransactionMonitorHotEnable() {
		//do nothing
	}

	/**
	 * Returns null for a null or empty chain, or when the last link is not capturing a thread
	 * fork; otherwise returns that link's latest thread add id. For example, a chain [A, B] where
	 * B captures a fork yields B.getLatestThreadAddId(), and earlier links are never examined.
	 */
	private String getAsyncActivityAddId(List<ComponentLink> callerChain) {
		String asyncActivityName = null;
		if (null == callerChain || callerChain.isEmpty()) {
			return asyncActivityName;
		}
		ComponentLink lastComponentLink = callerChain.get(callerChain.size() - 1);
		if (lastComponentLink.isCapturingThreadFork()) {
			asyncActivityName = lastComponentLink.getLatestThreadAddId();
		}
		return asyncActivityName;
	}

	/**
	 * Add to component metric of calls per minute, time taken and errors per min
	 * 
	 * @param timeTaken time taken for the component
	 * @param ctc current transaction
	 */
	public void addToComponentLoadOccurrence(int timeTaken, ICurrentTransactionContext ctc) {
		// Background tasks report no component metrics at all, so none of the aggregators below
		// are touched for them.
		if (ctc.isBackgroundTask()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Component metric not reported for background transaction " + ctc.getParentBusinessTransaction().getInternalName()+", id:"+ctc.getParentBusinessTransaction().getId());
			}
			return;
		}
		
		// The scope comes from the context's own caller list, so calls made inside a forked thread
		// are counted under that fork's id.
		String asyncActivityAddId = getAsyncActivityAddId(ctc.getCallerComponentList());
		if (logger.isDebugEnabled()) {
			logger.debug("Component level metric reported for Async ADD " + asyncActivityAddId);
		}

		IMetricAggregator callsPerMinReporter = componentDataHolder.getCallsPerMinReporter(asyncActivityAddId);
		if (logger.isDebugEnabled()) {
			logger.debug("Component level metric reported at aggregator " + callsPerMinReporter.hashCode());
		}
		// One call is counted per invocation, whatever the time taken.
		callsPerMinReporter.report(INCREMENT_VALUE);
		
		componentDataHolder.getResponseTimeReporter(asyncActivityAddId).report(timeTaken,true);
		// An error is counted only when the context's data handler has recorded one; the call and
		// its time are counted either way.
		if (ctc.getDataHandler().hasError()) {
			componentDataHolder.getErrorsPerMinReporter(asyncActivityAddId).report(INCREMENT_VALUE);
		}

		// The six socket aggregators are fed only when the context reports that stats are
		// available; otherwise the socket values are not reported at all.
		if (ctc.areStatsAvailable()) {
			componentDataHolder.getSocketReadReporter(asyncActivityAddId).report(ctc.getNumSocketReads());
			componentDataHolder.getSocketReadBytesReporter(asyncActivityAddId).report(ctc.getSocketReadBytes());
			componentDataHolder.getSocketReadTimeReporter(asyncActivityAddId).report(ctc.getSocketReadTime());
			componentDataHolder.getSocketWriteReporter(asyncActivityAddId).report(ctc.getNumSocketWrites());
			componentDataHolder.getSocketWriteBytesReporter(asyncActivityAddId).report(ctc.getSocketWriteBytes());
			componentDataHolder.getSocketWriteTimeReporter(asyncActivityAddId).report(ctc.getSocketWriteTime());
		}
	}

	/**
	 * Not scoped by async activity and not filtered for background tasks, unlike the per-context
	 * methods.
	 */
	public void reportAsyncProcessingTime (long timeTaken)
	{
		componentDataHolder.getAsyncProcessingTimeReporter().report(timeTaken, true);
	}
	
	/**
	 * Each end-to-end message adds one to messages per minute and its time to the end-to-end time
	 * aggregator, so the two stay paired.
	 */
	public void reportEndToEndMessageTime (long timeTaken) {
		componentDataHolder.getMessagesPerMinReporter().report(INCREMENT_VALUE);
		componentDataHolder.getEndToEndTimeReporter().report(timeTaken);
	}
	
	/**
	 * Skips background tasks like the other context-based methods.
	 */
	public void addToComponentHeapAllocations (long numHeapAllocations, ICurrentTransactionContext ctc) {
		if (ctc.isBackgroundTask()) {
			return;
		}
		
		String asyncActivityAddId = getAsyncActivityAddId(ctc.getCallerComponentList());
		IMetricAggregator aggr = componentDataHolder.getHeapAllocationsReporter(asyncActivityAddId);
		// This getter's result is checked for null before use, so a missing heap-allocation
		// aggregator just drops the value.
		if (aggr != null) {
			aggr.report(numHeapAllocations);
		}
	}
	
	/**
	 * Add to component metric of per minute occurrence of infrastructure errors
	 * @param ctc current transaction
	 */
	public void addToComponentInfrastructureErrorsPerMinOccurrence(ICurrentTransactionContext ctc, int errors) {
		// A null context is accepted and reports under a null activity id; there is no
		// background-task check here, and the error count is added as given rather than as one.
		String asyncActivityName = null;
		if (null != ctc) {
			asyncActivityName = getAsyncActivityAddId(ctc.getCallerComponentList());
		}
		componentDataHolder.getInfrastructureErrorsPerMinReporter(asyncActivityName).report(errors);
	}

	/**
	 * 	Add to component metric of occurrence of stalls 
	 * @param ctc
	 */
	public void addToComponentStallOccurance(ICurrentTransactionContext ctc) {
		// Stall, slow and very-slow occurrences each skip background tasks and add one to their
		// own counter under the current activity id.
		if (ctc.isBackgroundTask()) {
			return;
		}
		String asyncActivityName = getAsyncActivityAddId(ctc.getCallerComponentList());
		componentDataHolder.getNumberOfStallCallsReporter(asyncActivityName).report(INCREMENT_VALUE);
	}
	
	/**
	 * 	Add to component metric of occurrence of slows 
	 * @param ctc
	 */
	public void addToComponentSlowOccurance(ICurrentTransactionContext ctc){
		if (ctc.isBackgroundTask()) {
			return;
		}
		
		String asyncActivityName = getAsyncActivityAddId(ctc.getCallerComponentList());
		componentDataHolder.getNumberOfSlowCallsReporter(asyncActivityName).report(INCREMENT_VALUE);
	}
	
	/**
	 * Add to component metric of occurrence of very slow calls
	 * @param ctc
	 */
	public void addToComponentVerySlowOccurance(ICurrentTransactionContext ctc){
		if (ctc.isBackgroundTask()) {
			return;
		}
		
		String asyncActivityName = getAsyncActivityAddId(ctc.getCallerComponentList());
		componentDataHolder.getNumberOfVerySlowCallsReporter(asyncActivityName).report(INCREMENT_VALUE);
	}

	/**
	 * Add to component registered exit call metrics
	 * 
	 * @param toCompId name to component
	 * @param exitPointType exit point type
	 * @param exitPointSubtype exit point subtype
	 * @param error has error
	 * @param timeTaken time taken during the call
	 * @param callerChain caller component chain
	 */
	public void reportRegisteredExitCallData(
		ICurrentTransactionContext ctc,
		List<ComponentLink> callerChain,
		String toCompId,
		TransactionExitPointType exitPointType,
		String exitPointSubtype,
		boolean isResponseTimeAndErrorReporter,
		int timeTaken,
		boolean error,
		boolean isElapsedTimeInNanos,
		ISocketUsageReporter socketInfoReporter,
		AExitComponent exitComponent,
		long numHeapAllocations)
	{
		try
		{
			// The scope comes from the passed chain rather than from the context's caller list.
			String asyncActivityName = getAsyncActivityAddId(callerChain);
			
			// The holder records the exit call's own metrics first; the resource times of the
			// current exit call are then reported under the same activity id and subtype.
			componentDataHolder.reportRegisteredExitCallData(
				ctc, asyncActivityName, 
				toCompId, 
				exitPointType, 
				exitPointSubtype,
				isResponseTimeAndErrorReporter,
				timeTaken, 
				error,
				isElapsedTimeInNanos,
				socketInfoReporter,
				exitComponent,
				numHeapAllocations);
			
			reportResourceTimesForCurrentExitCall(ctc, componentDataHolder, toCompId, exitPointType, asyncActivityName, exitPointSubtype, exitComponent);
			
		} catch (MetricReporterTypeMismatchException e) {
			logger.warn("Metric Reporter type mismatch for type [" 
				+ EnumHelper.getName(exitPointType, exitPointType) 
				+ "], toComp ["+toCompId+"] ", e);
		} catch (MetricOverflowException e) {
			logger.warn("Metric Size exceeded, could not create reporter for  [" + EnumHelper.getName(exitPointType, exitPointType) 
                + "], toComp ["+toCompId+"]", e );
		}
	}
	
	public void reportCustomExitPointCustomMetricCounter(ComponentExitCallCustomMetricCounter componentCounter,
			long value) {
		try
		{
			// The aggregator is looked up for the counter, given the value, and then the counter
			// is released.
			final IMetricAggregator btAggregator = componentDataHolder.safeGetMetricAggregator(componentCounter);
			btAggregator.report(value);
			componentCounter.release();
		}
		catch (MetricReporterTypeMismatchException e)
        {
            logger.warn("Metric Reporter type mismatch for metric ["+componentCounter.toString()+"]", e);
        }
        catch (MetricOverflowException e)
        {
            logger.warn("Metric Size exceeded, could not create reporter for ["+componentCounter.toString()+"]", e);
        }
	}

	/**
	 * Returns the data holder for an out-of-the-box or custom registered exit point, or null when
	 * either lookup exception was caught, so callers must handle null.
	 */
	public GeneralPerformanceDataHolder getOOTBCustomRegisteredExitCallData(
			String toCompId,
			TransactionExitPointType exitPointType,
			List<ComponentLink> callerChain,
			String exitPointName,
			boolean isElapsedTimeInNanos,
			AExitComponent exitComponent) {
		
		GeneralPerformanceDataHolder dataHolder = null;
		try {

			String asyncActivityName = getAsyncActivityAddId(callerChain);
			// The subtype is derived from the exit point type's enum name, not passed in.
			String exitSubtype = EnumHelper.getName(exitPointType,
					exitPointType);
			
			dataHolder = componentDataHolder.getRegisteredExitCallPerfDataHolder( 
					asyncActivityName, 
					toCompId, 
					exitPointType, 
					exitSubtype,
					exitPointName,
					isElapsedTimeInNanos,
					exitComponent);
			
		}
		catch (MetricReporterTypeMismatchException e) {
			logger.warn("Metric Reporter type mismatch for type ["
					+ EnumHelper.getName(exitPointType, exitPointType)
					+ "], toComp [" + toCompId + "] ", e);
		}
		catch (MetricOverflowException e) {
			logger
					.warn(
							"Metric Size exceeded, could not create reporter for  ["
									+ EnumHelper.getName(exitPointType,
											exitPointType) + "], toComp ["
									+ toCompId + "]", e);
		}
		
		return dataHolder;
	}

	/**
	 * Add to component for registered OOTB exit point and custom exit call metrics
	 * 
	 * @param ctc
	 * @param toCompId name to component
	 * @param exitPointType exit point type
	 * @param callerChain caller component chain
	 * @param exitPointName name of exit point
	 * @param timeTaken time taken during the call
	 * @param error has error
	 * @param isElapsedTimeInNanos
	 * @param socketInfoReporter
	 */
	public void reportOOTBCustomRegisteredExitCallData(		
		ICurrentTransactionContext ctc,
		String toCompId, 
		TransactionExitPointType exitPointType,
		List<ComponentLink> callerChain,
		String exitPointName, 
		boolean isResponseTimeAndErrorReporter,
		int timeTaken,
		boolean error,
		boolean isElapsedTimeInNanos,
		ISocketUsageReporter socketInfoReporter, 
		AExitComponent exitComponent) {
		try {

			// Same flow as reportRegisteredExitCallData, except that the resource times are
			// reported with a null subtype.
			String asyncActivityName = getAsyncActivityAddId(callerChain);
			
			componentDataHolder.reportOOTBCustomRegisteredExitCallData(
				ctc, asyncActivityName, 
				toCompId, 
				exitPointType, 
				exitPointName, 
				isResponseTimeAndErrorReporter, 
				timeTaken,
				error,
				isElapsedTimeInNanos,
				socketInfoReporter,
				exitComponent);
			
			reportResourceTimesForCurrentExitCall(ctc, componentDataHolder, toCompId, exitPointType, asyncActivityName, null, exitComponent);
		}
		catch (MetricReporterTypeMismatchException e) {
			logger.warn("Metric Reporter type mismatch for type ["
					+ EnumHelper.getName(exitPointType, exitPointType)
					+ "], toComp [" + toCompId + "] ", e);
		}
		catch (MetricOverflowException e) {
			logger
					.warn(
							"Metric Size exceeded, could not create reporter for  ["
									+ EnumHelper.getName(exitPointType,
											exitPointType) + "], toComp ["
									+ toCompId + "]", e);
		}
	}

	/**
	 * Add to component exit call metrics for calls per minute, error per minute and timetaken to resolve
	 * 
	 * @param callerChain caller chain in case of nested
	 * @param exitType exit call type
	 * @param toComponentID name of component
	 * @param timeTaken time taken for the call
	 * @param error has error
	 * @param isResponseTimeAndErrorReporter 
	 */
	public void addToComponentExitCallOccurrence(
			List<ComponentLink> callerChain, 
			TransactionExitPointType exitType,
			String toComponentID, 
			int timeTaken, 
			boolean error,
			boolean isResponseTimeAndErrorReporter,
			int callCount,
			int errorCallCount) {
		// Every counter here is keyed by component id, activity id, counter type, exit type, the
		// type's enum name as subtype, the target component and no exit component.
		String asyncActivityName = getAsyncActivityAddId(callerChain);
		// The calls-per-minute counter is built first, but when isResponseTimeAndErrorReporter is
		// false the method reports nothing at all.
		ComponentExitCallPerformanceCounter cpmCounter = ComponentExitCallPerformanceCounter
				.get(getComponentId(), asyncActivityName,
						BTPerformanceCounterType.CALLS_PER_MIN, exitType,
						EnumHelper.getName(exitType, exitType),
						toComponentID, null);
		if (isResponseTimeAndErrorReporter) {
			// The supplied callCount is added, so one report can stand for several batched calls.
			reportOccurrence(cpmCounter, callCount);

			ComponentExitCallPerformanceCounter artCounter = ComponentExitCallPerformanceCounter
					.get(getComponentId(), asyncActivityName,
							BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
							exitType, EnumHelper.getName(exitType, exitType),
							toComponentID, null);
			// The time is reported as a single value, without count, min or max.
			reportTime(artCounter, timeTaken);
			// Errors are counted only when the flag is set, and then errorCallCount is added
			// rather than one.
			if (error) {
				ComponentExitCallPerformanceCounter epmCounter = ComponentExitCallPerformanceCounter
						.get(getComponentId(), asyncActivityName,
								BTPerformanceCounterType.ERRORS_PER_MIN,
								exitType, EnumHelper.getName(exitType,
										exitType), toComponentID, null);
				reportOccurrence(epmCounter, errorCallCount);
			}
		}
	}
	
	private long getComponentId() {
		// Read from the config channel on every call rather than cached, so counters always use
		// the current component id.
		return configManager.getIConfigChannel().getComponentID();
	}

	/**
	 * Add to component exit call metrics for calls per minute, error per minute and timetaken to resolve
	 * 
	 * @param callerChain caller chain in case of nested
	 * @param exitType  exit call type
	 * @param registeredBackendId id of the registered backend
	 * @param toComponentID name of component
	 * @param componentIsForeignAppId boolean flag indication if this entry is dependent on a foreign appId
	 * @param timeTaken time taken for the call
	 * @param error has an error
	 * @param isResponseTimeAndErrorReporter
	 * @param min
	 * @param max
	 * @param exitPointSubtype
	 */
	public void addToComponentExitCallOccurrence(List<ComponentLink> callerChain, 
			TransactionExitPointType exitType, 
			String exitPointSubtype,
			long registeredBackendId,
			String toComponentID,
			boolean componentIsForeignAppId,
			int timeTaken,
			boolean error,
			boolean isResponseTimeAndErrorReporter,
			int callCount,
			int errorCallCount,
			int min,
			int max) {
		
    	// The exit component becomes part of each counter's key: a foreign-app target carries both
    	// the target id and the backend id, while a plain exit component holds the backend id and
    	// has its component id set afterwards.
    	AExitComponent exitComponent = null;    		  	    	
    	
    	// if is foreign appId
    	if (componentIsForeignAppId) {
    		exitComponent = new ExitForeignAppComponent(toComponentID, new ADLong(new Long(registeredBackendId)));
    	}
    	else {
    		exitComponent = new ExitComponent(new ADLong(new Long(registeredBackendId)));
    		exitComponent.setComponentId(toComponentID); 
    	}
    	

		// Same flow as the first overload, but with the caller's subtype and with the built exit
		// component in every counter key.
		String asyncActivityName = getAsyncActivityAddId(callerChain);
		ComponentExitCallPerformanceCounter cpmCounter = ComponentExitCallPerformanceCounter
				.get(getComponentId(), asyncActivityName,
						BTPerformanceCounterType.CALLS_PER_MIN, exitType,
						exitPointSubtype, toComponentID, exitComponent);
		if (isResponseTimeAndErrorReporter) {
			reportOccurrence(cpmCounter,callCount);

			ComponentExitCallPerformanceCounter artCounter = ComponentExitCallPerformanceCounter
					.get(getComponentId(), asyncActivityName,
							BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
							exitType, exitPointSubtype,
							toComponentID, exitComponent);
			// The response time is reported as a batch: for example, callCount 3 with min 10 and
			// max 50 hands the aggregator timeTaken along with count 3, min 10 and max 50.
			reportTime(artCounter, timeTaken, callCount,min,max);
			if (error) {
				ComponentExitCallPerformanceCounter epmCounter = ComponentExitCallPerformanceCounter
						.get(getComponentId(), asyncActivityName,
								BTPerformanceCounterType.ERRORS_PER_MIN,
								exitType, exitPointSubtype,
								toComponentID, exitComponent);
				reportOccurrence(epmCounter,errorCallCount);
			}
		}
	}

	/**
	 * Add to incoming exit type calls per minute
	 * 
	 * @param fromComponent calling component name
	 * @param callerChain caller component and exit point chain
	 * @param exitType exit point type 
	 */
	public void addToIncomingCallOccurrence(String fromComponent, List<ComponentLink> callerChain, TransactionExitPointType exitType) {
		// A null type is rejected before its enum name is taken for the subtype.
		if (exitType == null) {
			logger.warn("Cannot add to incoming call occurrence, exitType is null!");
			return;
		}
		
		addToIncomingCallOccurrence(fromComponent, callerChain, exitType, EnumHelper.getName(exitType, exitType));
	}
	
	/**
	 * Add to incoming exit type calls per minute
	 * 
	 * @param fromComponent calling component name
	 * @param callerComponentList caller component and exit point chain
	 * @param exitType exit point type 
	 * @param exitSubtype subtype of exit point
	 */
	public void addToIncomingCallOccurrence(String fromComponent, List<ComponentLink> callerComponentList, TransactionExitPointType exitType, String exitSubtype) {
		String asyncActivityName = null;
		// Async messaging services are not scoped under a forked activity, so their incoming calls
		// use a null activity id.
		if (!AsyncMessagingType.isAsyncMessagingService(exitType, exitSubtype)) {
			asyncActivityName = getAsyncActivityAddId(callerComponentList);
		}
			
		// Switching on a null enum throws a NullPointerException in Java, so a null type must
		// return before the switch.
		if (exitType == null) {
			logger.warn("Cannot add to incoming call occurrence, exitType is null!");
			return;
		}
		
		ComponentPerformanceCounter totalCallsCounter;		 
					
		switch (exitType) {
		// JMS calls use a JMS-specific counter keyed only by the calling component, and both
		// subtypes are ignored.
		case JMS:
			totalCallsCounter = new ComponentJMSExitCallPerformanceCounter(getComponentId(), asyncActivityName, 
					BTPerformanceCounterType.CALLS_PER_MIN, fromComponent);
			break;
		default:
			// The passed subtype is used unless the last caller link carries a custom async
			// messaging subtype, which then replaces it.
			String exitPointSubType = exitSubtype;
			if (callerComponentList != null && callerComponentList.size() > 0) {
				ComponentLink lastComponent =  callerComponentList.get(callerComponentList.size()-1);
				if(AsyncMessagingType.isCustomAsyncMessagingService(lastComponent.getExitPointSubType())) {
				 	exitPointSubType = lastComponent.getExitPointSubType();
				}
			}
			totalCallsCounter = new ComponentIncomingExitCallPerformanceCounter(getComponentId(), asyncActivityName,  
					BTPerformanceCounterType.CALLS_PER_MIN, fromComponent, exitType, exitPointSubType);
		}
		// Each incoming call counts once.
		reportOccurrence(totalCallsCounter);
	}
	
	/**
	 * Counts a single occurrence by delegating with a count of one.
	 */
	protected void reportOccurrence(ComponentPerformanceCounter counter) {
		reportOccurrence(counter, 1);
	}
	
	/**
	 * The shared path for counters: look up or create the aggregator through the holder, add
	 * callCount, then release the counter; lookup exceptions are logged and the value is dropped.
	 */
	private void reportOccurrence(ComponentPerformanceCounter counter, int callCount) 
    {
        try
        {
            final IMetricAggregator aggregator = componentDataHolder.safeGetMetricAggregator(counter);
            aggregator.report(callCount);
            counter.release();
        }
        catch (MetricReporterTypeMismatchException e)
        {
            logger.warn("Metric Reporter type mismatch for metric ["+counter.toString()+"]", e);
        }
        catch (MetricOverflowException e)
        {
            logger.warn("Metric Size exceeded, could not create reporter for ["+counter.toString()+"]", e);
        }
    }
	
	/**
	 * Reports one time sample for the counter, following the same lookup, report and release order
	 * as reportOccurrence.
	 */
	private void reportTime(ComponentPerformanceCounter counter, int timeTaken) 
    {
        try
        {
            final IMetricAggregator aggregator = componentDataHolder.safeGetMetricAggregator(counter);            
            aggregator.report(timeTaken);
            counter.release();
        }
        catch (MetricReporterTypeMismatchException e)
        {
            logger.warn("Metric Reporter type mismatch for metric ["+counter.toString()+"]", e);
        }
        catch (MetricOverflowException e)
        {
            logger.warn("Metric Size exceeded, could not create reporter for ["+counter.toString()+"]", e);
        }
    }
	
	/**
	 * Reports a pre-aggregated batch, total time plus count, min and max, so a single report can
	 * carry several calls.
	 */
	private void reportTime(ComponentPerformanceCounter counter, int timeTaken, long count, long min, long max) 
    {
        try
        {
            final IMetricAggregator aggregator = componentDataHolder.safeGetMetricAggregator(counter);            
            aggregator.report(timeTaken, count, min, max);
            counter.release();
        }
        catch (MetricReporterTypeMismatchException e)
        {
            logger.warn("Metric Reporter type mismatch for metric ["+counter.toString()+"]", e);
        }
        catch (MetricOverflowException e)
        {
            logger.warn("Metric Size exceeded, could not create reporter for ["+counter.toString()+"]", e);
        }
    }
	
	/**
	 * Callers get the same holder this reporter writes to, not a copy, so anything they report
	 * lands in the same aggregators.
	 */
	public ComponentPerformanceDataHolder getComponentPerformanceDataHolder () {
		return componentDataHolder;
	}

	/**
	 * Go through the passed current transation context and report resource metrics for the last exit call.
	 * 
	 * @param ctc The current transaction context.
	 * @param perfDataHolder The component performance data holder.
	 * @param toCompId The exit call toComponentID.
	 * @param exitPointType The exit call exitType.
	 * @param asyncActivityName The async activity name. (if this exit call was inside an async activity on a thread fork)
	 * @param exitPointSubtype The exit point subtype.
	 * @param exitComponent The IExitComponent based on the toComponentID, exitType, etc. This might be null in some cases.
	 * 
	 */
	private void reportResourceTimesForCurrentExitCall(ICurrentTransactionContext ctc,
			ComponentPerformanceDataHolder perfDataHolder,
			String toCompId,
			TransactionExitPointType exitPointType,
			String asyncActivityName,
			String exitPointSubtype,
			AExitComponent exitComponent) {
		
		// A null context, or one with no current exit call, reports no resource times.
		if (ctc != null) {
			if (logger.isTraceEnabled()) {
				logger.trace(String.format("reportResourceTimesForCurrentExitCall() called for ctc=\"%s\" exitPointType=\"%s\" exitPointSubtype=\"%s\"",
						ctc.toString(),
						(exitPointType != null ? EnumHelper.getName(exitPointType, exitPointType) : "null"),
						(exitPointSubtype != null ? exitPointSubtype : "null")));
			}
			final CurrentExitCall cec = ctc.getCurrentExitCall();
			
			if (cec != null) {
				// The map is keyed by resource, then by metric type name, and each value is one
				// ADLong.
				final Map<IResource, Map<String, ADLong>> mapOfResourceTimes =
					cec.cleanupAndGetMapOfResourceTimes();
				
				if (mapOfResourceTimes != null) {
					for (final IResource resource : mapOfResourceTimes.keySet()) {
						final Map<String, ADLong> mapForSpecificResource = mapOfResourceTimes.get(resource);
						
						for (final String metricType : mapForSpecificResource.keySet()) {
							final ADLong value = mapForSpecificResource.get(metricType);
							
							// Each resource metric is tagged with the exit call's target, type,
							// activity id, exit component and subtype, so it lines up with the
							// exit-call metrics just reported.
							perfDataHolder.reportResourceMetric(resource,
									metricType,
									toCompId,
									exitPointType,
									asyncActivityName,
									exitComponent,
									null,
									exitPointSubtype,
									value.get());
						}
					}
				}
			}
		}
	}

	public void incrementTimeWaitingForThreadPool(long timeTaken) {
		componentDataHolder.incrementTimeWaitingForThreadPool(timeTaken);
	}

	public void incrementTimeRunningOnThreadPool(long timeTaken) {
		componentDataHolder.incrementTimeRunningOnThreadPool(timeTaken);
	}

	/**
	 * At transaction end, only two metric names are summed into component-wide owning and waiting
	 * times; any other name is ignored, and a null usage map reports nothing.
	 */
	public void updateResourceMetricsForTranEnd(ResourceUsageHolder resourceUsageHolder) {
		Map<IResource, Map<String, ADLong>> resourceMap = resourceUsageHolder.getMapOfResourceUsage();
		
		if (resourceMap == null) {
			return;
		}
		
		for (final Map<String, ADLong> nextMapForResource : resourceMap.values()) {
			for (final String metricName : nextMapForResource.keySet()) {
				final ADLong time = nextMapForResource.get(metricName);
				// The names must match these literals exactly, including case, or the time is
				// silently skipped.
				if (metricName.equals("Time Owning Resource")) {
					incrementResourceOwnTime(time.get());
				}
				else if (metricName.equals("Time Waiting For Resource")) {
					incrementResourceWaitTime(time.get());
				}				
			}
		}
	}
	
	private void incrementResourceWaitTime(long timeTaken) {
		componentDataHolder.incrementTimeWaitingForResource(timeTaken);
	}

	private void incrementResourceOwnTime(long timeTaken) {
		componentDataHolder.incrementTimeSpentOwningResourceAggregator(timeTaken);
	}
}
