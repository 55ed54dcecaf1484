/*
 * Collects exit point call graphs for a BT discovery session and hands them to the controller in
 * batches. reportEvent queues its first argument, capped at ten per thirty calls to
 * triggerSecondCounter. getData drains the whole queue into one event holding a single
 * uninstrumented traffic result, or returns null when nothing is queued. Each event carries the
 * session id set by start, the node id from the configuration channel, and the BT session id from
 * the config passed to getData.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.UninstrumentedTrafficDiscoveryResult;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles the {@link com.fenvetra.ee.controller.api.constants.TransientOperationConstants.OPERATIONS#OPERATION_GET_UNINSTRUMENTED_TRAFFIC}
 * This class a stateful service. Strategy would be as follows.
 * * The agent would send a fixed amount of traffic within a samplingDuration.
 * * The agent will stop sending data once the limit is exceeded.
 *
 * * The queued stacks are sent to the controller when requested.
 */
@Singleton
public class ExitPointStackReporter extends ARateLimitedDiscoveryPlugin<CallGraph> {

    private final static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.transientevent.bt.ExitPointStackReporter");
    /**
     * Thirty ticks and ten samples: if 25 stacks are reported within one window, only the first 10
     * are queued.
     */
    public static final int RESET_INTERVAL_IN_SECONDS = 30;
    public static final int SAMPLES_PER_INTERVAL = 10;
    private final IConfigurationChannel configurationChannel;

    @Inject
    public ExitPointStackReporter(IConfigurationChannel configurationChannel) {
        super(RESET_INTERVAL_IN_SECONDS, SAMPLES_PER_INTERVAL);
        this.configurationChannel = configurationChannel;
    }

    @Override
    public TransientEventData getData(TransientBTDiscoveryConfig transientBTDiscoveryConfig) {
        List<CallGraph> callGraphs = new ArrayList<>();
        CallGraph callGraph;
        // Drains until poll returns null, so stacks offered by other threads while the loop runs
        // may land in this batch.
        while ((callGraph = deQueue()) != null) {
            callGraphs.add(callGraph);
        }

        // An empty drain yields null, so no event is sent.
        if (callGraphs.size() <= 0) {
            return null;
        }

        UninstrumentedTrafficDiscoveryResult[] result = new UninstrumentedTrafficDiscoveryResult[1];
        result[0] = new UninstrumentedTrafficDiscoveryResult();
        // All drained graphs share the single result element rather than each getting its own.
        result[0].setCallGraph((CallGraph[]) CollectionHelper.collectionToArray(callGraphs, new CallGraph[callGraphs.size()]));
        TransientEventData transientEventData = new TransientEventData();
        transientEventData.setOperation(EnumHelper.getNameForEnumConstant(TransientOperationConstants.OPERATIONS.OPERATION_GET_UNINSTRUMENTED_TRAFFIC,
                TransientOperationConstants.OPERATIONS.OPERATION_GET_UNINSTRUMENTED_TRAFFIC));
        transientEventData.setSessionType(EnumHelper.getNameForEnumConstant(TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY,
                TransientOperationConstants.SESSION_TYPE.BT_DISCOVERY));
        transientEventData.setSessionId(getSessionId());
        transientEventData.setNodeId(configurationChannel.getNodeID());
        transientEventData.setTransientBTSessionId(transientBTDiscoveryConfig.getTransientBTSessionId());
        transientEventData.setData(result);
        // The trace message string is built only when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace("About to send " + callGraphs.size() + " stack traces to controller. Session ID: " + getSessionId() + ".");
        }

        return transientEventData;

    }


    @Override
    public void reportEvent(Object... eventObject) {
        // Null or empty arguments are ignored, and arguments after the first are ignored too. The
        // first should be a CallGraph, because getData reads the queue as CallGraph.
        if (eventObject != null && eventObject.length >= 1) {
            super.enQueue(eventObject[0]);
        }
    }
}
