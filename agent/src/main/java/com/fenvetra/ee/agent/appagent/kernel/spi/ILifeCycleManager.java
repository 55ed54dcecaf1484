/*
 * Agent-wide lifecycle view: it gives a map of running services, the event handler, and metric and
 * event publishers, and can hot-disable or hot-enable services at runtime.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;

import java.util.Map;
import java.util.Observer;

/**
 * Interface for managing properties and state of the Agent as a whole.
 */
public interface ILifeCycleManager {

    Map<String, Service> getRunningServices();

    IEventHandler getEventHandler();

    IMetricAndEventReporter getMetricAndEventPublisher();

    MetricPublisher getSdkMetricPublisher();

    EventPublisher getSdkEventPublisher();

    /**
     * Agent-wide counterpart of the per-service hotDisable and hotEnable methods declared on
     * Service.
     */
    void hotDisableServices();

    void hotEnableServices();

    IEndUserMonitoringDelegate getEndUserMonitoringDelegate();

    /**
     * Listeners are registered as java.util.Observer instances.
     */
    void registerEnableDisableListeners(Observer observer);
}
