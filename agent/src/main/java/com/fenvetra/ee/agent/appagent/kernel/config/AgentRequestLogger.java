/*
 * Writes a request and its response as one framed info entry on a logger of its own. The two log
 * overloads turn each object into text, passing a null object on as null, and logString builds the
 * block.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.spi.IAgentRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentRequest;

/**
 * Helper class to log agent requests
 *
 */
public class AgentRequestLogger {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DEBUGRequestLogger");

    /**
     * Config requests are rendered with toStringPayload, while the overload below uses plain
     * toString for app agent requests.
     */
    public static void log(String message, IAgentRequest configRequest, IAgentRequest configResponse) {

        logString(message,
                ((configRequest != null) ? configRequest.toStringPayload() : null),
                ((configResponse != null) ? configResponse.toStringPayload() : null));

    }

    public static void log(String message, IAppAgentRequest request, IAppAgentRequest response) {

        logString(message,
                ((request != null) ? request.toString() : null),
                ((response != null) ? response.toString() : null));

    }

    /**
     * The output is a REQUEST banner with the message, the request text, a RESPONSE banner, the
     * response text and a closing line, with NULL printed for a missing side. Everything goes out
     * in a single info call, so the parts stay together in the log.
     */
    public static void logString(String message, String request, String response) {

        StringBuilder sb = new StringBuilder();
        sb.append("************ " + message + " REQUEST ***********");
        sb.append("\n");
        if (request != null) {
            sb.append(request);
        } else {
            sb.append("NULL");
        }
        sb.append("\n*********** " + message + " RESPONSE ************");
        sb.append("\n");
        if (response != null) {
            sb.append(response);
        } else {
            sb.append("NULL");
        }
        sb.append("\n**********************************");
        logger.info(sb.toString());

    }

}
