package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;

/**
 * Aggregating class for event handling that an app can request the LCM to provide. This handles logging, and emitting
 * events on the event bus.
 */
public interface IEventHandler {

    /**
     * The event generation service that backs the publish methods below.
     */
    IEventGenerationService getEventService();

    /**
     * synch picks whether the error is published at once or left to the normal event flow.
     */
    void publishErrorEvent(String msg, java.util.Map<String,String> props, boolean synch);

    /**
     * typeStr gives a custom event type string on top of the error severity.
     */
    void publishErrorEvent(String msg, java.util.Map<String,String> props, String typeStr, boolean synch);

    void publishInfoEvent(String msg, java.util.Map<String,String> props);

    void publishInfoEvent(String msg, java.util.Map<String,String> props, String typeStr);

    /**
     * Full form with explicit severity and type; the shorter overloads fix these values.
     */
    void publishEvent(String msg, NotificationSeverityBoot severity, EventTypeBoot type, java.util.Map<String,String> props);

    void publishEvent(String msg, NotificationSeverityBoot severity, EventTypeBoot type, java.util.Map<String,String> props, String typeStr);
}
