package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.api;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.events.TransientEventData;

/**
 * This interface defines methods required to build operation handlers at the controller.
 * For Example HTTP Traffic capture, Exception capture, Exit point capture etc.
 */
public interface IBTDiscoveryPlugin {
    /**
     *
     * @param transientBTDiscoveryConfig
     * @return TransientEventData - Contains Data for the transient operation
     * Returns operation specific collected data. Returns null if no data to send at agent.
     */
    public TransientEventData getData(TransientBTDiscoveryConfig transientBTDiscoveryConfig);

    /**
     *
     * @param obj - Event data
     * Adds data to the queue which is requested by http clients.
     */
    public void reportEvent(Object... obj);

    /**
     * resets the state of the handler
     */
    public void reset();

    /**
     * Called when the session starts
     * @param sessionId
     */
    public void start(String sessionId);


    /**
     * Stops the operation handler
     */
    public void stop();
}
