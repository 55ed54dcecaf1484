/*
 * Connects the configuration channel to debug event listeners. Request and response payloads go to
 * the debug sender as events, and a reply from the debug client can replace the payload in place.
 * handleDebugConfigurationResponse returns a correlation id taken from the reply.
 * notifyDebugClientOfOutcome takes such an id to tag its success or failure event. Failures in
 * debug handling are logged or swallowed so that configuration processing goes on.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationChannelDebugHelper {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigurationChannel");
    /**
     * Does nothing unless config channel listeners are registered.
     */
    static void notifyDebugClientOfOutcome(ConfigurationChannel.ConfigRequestOutcome outcome, int debugCorrelationId) {
        if (AgentDebugEventSender.hasConfigChannelListeners) {
            AgentDebugConfigEvent configEvent = null;
            String status = null;
            switch (outcome) {
                case SUCCEEDED:
                // A reregistration request counts as success; both failure outcomes map to
                // "failure".
                case REREGISTRATION_REQUESTED: {
                    status = "success";
                    break;
                }
                case FAILED:
                case FAILED_AND_WAITING: {
                    status = "failure";
                    break;
                }

                default:
                    // The status stays null here, and the event is still sent with that null
                    // status.
                    logger.error("Unknown outcome: "+ outcome);
            }
            configEvent = new AgentDebugConfigEvent("agent_config_applied", new ConfigurationNotificationPayload(
                    status, debugCorrelationId));

            if (configEvent != null) {
                // Errors from the debug sender are dropped so that reporting never breaks the
                // config flow.
                try {
                    AgentDebugEventSender.getInstance().onEvent(configEvent);
                } catch (Throwable t) {
                    // swallow
                }
            }
        }
    }

    static void handleDebugConfigurationRequest(IAppAgentConfigurationRequest configEntity) {
        logger.debug("Begin processing config request");
        handleDebugConfigurationEvent(configEntity, "agent_config_request");
        logger.debug("Finished processing config request");
    }
    /**
     * The payload is replaced before this returns, so the caller sees whatever the debug client
     * supplied.
     */
    static int handleDebugConfigurationResponse(IAppAgentConfigurationRequest configEntity) {
        logger.debug("Begin processing config response");
        AgentDebugConfigEvent configEvent = handleDebugConfigurationEvent(configEntity, "agent_config_response");
        logger.debug("Finished processing config response");
        return extractCorrelationIdFromConfigEvent(configEvent);
    }

    /**
     * Returns -1 when the event, its event object or its payload is missing, or when the id key is
     * absent. Example: a payload holding agent_config_correlation_id 7 gives 7. The stored value
     * must be an Integer for the cast to succeed.
     */
    static int extractCorrelationIdFromConfigEvent(AgentDebugConfigEvent configEvent) {
        Integer correlationId = -1;
        if(configEvent != null && configEvent.getEventObject() != null && configEvent.hasPayload()) {
            correlationId = (Integer) (configEvent).getPayload().get("agent_config_correlation_id");
            if (correlationId == null) {
                correlationId = -1;
            }
        }
        logger.info("Debug event correlation id: "+correlationId);
        return correlationId;
    }

    /**
     * Wraps the request payload, which must be a Map, in an event and sends it. If the client
     * returns an event whose event object is not null, that map replaces the request's payload.
     * Any Throwable is logged. The returned value is the reply event, or null when there is none
     * or sending fails.
     */
    static AgentDebugConfigEvent handleDebugConfigurationEvent(IAppAgentConfigurationRequest configEntity, String eventType) {
        AgentDebugConfigEvent result = null;
        try {
            Object payload = configEntity.getPayload();
            AgentDebugConfigEvent event = new AgentDebugConfigEvent(eventType, (Map) payload);
            AgentDebugConfigEvent responseConfigEvent = (AgentDebugConfigEvent) AgentDebugEventSender.getInstance().onEvent(event);
            if (responseConfigEvent != null) {
                result = responseConfigEvent;
                // The client's reply object must be a HashMap, or the cast fails and is caught
                // below.
                HashMap<String, Object> payloadFromClient = (HashMap<String, Object>) responseConfigEvent.getEventObject();
                if (payloadFromClient != null) {
                    logger.info("Setting modified payload from debug client, eventType="+ eventType);
                    logger.info("payloadSize="+ payloadFromClient.size());
                    configEntity.setPayload(payloadFromClient);
                }
            }
        } catch (Throwable th) {
            logger.error("Error occurred in setting debug config event payload", th);
        }
        return result;
    }

    /**
     * The key's presence alone decides the result; its value is ignored. The payload must not be
     * null.
     */
    static boolean isAgentStateFlushRequired(IAppAgentConfigurationRequest configResponse) {
        Map<String, Object> payload = configResponse.getPayload();
        return payload.containsKey("flush-agent-state");
    }

}
