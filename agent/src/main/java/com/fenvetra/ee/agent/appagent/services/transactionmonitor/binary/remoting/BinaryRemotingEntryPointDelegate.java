/*
 * Registers binary-remoting entry points with the transaction monitor by plugging the Thrift and
 * CQL rule appliers into the shared entry-point delegate base. init builds both appliers from the
 * config manager, so it has to run before _start, reconfigure or reconfigureServiceEndPoints touch
 * them. _start hands each applier the instrumentation engine, snapshot service, match-point
 * configuration and service-endpoint configuration, and then installs their interceptors. After
 * that, the two reconfigure methods let the base class take in the new settings and reapply both
 * appliers' interceptors. The acceptor this class puts into the base's txAcceptor wraps the
 * monitor taken from the lazily resolved TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLRemotingRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.ThriftRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.binary.remoting.BinaryRemotingMatchRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BinaryRemotingEntryPointDelegate extends AEntryPointDelegate {
    /**
     * Held as a Dagger Lazy, so the monitoring service is resolved on the first get() in
     * initTransactionAcceptor and not when this delegate is constructed.
     */
    protected final Lazy<TransactionMonitoringService> transactionMonitoringService;

    /**
     * Both appliers stay null until init runs. _start, reconfigure and reconfigureServiceEndPoints
     * dereference them without checks, so init must come first.
     */
    private ThriftRuleApplier thriftRuleApplier;
    private CQLRemotingRuleApplier cqlApplier;
    /**
     * One parser instance is created with the delegate and returned by every getNamingSchemeParser
     * call.
     */
    private BinaryRemotingNamingSchemeParser binaryRemotingNamingSchemeParser = new BinaryRemotingNamingSchemeParser();

    @Inject
    public BinaryRemotingEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        this.transactionMonitoringService = transactionMonitoringService;
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        this.thriftRuleApplier = new ThriftRuleApplier(configManager);
        this.cqlApplier = new CQLRemotingRuleApplier(configManager);
    }

    @Override
    public void stop() {
    }

    @Override
    protected String getEntryPointTagName() {
        return "binary-remoting-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A new parser is built on each call, unlike the naming-scheme parser, which is shared.
        return new BinaryRemotingMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return binaryRemotingNamingSchemeParser;
    }


    @Override
    protected void initTransactionAcceptor() {
        // The monitor instance is taken at the moment the acceptor is created, and this is where
        // the lazy service is first resolved.
        txAcceptor.set(new BinaryRemotingTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance()));
    }

    @Override
    protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfiguration) {
        // Both appliers are started before any interceptors are applied. This gives each applier
        // its engine and configuration before it installs anything.
        thriftRuleApplier.start(bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);
        cqlApplier.start(bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);
        thriftRuleApplier.applyInterceptors();
        // Only the CQL applier binds its interceptors before applying them; the Thrift applier
        // goes straight to applying.
        cqlApplier.bindInterceptors();
        cqlApplier.applyInterceptors();
    }

    @Override
    public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException {
        super.reconfigure(configuration);

        // Reapplying is skipped before start, because _start applies the interceptors itself once
        // the appliers have their engine and configuration.
        if(isStarted()) {
            thriftRuleApplier.applyInterceptors();
            cqlApplier.applyInterceptors();
        }
    }

    @Override
    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        super.reconfigureServiceEndPoints(serviceEndpointDefinitions);

        // Follows the same rule as reconfigure: endpoint changes reach the instrumentation only
        // after start, and before that _start picks them up.
        if(isStarted()) {
            thriftRuleApplier.applyInterceptors();
            cqlApplier.applyInterceptors();
        }
    }
}
