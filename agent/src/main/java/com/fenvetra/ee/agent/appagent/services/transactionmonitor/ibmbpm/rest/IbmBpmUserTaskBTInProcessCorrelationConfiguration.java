/*
 * Holds a runtime switch for in-process correlation of BPM user-task transactions. It registers
 * with the config manager at construction and is updated through changeProperty. The user-task
 * producer and consumer interceptors read isDisabled() on each tracked call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton @NodePropertyListener(id = "IbmBpmUserTaskBTInProcessCorrelationConfiguration")
public class IbmBpmUserTaskBTInProcessCorrelationConfiguration
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm.IbmBpmUserTaskBTInProcessCorrelationConfiguration");

    private static final String DISABLE_IBMBPM_USERTASK_BT_IN_PROCESS_CORRELATION = "disable-ibmbpm-usertask-bt-in-process-correlation";
    private static final boolean DEFAULT_DISABLED_STATE = false;

    /**
     * Volatile so a value written by the property callback is seen by interceptor threads without
     * locking; false, the default, means correlation is on.
     */
    private volatile boolean disabled = DEFAULT_DISABLED_STATE;

    @Inject
    public IbmBpmUserTaskBTInProcessCorrelationConfiguration(IConfigManager configManager)
    {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = DISABLE_IBMBPM_USERTASK_BT_IN_PROCESS_CORRELATION,
        description = "Sets whether BT in-process correlation for IBM-BPM UserTask BTs should be disabled or enabled",
        defaultValue = "false")
    public void changeProperty(boolean newPropertyValue)
    {
        // Only an actual change is logged and written, so repeated deliveries of the same value
        // stay silent.
        if(disabled != newPropertyValue)
        {
            logger.info("Setting " + DISABLE_IBMBPM_USERTASK_BT_IN_PROCESS_CORRELATION + " to " + newPropertyValue);
            this.disabled = newPropertyValue;
        }
    }

    public boolean isDisabled()
    {
        return this.disabled;
    }
}
