/*
 * Holds the agent's dev mode switch and its calls-per-minute suspend threshold, and notifies
 * registered observers when the switch flips. The switch follows the application configuration, on
 * exactly when the instrumentation level is DEVELOPMENT, and can also be set directly through
 * updateDevModeSetting. The threshold comes from the dev-mode-suspend-cpm node property. Both
 * values are volatile, so readers see updates without taking the lock, and observers receive an
 * ADBoolean carrying the new state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "DevModeConfig")
public class DevModeConfig extends Observable implements IServiceConfigListener
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DevModeConfig");

    /**
     * This must agree with the defaultValue string on the node property below, which is also 500.
     */
    private static final int DEFAULT_DEV_MODE_SUSPEND_CPM = 500;

    public static final String DEV_MODE_SUSPEND_CPM = "dev-mode-suspend-cpm";
    private volatile int devModeSuspendCpmThreshold = DEFAULT_DEV_MODE_SUSPEND_CPM;
    private volatile boolean devModeEnabled = false;

    /**
     * Marker stored in the thread-local while this thread is inside updateDevModeSetting. Only
     * whether it is non-null matters.
     */
    private final Object devModeSettingProgressIndicator = new Object();

    private final ThreadLocal<Object> devModeUpdateProgress = new ThreadLocal<>();

    @Inject
    public DevModeConfig(IConfigManager configManager)
    {
        configManager.registerConfigPropertyChangeListener(this);
        configManager.registerConfigDataChangeListener("DevModeConfig", this);
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest)
    {
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
        final ApplicationConfiguration applicationConfiguration = serviceConfigData.getApplicationConfiguration();
        // A request without application configuration leaves the current setting as it is.
        if (applicationConfiguration != null)
        {
            final InstrumentationLevel instLevel = applicationConfiguration.getInstrumentationLevel();
            final boolean newDevModeSetFromAppConfig = (instLevel == InstrumentationLevel.DEVELOPMENT);
            updateDevModeSetting(newDevModeSetFromAppConfig);
        }
    }

    @NodeProperty(key = DEV_MODE_SUSPEND_CPM, description = "Dev mode suspend call per minute threshold", defaultValue = "500")
    public void setDevModeSuspendCpmProperty(int suspendCPM)
    {
        // There is no range check: a threshold of 0 or below makes DevModeMonitor suspend dev mode
        // on any non-negative reading, since it compares CPM >= threshold.
        devModeSuspendCpmThreshold = suspendCPM;
        logger.info("Setting [devModeSuspendCpmThreshold] to " + devModeSuspendCpmThreshold);
    }

    public int getDevModeSuspendCPMValue()
    {
        return devModeSuspendCpmThreshold;
    }

    /**
     * synchronized alone does not stop an observer on the same thread from calling back in,
     * because Java monitors are reentrant. The thread-local marker catches that case, logs it with
     * a stack trace from a new RuntimeException, and returns without changing anything.
     */
    public synchronized void updateDevModeSetting(final boolean devModeEnabledLatest)
    {
        if (devModeUpdateProgress.get() != null)
        {
            logger.error("Observer should not update the dev mode config while being updated", new RuntimeException());
            return;
        }

        devModeUpdateProgress.set(devModeSettingProgressIndicator);
        if (devModeEnabledLatest != devModeEnabled)
        {
            devModeEnabled = devModeEnabledLatest;
            // Observable delivers notifications only after setChanged, and this runs only when the
            // value actually differs, so repeating the current state notifies nobody.
            setChanged();
            notifyObservers(new ADBoolean(devModeEnabled));
        }
        // Clearing the marker lets this thread call again later.
        devModeUpdateProgress.remove();
    }

    public void registerDevModeChangeObserver(final Observer observer)
    {
        addObserver(observer);
    }

    public boolean isDevModeEnabled()
    {
        return devModeEnabled;
    }

}
