/*
 * Logs details of each discovery config entry at debug level, then sends the whole list as a
 * transient operation event to the agent debug event sender.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

public class TransientEventChannelDebugHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransientEventChannelDebugHelper");

    public static void handleBTDiscoveryConfigResponse(List<TransactionMatchPointConfig> configs){

        // The loop reads each entry's discovery config, so when debug is enabled the list and
        // every entry's discovery config must be non-null.
        if(logger.isDebugEnabled()){
            logger.debug("Firing Transient Channel Operation transient_agent_config_response Event");

            for (TransactionMatchPointConfig config : configs) {
               logger.debug("Config entry point:" + config.getEntryPointTypeString());
               logger.debug("Config entry point Enabled:" + config.isEnabled());
               logger.debug("Config entry point auto discovery enabled:" + config.getDiscoveryConfig().isEnabled());
               logger.debug("Config Custom rules:" + config.getCustomMatchPointDefinitionsAsArrayList().size());
            }
        }

        // The event is built and sent on every call, whether or not debug logging is on, carrying
        // the same list that was logged.
        AgentDebugTransientOperationEvent event = new AgentDebugTransientOperationEvent("transient_agent_config_response", configs);
        AgentDebugEventSender.getInstance().onEvent(event);
    }
}
