/*
 * Says every throwable should be logged at error level, whatever the argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

public class InterceptorExceptionLogging {

	public static boolean LogAtErrorLevel(Throwable t) {
		return true;
	}
}
