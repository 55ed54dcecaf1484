/*
 * Pairs the controller's asynchronous transaction configurations with the timestamp of their last
 * change. The full constructor turns a null collection into an empty list, and size also treats a
 * null collection as empty.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The asynchronous transaction (end-to-end latency) configurations with the time they last changed.
 */
public class AsyncTransactionConfigs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 after the no-argument constructor.
     */
    private long timestamp;
    private Collection<AsyncTransactionConfig> asyncTransactionConfigs = new ArrayList<AsyncTransactionConfig>();

    public AsyncTransactionConfigs() {
    }

    public AsyncTransactionConfigs(long timestamp, Collection<AsyncTransactionConfig> configs) {
        this.timestamp = timestamp;
        this.asyncTransactionConfigs = configs == null ? new ArrayList<AsyncTransactionConfig>() : configs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<AsyncTransactionConfig> getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    /**
     * A null collection counts as 0; otherwise this is the collection's own size, e.g. three
     * configurations give 3.
     */
    public int size() {
        return asyncTransactionConfigs == null ? 0 : asyncTransactionConfigs.size();
    }
}
