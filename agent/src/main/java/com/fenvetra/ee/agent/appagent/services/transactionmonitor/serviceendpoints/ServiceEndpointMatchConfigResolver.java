/*
 * Turns the first enabled service-endpoint match configuration that yields a name into a
 * ServiceEndpoint for the current request. Configurations are tried in list order. For each one,
 * the transaction acceptor builds a name from the payload using that configuration's discovery
 * scheme. The first non-empty name is paired with the type parsed from the configuration's
 * entry-point type string. The entry-point delegate must also report that auto discovery applies,
 * or nothing is resolved.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Identifies a transaction by the parameters defined in {@link ServiceEndpointMatchConfig#getDiscoveryConfig()}
 */
public class ServiceEndpointMatchConfigResolver implements IServiceEndpointResolver {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServiceEndpointMatchConfigResolver");
    public static final int NAME_LIMIT = 100;

    @Override
    public ServiceEndpoint resolveServiceEndpoint(ServiceEndPointConfiguration sepConfiguration,
                                                  IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher,
                                                  IEntryPointDelegate entryPointDelegate,
                                                  ITransactionAcceptor transactionAcceptor, ITransactionMonitor transactionMonitor,
                                                  int transformationId) {
        // Order matters: a later configuration is consulted only when every earlier one is
        // disabled or produced an empty name.
        for (ServiceEndpointMatchConfig config : sepConfiguration.getServiceEndpointMatchConfigs()) {
            if (config.isEnabled() && entryPointDelegate.isServiceEndpointAutoDiscoveryApplicable()) {
                String discoveredName = transactionAcceptor.getNameFromConfiguredNamingScheme(matchPointPayload, config.getDiscoveryConfig(), entryPointDelegate, false);
                logger.debugParams("Adding SEP discovered name - {}", discoveredName);
                if (StringOperations.isNotEmpty(discoveredName)) {
                    // Long discovered names are shortened with substring so the stored name never
                    // exceeds NAME_LIMIT characters.
                    if (discoveredName.length() > NAME_LIMIT) {
                        discoveredName = discoveredName.substring(0, NAME_LIMIT - 1);
                    }
                    String sepEntryPointType = config.getEntryPointTypeString();
                    // The type is looked up by name among the ServiceEndpointType constants, using
                    // the configuration's string rather than anything from the delegate.
                    ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
                    return new ServiceEndpoint(discoveredName, sepType);
                }
            }
        }

        // Null means no endpoint: the list was empty, every configuration was disabled or gave an
        // empty name, or auto discovery did not apply.
        return null;
    }
}
