/*
 * Static helpers that put the JMX handler and the live-mode handler into a caller's session-type
 * map, each under one fixed key. Any handler already stored under that key is replaced.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;

import java.util.Map;

public class AgentTransientEventManagerHelper {

    public static void registerJMXOperationHandlers(
            Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> handlers,
            ITransientSessionOperationsHandler jmxHandle) {
        // Accepts any ITransientSessionOperationsHandler, so the JMX slot is not tied to a
        // particular handler class.
        handlers.put(TransientOperationConstants.SESSION_TYPE.JMX, jmxHandle);
    }

    public static void registerLiveModeOperationHandlers(
            Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> handlers,
            LiveModeOperationsHandler liveModeOperationsHandler) {
        handlers.put(TransientOperationConstants.SESSION_TYPE.LIVE_MODE,liveModeOperationsHandler);
    }
}
