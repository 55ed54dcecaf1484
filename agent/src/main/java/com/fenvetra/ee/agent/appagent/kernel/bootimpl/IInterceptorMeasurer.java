/*
 * Delegators ask the matching is*MeasurementStarted method before calling an interceptor. When it
 * returns true, they read both start values and pass them to the matching on*CallComplete after
 * the interceptor returns normally, with CallType naming begin or end.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

/**
 * Measures the time spent in interceptor calls made by the method interceptor delegators.
 */
public interface IInterceptorMeasurer extends DoNotObfuscate{
	
	/**
	 * FastMethodInterceptorDelegatorImpl passes the fast interceptor id as methodId.
	 */
	public boolean isFastInterceptorMeasurementStarted(int methodId, IFastMethodInterceptor fastMethodInterceptor);
	
	public boolean isSlowInterceptorMeasurementStarted(MethodExecutionEnvironment methodEnvironment, AMethodInterceptor interceptor);
	
	public boolean isMeasurementStartedForHotspot();
	
	/**
	 * Read right after a started check returns true; the fast delegator treats a start time of 0
	 * as not measuring.
	 */
	public long getStartTimeInNanos();
	public long getStartCPUTimeInNanos();
	
	public void onFastInterceptorCallComplete(long startTime, long startCPUTimeInNanos, int methodId, IFastMethodInterceptor fastMethodInterceptor,
			FastMethodInterceptorDelegatorImpl.CallType callType);
	
	public void onSlowInterceptorCallComplete(long startTime, long startCPUTimeInNanos, MethodExecutionEnvironment methodEnvironment,AMethodInterceptor interceptor,
			com.fenvetra.ee.agent.appagent.kernel.bootimpl.MethodInterceptorDelegatorImpl.CallType callType);
	
	public void onHotspotInterceptorCallComplete(long startTime, long startCPUTime, FastMethodInterceptorDelegatorImpl.CallType callType);

}
