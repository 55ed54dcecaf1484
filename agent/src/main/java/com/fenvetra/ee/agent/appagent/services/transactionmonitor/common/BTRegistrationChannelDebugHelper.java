/*
 * Turns BT registration requests and responses into agent debug events and hands them to the
 * AgentDebugEventSender singleton. Both helpers funnel into sendEvent. It builds the event from
 * the primary payload, optionally attaches the originating request's payload and a copied
 * diagnostic list, and then dispatches the event.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.List;

public class BTRegistrationChannelDebugHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTRegistrationChannelDebugHelper");

    static void handleBTRegsitrationRequest(IBTRegistrationRequest request) {
        sendEvent(request, null, "agent_bt_regisration_request", null);
    }

    /**
     * The response is the event's main payload, and the request's payload rides along as its
     * request payload.
     */
    static void handleBTRegistrationResponse(IBTRegistrationRequest request, IBTRegistrationRequest response, List<ApplicationDiagnosticData> adds) {
        sendEvent(response, request, "agent_bt_registration_response", adds);
    }

    private static void sendEvent(IBTRegistrationRequest requestOrResponse, IBTRegistrationRequest requestOnResponse, String type, List<ApplicationDiagnosticData> adds) {
        if (logger.isDebugEnabled()) {
            logger.debug("Firing BT registration channel " + requestOrResponse + " event");
        }
        AgentDebugBTRegistrationEvent event = new AgentDebugBTRegistrationEvent(type, requestOrResponse.getPayload());
        if (requestOnResponse != null) {
            event.setRequestPayload(requestOnResponse.getPayload());
        }
        if (adds != null) {
            // Copies the diagnostics into a new list, so later changes to the caller's list do not
            // alter the event's list.
            List<ApplicationDiagnosticData> cloned = new ArrayList<>();
            CollectionHelper.addAll(cloned, adds);
            event.setApplicationDiagnosticDatas(cloned);
        }
        AgentDebugEventSender.getInstance().onEvent(event);
    }
}
