package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;

import java.text.ParseException;
import java.util.List;

/**
 * This interface represents operations involved in object instance counting.
 * 
 */
public interface IInstanceCounter {

	/**
	 * Initializes the instance counter.
	 * 
	 * @return True if initialization succeeded, false if it did not.
	 */
	public boolean init();

	/**
	 * Configures the run of the object instance counting.
	 * 
	 * @param config
	 *            InstanceCounterConfig settings
	 */
	public void configure(InstanceCounterConfig config);

	/**
	 * Executes object count collection routine and formats the collected data
	 * into InstanceInfo objects.
	 * 
	 * @return List of InstanceInfo objects containing detailed object instance
	 *         information
	 */
	public List<InstanceInfo> run() throws ParseException;

	/**
	 * Enables the object instance counting mechanism.
	 */
	public boolean enable();

	/**
	 * Disables the method of collecting instance counts.
	 */
	public void disable();
}
