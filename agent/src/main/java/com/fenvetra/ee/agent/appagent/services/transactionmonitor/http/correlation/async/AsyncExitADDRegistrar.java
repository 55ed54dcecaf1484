/*
 * Configures the shared AbstractADDRegistrar machinery for async exit diagnostic data. The
 * constructor passes a registration limit of 100, the same logger for both logger parameters, and
 * the delays and periods of the scheduled tasks. The two overrides supply the event type used when
 * the limit is reached and turn each registration into ApplicationDiagnosticData of type
 * THREAD_TASK.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractADDRegistrar;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncExitADDRegistrar extends AbstractADDRegistrar {

    private final static IADLogger log = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AsyncExitADDRegistrar");

    /**
     * All intervals are in seconds. Registration runs after 10 s and then every 10 s, the failure
     * logger after 300 s and then every 300 s, and the limit-reached emitter every 900 s.
     */
    private static final int REGISTRATION_TASK_INITIAL_DELAY_IN_SECS = 10;
    private static final int REGISTRATION_TASK_PERIOD_IN_SECS = 10;
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS = 300;
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS = 300;
    private static final int MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS = 900;

    @Inject
    public AsyncExitADDRegistrar(final ADDRegistrationChannel registrationChannel, EventGenerationServiceFactory egs, IAgentSchedulerManager schedulerManager) {
        // The limit of 100 is parsed from a string, and the same logger is passed twice.
        super(registrationChannel, egs.getEventGenerationService(), log, log, Integer.valueOf("100"),
                REGISTRATION_TASK_INITIAL_DELAY_IN_SECS, REGISTRATION_TASK_PERIOD_IN_SECS,
                FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS, FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS,
                MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS, schedulerManager);
    }

    @Override
    protected EventType getLimitReachedEventType() {
        // Limit-reached notices are emitted as AGENT_DIAGNOSTICS events.
        return EventType.AGENT_DIAGNOSTICS;
    }

    @Override
    protected ApplicationDiagnosticData createApplicationDiagnosticData(ADDRegistrationChannel registrationChannel, String uniqueKey, String addName, String addSummary, Map<String, String> metaInfoProperties) {
        // The registration channel argument is ignored, and every entry is created as THREAD_TASK
        // regardless of which exit produced it.
        return ADDs.createAppDiagnosticData(uniqueKey, addName, addSummary, ApplicationDiagnosticDataType.THREAD_TASK, metaInfoProperties);
    }
}
