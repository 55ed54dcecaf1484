package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Factory to be used for getting agent delegates.
 * 
 */
public abstract class AgentDelegateFactoryBase
{
	
	/**
	 * The base agent delegate that can be accessed from various places
	 */
	
	protected static IAgentDelegateBase agentDelegateBase;

	/**
	 * Returns null until a subclass assigns the shared static field.
	 */
	public static IAgentDelegateBase getAgentDelegateBase()
	{
		return agentDelegateBase;
	}
	
}
