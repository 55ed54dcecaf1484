package com.fenvetra.ee.agent.util.calltracer.trace;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.util.reflect.ClassCacheHashKey;

/**
 * Records the caller stack trace on entry of a tracked method.
 *
 */
public class CallTraceInterceptor extends ATrackedMethodInterceptor {
	
	private static final String NAME = "com.fenvetra.CallTraceInterceptor";
	private static final String DESCRIPTION = "data.CallTrace";
	
	private static ITraceStore traceStore = null;
	
	public static void setTraceStore(ITraceStore traceStore) {
		CallTraceInterceptor.traceStore = traceStore;
	}
	
	@Override
	public void onMethodBeginTracked(MethodExecutionEnvironment env) {
		// traceStore is static and set only by CallTraceService; before that runs, this call
		// throws.
		if (traceStore.isTracingEnabled()) {
			ClassCacheHashKey key = new ClassCacheHashKey(env.getClassName(), env.getMethodName(), env.getParamClasses());
			/**
			 * add a trace only if it is within a threshold, otherwise just ignore it.
			 */
			AllocationTraces traces = traceStore.getAllocationTracesForEdit(key);
			if (traces != null) {
				// The current thread's stack includes this interceptor's own frames;
				// AllocationTraces filters frames by package name.
				traces.addStackTrace(Thread.currentThread().getStackTrace());
			}	// else ignore
		}		// else ignore
	}

	@Override
	public void onMethodEndTracked(MethodExecutionEnvironment env) {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
}
