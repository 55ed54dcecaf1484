package com.fenvetra.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;

/**
 * Static entry and exit hooks that forward every argument unchanged to MethodEntryAndExit; only
 * entries are counted, exits are not.
 */
public class MethodEntryAndExitOSGIProxy {
	/**
	 * calls++ on a volatile is not atomic, so concurrent entries can lose increments; the count is
	 * a rough indicator, not an exact total.
	 */
	private static volatile long calls = 0;
	/**
	 * Returns the number of methodEntryControl calls seen so far.
	 */
	public static long getProxyCalls() {
		return calls;
	}

	//
	// Method entry
	//
	public static void methodEntryControl(Object inst,
										  Class clazz,
										  Object[] args,
										  String className,
										  String method,
										  String signature,
										  String id,
										  String instrumentationIdKey)
	{
    //count calls so callers can tell whether this proxy is being hit
		calls++;
    //delegate to the agent
		MethodEntryAndExit.methodEntryControl(inst, clazz, args,
				className,
				method,
				signature,
				id, instrumentationIdKey);
	}

	//
	// Method exit
	//
	public static void methodExitControl(Object returnVal,
										 Throwable t,
										 Object inst,
										 Class clazz,
										 Object[] args,
										 String className,
										 String method,
										 String signature,
										 String id,
										 String instrumentationIdKey)
	{
    //delegate to the agent
		MethodEntryAndExit.methodExitControl(returnVal, t,
				inst, clazz, args,
				className,
				method,
				signature,
				id, instrumentationIdKey);
	}

}
