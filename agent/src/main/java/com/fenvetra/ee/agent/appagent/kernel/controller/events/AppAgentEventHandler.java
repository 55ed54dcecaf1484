/*
 * Turns agent-level notifications into AgentEventData records and sends them one of two ways.
 * Non-ignorable events go straight to the event generation service through
 * addApplicationEventIgnoreLimits. Ignorable events are handed to a new ErrorSender that runs on
 * the agent global scheduler. Every public method funnels into sendAgentEvent, which builds the
 * record with the current clock time, sets its subtype and picks the route by the ignorable flag.
 * The event service is read once from the injected IEventHandler, while the scheduler is fetched
 * again on each ignorable send.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.IErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AppAgentEventHandler implements IAgentEventDataHandler
{
    private final IAgentSchedulerManager    agentSchedulerManager;
    private final IEventGenerationService   eventService;

    @Inject
    public AppAgentEventHandler(final IAgentSchedulerManager agentSchedulerManager,
                                final IEventHandler eventHandler) {
        this.agentSchedulerManager = agentSchedulerManager;
        // Taken once here. If the handler returns null, every non-ignorable event is later dropped
        // without error.
        this.eventService = eventHandler.getEventService();
    }
    
    /**
     * The caller's flag picks the route, unlike the error-agent and warn variants, which always
     * pass true.
     */
    public void onInfoAgentEvent(String eventSubType, Map<String, String> eventDetails, String message,
            boolean ignorable)
    {
        sendAgentEvent(EventType.AGENT_EVENT, eventSubType, NotificationSeverity.INFO,
                eventDetails, message, ignorable);
    }
    
    public void onErrorAgentEvent(String eventSubType, Map<String, String> eventDetails, String message)
    {
        // Always marked ignorable, so these events always go through an ErrorSender.
        sendAgentEvent(EventType.AGENT_EVENT, eventSubType, NotificationSeverity.ERROR, eventDetails, message, true);
    }

    @Override
    public void onErrorEvent(EventTypeBoot eventTypeBoot, String eventSubType, Map<String, String> eventDetails,
            String message, boolean ignorable){

        // Looks up an EventType constant by the name EnumHelper derives from the boot value. A
        // name with no matching constant yields null.
        EventType eventType = EnumHelper.getEnum(EventType.class, EnumHelper.getName(eventTypeBoot, eventTypeBoot));

        if (eventType == null){
            // Thrown before any record is built, so an unsupported type sends nothing.
            throw new IllegalArgumentException(EnumHelper.getName(eventTypeBoot, eventTypeBoot) + " event type specified is not supported");
        }
        sendAgentEvent(eventType, eventSubType,NotificationSeverity.ERROR, eventDetails, message, ignorable);
    }

    @Override
    public void onWarnAgentEvent(String eventSubType, Map<String, String> eventDetails, String message)
    {
        sendAgentEvent(EventType.AGENT_EVENT, eventSubType, NotificationSeverity.WARN, eventDetails, message, true);
    }
     
    private void sendAgentEvent(EventType eventType, String eventSubType, NotificationSeverity notificationSeverity, Map<String, String> eventDetails, String message,
            boolean ignorable)
    {
        AgentEventData eventData = getAgentEventData(eventType, notificationSeverity, eventDetails, message);
        // Set without any check, so a null or empty subtype is stored as given, whereas
        // EventHandler skips empty subtypes.
        eventData.setSubType(eventSubType);
        if (ignorable)
        {
            sendIgnorableEvent(eventData);
        }
        else
        {
            sendNonIgnorableEvent(eventData);
        }
    }
    /**
     * Create and initialize a new AgentEventData object
     */
    private AgentEventData getAgentEventData(EventType eventType, NotificationSeverity notificationSeverity, Map<String, String> eventDetails, String message)
    {
        // The timestamp is taken when the record is built, not when it is later delivered.
        return new AgentEventData(ClockUtils.getCurrentTime(), notificationSeverity, eventType, 
                eventDetails, message, 0L);
    }

    
    private void sendNonIgnorableEvent(final AgentEventData agentEventData)
    {
        // hand over the event to the event generation service
        if (eventService != null)
        {
            // A null service makes this branch do nothing, so the event is silently lost.
            eventService.addApplicationEventIgnoreLimits(agentEventData);
        }
    }
    
    private void sendIgnorableEvent(final AgentEventData agentEventData) 
    {
        // create an ErrorSender object that tries to send a ignorable event
        IAgentScheduledExecutorService agentGlobalScheduler = agentSchedulerManager.getAgentGlobalScheduler();
        IErrorSender errorSender = createErrorSender(agentEventData, agentGlobalScheduler);
        // A new ErrorSender is created for every ignorable event; nothing here waits for or checks
        // the result.
        errorSender.attemptToSend();
    }

    private IErrorSender createErrorSender(Object agentEventData, IAgentScheduledExecutorService globalScheduler) {
        // Its only caller passes an AgentEventData. Any other type would throw ClassCastException
        // at this cast.
        return new ErrorSender((AgentEventData) agentEventData, globalScheduler);
    }
}
