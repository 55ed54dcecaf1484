package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * <p>Determines how keys will be compared.</p>
 */
public enum KeyComparison {
	/**
	 * <p>Matches objects by reference.</p>
	 */
	BY_REFERENCE,

	/**
	 * <p>Matches objects by value.</p>
	 */
	BY_VALUE
}
