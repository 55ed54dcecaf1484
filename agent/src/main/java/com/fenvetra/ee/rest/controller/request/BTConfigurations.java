/*
 * Maps business transaction ids to their settings, with the timestamp of the last change. The
 * default map is a LinkedHashMap, which keeps insertion order, and the constructor puts an empty
 * one in place of a null map.
 */
package com.fenvetra.ee.rest.controller.request;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the business transactions by their ids, with the time they last changed.
 */
public class BTConfigurations implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private Map<Long, BTConfiguration> configurations = new LinkedHashMap<Long, BTConfiguration>();

    public BTConfigurations() {
    }

    public BTConfigurations(long timestamp, Map<Long, BTConfiguration> configurations) {
        this.timestamp = timestamp;
        // A non-null map is stored as passed, so its own iteration order applies.
        this.configurations = configurations == null ? new LinkedHashMap<Long, BTConfiguration>() : configurations;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<Long, BTConfiguration> getConfigurations() {
        return configurations;
    }
}
