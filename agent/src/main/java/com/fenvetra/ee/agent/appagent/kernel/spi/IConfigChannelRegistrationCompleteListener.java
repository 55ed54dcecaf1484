package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Implement this interface to be notified when the Configuration Channel has been registered.
 * 
 *
 */
public interface IConfigChannelRegistrationCompleteListener {
	/**
	 * Receives the channel itself, so the listener does not need to keep its own reference.
	 */
	void registrationComplete(IConfigurationChannel configuration);
}
