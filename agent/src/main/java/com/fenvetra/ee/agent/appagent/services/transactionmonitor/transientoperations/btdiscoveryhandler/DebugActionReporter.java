/*
 * Queues debug action results reported during a BT discovery session, accepting at most one event
 * per four calls to triggerSecondCounter. reportEvent wraps an operation id and tree name-value
 * pairs into a single-element interceptor response and queues it. getData returns one queued event
 * per call, stamped with the transient BT session id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ExplorationInterceptorResponse;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TreeNameValuePair;
import com.fenvetra.ee.events.TransientEventData;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DebugActionReporter extends ARateLimitedDiscoveryPlugin<TransientEventData> {
    public static final int INTERVAL_IN_SECONDS = 4;
    public static final int SAMPLES_PER_INTERVAL = 1;

    private final IConfigurationChannel channel;

    @Inject
    public DebugActionReporter(IConfigurationChannel channel) {
        super(INTERVAL_IN_SECONDS, SAMPLES_PER_INTERVAL);
        this.channel = channel;
    }

    @Override
    public TransientEventData getData(TransientBTDiscoveryConfig transientBTDiscoveryConfig) {
        TransientEventData transientEventData = deQueue();
        if (transientEventData != null) {
            transientEventData.setTransientBTSessionId(transientBTDiscoveryConfig.getTransientBTSessionId());
        }
        return transientEventData;
    }

    @Override
    public void reportEvent(Object... obj) {

        // With one sample per interval, once an event has been queued this returns early until the
        // counter resets, so no event is built only to be dropped by enQueue.
        if (isLimitExceeded()) {
            return;
        }
        ExplorationInterceptorResponse[] result = new ExplorationInterceptorResponse[1];
        result[0] = new ExplorationInterceptorResponse();
        // Expects obj[0] to be the operation id String and obj[1] a TreeNameValuePair array. Other
        // types throw ClassCastException, and fewer than two elements throw
        // ArrayIndexOutOfBoundsException.
        String operationId = (String) obj[0];
        result[0].setTreeNameValuePairs((TreeNameValuePair[]) obj[1]);
        TransientEventData transientEventData = new TransientEventData();
        transientEventData.setOperation(TransientOperationConstants.OPERATIONS.UNINSTRUMENTED_INTERCEPTOR_OPERATION.name());
        transientEventData.setSessionType(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY.name());
        transientEventData.setNodeId(channel.getNodeID());
        transientEventData.setData(result);
        transientEventData.setSessionId(getSessionId());
        transientEventData.setOpId(operationId);
        transientEventData.setTransientBTSessionOperationId(operationId);
        enQueue(transientEventData);
    }
}
