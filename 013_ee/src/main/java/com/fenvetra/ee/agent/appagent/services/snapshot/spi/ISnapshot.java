package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

/**
 * Facilitates client custom exit APIs to find current snapshot and append client specified time range property. 
 */
public interface ISnapshot
{
	/**
	 * Adds time range property to existing snapshot, if any.
	 * 
	 * @param name the key to be added.
	 * @param value the value for the key to be added.
	 */
	public void addToProperty(String name, String value);
}
