package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

/**
 * <p>
 * Enum to describe the different types of config.
 * </p>
 */
public enum EntryPointConfigurationType {
	/**
	 * This is the only constant.
	 */
	XML
}
