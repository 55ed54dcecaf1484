/*
 * Holds one process-wide switch, read through the shared INSTANCE, that decides whether BrokerExit
 * writes a correlation header into outgoing broker messages. It starts true and is updated
 * whenever the service property wm-broker-enabled changes; the serviceName argument is not
 * checked.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class BrokerConfig implements IServicePropertyListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
        "com.fenvetra.tm.webmethods.BrokerConfig");

    protected BrokerConfig() {
        // Empty constructor
    }

    private static final BrokerConfig INSTANCE = new BrokerConfig();

    private static final String WM_BROKER_ENABLED = "wm-broker-enabled";

    private static final boolean WM_BROKER_ENABLED_DEFAULT = true;

    /**
     * Volatile because the property listener writes it while instrumented threads read it through
     * isBrokerCorrelationEnabled.
     */
    private volatile boolean brokerCorrelationEnabled = WM_BROKER_ENABLED_DEFAULT;

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        if (WM_BROKER_ENABLED.equals(propertyName)) {
            // The default true is passed as the fallback for values safeParseBoolean cannot read.
            brokerCorrelationEnabled = StringOperations.safeParseBoolean(newPropertyValue,
                    WM_BROKER_ENABLED_DEFAULT);
            String message = String.format("Setting [%s] to [%s]",
                    WM_BROKER_ENABLED,
                    brokerCorrelationEnabled);
            logger.info(message);
        }
    }

    public static BrokerConfig getInstance() {
        return INSTANCE;
    }

    public boolean isBrokerCorrelationEnabled() {
        return brokerCorrelationEnabled;
    }
}
