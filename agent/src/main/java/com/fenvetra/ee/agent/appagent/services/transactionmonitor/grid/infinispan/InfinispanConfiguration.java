/*
 * Holds the run-time on/off switch that both Infinispan interceptors check at the start of each
 * tracked method. registerConfigProperties subscribes this object to changes of
 * infinispan-enabled; until a change arrives the flag stays at DEFAULT_ENABLED_STATE, which is
 * true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InfinispanConfiguration implements IServicePropertyListener
{

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.InfinispanConfiguration");

    @Inject
    public InfinispanConfiguration()
    {

    }


    public void registerConfigProperties(IConfigManager configManager)
    {
        String propertyNames[] = { PROPERTY_INFINISPAN_ENABLED };
        configManager.registerConfigPropertyChangeListener("InfinispanConfiguration", propertyNames, this);
    }


    /**
     * Declared volatile so that a value written by the config-change callback is seen by
     * interceptor threads without locking.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;


    public static final String PROPERTY_INFINISPAN_ENABLED = "infinispan-enabled";

    public static final boolean DEFAULT_ENABLED_STATE = true;


    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {

        if (propertyName.equals(PROPERTY_INFINISPAN_ENABLED))
        {
            // The raw value goes to safeParseBoolean with DEFAULT_ENABLED_STATE as its fallback;
            // the field is written and logged only when the parsed value differs from the current
            // one.
            boolean enabled = StringOperations.safeParseBoolean(newPropertyValue, DEFAULT_ENABLED_STATE);

            if (this.enabled != enabled)
            {
                logger.info("Setting " + PROPERTY_INFINISPAN_ENABLED + " to " + enabled);
                this.enabled = enabled;
            }
        }
    }


    public boolean isEnabled()
    {
        return enabled;
    }

}
