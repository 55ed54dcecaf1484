/*
 * Publishes application events. Each publish method builds an AgentEventData stamped with the
 * current clock time and passes it to the event service through addApplicationEvent. The
 * constructor takes that service from EventGenerationServiceFactory's lazily created instance and
 * installs EventSender as its subscriber. Shorter overloads delegate with a null subtype, and a
 * subtype is stored only when it is non-empty.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;
import com.fenvetra.ee.util.dtoconvert.EventTypeConverter;
import com.fenvetra.ee.util.dtoconvert.NotificationSeverityConverter;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventHandler implements IEventHandler
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.event.EventHandler");
    /**
     * Protected and not final, so a subclass can replace the service after construction.
     */
    protected IEventGenerationService eventService;

    @Inject
    public EventHandler(EventGenerationServiceFactory eventFactory, EventSender eventSender) {
        this.eventService = eventFactory.getEventGenerationService();
        // Runs on the factory's shared service, so building another EventHandler from the same
        // factory calls setEventSubscriber on that same service again.
        this.eventService.setEventSubscriber(eventSender);
    }

    /**
     * Return the event service currently in use.
     * @return {@link com.fenvetra.ee.agent.commonservices.eventgeneration.EventGenerationService}
     */
    @Override
    public IEventGenerationService getEventService() {
        return eventService;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler#publishErrorEvent(java.lang.String, java.util.Map, boolean)
     */
    @Override
    public void publishErrorEvent(String summaryMessage, Map<String, String> details, boolean critical)
    {
        // Delegates with a null subtype, which the four-argument overload then skips.
        publishErrorEvent(summaryMessage, details, null, critical);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler#publishErrorEvent(java.lang.String, java.util.Map, java.lang.String, boolean)
     */
    @Override
    public void publishErrorEvent(String summaryMessage, Map<String, String> details, String subType, boolean critical)
    {
        // Critical maps to ERROR, otherwise WARN; the event type is always CUSTOM.
        NotificationSeverity severity = NotificationSeverity.WARN;
        if (critical) severity = NotificationSeverity.ERROR;
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), severity, EventType.CUSTOM, details, summaryMessage);

        // A null or empty subtype leaves the record's subtype as the constructor set it.
        if (StringOperations.isNotEmpty(subType)) {
            eventData.setSubType(subType);
        }

        eventService.addApplicationEvent(eventData);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler#publishInfoEvent(java.lang.String, java.util.Map)
     */
    @Override
    public void publishInfoEvent(String summaryMessage, Map<String, String> details)
    {
        publishInfoEvent(summaryMessage, details, null);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler#publishInfoEvent(java.lang.String, java.util.Map, java.lang.String)
     */
    @Override
    public void publishInfoEvent(String summaryMessage, Map<String, String> details, String subType)
    {
        // Always INFO severity and CUSTOM type, whatever the caller passes in details.
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO, EventType.CUSTOM, details, summaryMessage);

        if (StringOperations.isNotEmpty(subType)) {
            eventData.setSubType(subType);
        }

        eventService.addApplicationEvent(eventData);
    }

    @Override
    public void publishEvent(String eventSummary, NotificationSeverityBoot severity, EventTypeBoot eventType,
            Map<String, String> details){
        // Same as the five-argument overload with no subtype.
        publishEvent(eventSummary, severity, eventType, details, null);
    }

    public void publishEvent(String eventSummary, NotificationSeverityBoot severity, EventTypeBoot eventType,
            Map<String, String> details, String subType){
        // Unlike the other publish methods, severity and type come from the caller as boot values
        // and are mapped by the converter classes instead of being fixed.
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverityConverter.convert(severity),
                EventTypeConverter.convert(eventType), details, eventSummary);

        if (StringOperations.isNotEmpty(subType)) {
            eventData.setSubType(subType);
        }

        eventService.addApplicationEvent(eventData);
    }
}
