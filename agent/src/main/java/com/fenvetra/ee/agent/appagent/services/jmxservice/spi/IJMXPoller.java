/*
 * Poller contract: apply a string-keyed config map, update values, and shut down.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.spi;

import java.util.Map;

public interface IJMXPoller {

    public void refreshConfig(Map<String, String> config);
	
	public void updateValues();

	public void shutdown();
	
}
