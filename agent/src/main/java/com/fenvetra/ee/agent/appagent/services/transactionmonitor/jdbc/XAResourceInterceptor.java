/*
 * Measures how long tracked XAResource methods take and prints the result to the console. The
 * begin hook stamps the current time into both an instance field and a thread-local. The end hook
 * reads and removes the thread-local value, falling back to the field if it is missing, and prints
 * the elapsed milliseconds with the class and method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.io.Console;

public class XAResourceInterceptor extends ATrackedMethodInterceptor
{
	private static final String NAME = "com.fenvetra.XAResourceInterceptor";
	private static final String DESCRIPTION = "exit.XAResource";

	public XAResourceInterceptor()
	{
	}
	/**
	 * One field on the instance holding the latest start time; each thread's own start time is
	 * kept in threadStartTime.
	 */
	private long startTime;
	private final ThreadLocal<Long> threadStartTime = new ThreadLocal<Long>();
	
	
	public void onMethodBeginTracked(MethodExecutionEnvironment env)
	{
		startTime = System.currentTimeMillis();
		threadStartTime.set(startTime);
	}
	
	public void onMethodEndTracked(MethodExecutionEnvironment env)
	{
		Long threadStart = threadStartTime.get();
		// Removing the value keeps a pooled thread from reusing a stale start time on its next
		// call.
		threadStartTime.remove();
		// With the begin stamp at 1000 ms and the end at 1250 ms, the printed time is 250. Without
		// a thread-local value, the last start time any thread set is used.
		long begin = threadStart != null ? threadStart : startTime;
		StringBuilder sb = new StringBuilder();
		sb.append("Time Taken for class[").append(env.getInvokedObject().getClass().getName()).append("] Method [").
				append(env.getMethodName()).append("] Time [").append(System.currentTimeMillis() - begin);
		Console.out().println(sb.toString());
	}

	@Override
	public String getName()
	{
		return "com.fenvetra.XAResourceInterceptor";
	}

	public String getDescription()
	{
		return "exit.XAResource";
	}

}
