/*
 * Holds the controller's memory monitoring configuration and its instance tracker configurations,
 * with the timestamp of their last change. Every value is stored as passed, without copying or
 * defaults, so either configuration may be null. The no-argument constructor leaves the timestamp
 * at 0 and both configurations null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.MemoryConfiguration;

import java.io.Serializable;

/**
 * The memory monitoring configuration and the classes whose instances are tracked, with the time
 * they last changed.
 */
public class MemoryConfigurationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private MemoryConfiguration memoryConfiguration;
    private InstanceTrackerConfiguration[] instanceTrackerConfigs;

    public MemoryConfigurationInfo() {
    }

    public MemoryConfigurationInfo(long timestamp, MemoryConfiguration memoryConfiguration,
                                   InstanceTrackerConfiguration[] instanceTrackerConfigs) {
        this.timestamp = timestamp;
        this.memoryConfiguration = memoryConfiguration;
        this.instanceTrackerConfigs = instanceTrackerConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MemoryConfiguration getMemoryConfiguration() {
        return memoryConfiguration;
    }

    public InstanceTrackerConfiguration[] getInstanceTrackerConfigs() {
        return instanceTrackerConfigs;
    }
}
