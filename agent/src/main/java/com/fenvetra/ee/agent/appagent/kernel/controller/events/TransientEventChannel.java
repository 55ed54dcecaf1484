/*
 * Carries transient-operation traffic between the agent and the controller as the REST transport
 * for ATransientEventChannel. getOperationsFromController() polls the controller for pending
 * operations, while sendEventsToController() uploads operation results. Both build a request
 * through AgentRestRequestFactory from the shared configuration channel and stamp it with the
 * current time adjusted by the inherited time-skew handler. Failure paths (uninitialized channel,
 * transport exception, controller error status, unreadable reply) are logged and turned into an
 * empty list. Only exceptions other than ResponseReadException escape to the caller.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ATransientEventChannel;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientEventChannel;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class TransientEventChannel extends ATransientEventChannel implements ITransientEventChannel
{
    /**
     * Supplies the controller host, port, machine ID and node ID for every request, and gates
     * polling through isInitialized().
     */
    private IConfigurationChannel configChannel;

    /**
     * The time-skew handler passed to the superclass is read back below as the inherited
     * timeSkewHandler field.
     */
    protected TransientEventChannel(ILogger logger, IControllerTimeSkewHandler timeSkewHandler,
                                    Map<TransientOperationConstants.SESSION_TYPE,ITransientSessionOperationsHandler> sessionHandlers,
                                    IConfigurationChannel configChannel, IAgentScheduledExecutorService scheduler)
    {
        super(logger, timeSkewHandler, sessionHandlers, scheduler);
        this.configChannel = configChannel;
    }


    @Override
    protected List<ITransientOperationInfo> getOperationsFromController(ILogger logger) throws Exception
    {

        // Polling returns an empty list until the channel reports initialized, so no request is
        // built before then.
        if(!configChannel.isInitialized())
        {
            // not initialized yet
            return AgentCollectionHelper.emptyList();
        }

        ITransientEventDataRequest eventDataRequest =
            AgentRestRequestFactory.getAgentRESTRequestFactory()
                .getTransientEventDataRequest(configChannel.getControllerHost(),
                    configChannel.getControllerPort(), configChannel.getMachineID(), logger);

        // adjust time for skew
        final ControllerTimeSkewSnapshot timeSkewSnapshot =
            timeSkewHandler.getTimeSkewSnapshot();
        // A single snapshot is taken, so this request's timestamp uses one consistent skew value.
        long sendTimestamp =
                timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());

        eventDataRequest.setTimestamp(ClockUtilsHelper.getDateFromLong(sendTimestamp));
        eventDataRequest.setComponentNodeId(String.valueOf(configChannel.getNodeID()));

        IHttpExecutionResponse httpResponse = eventDataRequest.sendRequest();

        // Only a transport exception ends the poll here; an HTTP status that is not OK still goes
        // on to reply parsing.
        if (httpResponse.isExceptionHappened())
        {
            if (!httpResponse.isConnectionLimitActive())
            {
                logger.warn("Error sending event data to controller: " + httpResponse.getExceptionMessage());
            }
            return AgentCollectionHelper.emptyList();
        }

        try
        {
            ITransientEventDataRequest response = AgentRestRequestFactory.getAgentRESTRequestFactory().getTransientEventDataResponse(httpResponse, logger);

            if (response.isContextualLoggingEnabled())
            {
                AgentRequestLogger.log("TransientEventChannel", eventDataRequest, response);
            }

            if (!response.isStatusSuccess())
            {
                logger.warn("Error in controller while processing event request " + response.getStatusMessage());
            }
            else
            {
                // A null event list and an empty one are both treated as "no operations".
                if (response.getEvents() != null && response.getEvents().size() > 0)
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Received [" + response.getEvents().size() + "] operations from controller.");
                    }

                    // The reply's events are typed as ITransientOperationInfo and passed through
                    // CollectionHelper.getNewList; this is the only path that can return a
                    // non-empty list.
                    return CollectionHelper.<ITransientOperationInfo>getNewList(response.<ITransientOperationInfo>getEvents());
                }
                else
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("No operations received from controller.");
                    }
                }
            }
        }
        catch (ResponseReadException rre)
        {
            logger.warn("Error in reading event data response", rre);
        }

        return AgentCollectionHelper.emptyList();
    }

    /**
     * Uploads operation results; every call that completes returns an empty list, and only
     * exceptions other than ResponseReadException reach the caller.
     */
    protected List<ITransientOperationInfo> sendEventsToController(List<TransientEventData> events, ILogger logger)
        throws Exception
    {

        // When debug logging is on, every event must also be an ITransientOperationInfo, because
        // each is cast to read its result array; any other event throws ClassCastException here.
        if (logger.isDebugEnabled())
        {
            for (AgentEventData eventData : events)
            {
                ITransientOperationResult[] data = ((ITransientOperationInfo)eventData).getData();
                if (null != data)
                {
                    for (ITransientOperationResult r : data)
                    {
                        logger.debug("Result [" + r + "]");
                    }
                }
                else
                {
                    logger.debug("Result is NULL");
                }
            }

        }
        ITransientEventDataRequest eventDataRequest =
                AgentRestRequestFactory.getAgentRESTRequestFactory()
                        .getTransientEventDataRequest(configChannel.getControllerHost(),
                                configChannel.getControllerPort(), configChannel.getMachineID(), logger);

        // adjust time for skew
        final ControllerTimeSkewSnapshot timeSkewSnapshot =
                timeSkewHandler.getTimeSkewSnapshot();
        // Computed once and reused for the request and for every event below, so all of them share
        // the same skew-adjusted timestamp.
        long sendTimestamp =
                timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
        
        Date dateToSend = ClockUtilsHelper.getDateFromLong(sendTimestamp);
        

        eventDataRequest.setTimestamp(dateToSend);
        eventDataRequest.setComponentNodeId(String.valueOf(configChannel.getNodeID()));

        // Each passed event is changed in place: its node ID and timestamp are overwritten with
        // this agent's node ID and the send time before it is added to the request.
        for (TransientEventData eventData: events)
        {
            eventData.setNodeId(configChannel.getNodeID());
            eventData.setTimestamp(sendTimestamp);
        }

        eventDataRequest.addEvents(events);

        IHttpExecutionResponse httpResponse = eventDataRequest.sendRequest();

        // A transport exception is logged without stopping processing; the reply is still handed
        // to the parser, whose outcome decides any further logging.
        if (httpResponse.isExceptionHappened()) {
            logger.warn("Error sending event data to controller: " + httpResponse.getExceptionMessage());
        }

        try
        {
            ITransientEventDataRequest response = AgentRestRequestFactory.getAgentRESTRequestFactory().getTransientEventDataResponse(httpResponse, logger);

            if (response.isContextualLoggingEnabled())
            {
                AgentRequestLogger.log("TransientEventChannel", eventDataRequest, response);
            }

            if (!response.isStatusSuccess())
            {
                logger.warn("Error in controller while processing event request " + response.getStatusMessage());
            }
        }
        catch (ResponseReadException rre)
        {
            logger.warn("Error in reading event data response", rre);
        }

        // Nothing from the controller's reply to this upload is passed back to the caller.
        return AgentCollectionHelper.emptyList();
    }

}
