package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;

import java.util.Map;

/**
 * Agent Diagnostics Service that consolidates functionality and allows dynamic switch on or off of
 * the different diagnostics functions
 * 
 */
public interface IAgentDiagnosticsService extends IAgentService,
		IAgentDiagnosticsServiceConstants {
	/**
	 * Registers a map to be tracked using the given tracking info.
	 */
	public void registerMap(CollectionTrackingInfo trackingInfo, Map map);
	/**
	 * Frees memory held by caches.
	 */
	public void clearMemoryForCaches();
}
