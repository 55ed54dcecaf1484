/*
 * Configures URL capture with a single limit, maxUrls. It defaults to 100 unless set, and the
 * setter accepts any int, including zero or negative values, without checks.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Starts capturing the URLs of requests during a discovery session.
 */
public class TransientBTURLConfig extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    private int maxUrls = 100;

    public TransientBTURLConfig() {
    }

    public int getMaxUrls() {
        return maxUrls;
    }

    public void setMaxUrls(int maxUrls) {
        this.maxUrls = maxUrls;
    }

    @Override
    public String toString() {
        return "TransientBTURLConfig{" + "maxUrls=" + maxUrls + "}";
    }
}
