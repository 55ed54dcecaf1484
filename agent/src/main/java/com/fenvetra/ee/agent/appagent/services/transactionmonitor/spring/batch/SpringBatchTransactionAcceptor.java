/*
 * Names Spring Batch business transactions from the first argument of the intercepted call, which
 * is taken to be a step execution. Discovery is switched on or off by the Spring Batch
 * configuration. The POJO acceptor's flow is reused, with both naming entry points overridden so
 * they share one path. That path falls back to the literal "UNKNOWN" when the argument is missing
 * or null, or when reflection fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

import javax.inject.Inject;

class SpringBatchTransactionAcceptor extends POJOTransactionAcceptor implements SpringBatchConstants {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springbatch.SpringBatchTransactionAcceptor");
    private final SpringBatchConfiguration springBatchConfiguration;

    @Inject
    SpringBatchTransactionAcceptor(final TransactionMonitoringService transactionMonitoringService,
                                   final SpringBatchConfiguration springBatchConfiguration) {
        // The base acceptor takes the monitor instance from the service once, at construction.
        super(transactionMonitoringService.getTransactionMonitorInstance());
        this.springBatchConfiguration = springBatchConfiguration;
    }

    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload payload, IConfigHolder ruleNode) {
        try {
            // The cast requires the payload to be a BasicMatchPointPayload; any other type throws
            // ClassCastException, which the catch below does not handle.
            Object[] paramValues = ((BasicMatchPointPayload) payload).getMethodEnv().getParamValues();
            if (paramValues.length > 0) {
                // Element 0 of the parameter array is taken as the step execution.
                Object stepExecution = ((BasicMatchPointPayload) payload).getMethodEnv().getParamValues()[0];

                // get info from step execution
                if (stepExecution != null) {
                    return SpringBatchReflectorUtils.getSpringBatchBTName(stepExecution);
                } else {
                    logger.warn("Unable to fetch Step Execution from Payload");
                }
            } else {
                logger.warn("No method params found in Payload");
            }

        } catch (ReflectionException e) {
            // Only exceptions whose isCached is false are logged; cached ones fall through
            // silently to the default name.
            if (!e.isCached()) {
                logger.warn("Error in setting Batch BT name - ", e);
            }
        }


        // Every path that does not return a name from reflection ends here, so callers receive a
        // non-null string.
        return "UNKNOWN";
    }

    @Override
    public String getNameFromConfiguredNamingScheme(IMatchPointPayload payload, DiscoveryNamingConfig discoveryConfig, IEntryPointDelegate entryPointDelegate, boolean btExcludeEarly) {
        // Ignores the discovery config, the delegate and the early-exclude flag, and routes into
        // the protected overload with a null rule node, which that overload never reads.
        return getNameFromConfiguredNamingScheme(payload, (IConfigHolder) null);
    }

    @Override
    protected boolean isDiscoveryEnabled(IConfigHolder ruleNode) {
        // Ignores the rule node, so one configuration switch governs discovery for every rule.
        return springBatchConfiguration.isEnabled();
    }
}
