/*
 * Turns memory-intensive data structure monitoring on and off by driving a
 * MemoryMonitoringRuleApplier and reporting each switch as an INFO memory event. enable clears the
 * shared disabled flag, registers interceptors, then applies add/get/set rules from the current
 * custom cache configuration. disable undoes this in the opposite order, removing rules before
 * unregistering interceptors, and then flushes the custom structures from the object registry.
 * hotEnable calls enable only when object size monitoring is turned on in config, while hotDisable
 * always delegates to disable.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitoringRuleApplier;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the MIDSManager Class responsible for enabling, disabling memory intensive collections.
 * 
 */
public class MIDSManager {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.MIDSManager");
	private MemoryMonitoringRuleApplier ruleApplier;
	
	/**
	 * Static and public, so every MIDSManager shares this one flag and other code can read it; it
	 * starts true, meaning monitoring is off until enable runs.
	 */
	public static AtomicBoolean disabled = new AtomicBoolean(true);

	private IEventGenerationService eventService;
	
	public MIDSManager(MemoryMonitoringRuleApplier ruleApplier, IEventGenerationService eventService){
		this.ruleApplier = ruleApplier;
		this.eventService = eventService;
	}
	
	public void enable(){
		logger.info("######## Enabling Memory Intensive Data Structure Monitoring #######");
		disabled.set(false);
	
		// Applying Interceptors
		ruleApplier.hotEnable();
		
		// Applying add/get/set rules
		CustomCacheConfiguration[] cacheConfigs = MemoryConfigCache.getCurrentCustomCacheConfig();
		// The flag was cleared a few lines above, so applyRules always receives false here.
		ruleApplier.applyRules(cacheConfigs, disabled.get());
		
		String msg = "Memory Intensive Data Structure Monitoring is [enabled] ";
		logger.info(msg);
		sendEvent(msg);
	}
	
	public void disable(){
		// Repeated disable calls return early, so teardown and the event happen only once per
		// enabled period; enable has no such check and repeats its steps and its event on every
		// call.
		if (disabled.get()) {
			return;
		}
		
		disabled.set(true);
		
		// removing add/get/set rules
		ruleApplier.removeRules();
		
		// unregistering interceptors
		ruleApplier.hotDisable();
		
		//clear custom structures Registry
		ObjectMonitoringService.getObjectRegistry().flushMIDS();
		
		String msg = "Memory Intensive Data Structure Monitoring is [disabled]";
		logger.info(msg);
		sendEvent(msg);
	}
	
	public void hotEnable(){
		if(ObjectMonitoringServiceConfig.isObjectSizeMonitoringEnabled()){
			enable();
		}
	}
	
	public void hotDisable(){
		disable();
	}
	
	private void sendEvent(String msg){
		// Stamped with the current time, INFO severity, MEMORY type and an empty details map; the
		// fixed subtype groups both enable and disable events.
		AgentEventData eventData = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.emptyMap(), msg);
		eventData.setSubType("Custom Memory Data Structure Monitoring");
		eventService.addApplicationEventIgnoreLimits(eventData);
	}
}
