/*
 * Triggers a snapshot for each transaction checked while the agent is inside a configurable window
 * after startup. The policy turns itself off the first time a check finds that the window has
 * passed. The window start is taken at construction and taken again whenever the policy is
 * re-enabled through setEnabled or the enable-startup-snapshot-policy property, so re-enabling
 * opens a fresh window. The window length is kept in seconds, can be set through the annotated
 * node property, and is converted to milliseconds on each check. Registering with the config
 * manager in the constructor is what routes property changes to servicePropertyChanged.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;

@NodePropertyListener(id = "ApplicationStartupPolicy")
public class ApplicationStartupPolicy implements ISnapshotPolicy, IServicePropertyListener
{
    private static final int MILLS_PER_SECOND = 1000;
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.ApplicationStartupPolicy");
    private boolean enabled;
    private long startTimeMillis;

    /**
     * Window length in seconds, held in an atomic holder. startSnapshot reads it on every call,
     * and the node-property setter replaces it.
     */
    private IAgentAtomicInteger secondsDurationStartupSnapshots = new AgentAtomicIntegerImpl(0);

    public ApplicationStartupPolicy(IConfigManager configManager, boolean enabled, int secondsDurationStartupSnapshots)
    {
        this.startTimeMillis = ClockUtils.getCurrentTime();
        this.secondsDurationStartupSnapshots.set(secondsDurationStartupSnapshots);
        this.enabled = enabled;
        logger.info("Startup policy " + this.enabled);
        configManager.registerConfigPropertyChangeListener(this);
    }

    public SnapshotPolicy getName()
    {
        return SnapshotPolicy.APPLICATION_STARTUP;
    }

    public void configure(BTConfigurations globalSnapshotConfig)
    {
    }

    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long registeredTransactionId)
    {
        if(enabled)
        {
            // Example with a duration of 120 seconds: the limit is 120000 ms, so a call 119999 ms
            // after the start yields a trigger and a call at 120000 ms does not.
            if(ClockUtils.getCurrentTime() - startTimeMillis < getMilliSecondsDurationStartupSnapshots())
            {
                // The message receives the window in whole seconds, which is the millisecond limit
                // divided back by 1000.
                return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForApplicationStartup(getMilliSecondsDurationStartupSnapshots()/  MILLS_PER_SECOND));
            }
            else
            {
                // Once the window has passed, the policy disables itself, so later calls return
                // the empty trigger without reading the clock. After construction, only setEnabled
                // and the property listener can set enabled back to true.
                enabled = false;
                return SnapshotTrigger.EMPTY_TRIGGER;
            }
        }
        else
        {
            return SnapshotTrigger.EMPTY_TRIGGER;
        }
    }

    @NodeProperty(key = "seconds-duration-startup-snapshots",
                  defaultValue = "120",
                  description = "Time duration in which StartupSnapshots policy will remain active")
    public void setSecondsDurationStartupSnapshots(int durationInSeconds) {
        this.secondsDurationStartupSnapshots.set(durationInSeconds);
    }

    public int getSecondsDurationStartupSnapshots() {
        return this.secondsDurationStartupSnapshots.get();
    }

    private int getMilliSecondsDurationStartupSnapshots() {
        // Recomputed on every call, so a new seconds value applies from the next check. For values
        // above 2147483 seconds the int product overflows.
        return this.secondsDurationStartupSnapshots.get() * MILLS_PER_SECOND;
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        // Only the enable-startup-snapshot-policy property is acted on, but every property change,
        // relevant or not, is logged below.
        if(propertyName.equals("enable-startup-snapshot-policy"))
        {
            // Restarting the window when the property turns the policy on gives a full new window.
            // Otherwise the window would be measured from construction and might already have
            // passed.
            if(StringOperations.safeParseBoolean(newPropertyValue, false))
            {
                startTimeMillis = ClockUtils.getCurrentTime();
            }
            enabled = StringOperations.safeParseBoolean(newPropertyValue, enabled);
        }

        logger.info("Setting '" + propertyName + "' with value '" + newPropertyValue + "'");

    }

    /**
     * Unlike the property path, this resets the start time on every call, whether enabling or
     * disabling. The reset only matters once the policy is enabled.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        this.startTimeMillis = ClockUtils.getCurrentTime();
    }
}
