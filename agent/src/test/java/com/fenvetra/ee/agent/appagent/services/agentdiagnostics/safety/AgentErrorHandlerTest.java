package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fenvetra.ee.agent.util.log4j.ADLevel;

class AgentErrorHandlerTest {

    @Test
    void anErrorReportedBeforeTheErrorMonitorExistsIsStillLoggedAndKeepsItsRule() {
        short flags = new AgentErrorHandler(null).reportError(new ErrorClassKey("logger", "java.lang.IllegalStateException"), 7, ADLevel.WARN);
        assertEquals(AgentErrorProcessor.DEFAULT_MASK, flags);
        assertTrue(AgentErrorProcessor.isLoggable(flags) && AgentErrorProcessor.isRuleEnabled(flags));
    }
}
