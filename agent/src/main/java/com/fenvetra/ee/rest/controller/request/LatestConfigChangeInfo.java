package com.fenvetra.ee.rest.controller.request;

import java.io.Serializable;

/**
 * The latest value of a configuration part with the time it last changed on the controller.
 *
 * @param <T> the part's form (e.g. a set of business transaction ids)
 */
public class LatestConfigChangeInfo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private T configObjects;

    public LatestConfigChangeInfo() {
    }

    public LatestConfigChangeInfo(long timestamp, T configObjects) {
        this.timestamp = timestamp;
        // Kept as passed, not copied, and may be null. The no-arg constructor leaves the timestamp
        // at 0.
        this.configObjects = configObjects;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public T getConfigObjects() {
        return configObjects;
    }
}
