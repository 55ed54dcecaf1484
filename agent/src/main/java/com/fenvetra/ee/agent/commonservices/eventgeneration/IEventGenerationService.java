package com.fenvetra.ee.agent.commonservices.eventgeneration;

import com.fenvetra.ee.agent.commonservices.IShutdownHook;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.IEventSubscriber;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.InternalEventGenerator;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;

/**
 * Collects the agent's events (application, business transaction and machine events) and
 * publishes them once a timeslice.
 */
public interface IEventGenerationService extends IShutdownHook {

    /**
     * Events go to this subscriber. By its contract, publish returning false keeps them for a
     * later retry.
     */
    void setEventSubscriber(IEventSubscriber eventSubscriber);

    InternalEventGenerator getInternalEventGenerator();

    /**
     * Adds an event unless the timeslice's event limit is reached.
     */
    void addApplicationEvent(AgentEventData agentEventData);

    /**
     * Adds an event even when the timeslice's event limit is reached.
     */
    void addApplicationEventIgnoreLimits(AgentEventData agentEventData);

    void addBTEvent(long btID, BTEventData btEvent);

    void addBTEventIgnoreLimits(long btID, BTEventData btEvent);

    /**
     * Machine events have no IgnoreLimits variant.
     */
    void addMachineEvent(MachineEventData machineEventData);

    boolean isEventQueueLimitReached();

    /**
     * Takes a business transaction id, so this limit is asked per BT rather than for all events.
     */
    boolean isBTEventQueueLimitReached(long btID);

    void throwEventCapReachedEvent();

    void hotDisable();

    void hotEnable();
}
