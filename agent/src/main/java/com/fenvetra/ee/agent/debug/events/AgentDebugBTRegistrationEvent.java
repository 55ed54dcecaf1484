package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.List;
import java.util.Map;

/**
 * A business transaction registration request or answer: its payload, the payload of the request
 * an answer belongs to, and the error kinds (diagnostic data) registered with it.
 */
public class AgentDebugBTRegistrationEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    /**
     * Not set by either constructor; stays null unless setRequestPayload is called.
     */
    private Map<String, Object> requestPayload;
    private List<ApplicationDiagnosticData> applicationDiagnosticDatas;

    /**
     * The payload becomes the event object and is kept by reference. The request payload and
     * diagnostic data start null.
     */
    public AgentDebugBTRegistrationEvent(String eventType, Map<String, Object> payload) {
        super(eventType, payload);
    }

    public Map<String, Object> getRequestPayload() {
        return requestPayload;
    }

    public void setRequestPayload(Map<String, Object> requestPayload) {
        this.requestPayload = requestPayload;
    }

    public List<ApplicationDiagnosticData> getApplicationDiagnosticDatas() {
        return applicationDiagnosticDatas;
    }

    public void setApplicationDiagnosticDatas(List<ApplicationDiagnosticData> applicationDiagnosticDatas) {
        this.applicationDiagnosticDatas = applicationDiagnosticDatas;
    }
}
