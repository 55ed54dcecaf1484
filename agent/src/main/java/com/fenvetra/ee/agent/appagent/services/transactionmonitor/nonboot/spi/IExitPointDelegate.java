package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;

/**
 * One exit point type (JDBC, HTTP, JMS, Kafka, ...): its backend discovery configuration, the
 * rules it applies when started, and whether its exit calls are monitored. The transaction
 * monitoring service calls init, configure and start on every registered delegate.
 * AExitPointDelegate implements it.
 */
public interface IExitPointDelegate {

    /**
     * Takes the service configuration and config manager, ahead of any exit point configuration
     * passed to configure.
     */
    void init(IServiceConfig serviceConfig, IConfigManager configManager);

    /**
     * Applies the backend discovery configuration; isInitial is true for the first configuration
     * received at start.
     */
    void configure(IExitPointConfiguration exitPointConfiguration, boolean isInitial);

    /**
     * Applies the delegate's instrumentation rules. isConstructorMode tells whether async
     * correlation instruments constructors.
     */
    void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase transactionSnapshotService,
               boolean isConstructorMode);

    /**
     * Takes no engine or snapshot service, so anything start set up that must be undone has to be
     * kept by the delegate itself.
     */
    void stop();

    /**
     * A disabled delegate's exit calls are not monitored.
     */
    void setEnabled(boolean enabled);

    /**
     * Read side of setEnabled.
     */
    boolean isEnabled();
}
