/*
 * Holds the enable-akka-metrics node property and passes each change on to the
 * AkkaMetricsReporter. The constructor registers the instance with the config manager as a
 * property listener, and the @NodeProperty setter receives the values. The flag is volatile, so
 * isAkkaMetricsEnabled on other threads sees the latest setting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMetricsReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "AkkaConfiguration")
public class AkkaConfiguration {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala" + AkkaConfiguration.class.getSimpleName());

    private static final String AKKA_METRICS_ENABLED = "enable-akka-metrics";
    private static final boolean AKKA_METRICS_ENABLED_DEFAULT = false;

    private volatile boolean akkaMetricsEnabled = false;

    private final AkkaMetricsReporter akkaMetricsReporter;

    @Inject
    public AkkaConfiguration(IConfigManager configManager, AkkaMetricsReporter akkaMetricsReporter) {
        configManager.registerConfigPropertyChangeListener(this);
        this.akkaMetricsReporter = akkaMetricsReporter;
    }

    public boolean isAkkaMetricsEnabled() {
        return akkaMetricsEnabled;
    }

    @NodeProperty(key = AKKA_METRICS_ENABLED, description = "enable or disable akka metrics", defaultValue = "false")
    public void setEnableMetrics(boolean val) {
        // Only real changes are passed on. The field starts false, so a false value never reaches
        // the reporter until true has been set first. Example: setting true logs, stores it and
        // calls the reporter, while a second call with true does nothing.
        if (akkaMetricsEnabled != val) {
            logger.info("Setting " + AKKA_METRICS_ENABLED  + " to " + val);
            akkaMetricsEnabled = val;
            akkaMetricsReporter.setEnableAkkaMetrics(akkaMetricsEnabled);
        }
    }

}
