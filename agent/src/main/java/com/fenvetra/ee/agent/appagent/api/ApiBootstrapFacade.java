package com.fenvetra.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;

/**
 * Where the application-facing agent API finds the agent's metric and event publishers and its
 * transaction delegate. Until the agent has started, the delegate does nothing and the
 * publishers are null.
 */
public final class ApiBootstrapFacade
{
    private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();

    /**
     * Volatile so publishers set on the starting thread are seen by application threads.
     */
    private volatile MetricPublisher metricPublisher;

    private volatile EventPublisher eventPublisher;

    /**
     * Starts as a no-op so API calls made before init have a delegate to call.
     */
    private volatile IApiTransactionDelegate transactionDelegate = new NoOpTransactionDelegate();

    private volatile boolean initialized;

    private ApiBootstrapFacade()
    {
    }

    public static ApiBootstrapFacade getInstance()
    {
        return INSTANCE;
    }

    /**
     * A null delegate keeps the no-op one.
     */
    public void init(MetricPublisher metricPublisher, EventPublisher eventPublisher,
                     IApiTransactionDelegate transactionDelegate)
    {
        // The publishers are set even when null, and the delegate is replaced only when non-null.
        this.metricPublisher = metricPublisher;
        this.eventPublisher = eventPublisher;
        if (transactionDelegate != null)
        {
            this.transactionDelegate = transactionDelegate;
        }
        // Written last, so a thread that reads initialized as true also sees the publishers and
        // delegate set above.
        this.initialized = true;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public MetricPublisher getMetricPublisher()
    {
        return metricPublisher;
    }

    public EventPublisher getEventPublisher()
    {
        return eventPublisher;
    }

    public IApiTransactionDelegate getTransactionDelegate()
    {
        return transactionDelegate;
    }
}
