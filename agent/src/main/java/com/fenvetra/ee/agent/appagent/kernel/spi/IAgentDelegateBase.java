package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Implemented by the runtime-specific agent, which the description distinguishes.
 */
public interface IAgentDelegateBase {
	/**
	 * Return the agent description
	 */
	public String getAgentDescription();

	/**
	 * Returns whether the ByteCode transformation is disabled.
	 */
	public boolean isTranformerDisabled();	
}
