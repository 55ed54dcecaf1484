/*
 * Eagerly created singleton that answers memory limit questions by delegating to the
 * MemoryLimitCheck instance, and reports memory constraint events through the agent's event
 * service. sendEvent looks up that service from LifeCycleManager's injector on each call, so the
 * injector must already be set up when it is called.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.management.MemoryLimitCheck;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.IEventSender;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

public class ClassMemoryLimitTracker implements IEventSender {

    protected static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.bci.ClassMemoryLimitTracker");

    /**
     * Fetched once, when the single instance is built during class initialization.
     */
    private final IMemoryLimitCheck memoryLimitCheck = MemoryLimitCheck.getInstance();

    private static ClassMemoryLimitTracker classMemoryTracker = new ClassMemoryLimitTracker();

    private ClassMemoryLimitTracker() {
        super();
    }

    public static ClassMemoryLimitTracker getClassMemoryTracker() {
        return classMemoryTracker;
    }

    public boolean isMemoryAvailableForRetransform() {
        return memoryLimitCheck.isMemoryAvailableForRetransform();
    }

    public void sendEvent(String msg) {
        ServiceComponent injector = LifeCycleManager.getInjector();
        IEventGenerationService eventGenerationService = injector.getEventHandler().getEventService();
        
        // An INFO agent event stamped with the current time and carrying the given message, tagged
        // with the Memory Constraint subtype below.
        AgentEventData eventData = new AgentEventData(System.currentTimeMillis(),  NotificationSeverity.INFO, EventType.AGENT_EVENT, null,
                msg);
        eventData.setSubType("Memory Constraint");
       
        eventGenerationService.addApplicationEventIgnoreLimits(eventData);
    }

    public String getLimitReachedMessage(String context) {
        return memoryLimitCheck.getLimitReachedMessage(context);
    }
}
