/*
 * Uploads one timeslice of agent events to the controller and reports whether the upload went
 * through. publish() turns away empty slices and unregistered agents, then builds a single
 * event-data REST request carrying the application, BT and machine events. It hands that request
 * to sendRequest(), which interprets the HTTP result and the parsed controller reply. The only
 * state kept between calls is a counter that limits repeated "no response" warnings, and isReady()
 * mirrors the configuration channel's communication status.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.EventsForTimeslice;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.IEventSubscriber;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugEventsEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventSender implements IEventSubscriber {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.event.EventSender");

    /**
     * Number of consecutive "Unable to get EventDataResponse" warnings logged before further ones
     * are suppressed.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;

    private IConfigurationChannel configChannel;

    /**
     * Count of consecutive replies that parsed to null, shared across calls because the class is a
     * Singleton; it is reset to 0 whenever a reply parses, so warnings resume after the next good
     * reply.
     */
    private int numBadResponseWarningsIssued = 0;
    
    /**
     * Event handler class that sends event data from the agent
     * to the controller.
     */
    @Inject
    public EventSender(IConfigurationChannel argConfigChannel) {
        configChannel = argConfigChannel;
    }

    /**
     * Returns true when there is nothing to send or the request reached the controller, and false
     * when the agent is not registered or the transport or HTTP status failed.
     */
    public boolean publish(EventsForTimeslice eventsForTimeslice) {

        if (!eventsForTimeslice.hasEventsToPublish()) {
            return true;
        }

        if (!configChannel.isRegistered()) {
            return false;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Sending event data to controller on host-[" + configChannel.getControllerHost()
                + "] controller port [" + configChannel.getControllerPort() + "]");
        }
        
        // The listener flag is checked first, so no debug event object is built when nobody is
        // listening.
        if(AgentDebugEventSender.hasEventListeners){
        	AgentDebugEventSender.getInstance().onEvent(new AgentDebugEventsEvent("events_send",eventsForTimeslice));
        }
        

        // send them to the controller
        IEventDataRequest eventDataRequest =
            AgentRestRequestFactory.getAgentRESTRequestFactory().
                getEventDataRequest(configChannel.getControllerHost(), configChannel
                    .getControllerPort(), configChannel.getMachineID(), logger);

        // The request carries the slice's end time rather than the current time, so all three
        // event groups are reported under that timeslice.
        eventDataRequest.setTimestamp(eventsForTimeslice.getTimesliceEndTimestamp());
        eventDataRequest.setComponentNodeId(configChannel.getNodeIDString());
        eventDataRequest.addEvents(eventsForTimeslice.getApplicationEvents());
        eventDataRequest.addEvents(eventsForTimeslice.getBtEvents());
        eventDataRequest.addEvents(eventsForTimeslice.getMachineEvents());
        return sendRequest(eventDataRequest, eventsForTimeslice);
    }

    /**
     * A controller-side failure status or an unreadable reply is only logged and still returns
     * true; false comes solely from a transport exception or a non-OK HTTP status.
     */
    private boolean sendRequest(IEventDataRequest eventDataRequest, EventsForTimeslice eventsForTimeslice) {
        IHttpExecutionResponse httpResponse = eventDataRequest.sendRequest();

        if (httpResponse.isExceptionHappened() || httpResponse.isStatusNotOk()) {
            // The warning is skipped while the connection limit is active, but false is still
            // returned.
            if (!httpResponse.isConnectionLimitActive()) {
                logger.warn("Error sending event data to controller:" + httpResponse.getExceptionMessage());
            }
            return false;
        } else {
            try {
                IEventDataRequest response =
                    AgentRestRequestFactory.getAgentRESTRequestFactory().
                        getEventDataResponse(httpResponse, logger);

                if (response != null) {
                    numBadResponseWarningsIssued = 0;

                    if (response.isContextualLoggingEnabled()) {
                        AgentRequestLogger.log("EventSender", eventDataRequest,
                            response);
                    }

                    if (!response.isStatusSuccess()) {
                        logger.warn("Error in controller while processing event request " + response.getStatusMessage());
                        logger.warn("Failed to upload " + eventsForTimeslice.toString());
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Reported events for Timeslice Ending at[" + eventsForTimeslice.getTimesliceEndTimestamp() + "]");
                        }
                    }
                } else {
                    // The post-increment compares the old count, so with a limit of 5 warnings are
                    // logged for counts 0 through 4. That covers the first five consecutive null
                    // replies, after which the counter keeps growing silently.
                    if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
                        logger.warn("Unable to get EventDataResponse from controller");
                    }
                }
            } catch (ResponseReadException rre) {
                logger.warn("Error in reading event data response" + rre);
                logger.warn("Failed to upload " + eventsForTimeslice.toString());
            }
            return true;
        }
    }

    public boolean isReady() {
      return configChannel.isControllerCommunicationActive();
    }

}
