/*
 * Holds the execution environment of a matched method: init() fills the reused
 * MethodExecutionEnvironment with the invoked object, class name, method name and parameter values
 * and returns this for chaining, and reset() clears it so the same payload can be filled again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * All Match Points should inherit from this.  This identifies the Method Environment information of the
 * matched method
 */
public class BasicMatchPointPayload extends AMatchPointPayload
{
    protected MethodExecutionEnvironment methodEnv = new MethodExecutionEnvironment();

	public BasicMatchPointPayload init(Object invokedObject, String className, String methodName, Object[] paramValues)
	{
		methodEnv.init(invokedObject, className, methodName, paramValues);
		return this;
	}

	public MethodExecutionEnvironment getMethodEnv() {
		return methodEnv;
	}

	@Override
	public void reset()
	{
		methodEnv.reset();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("BasicMatchPointPayload");
		sb.append("[ env =").append(methodEnv);
		sb.append(']');
		return sb.toString();
	}
	
	
}
