/*
 * Times each instrumented method and turns the call into metrics for the SDK info points attached
 * through SDK transformation rules. Begin records the current clock reading. End computes the
 * elapsed time and lets each AInfoPoint store custom values in a per-thread SDKMetricContext.
 * Those values are reported as average or sum metrics under a prefix built from the info point's
 * class name. Call count, elapsed time and error count then go through aggregators cached per
 * class name in a static map shared by all threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.template.AInfoPoint;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointAggregators;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CopyOnWriteMap;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InfoPointDispatch extends AFastTrackedMethodInterceptor  {
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.InfoPointDispatch");
	
	private static final int ID = FastInterceptorClassRegistry.Id.InfoPointDispatch.ordinal();
    private static final String NAME = "InfoPointDispatch";
    private static final String DESC = "instrumentation.sdk.InfoPoint";
    private static final String METRIC_NAME_PREFIX = "Custom Metrics|SDK Info Points|";
    
	/**
	 * Static, so every instance and thread shares it. It is keyed by the info point's simple class
	 * name, so two info point classes with the same simple name in different packages share one
	 * entry.
	 */
	private static final CopyOnWriteMap<String, InfoPointAggregators> infoPointNameVsAggegators = new CopyOnWriteMap<String, InfoPointAggregators>();

    
	private final IMetricHandler metricHandler;
	private final IMetricReporterFactory aggregatorFactory;
	private final SDKInfoPointMetricReporter sdkInfoPointMetricReporter;
	private final ITransformationRuleEngine transformationRuleEngine;
	/**
	 * Per-thread metric holder reused across calls. It is cleared after each info point's
	 * storeMetrics, so values never carry over to the next rule or call.
	 */
	private final ThreadLocal<SDKMetricContext> sdkContextThreadLocal = new ThreadLocal<SDKMetricContext>() {
	    @Override
	    protected SDKMetricContext initialValue() {
	      return new SDKMetricContext();
	    }
	  };
	
	@Inject
	public InfoPointDispatch(MetricHandler metricHandler, IBCIEngineService bciEngine) {
		this.metricHandler = metricHandler;
		this.transformationRuleEngine = bciEngine.geTransformationRuleEngine();
		this.aggregatorFactory = metricHandler.getAggregatorFactory();
		this.sdkInfoPointMetricReporter = new SDKInfoPointMetricReporter(aggregatorFactory);
	}
	
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// onMethodEndTracked expects this value back as its state and casts it to Long.
		return ClockUtils.getCurrentTime();
	}
	
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, 
			Object returnValue, int transformationId) {
		
		if(state == null) {
			logger.trace("Interceptor state is null!");
			return;
		}
		
		Long lState = (Long)state;
		// Elapsed time in clock units: a begin reading of 1000 and an end reading of 1250 give
		// 250. The int cast keeps only the low 32 bits of the difference.
		int timeTaken = (int)(ClockUtils.getCurrentTime() - lState.longValue());
		
		TransformationInfo transInfo = transformationRuleEngine.getTransformationInfo(transformationId);		
		
		for (TransformationRule rule : transInfo.getMatchingTransformationRules()) {
			if (rule instanceof SDKTransformationRule) {
				SDKTransformationRule sdkRule = (SDKTransformationRule)rule;
				AInfoPoint infoPoint = (AInfoPoint)sdkRule.getRuleAppliable();
				// A rule with no info point ends the whole method, so later rules for this
				// transformation get neither custom nor load metrics.
				if (infoPoint == null) {
					if (logger.isDebugEnabled()) {
		        		logger.debug("Info point object not found in map for transformation id: " + transformationId);
					}
		          return;
		        }
		        // For an info point class named OrderPoint this gives "Custom Metrics|SDK Info
		        // Points|OrderPoint|", and a stored metric named count is reported as "Custom
		        // Metrics|SDK Info Points|OrderPoint|count".
		        String prefix =  METRIC_NAME_PREFIX + infoPoint.getClass().getSimpleName() + "|";
		        
		        try
		        {
		          infoPoint.storeMetrics(invokedObject, className, methodName, paramValues, thrownException, returnValue, sdkContextThreadLocal.get());
		          
		          Map<SDKMetricMetadata, Long> infoPointMetrics = sdkContextThreadLocal.get().getMetricMap();
		          
		          for (SDKMetricMetadata metricMetadata : infoPointMetrics.keySet())
		          {
		        	  Long metricData = infoPointMetrics.get(metricMetadata);
		        	  String metricName = metricMetadata.getName();
		        	  
		        	  // Null values are skipped. The rollup type must be exactly "AVERAGE" or
		        	  // "SUM"; any other value is only logged.
		        	  if (metricData != null) {
			            if (metricMetadata.getRollupType().equals("AVERAGE")) {
			            	metricHandler.reportAverageMetric(prefix + metricName, metricData);
			            }
			            else if (metricMetadata.getRollupType().equals("SUM")) {
			            	metricHandler.reportSumMetric(prefix + metricName, metricData);
			            }
			            else {
			            	logger.warn("Metric data rollup type unknown for metric: " + metricName + ", info point: " + infoPoint.getClass().getSimpleName());
			            }
		        	  }
		          }
		        }
		        catch (Exception e) {
		        	logger.warn("Hit exception in generateInfoPointMap for SDK Info Point: " + infoPoint.getClass().getSimpleName(), e);
		        }
		        finally {
		          sdkContextThreadLocal.get().clear();
		        }
		        
		        // Aggregators are created on first use for each class name. The lookup and the put
		        // are separate steps, so concurrent first calls may each create aggregators, and
		        // the last put is the one that stays. If creation throws, nothing is cached and
		        // the next call tries again.
		        InfoPointAggregators aggregators = infoPointNameVsAggegators.get(infoPoint.getClass().getSimpleName());
		        if (aggregators == null) {
		        	try {
						aggregators = sdkInfoPointMetricReporter.createInfoPointAggregators(prefix);
						infoPointNameVsAggegators.put(infoPoint.getClass().getSimpleName(), aggregators);
					} catch (MetricReporterTypeMismatchException e) {
						logger.warn("Hit type exception in SDK Info Point", e);
					} catch (MetricOverflowException e) {
						logger.warn("Hit overflow exception in SDK Info Point", e);
					}
		        }
		        
		        if (aggregators != null) {
		        	// Load metrics are reported even when storeMetrics failed: one call, the
		        	// elapsed time, and an error count of 1 only when the method threw.
		        	sdkInfoPointMetricReporter.reportLoadMetrics(aggregators, timeTaken, 1L, ((thrownException != null) ? 1L : 0L));
		        }
			}
		}
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
	    return true;
	}
	
	public boolean shouldPassReturnValueToOnMethodEnd() {
	    return true;
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	public String getDescription() {
		return DESC;
	}
	
	public int getInterceptorId() {
	    return ID;
	}

}
