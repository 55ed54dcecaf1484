/*
 * Sends one instrumented method to every SDK generic interceptor attached to it through matching
 * SDK transformation rules. At method begin, each interceptor's onMethodBegin result is paired
 * with that interceptor in a list. The end hook expects that list back as its state, so each
 * onMethodEnd receives its own begin result. Failures in user interceptors are logged and never
 * stop the other interceptors or the instrumented method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GenericInterceptorDispatch extends AFastTrackedMethodInterceptor {
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.GenericInterceptorDispatch");
	
	private static final int ID = FastInterceptorClassRegistry.Id.GenericDispatch.ordinal();
    private static final String NAME = "GenericInterceptorDispatch";
    private static final String DESC = "instrumentation.sdk.Generic";
    
	private final ITransformationRuleEngine transformationRuleEngine;
    
	@Inject
	public GenericInterceptorDispatch(IBCIEngineService bciEngine) {
		this.transformationRuleEngine = bciEngine.geTransformationRuleEngine();
	}
	
	/**
	 * Rules that are not SDKTransformationRule, or whose appliable is null, are skipped. An
	 * interceptor whose onMethodBegin throws is left out of the list, so its onMethodEnd is not
	 * called for this invocation. When no rule is usable, an empty list is returned.
	 */
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		
		TransformationInfo transInfo = transformationRuleEngine.getTransformationInfo(transformationId);
		List<GenericState> states = new ArrayList<GenericState>();
		
		for (TransformationRule rule : transInfo.getMatchingTransformationRules()) {
			if (rule instanceof SDKTransformationRule) {
				SDKTransformationRule sdkRule = (SDKTransformationRule)rule;
				
				AGenericInterceptor genericInterceptor = (AGenericInterceptor)sdkRule.getRuleAppliable();
				if (genericInterceptor != null) {
					try {
						states.add(new GenericState(genericInterceptor.onMethodBegin(invokedObject, className, methodName, paramValues), genericInterceptor));
					} catch (Exception e) {
						logger.error("onMethodBegin failed", e);
					}
				}
			}
		}
		
		return states;
	}

	/**
	 * A state that is not a List is ignored. Interceptors are ended in the order they began, each
	 * receiving the value its own onMethodBegin returned, and a failing onMethodEnd does not stop
	 * the rest.
	 */
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		if (state instanceof List<?>) {
			List<GenericState> states = (List<GenericState>)state;
			for (GenericState genericState : states) {
				try {
					genericState.getGenericInterceptor().onMethodEnd(genericState.getState(), invokedObject, className, methodName, paramValues, thrownException, returnValue);
				} catch (Exception e) {
					logger.error("onMethodEnd failed", e);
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
	
	/**
	 * Pairs one interceptor with the value its onMethodBegin returned, so each end callback can be
	 * matched to its begin result.
	 */
	private class GenericState {
		private final Object state;
		private final AGenericInterceptor interceptor;
		
		
		private GenericState(final Object state, AGenericInterceptor interceptor) {
			this.state = state;
			this.interceptor = interceptor;
		}
		
		public Object getState() {
			return state;
		}
		
		public AGenericInterceptor getGenericInterceptor() {
			return interceptor;
		}
	}
}
