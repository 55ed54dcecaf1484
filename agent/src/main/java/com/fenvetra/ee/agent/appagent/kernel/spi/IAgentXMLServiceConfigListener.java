package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;

/**
 * XML AGENT ONLY Listener for configuration changes specifically for the AI Agent.
 * 
 * methods will be called on first registration, even if no change has occured
 * 
 * methods will only be called ONCE, no need to sync
 *
 *
 */
public interface IAgentXMLServiceConfigListener
{
	/**
	 * Called once when registered, even if nothing has changed, so the implementation must handle
	 * the initial state.
	 */
	public void serviceConfigChanged(IServiceConfigData configData);
 }
