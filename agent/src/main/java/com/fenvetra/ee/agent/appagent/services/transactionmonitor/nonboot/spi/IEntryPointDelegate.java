package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * One entry point type (servlet, POJO, JMS, web service, ...): its transaction detection
 * configuration, the acceptor that names and accepts its transactions, its service end points and
 * its life cycle. The transaction monitoring service keeps one per entry point type name; it calls
 * init, then configure, then start. It holds its configuration (IConfigHolder) for the acceptors
 * and naming code. AEntryPointDelegate implements it.
 */
public interface IEntryPointDelegate extends IConfigHolder {

    // life cycle

    void init(IServiceConfig serviceConfig, IConfigManager configManager);

    /**
     * Call this after init and configure, in the order stated on this interface.
     */
    void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
               ITransactionSnapshotServiceBase snapshotService);

    void stop();

    boolean isStarted();

    // transaction detection configuration

    void configure(IEntryPointConfiguration configuration);

    /**
     * Only reconfigure declares ConfigurationException, so a rejected new configuration reaches
     * the caller as that exception.
     */
    void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException;

    ITransactionAcceptor getTransactionAcceptor();

    INamingSchemeParser getNamingSchemeParser();

    /**
     * This is a separate query from disableEntryType.
     */
    boolean isTransactionDetectionDisabled();

    /**
     * Whether transactions of this entry type are not to be detected at all.
     */
    boolean disableEntryType();

    // transient (live mode) business transaction discovery

    void onTransientBTConfigChange(TransactionMatchPointConfig txConfig);

    void onTransientBTSessionEnd();

    // service end points

    boolean isServiceEndpointAutoDiscoveryApplicable();

    /**
     * Each service end point configure method has a reconfigure counterpart that takes the same
     * list type.
     */
    void configureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs);

    void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs);

    void configureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions);

    void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions);

    /**
     * Excluded end points take ServiceEndpointDefinition lists, the same type as the included end
     * points.
     */
    void configureExcludedServiceEndpoints(List<ServiceEndpointDefinition> excludedServiceEndpoints);

    void reconfigureExcludedServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions);
}
