/*
 * Base for exit point delegates. init, start and stop are empty, so subclasses override only what
 * they need. configure is final: it logs the received backend discovery config at debug level and
 * then hands over to configureInternal. An enabled flag defaults to true and is reported whenever
 * it is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public abstract class AExitPointDelegate implements IExitPointDelegate {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.AExitPointDelegate"); //$NON-NLS-1$

    /**
     * Volatile so a value written by setEnabled is seen by other threads calling isEnabled without
     * locking; starting at true keeps a new delegate active until told otherwise.
     */
    private volatile boolean enabled = true;

    @Override
    public void init(IServiceConfig agentServiceConfig, IConfigManager configManager) {
    }

    @Override
    public final void configure(final IExitPointConfiguration exitPointConfiguration, boolean isInitial) {
        // The guard skips building the parameter array and calling getBackendDiscoveryConfig when
        // debug is off; the configuration is dereferenced here only in that case.
        if (logger.isDebugEnabled()) {
            logger.debugParams("Received exit point config: [{}]", new Object[] { exitPointConfiguration.getBackendDiscoveryConfig() }); //$NON-NLS-1$
        }
        configureInternal(exitPointConfiguration, isInitial);
    }

    protected abstract void configureInternal(final IExitPointConfiguration exitPointConfiguration, boolean isInitial);

    @Override
    public void start(final IBCIEngineService bciEngine, final ITransactionSnapshotServiceBase transactionSnapshotService, boolean isConstructorMode) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Logged at info on every call, even when the value does not change; getName comes from
        // the subclass.
        logger.info("Exit point delegate [" + getName() + "] enabled = " + this.enabled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    protected abstract String getName();

}
