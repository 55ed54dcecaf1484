/*
 * Singleton registrar that reports service endpoint application diagnostic data to the controller
 * through the shared base registrar. It fixes the base's schedule in seconds, its cap on
 * registrations and the event type raised when that cap is hit. It also tags every record it
 * creates as SERVICE_ENDPOINT.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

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

/**
 * Registers a service endpoint to be reported back to the controller.
 */
@Singleton
public class ServiceEndPointADDRegistrar extends AbstractADDRegistrar {
    /**
     * One logger fills both logger slots that the base constructor takes.
     */
    private static final IADLogger log = ADLoggerFactory.getLogger("com.fenvetra.serviceendpoints.ServiceEndPointADDRegistrar");

    /**
     * Registration runs first after 10 seconds, then every 10 seconds.
     */
    private static final int REGISTRATION_TASK_INITIAL_DELAY_IN_SECS = 10;
    private static final int REGISTRATION_TASK_PERIOD_IN_SECS = 10;

    /**
     * Failure-to-register logging waits 60 * 5 = 300 seconds, that is five minutes, before its
     * first run and between runs.
     */
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS = 60 * 5;
    private static final int FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS = 60 * 5;

    /**
     * Limit-reached events are emitted every 60 * 15 = 900 seconds, that is fifteen minutes; no
     * separate initial delay is passed for this task.
     */
    private static final int MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS = 60 * 15;

    @Inject
    public ServiceEndPointADDRegistrar(ADDRegistrationChannel registrationChannel, EventGenerationServiceFactory egs, IAgentSchedulerManager schedulerManager) {
        // Allow for a maximum of 100 service endpoint application diagnostic datas
        super(registrationChannel, egs.getEventGenerationService(), log, log, Integer.valueOf("100"), REGISTRATION_TASK_INITIAL_DELAY_IN_SECS, REGISTRATION_TASK_PERIOD_IN_SECS, FAILURE_TO_REGISTER_LOGGER_TASK_INITIAL_DELAY_IN_SECS, 
                FAILURE_TO_REGISTER_LOGGER_TASK_PERIOD_IN_SECS, MAX_ADD_REGISTRATION_LIMIT_REACHED_EVENT_EMITTER_TASK_PERIOD_IN_SECS, schedulerManager);
    }

    @Override
    protected EventType getLimitReachedEventType() {
        // Hitting the registration cap raises a general AGENT_DIAGNOSTICS event rather than a
        // service-endpoint-specific one.
        return EventType.AGENT_DIAGNOSTICS;
    }

	@Override
	protected ApplicationDiagnosticData createApplicationDiagnosticData(
			ADDRegistrationChannel registrationChannel, String uniqueKey,
			String addName, String addSummary,
			Map<String, String> metaInfoProperties) {
		// Builds the record from the key, name, summary and meta properties, with its type fixed
		// to SERVICE_ENDPOINT.
		return ADDs.createAppDiagnosticData(uniqueKey, addName, addSummary,
				ApplicationDiagnosticDataType.SERVICE_ENDPOINT,
				metaInfoProperties);
	}

}
