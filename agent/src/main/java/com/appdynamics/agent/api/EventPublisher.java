package com.appdynamics.agent.api;

import java.util.Map;

/**
 * Publishes custom events from code in the monitored application.
 */
public interface EventPublisher {

    /**
     * Error events take a critical flag instead of a severity string; publishEvent is the form
     * that names the severity directly.
     */
    void publishErrorEvent(String summaryMessage, Map<String, String> details, boolean critical);

    void publishErrorEvent(String summaryMessage, Map<String, String> details, String subType, boolean critical);

    void publishInfoEvent(String summaryMessage, Map<String, String> details);

    void publishInfoEvent(String summaryMessage, Map<String, String> details, String subType);

    /**
     * @param severity "INFO", "WARN" or "ERROR"
     */
    void publishEvent(String eventSummary, String severity, String eventType, Map<String, String> details);
}
