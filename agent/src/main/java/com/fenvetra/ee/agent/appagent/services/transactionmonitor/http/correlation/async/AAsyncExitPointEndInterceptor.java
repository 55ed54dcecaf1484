/*
 * Base for interceptors that finish an asynchronous exit call started earlier, with the whole end
 * handled when the intercepted method begins. finishTransaction derives a payload through
 * getPayload, looks up the AsyncExitCorrelationInfo stored under it, and ends its client span. It
 * then runs the superclass begin and end steps back to back, so the exit call is measured and
 * reported at once. When the current transaction context differs from the one recorded at start,
 * the caller chain is rebuilt from the registered id, and calls and response time are reported to
 * the business transaction. populateSnapshot reuses the snapshot recorded at start when both ends
 * share a context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AAsyncExitPointEndInterceptor extends AFastTransactionExitPointInterceptor
{

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AAsyncExitPointEndInterceptor");
    private static final String NAME = "com.fenvetra.AAsyncExitPointEndInterceptor";
    private static final String DESCRIPTION = "exit.AAsyncExitPointEndInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.AAsyncExitPointEndInterceptor.ordinal();


    /**
     * Supplies the id used to build the caller chain; a null id makes finishTransaction skip the
     * end processing for that call.
     */
    protected final AsyncExitADDRegistrar asyncExitADDRegistrar;
    protected final SensitiveDataScrubber sensitiveDataScrubber;


    public AAsyncExitPointEndInterceptor(AFTEPConstructorArgs constructorArgs, AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber)
    {
        super(constructorArgs);
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.sensitiveDataScrubber = sensitiveDataScrubber;

    }
    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    /**
     * Host resolution must happen at begin because the entire exit call is processed inside
     * onMethodBeginTracked.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Both correlation flags are false and both propagate methods are empty, so this interceptor
     * never writes correlation or trace headers.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            ICurrentTransactionContext context, int transformationId)
    {
        // do nothing
    }

    @Override
    protected void propagateTraceContext(Object invokedObject,
            Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
            String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            SnapshotExitCall exitCallDetail) {
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    /**
     * Returns null as state; the real end work has already run here, and onMethodEndTracked
     * ignores its arguments.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {
        finishTransaction(invokedObject, className, methodName, paramValues, null, transformationId);
        return null;
    }

    protected void finishTransaction(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue,
            int transformationId) {
        // A null ctc (no transaction on this thread) or a null payload sends control to the else
        // branch, and nothing is looked up or removed.
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        Object payload = getPayload(invokedObject, paramValues, returnValue, transformationId);

        if ( payload != null  && ctc != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Payload for async start-end-art: "+payload);
            }
        	try {
                AsyncExitCorrelationInfo asyncCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
                Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(getADDRegistrationInfo(transformationId));
    	
				// The return still triggers the finally below, so a missing id or correlation info
				// also discards the pending entry for this payload.
				if(asyncCorrelationInfo == null || addId == null) {
					logger.debug("Returning from async end as either add is null or asyncCorrelationInfo is not available" );
					return;
				}
				
				OtelSpan span = asyncCorrelationInfo.getSpan();
				if (span != null) {
				    logger.debugParams("Ending client span {}", new Object[] { span });
					span.endSpan();
				} else {
				    logger.trace("No client span to end");
				}
				
				// The context hash recorded at start is compared with the current one. Equal
				// hashes mean the end runs in the starting transaction, so no chain rewrite or
				// response-time report is made.
				boolean isAsync = ctc.hashCode() != asyncCorrelationInfo.getParentCTCHash();
				if(ctc!=null && addId != null && isAsync) {
					List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, ctc);
					ctc.setCallerComponentList(chain);
				}
	
				
				// The superclass begin and end steps run back to back. The end step gets the
				// context's current exit call as state, extractThrowable's result as the exception
				// (null unless overridden) and no return value.
				super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    
				if(isAsync) {
				    reportADDARTForBT(ctc, asyncCorrelationInfo);
				}
				
    	        super.onMethodEndTracked(ctc.getCurrentExitCall(), invokedObject, className, methodName, paramValues, extractThrowable(invokedObject, paramValues), null, transformationId);
    	        logger.debug("Async end executed successfully");
    			
        	} finally {
            	// Runs whether the end succeeded, returned early or threw, so each correlation
            	// entry is consumed at most once.
            	txMonitor.removeAsyncExitCorrelationInfo(payload);

        	}
        } else {
            logger.debug("Returning from async end");
        }
        
    }

	private void reportADDARTForBT(ICurrentTransactionContext ctc, AsyncExitCorrelationInfo asyncCorrelationInfo) {
		// Elapsed time from the start recorded in the correlation info; for example, a start of
		// 1000 ms and a current time of 1250 ms report 250.
		long executionTime = ClockUtils.getCurrentTime() - asyncCorrelationInfo.getStartTimeInMS();

		final long btId = ctc.getTransactionIdentificationContext().getBtID();

		// Looked up with the caller component list set just before in finishTransaction. A missing
		// BT, data holder or aggregator silently skips the corresponding report.
		final AgentBusinessTransaction bt = txMonitor.getRemoteRegisteredTransaction(btId, ctc.getCallerComponentList());
		if (bt == null) {
		    return;
		}

		final BTPerformanceDataHolder perfDataHolder = bt.getPerformanceDataHolder();

		if (perfDataHolder == null) {
			return;
		}

		IMetricAggregator cpmAggr = perfDataHolder.getCallsPerMinAggregator();
		IMetricAggregator artAggr = perfDataHolder.getResponseTimeAggregator();

		if (cpmAggr != null) {
			// One call is counted per finished asynchronous exit.
			cpmAggr.report(1L);
		}

		if (artAggr != null) {
			artAggr.report(executionTime);
		}
	}

    @Override
    public void onMethodEndTracked( Object state, Object invokedObject, String className,
                                  String methodName, Object[] paramValues, Throwable thrownException,
                                  Object returnValue, int transformationId )
    {
        // do nothing; the end of the exit call is handled from onMethodBeginTracked

    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject,
            String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue,
            ICurrentTransactionContext context,
            ICurrentRequestContext requestContext,
            IRequestDataStore exitCallTracker,
            CurrentExitCall currentExitCall, boolean isDBCall,
            int timeTaken, IErrorObject errorObject, ADLevel logLevel) {

        // Stays 0 unless the exit call is an SDKExitCall, which carries its own transformation id
        // for getPayload.
        int transformationId = 0;
        if(currentExitCall instanceof SDKExitCall) {
            transformationId = ((SDKExitCall)currentExitCall).getTransformationId();
        }
        Object payLoad = getPayload(invokedObject, paramValues, returnValue, transformationId);
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payLoad);
        // start and end exit run in the same transaction context: reuse the snapshot exit call recorded at the start
        if(correlationInfo != null && correlationInfo.getParentCTCHash() == txMonitor.getCurrentTransaction().hashCode()) {
            SnapshotExitCall sec = correlationInfo.getSnapshotExitCall();
            if(sec != null) {
                // Drops the start-side markers before the recorded snapshot is reused as the end
                // snapshot.
                sanitizeSnapshot(sec);
                // Overwrites the recorded time with the time since start, narrowed to int
                // milliseconds.
                int executionTime = (int) (ClockUtils.getCurrentTime() - correlationInfo.getStartTimeInMS());                
                sec.setTimeTakenInMillis(executionTime);
            }
            return sec;
        }

        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName,
                paramValues, thrownException, returnValue, context, requestContext, exitCallTracker,
                currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        // Only calls that yield a payload get the detail string and the async-end property. The
        // sequence counter is copied from the start when correlation info exists.
        if(snapshotExitCall != null && payLoad != null) {
            snapshotExitCall.setDetailString(getSnapshotDetailString(currentExitCall));
            snapshotExitCall.addProperties(AsyncExitPointUtil.ASYNC_EXIT_END_PROPERTY);
            if(correlationInfo != null) {
                snapshotExitCall.setSnapshotSequenceCounter(correlationInfo.getSequenceCounter());
            }
        }
        return snapshotExitCall;
    }

    /**
     * Keeps a property only if its name is not "Asynchronous" and its value is not "AsyncStart".
     * So Asynchronous=AsyncEnd is dropped for its name, and Mode=AsyncStart is dropped for its
     * value.
     */
    private void sanitizeSnapshot(SnapshotExitCall sec) {
        List<NameValuePair> updatedProperties = new ArrayList<NameValuePair>();
        NameValuePair[] properties = sec.getProperties();
        for (NameValuePair property: properties) {
            if(!property.getName().equals("Asynchronous") && !property.getValue().equals("AsyncStart")) {
                updatedProperties.add(property);
            }
        }
        sec.setProperties(updatedProperties.toArray(new NameValuePair[updatedProperties.size()]));
    }

    /**
     * Hook for subclasses to report an error on the finished exit call; the default reports none.
     */
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
        return null;
    }
    
    /**
     * Subclasses describe the registration whose id finishTransaction needs, and build the detail
     * string shown in the end snapshot.
     */
    protected abstract ADDRegistrationInfo getADDRegistrationInfo(int transformationId);
    protected abstract String getSnapshotDetailString(CurrentExitCall ec);
    /**
     * Must return the key that was used at start to store the correlation info; a null return
     * makes both finishTransaction and populateSnapshot treat the call as having no async start.
     */
    protected abstract Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId);

}
