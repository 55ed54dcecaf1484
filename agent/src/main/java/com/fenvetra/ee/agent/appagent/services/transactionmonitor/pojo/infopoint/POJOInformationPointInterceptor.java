/*
 * Measures calls to methods instrumented as information points and reports what it finds.
 * onMethodBeginTrackedImpl returns the start time as interceptor state, or null when the account
 * profile disables information points. onMethodEndTrackedImpl turns that state into elapsed time,
 * picks the request data store and hands off to the helper, which resolves the transformation ID
 * to rule contexts and calls processFor once per information point context. processFor checks the
 * call against the point's method definition, records a load occurrence, optionally adds the
 * timing to snapshot data, then extracts and reports each custom metric. A null profile never
 * blocks reporting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedRateLimitMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.IRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.string.StringOperations;

public class POJOInformationPointInterceptor extends AFastTrackedRateLimitMethodInterceptor {
    private static final String NAME = "com.fenvetra.POJOInformationPointInterceptor";
    private static final String DESCRIPTION = "data.InformationPoint";
    static final String LOGGER_NAME = "com.fenvetra.infopoints.POJOInformationPointInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);
    /**
     * %d takes the metric ID and %s the raw gathered text.
     */
    private static final String INVALID_CUSTOM_METRIC_MESSAGE = "Information point custom metric with ID: %d has invalid value, has to be numeric - Returned value[%s]";

	POJOInformationPointInterceptor(IRateLimitManager rateLimitManager) {
		super(rateLimitManager);
	}

	public Object onMethodBeginTrackedImpl(Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {

		AccountProfile profile = AgentProperties.getInstance().getAccountProfile();
				
		// Only an explicit disable stops tracking; the null returned here is the state
		// onMethodEndTrackedImpl treats as nothing to report.
		if (profile != null && !profile.isInformationPointsEnabled()) {
			return null;
		}
	
		return ClockUtils.getCurrentTime();
	}
	
	@Override
	public void onMethodEndTrackedImpl(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, 
			Throwable thrownException, Object returnValue, int transformationId) {
		
		AccountProfile profile = AgentProperties.getInstance().getAccountProfile();
		if(logger.isTraceEnabled()) {
		    logger.trace("Info point onMethodEnd called for " + className + "." + methodName);
		    
		}
		
		// The profile is checked again at the end, so a point disabled between begin and end
		// reports nothing.
		if (profile != null && !profile.isInformationPointsEnabled()) {
			if(logger.isTraceEnabled()) {
			    logger.trace("Profile is prohibiting information points from being enabled, profile=" + profile);
			}
			return;
		}
		
		if (state == null) {
		    if(logger.isTraceEnabled()) {
			    logger.trace("Interceptor state is null!");
			}
			return;
		}
		
        Long lState = (Long) state;
        // Elapsed time is narrowed to int, so differences beyond int range wrap. Example: a start
        // state of 1000 and a current time of 1250 give 250.
        int timeTaken = (int)(ClockUtils.getCurrentTime() - lState);
        TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        IRequestDataStore requestDataStore = transactionMonitor.getCurrentTransaction();
        // The request context is used in place of a missing transaction only when info point data
        // in snapshots is enabled; otherwise the store stays null and processFor skips snapshot
        // data.
        if (requestDataStore == null && transactionMonitor.getSnapshotService().isEnableInfoPointDataInSnapshots()) {
            requestDataStore = transactionMonitor.getCurrentRequestContext();
        }
        POJOInformationPointInterceptorHelper.processFromTransformationId(transformationId, invokedObject, className, methodName, paramValues, thrownException, returnValue, timeTaken, requestDataStore, logger);
    }

    public static void processFor(InformationPointRuleContext infoPointContext, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int timeTaken, IRequestDataStore requestDataStore) {
        if (infoPointContext == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("infoPointContext is null!");
            }
            return;
        }
        
        // Matching uses the live invocation (target, parameters, exception, return value); a
        // mismatch is only logged at debug and nothing is reported.
        if (!InstrumentationPointUtil.matchMethod(infoPointContext.getMethodDefinition(),
                invokedObject, className, methodName, paramValues, thrownException, returnValue)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Method environment did not match for info point ID ["
                        + infoPointContext.getInformationPointID() + "]");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Method environment matched for info point ID ["
                        + infoPointContext.getInformationPointID() + "]");
            }
            
            ITransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
            
            // Each matched call counts toward load, flagged as an error when an exception was
            // thrown.
            transactionMonitor.getInfoPointMetricReporter().addToLoadOccurrence(
                    timeTaken, thrownException != null, infoPointContext.getInformationPointID(),
                    infoPointContext);
            // Snapshot data needs both the setting and a store.
            if(transactionMonitor.getSnapshotService().isEnableInfoPointDataInSnapshots() && requestDataStore != null){
                requestDataStore.addInfoPointData(infoPointContext.getName(), timeTaken);
            }
            
            // A context with no custom metrics set has nothing more to report.
            if (infoPointContext.getCustomMetrics() == null) {
                return;
            }
            // Each definition gathers its own value from the invocation; empty results are skipped
            // without any log.
            for (InfoPointMetricDefinition customDefinition : infoPointContext.getCustomMetrics()) {

                String dataForMethod = InstrumentationPointUtil.getDataForMethod(invokedObject, className, methodName, paramValues,
                        returnValue, customDefinition.getMethodDataGathererConfig(), true);
                if (StringOperations.isNotEmpty(dataForMethod)){
                    try {
                        // Parsed as a double and truncated toward zero, so "12.9" reports 12 and
                        // "-3.7" reports -3; text such as "abc" falls into the catch below.
                        long value = (long) Double.parseDouble(dataForMethod);

                        // AVERAGE goes to the average reporter and every other rollup type to the
                        // sum reporter, the same split undefineMetric uses.
                        if(customDefinition.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE){
                            transactionMonitor.getInfoPointMetricReporter().reportAverageCustomMetric(customDefinition.getName(),
                                    value, infoPointContext.getInformationPointID(), infoPointContext);
                        }
                        else{
                            transactionMonitor.getInfoPointMetricReporter().reportSumCustomMetric(customDefinition.getName(),
                                    value, infoPointContext.getInformationPointID(), infoPointContext);
                        }
                    }
                    catch(NumberFormatException e){
                        // Warnings are logged and counted until the reporter's limit is reached,
                        // after which bad values appear only at debug level; the count rises only
                        // when a warning is written.
                        if(!transactionMonitor.getInfoPointMetricReporter().isInvalidCustomMetricCountBeyondLimit()){
                            logger.warn(String.format(INVALID_CUSTOM_METRIC_MESSAGE, customDefinition.getMetricId(), dataForMethod));
                            transactionMonitor.getInfoPointMetricReporter().incrementInvalidCustomMetricCount();
                        }
                        else if(logger.isDebugEnabled()){
                            logger.debug(String.format(INVALID_CUSTOM_METRIC_MESSAGE, customDefinition.getMetricId(), dataForMethod));
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * The ID comes from the registry.
	 */
	public int getInterceptorId() {
		return FastInterceptorClassRegistry.getInfoPointInterceptorId();
	}
	
	public boolean shouldCallOnMethodEnd() {
		return true;
	}
	
	/**
	 * Parameters are needed at end time for method matching and data gathering.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}
	
	/**
	 * The return value is needed for matching and custom metric data.
	 */
	public boolean shouldPassReturnValueToOnMethodEnd()
	{
		return true;
	}

	public String getName()
	{		
		return NAME;
	}

	@Override
	public String getDescription() 
	{
		return DESCRIPTION;
	}
	
	public IADLogger getLogger()
	{
		return logger;
	}

	

}
