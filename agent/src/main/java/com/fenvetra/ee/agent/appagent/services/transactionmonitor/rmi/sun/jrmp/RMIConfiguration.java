/*
 * Holds the jrmp-enabled switch for JRMP tracking. The constructor registers the instance with the
 * config manager as a listener for that single property, and later changes update a static
 * volatile flag that the interceptor reads on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;

public class RMIConfiguration implements IServicePropertyListener {


    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.RMIConfiguration");
    private static final String JRMP_ENABLED = "jrmp-enabled";
    private static final boolean JRMP_DEFAULT_ENABLED_STATE = true;

    /**
     * The flag is static, so every instance shares it; volatile makes a write from the listener
     * visible to threads running intercepted calls. It starts as true until the property is set.
     */
    private static volatile boolean jrmpEnabled = JRMP_DEFAULT_ENABLED_STATE;

    @Inject
    public RMIConfiguration(IConfigManager manager) {
        registerConfigProperties(manager);
    }

    private void registerConfigProperties(IConfigManager configManager) {
        String[] propertyNames = new String[]{
                JRMP_ENABLED
        };
        configManager.registerConfigPropertyChangeListener("RMIConfiguration", propertyNames, this);
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        if (propertyName.equals(JRMP_ENABLED)) {
            // The new value is parsed with true as the second argument, the same value as the
            // default state.
            boolean jrmpEnabled = StringOperations.safeParseBoolean(newPropertyValue, true);
            // Logs and writes only on an actual change, so repeating the same value is silent.
            if (RMIConfiguration.jrmpEnabled != jrmpEnabled) {
                logger.info("Setting jrmp-enabled to " + jrmpEnabled);
                RMIConfiguration.jrmpEnabled = jrmpEnabled;
            }
        }
    }

    public boolean isJRMPEnabled() {
        return jrmpEnabled;
    }
}
