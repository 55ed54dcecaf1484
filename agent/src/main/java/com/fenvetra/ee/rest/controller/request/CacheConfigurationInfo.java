/*
 * Holds the controller's custom cache monitoring configurations with the timestamp of their last
 * change. The array is stored as given, with no default, so it may be null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;

import java.io.Serializable;

/**
 * The custom cache monitoring configurations with the time they last changed.
 */
public class CacheConfigurationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private CustomCacheConfiguration[] customCacheConfigs;

    public CacheConfigurationInfo() {
    }

    public CacheConfigurationInfo(long timestamp, CustomCacheConfiguration[] customCacheConfigs) {
        this.timestamp = timestamp;
        this.customCacheConfigs = customCacheConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CustomCacheConfiguration[] getCustomCacheConfigs() {
        return customCacheConfigs;
    }
}
