/*
 * Schedules the AMX boot task once two conditions meet: the boot flag has been set to true and
 * init() has run. The delay depends on whether the Glassfish ready callback has arrived, and at
 * most one boot task stays pending. Each new schedule cancels the previous future, so a later
 * onReady() replaces an earlier long-delay schedule with the configured delay.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IGlassfishLifecycleEventListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

public class BootAMXManager implements IGlassfishLifecycleEventListener {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.BootAMXManager");
    /**
     * All mutable state is volatile because the setter, init() and the Glassfish callback may run
     * on different threads.
     */
    private volatile boolean bootAMX = false;
    private volatile boolean glassfishReady = false;
    private final JMXMetricRepository repository;
    private final ServerMBeanManager serverMBeanManager;
    private final IAgentScheduledExecutorService executorService;
    private final JMXServiceConfig jmxServiceConfig;
    private volatile IAgentScheduledFuture bootTaskFuture;
    private volatile boolean initialized = false;

    public BootAMXManager(final JMXMetricRepository repository,
                          final ServerMBeanManager serverMBeanManager,
                          final IAgentScheduledExecutorService scheduledExecutorService,
                          final JMXServiceConfig jmxServiceConfig) {
        this.repository = repository;
        this.serverMBeanManager = serverMBeanManager;
        this.executorService = scheduledExecutorService;
        this.jmxServiceConfig = jmxServiceConfig;
    }

    /**
     * Unlike setBootAMX, this does not check initialized: if the flag is already true, the task is
     * scheduled even before init().
     */
    @Override
    public void onReady() {
        glassfishReady = true;
        logger.info("Glassfish onReady() callback received");
        if (isBootAMX()) {
            logger.info("Glassfish server is now ready. Will start BootAMXTask in [" + jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds() + "] secs");
            bootAMX(jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds());
        }
    }

    public boolean isBootAMX() {
        return bootAMX;
    }

    /**
     * Before init() this only records the flag; init() replays it. Example: setBootAMX(true) with
     * Glassfish not ready schedules the task in 600 secs; a later onReady() cancels that and
     * reschedules with the configured delay.
     */
    public void setBootAMX(boolean bootAMX) {
        this.bootAMX = bootAMX;
        if (initialized && bootAMX) {
            if (glassfishReady) {
                logger.info("BootAMX node property is set to true. Will start BootAMXTask in [" + jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds() + "] secs");
                bootAMX(jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds());
            } else {
                // if glassfish is not ready yet, then will schedule the boot task with 600 secs delay.
                // once glassfish is ready, onReady() reschedules it with the configured delay.
                long delayInSec = 600;
                logger.info("BootAMX node property is set to true. Will start BootAMXTask in [" + delayInSec + "] secs");
                bootAMX(delayInSec);
            }
        }
    }

    /**
     * cancel(true) may interrupt a task that is already running before the replacement is
     * scheduled.
     */
    private void bootAMX(long delayInSecs) {
        if (bootTaskFuture != null) {
            bootTaskFuture.cancel(true);
        }
        bootTaskFuture = executorService.schedule(new BootAMXTask(repository, serverMBeanManager), delayInSecs, AgentTimeUnit.SECONDS);
    }

    /**
     * Sets initialized first so the replayed setBootAMX call can actually schedule.
     */
    public void init() {
        this.initialized = true;
        setBootAMX(bootAMX);
    }

}
