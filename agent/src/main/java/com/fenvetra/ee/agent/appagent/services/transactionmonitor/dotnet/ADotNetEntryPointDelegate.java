package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Base class for all EntryPointDelegates for .Net transaction entry points (ASP.net, JMS, etc)
 */
public abstract class ADotNetEntryPointDelegate extends AEntryPointDelegate {

    /**
     * The logger is private to this base class, so subclasses declare their own.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ADotNetEntryPointDelegate");

    /**
     * The transaction monitor in use
     */
    protected final ITransactionMonitor transactionMonitor;

    /**
     * Constructor
     */
    public ADotNetEntryPointDelegate() {
        // The monitor is fetched once at construction, so a delegate built before the monitoring
        // service has one keeps whatever value was returned then for its whole life.
        transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    /**
     * IOC entry point to provide configuration information
     * @param serviceConfig Configuration settings
     * @param configManager IOC dependency to the ConfigManager
     */
    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // No-op
    }

    /**
     * Logs whether monitoring is enabled for this entry point
     * @param dynamicRulesManager The configuration object to be loaded
     * @param bciEngine How bytecode instrumentation will be done
     * @param snapshotService IOC Dependency to use to sniff out snapshots
     * @param transactionMatchPointConfig Configuration on how to find transactions
     */
    @Override
    protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                          ITransactionSnapshotServiceBase snapshotService,
                          TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfiguration) {
        // This only logs the enabled state and does not gate anything, because the enabled flag is
        // acted on elsewhere.
        if (transactionMatchPointConfig.isEnabled()) {
            // The level check skips building the message string when info logging is off.
            if (logger.isInfoEnabled()) {
                logger.info(getEntryPointTagName() + " Monitoring is enabled");
            }
        } else {
            if (logger.isInfoEnabled()) {
                logger.info(getEntryPointTagName() + " Monitoring is DISABLED");
            }
        }
    }

    /**
     * There is nothing to release here, because init allocates nothing.
     */
    @Override
    public void stop() {
        // No-op
    }
}
