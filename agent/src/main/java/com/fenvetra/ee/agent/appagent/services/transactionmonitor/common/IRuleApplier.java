package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Callers bind the interceptors first, then call apply, and unapply reverses apply.
 */
public interface IRuleApplier {
    /**
     * Bind any interceptors to the IBCIEngine for this service
     *
     */
    public void bindInterceptors();

    /**
     * applies these rules so they can now begin monitoring tx
     *
     */
    public void apply();

    /**
     * Un applies these rules so they stop being monitored
     *
     */
    public void unapply();
}
