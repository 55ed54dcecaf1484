/*
 * Connects agent configuration polling to the memory monitoring services. Before a request goes
 * out, updateAppAgentConfigurationRequest stamps it with the timestamps of the last memory and
 * cache configuration received, or -1 when a full update is requested. When a response arrives,
 * serviceConfigChanged records the new timestamps and passes memory settings to ObjectRegistry,
 * instance-tracker settings to InstanceCountingManager and custom cache settings to
 * MemoryMonitoringRuleApplier. The two timestamps are the only state carried between calls.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitoringRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.MIDSManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.InstanceCountingManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;
import com.fenvetra.ee.rest.controller.request.CacheConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.MemoryConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

public class MemoryAndCacheConfigurationChannel implements
		IServiceConfigListener {
	private static final IADLogger logger = ADLoggerFactory.getLogger(
			"com.fenvetra.objectmonitor.MemoryAndCacheConfigurationChannel");
	
	private MemoryMonitoringRuleApplier memoryMonitoringRuleApplier;
	private InstanceCountingManager instanceCountingMgr;
	private ObjectRegistry objRegistry;
	/**
	 * Starts at -1, so requests sent before any memory section arrives carry the same value as a
	 * full update.
	 */
	private long memoryConfigurationInfoTimestamp = -1;
	private long cacheConfigurationInfoTimestamp = -1;
	
	public MemoryAndCacheConfigurationChannel(MemoryMonitoringRuleApplier mmrulesApplier, 
											  InstanceCountingManager instanceCountingMgr, 
											  ObjectRegistry objRegistry) {
		this.memoryMonitoringRuleApplier = mmrulesApplier;
		this.instanceCountingMgr = instanceCountingMgr;
		this.objRegistry = objRegistry;
	}

	public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
		// Sending -1 for both timestamps reports no prior configuration, whatever this channel has
		// recorded; the stored timestamps themselves are left unchanged.
		if (appAgentConfigRequest.isFullConfigUpdateRequested()) {
			if (logger.isTraceEnabled()) {
				logger.trace("Full config update requested, setting "
							+ "timestamps for appagent configuration request - [-1]");
			}
			appAgentConfigRequest.setCacheConfigurationInfoTimestamp(-1);
			appAgentConfigRequest.setMemoryConfigurationInfoTimestamp(-1);
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("Setting timestamp for appagent configuration request - " +
						"CacheConfigInfo [" + cacheConfigurationInfoTimestamp + "]");
				logger.trace("Setting timestamp for appagent configuration request - " +
						"MemoryConfigInfo[" + memoryConfigurationInfoTimestamp + "]");
			}
			appAgentConfigRequest.setCacheConfigurationInfoTimestamp(cacheConfigurationInfoTimestamp);
			appAgentConfigRequest.setMemoryConfigurationInfoTimestamp(memoryConfigurationInfoTimestamp);
		}
	}

	public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
		{
			// update instance tracking service
			MemoryConfigurationInfo memConfigInfo = serviceConfigData.getMemoryConfigurationInfo();
			if (null != memConfigInfo) {
				// Recorded before the contents are checked, so a section with a null configuration
				// or no tracker entries still advances the timestamp reported on the next request.
				memoryConfigurationInfoTimestamp = memConfigInfo.getTimestamp();
				MemoryConfiguration memoryConfiguration = memConfigInfo.getMemoryConfiguration();
				if (null != memoryConfiguration) {
					objRegistry.applyMemoryConfiguration(memoryConfiguration);
				}
				InstanceTrackerConfiguration[] instanceTrackerConfigs = memConfigInfo.getInstanceTrackerConfigs();
				// An empty tracker array is not passed on, so such a section leaves the instance
				// counting manager untouched.
				if (null != instanceTrackerConfigs && instanceTrackerConfigs.length > 0) {
					instanceCountingMgr.applyInstanceTrackerConfiguration(instanceTrackerConfigs);
				}
			}
		}

		{
			// update memory monitoring service
			CacheConfigurationInfo cacheConfigurationInfo = serviceConfigData.getCacheConfigurationInfo();
			if (null != cacheConfigurationInfo) {
				cacheConfigurationInfoTimestamp = cacheConfigurationInfo.getTimestamp();
				CustomCacheConfiguration[] customCacheConfigs = cacheConfigurationInfo.getCustomCacheConfigs();
				// Unlike the tracker array, an empty custom cache array is still passed to
				// applyRules; only null skips it. The second argument is the current value of
				// MIDSManager.disabled.
				if (null != customCacheConfigs) {
					memoryMonitoringRuleApplier.applyRules(customCacheConfigs, MIDSManager.disabled.get());
				}
			}
		}
	}

}
