/*
 * Holds the agent-side state of one monitoring configuration: a fixed id and type, two on/off
 * flags that can be flipped after construction, an optional custom memory-structure configuration
 * and a settable class name to instrument. Instances are stored in MemoryConfigCache, whose
 * type-scoped pruning and enabled filters read these values.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

public class ConfigurationInfo {

	/**
	 * Decides which group of configs MemoryConfigCache.updateConfigCache prunes; the type is set
	 * once per instance.
	 */
	public enum Type {
		INSTANCE_TRACKING,
		MEMORY_STRUCTURE
	}

	private long configId;
	private IAgentAtomicBoolean configEnabled = new AgentAtomicBooleanImpl(false);
	private IAgentAtomicBoolean deepSizeEnabled = new AgentAtomicBooleanImpl(false);
	private Type type;
	/**
	 * Stays null when built through the four-argument constructor, and
	 * MemoryConfigCache.getCurrentCustomCacheConfig skips such entries.
	 */
	private CustomCacheConfiguration customMemoryStructureConfig;
	private String customMemoryStructureClsToInstrument;

	public ConfigurationInfo(long configId, boolean configEnabled, boolean deepSizeEnabled, Type type, CustomCacheConfiguration customMemoryStructureConfig) {
		this(configId, configEnabled, deepSizeEnabled, type);
		this.customMemoryStructureConfig = customMemoryStructureConfig;
	}

	/**
	 * Both flags start false through the field initializers and are then set to the given values.
	 */
	public ConfigurationInfo(long configId, boolean configEnabled, boolean deepSizeEnabled, Type type) {
		this.configId = configId;
		this.configEnabled.set(configEnabled);
		this.deepSizeEnabled.set(deepSizeEnabled);
		this.type = type;
	}

	public boolean isConfigEnabled() {
		return configEnabled.get();
	}

	public boolean isDeepSizeEnabled() {
		return deepSizeEnabled.get();
	}

	public void setConfigEnabled(boolean configEnabled) {
		this.configEnabled.set(configEnabled);
	}

	public void setDeepSizeEnabled(boolean deepSizeEnabled) {
		this.deepSizeEnabled.set(deepSizeEnabled);;
	}

	public long getConfigId() {
		return configId;
	}

	public Type getType() {
		return type;
	}

	public CustomCacheConfiguration getCustomMemoryStructureConfig() {
		return customMemoryStructureConfig;
	}

	public String getCustomMemoryStructureClsToInstrument() {
		return customMemoryStructureClsToInstrument;
	}

	public void setCustomMemoryStructureClsToInstrument(String cls) {
		customMemoryStructureClsToInstrument = cls;
	}

}
