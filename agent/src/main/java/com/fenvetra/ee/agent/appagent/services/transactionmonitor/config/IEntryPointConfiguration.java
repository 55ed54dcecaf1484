package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

/**
 * <p>
 * The instrumentation service configuration pertaining to beginning of a
 * transaction.
 * </p>
 */
public interface IEntryPointConfiguration
{
	/**
	 * EntryPointConfiguration returns null here.
	 */
	EntryPointConfigurationType getType();
}
