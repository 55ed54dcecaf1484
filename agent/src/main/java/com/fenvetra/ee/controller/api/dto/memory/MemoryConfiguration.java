/*
 * Groups the memory monitoring settings: two feature flags plus the arrays of custom cache and
 * instance tracker configurations. It adds no equals or hashCode, so two instances are equal only
 * when they are the same object. This holds even though the array elements define value equality.
 */
package com.fenvetra.ee.controller.api.dto.memory;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Memory monitoring settings: leak detection, custom caches and instance tracking.
 */
public class MemoryConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both flags start false, unlike the per-entry enabled flags of the nested configurations,
     * which start true.
     */
    private boolean leakDetectionEnabled;
    private boolean objectInstanceTrackingEnabled;
    private CustomCacheConfiguration[] customCacheConfigurations;
    /**
     * Stored by reference and may be null. Nothing here ties this array to
     * objectInstanceTrackingEnabled, so callers decide how the flag and the entries combine.
     */
    private InstanceTrackerConfiguration[] instanceTrackerConfigurations;

    public MemoryConfiguration() {
    }

    public boolean isLeakDetectionEnabled() {
        return leakDetectionEnabled;
    }

    public void setLeakDetectionEnabled(boolean leakDetectionEnabled) {
        this.leakDetectionEnabled = leakDetectionEnabled;
    }

    public boolean isObjectInstanceTrackingEnabled() {
        return objectInstanceTrackingEnabled;
    }

    public void setObjectInstanceTrackingEnabled(boolean objectInstanceTrackingEnabled) {
        this.objectInstanceTrackingEnabled = objectInstanceTrackingEnabled;
    }

    public CustomCacheConfiguration[] getCustomCacheConfigurations() {
        return customCacheConfigurations;
    }

    public void setCustomCacheConfigurations(CustomCacheConfiguration[] customCacheConfigurations) {
        this.customCacheConfigurations = customCacheConfigurations;
    }

    public InstanceTrackerConfiguration[] getInstanceTrackerConfigurations() {
        return instanceTrackerConfigurations;
    }

    public void setInstanceTrackerConfigurations(InstanceTrackerConfiguration[] instanceTrackerConfigurations) {
        this.instanceTrackerConfigurations = instanceTrackerConfigurations;
    }

    @Override
    public String toString() {
        // Arrays.toString renders each nested configuration through its own toString, or prints
        // "null" for a null array.
        return "MemoryConfiguration{" + "leakDetectionEnabled=" + leakDetectionEnabled + ", objectInstanceTrackingEnabled=" + objectInstanceTrackingEnabled + ", customCacheConfigurations=" + java.util.Arrays.toString(customCacheConfigurations) + ", instanceTrackerConfigurations=" + java.util.Arrays.toString(instanceTrackerConfigurations) + "}";
    }
}
