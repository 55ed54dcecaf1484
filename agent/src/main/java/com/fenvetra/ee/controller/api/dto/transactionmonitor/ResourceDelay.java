/*
 * Records a resource name, a start time and a delay as three independently set fields, and prints
 * them in toString.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Time a call waited for a resource (e.g. a thread pool) in a snapshot.
 */
public class ResourceDelay implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, in which case toString prints the word null.
     */
    private String resourceName;
    private long startTime;
    /**
     * A long with no unit stated here; it stays 0 until set, and nothing relates it to startTime.
     */
    private long delay;

    public ResourceDelay() {
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return "ResourceDelay{" + "resourceName=" + resourceName + ", startTime=" + startTime + ", delay=" + delay + "}";
    }
}
