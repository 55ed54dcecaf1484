/*
 * Hands each hook of an instrumented exit call to the user-supplied AExit found in the first
 * matching SDK transformation rule for the call's transformation id. createCurrentExitCall builds
 * an SDKExitCall that fixes whether the host is resolved at method begin or at method end. The
 * correlation predicates pick begin or end for header propagation, and propagateTransactionContext
 * passes the correlation header to the AExit. addBackendCallDetailsForSnapshot copies the AExit's
 * data into the snapshot. Two per-thread context objects are reused across calls and emptied in
 * onMethodEndTracked, and exceptions thrown by AExit code are logged rather than rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.template.AExit;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExitDispatch extends AFastTransactionExitPointInterceptor {
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.ExitDispatch");
	
	/**
	 * The id is the position in the FastInterceptorClassRegistry.Id enum, so reordering that enum
	 * changes what getInterceptorId returns.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.ExitDispatch.ordinal();
    private static final String NAME = "ExitDispatch";
    private static final String DESC = "instrumentation.sdk.Exit";
    
    private final TransactionMonitor transactionMonitor;
	private final ITransformationRuleEngine transformationRuleEngine;
	/**
	 * One SDKUserContext per thread, created on the first get and then reused. The same instance
	 * goes to the AExit in the marshal and snapshot calls and is stored in each SDKExitCall, and
	 * only the clear in onMethodEndTracked empties it.
	 */
	private final ThreadLocal<SDKUserContext> sdkUserContextThreadLocal = new ThreadLocal<SDKUserContext>() {
	    @Override
	    protected SDKUserContext initialValue() {
	      return new SDKUserContext();
	    }
	  };
	/**
	 * Per-thread holder for the key/value data the AExit writes in addSnapshotData; the snapshot
	 * code reads it back, and it is cleared at method end.
	 */
	private final ThreadLocal<SDKDataContext> sdkDataContextThreadLocal = new ThreadLocal<SDKDataContext>() {
	    @Override
	    protected SDKDataContext initialValue() {
	      return new SDKDataContext();
	    }
	  };
    
	@Inject
	public ExitDispatch(TransactionMonitoringService tms,
	                    IBCIEngineService bciEngine) {
		this.transactionMonitor = tms.getTransactionMonitorInstance();
		this.transformationRuleEngine = bciEngine.geTransformationRuleEngine();
	}
	
	/**
	 * Returns the appliable of the first matching rule, cast to AExit, only when that first rule
	 * is an SDKTransformationRule; later rules are never examined. For example, [SDK rule wrapping
	 * exit X, other rule] gives X, while [other rule, SDK rule] gives null. A null or empty rule
	 * array also gives null, and every caller treats null as nothing to do.
	 */
	public AExit getExitByTransformationId(int transformationId) {
		TransformationInfo transInfo = transformationRuleEngine.getTransformationInfo(transformationId);
		
        TransformationRule[] transformationRules = transInfo.getMatchingTransformationRules();
        if (transformationRules != null && transformationRules.length > 0 && transformationRules[0] instanceof SDKTransformationRule) {
        	SDKTransformationRule sdkRule = (SDKTransformationRule)transformationRules[0];
           
            return (AExit)sdkRule.getRuleAppliable();
        }
        
        return null;
	}
	
	@Override
	protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
		
		AExit exit = getExitByTransformationId(transformationId);
		if (exit == null) {
			if (logger.isDebugEnabled()) {
        		logger.debug("Exit object not found in map for transformation id: " + transformationId);
			}
        	return;
		}
		
		ITransactionCorrelator txCorrelator = transactionMonitor.getTxCorrelator();
        // The header comes from the current transaction context, and the negation of the AExit's
        // resolveToNode flag is passed as the second argument.
        String transactionHeader = txCorrelator.getCorrelationHeader(context, !exit.resolveToNode());	

        // User marshalling code may throw anything; it is logged at warn and swallowed so the
        // instrumented method carries on.
        try {
			exit.marshalTransactionContext(transactionHeader, invokedObject, className, methodName, paramValues, thrownException, returnValue, sdkUserContextThreadLocal.get());
        } catch (Exception e) {
        	logger.warn("Hit exception in sdk exit marshal code", e);
        }
		
	}

	@Override
	protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
		// Trace context is not propagated for SDK exits.
	}

	/**
	 * Only SDKExitCall instances are handled; any other exit call leaves exitCallDetail untouched.
	 */
	@Override
	protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
		
		if (currentExitCall instanceof SDKExitCall) {
			SDKExitCall sdkExitCall = (SDKExitCall)currentExitCall;
			int transformationId = sdkExitCall.getTransformationId();
			
			AExit exit = getExitByTransformationId(sdkExitCall.getTransformationId());
	        if (exit == null) {
	        	if (logger.isDebugEnabled()) {
	        		logger.debug("Exit object not found in map for transformation id: " + transformationId);
				}
	          return;
	        }
	        
	        // Allow developer to create snapshot data for exit
			try {
				exit.addSnapshotData(invokedObject, className, methodName, paramValues, thrownException,
						                returnValue, sdkUserContextThreadLocal.get(), sdkDataContextThreadLocal.get());
				
				// Pass the data set by developer onto controller
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Each value is stored as its toString form under its key. The same list feeds
				// both addProperties and the detail string, so the two always match.
				for (Map.Entry<String, Object> entry : sdkDataContextThreadLocal.get().getDataMap().entrySet()) {
					nameValuePairs.add(new NameValuePair(entry.getKey(), entry.getValue().toString()));
				}
				
				exitCallDetail.addProperties(nameValuePairs);
				exitCallDetail.setDetailString(SDKDispatchUtil.generateDetailString(nameValuePairs));
				
			} catch (Exception e) {
				// Both snapshot updates run last, so an exception from user code or from
				// converting a value leaves exitCallDetail without any SDK data.
				logger.warn("Hit exception in sdk exit snapshot data user code", e);
			}
		}
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
			Object returnValue, int transformationId) {
		// The base end handling runs first, so it still sees this call's data in the thread's
		// contexts. The clears that follow reset the reused per-thread objects for the next call
		// on this thread.
		super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

		sdkUserContextThreadLocal.get().clear();
		sdkDataContextThreadLocal.get().clear();
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	/**
	 * Correlation runs at begin only when the AExit has correlation enabled and asks for it on
	 * begin; a missing AExit turns correlation off.
	 */
	@Override
	protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
		AExit exit = getExitByTransformationId(transformationId);
		return (exit != null && exit.isCorrelationEnabled() && exit.isCorrelationEnabledForOnMethodBegin());
	}

	/**
	 * Mirrors the begin check: with correlation on, exactly one of the two predicates is true, and
	 * with it off or with no AExit, both are false.
	 */
	@Override
	protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
		AExit exit = getExitByTransformationId(transformationId); 
		return (exit != null && exit.isCorrelationEnabled() && !exit.isCorrelationEnabledForOnMethodBegin());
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
		return DESC;
	}

	@Override
	protected boolean isMetricsReporter() {
		return true;
	}
	
	/**
	 * Non-SDK exit calls resolve the host on begin; SDK calls use the flag captured in
	 * createCurrentExitCall.
	 */
	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		
		if (currentExitCall instanceof SDKExitCall) {
			return ((SDKExitCall)currentExitCall).isResolveHostOnBegin();
		}
		
		return true;
	}
	
	/**
	 * Always the opposite of isHostResolverOnMethodBegin, so each exit call resolves its host at
	 * exactly one point.
	 */
	@Override
	protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall) {
		
		if (currentExitCall instanceof SDKExitCall) {
			return !((SDKExitCall)currentExitCall).isResolveHostOnBegin();
		}
		
		return false;
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor fastInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// Resolution stays on begin when no AExit is found or when identifyOnEnd throws; only
		// identifyOnEnd returning true moves it to method end.
		boolean resolveHostOnBegin = true;
		
		AExit exit = getExitByTransformationId(transformationId);
		if (exit != null) {
			try {
				resolveHostOnBegin = !exit.identifyOnEnd();
			} catch (Exception e) {
				logger.warn("Caught exception determining when to identify AExit", e);
			}
		}
		
		// The exit call keeps this thread's shared SDKUserContext instance and the AExit, which
		// may be null.
		return new SDKExitCall(fastInterceptor, transformationId, sdkUserContextThreadLocal.get(), resolveHostOnBegin, exit);
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
			IRequestDataStore exitCallTracker, CurrentExitCall exitCall) {
		
		return new SDKExitBackendResolver();
	}
	
	@Override
	public int getPriority() {
		return 6004;
	  }
}
