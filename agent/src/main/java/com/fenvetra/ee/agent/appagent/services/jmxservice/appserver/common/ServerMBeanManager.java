/*
 * Schedules MBean server discovery and JMX metric reporting for the agent. Construction registers
 * the manager as an observer of the metric aggregator and of the JMX config. init then schedules a
 * one-time discovery run and a timer that logs reporting time every 60 seconds. Each time an
 * aggregator run ends, update queues a short-delay task that calls the reporter, and a
 * JMX_MBEAN_MANAGER_RESCHEDULE event replaces the discovery and timer tasks. An optional task
 * re-runs server discovery every few minutes, and shutdown cancels all three futures; updateValues
 * and the timer share the timeTakenBYReporter counter.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.BaseMBeanServerReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXPoller;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MBeanServer;

/**
 * ServerMBeanManager maintains scheduling of the MBean discovery
 */
@Singleton
public class ServerMBeanManager implements IAgentRunnable, IJMXPoller, Observer {

    private static final IADLogger logger = ADLoggerFactory.
            getLogger("com.fenvetra.JMX.ServerMBeanManager");

    /**
     * Volatile so the scheduler threads running the reporting tasks see the reporter set at
     * construction.
     */
    private volatile BaseMBeanServerReporter reporter = null;

    private IAgentScheduledFuture future;
    //Scheduler to calculate the time taken by reporter
    private IAgentScheduledFuture timerFuture;

    private IAgentScheduledFuture rediscoverMBeanServersFuture;

    /**
     * Milliseconds spent in reporter.report() from updateValues since the timer last logged;
     * atomic because scheduler threads add to it while the timer task reads and resets it.
     */
    private AtomicInteger timeTakenBYReporter = new AtomicInteger(0);
    /**
     * Last rediscovery period accepted, in minutes; 0 means no rediscovery task is running.
     */
    private int rediscoverMBeanServersInMin = 0;

    private static final int JMX_METRIC_REPORTING_TASK_INITIAL_DELAY_IN_MS = 10;

    private final IMetricHandler metricHandler;
    private final JMXMetricRepository jmxMetricRepository;
    private final IAgentScheduledExecutorService metricScheduler;
    private final IConfigurationChannel configurationChannel;
    private final JMXServiceConfig jmxServiceConfig;
    private final JMXDomainsFinder jmxDomainsFinder;

    @Inject
    public ServerMBeanManager(IAgentSchedulerManager schedulerManager, MetricHandler metricHandler,
                              BaseMBeanServerReporter serverReporter,
                              JMXMetricRepository jmxMetricRepository,
                              IConfigurationChannel configurationChannel,
                              JMXServiceConfig jmxServiceConfig,
                              JMXDomainsFinder jmxDomainsFinder) {
        this.metricHandler = metricHandler;
        // Registration happens here, so update can be called before init has scheduled anything.
        this.metricHandler.getMetricService().addObserverForMetricAggregator(this);
        this.configurationChannel = configurationChannel;
        this.jmxMetricRepository = jmxMetricRepository;
        this.metricScheduler = schedulerManager.getAgentMetricReporter();
        this.reporter = serverReporter;
        this.jmxServiceConfig = jmxServiceConfig;
        this.jmxServiceConfig.addObserver(this);
        this.jmxDomainsFinder = jmxDomainsFinder;
    }

    /**
     * Discovery is scheduled once, after the configured finder delay; the timer first fires after
     * that same delay and then every 60 seconds. This must run before any reschedule event,
     * because update only replaces futures that already exist.
     */
    public void init() {
        //schedule mbean server discovery task
        future = this.metricScheduler.schedule(this, jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds(),
                AgentTimeUnit.SECONDS);
        //run a timer thread to log time taken to publish jmx metrics.
        timerFuture = this.metricScheduler.scheduleWithFixedDelay(new ServerMetricTimer(),
                this.jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds(), 60, AgentTimeUnit.SECONDS);

        logger.info("Initialized MBean Finder schedulers with delay=" +
                jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds() + " secs");
    }

    /**
     * The returned domain map is not used here.
     */
    public void rediscoverMBeanServers() {
        //use jmxDomain finder to fetch all servers
        this.jmxDomainsFinder.loadAndGetDomainMapping();
        logger.info("Re-discovered MBean Servers");
    }

    /**
     * Sets how often rediscovery runs. A value equal to the last accepted one is ignored, 0
     * cancels the running task, and a positive value cancels any old task and starts a new one at
     * once, repeating every timeInMin * 60 seconds (5 gives 300 s). Negative values, and 0 with no
     * task running, change nothing; because the field starts at 0, a first call with 0 is ignored.
     */
    public void scheduleMBeanServersRediscovery(int timeInMin) {
        // Ignore if same value is passed.
        if(timeInMin == rediscoverMBeanServersInMin) {
            logger.info("Ignoring the value of rediscoverMBeanServersInMin as same as previous value.");
            return;
        }

        if(timeInMin == 0 && rediscoverMBeanServersFuture != null) {
            // cancel(false) lets a run already in progress finish.
            rediscoverMBeanServersFuture.cancel(false);
            rediscoverMBeanServersInMin = timeInMin;
            logger.info("Cancelled the RediscoverMBeanServersTask.");
        } else if(timeInMin > 0) {
            if(rediscoverMBeanServersFuture != null) {
                rediscoverMBeanServersFuture.cancel(false);
            }
            rediscoverMBeanServersFuture = this.metricScheduler. scheduleAtFixedRate(rediscoverMBeanServersTask, 0,
                            timeInMin * 60, AgentTimeUnit.SECONDS);
            rediscoverMBeanServersInMin = timeInMin;
            logger.info("Rescheduled the RediscoverMBeanServersTask for every " + timeInMin + " minutes.");
        }
    }

    /**
     * Catches Throwable so a reporter failure is logged and does not escape into the scheduler
     * thread.
     */
    private IAgentRunnable jmxMetricReportingTask = new IAgentRunnable() {
        public void run() {
            try {
                reporter.report();
            } catch (Throwable e) {
                logger.error("Error executing jmx mbean reporter -- ", e);
            }
        }
    };

    private IAgentRunnable rediscoverMBeanServersTask = new IAgentRunnable() {
        public void run() {
            try {
                rediscoverMBeanServers();
            } catch (Throwable e) {
                logger.error("Error rediscovering mBean servers -- ", e);
            }
        }
    };

    // Listen for metric aggregator and config reschedule events
    public void update(Observable o, Object arg) {
        // Events are compared by identity, so arg must be the very constant object that the
        // publisher passes.
        if (arg == MetricGenerationService.METRIC_AGGREGATOR_RUN_END) {
            if(null != reporter){
                if (logger.isDebugEnabled()) {
                    logger.debug("Scheduling JMXMetricReportingTask to run in "
                            + JMX_METRIC_REPORTING_TASK_INITIAL_DELAY_IN_MS + " ms");
                }
                // One-shot task, so reporting follows each aggregator run instead of keeping its
                // own fixed schedule.
                metricScheduler.schedule(jmxMetricReportingTask, JMX_METRIC_REPORTING_TASK_INITIAL_DELAY_IN_MS,
                        AgentTimeUnit.MILLISECONDS);
            }
        } else if(arg == JMXService.JMX_MBEAN_MANAGER_RESCHEDULE){

            // After a reschedule, discovery repeats at the configured delay instead of running
            // once as init set it up.
            if(this.future != null){
                this.future.cancel(false);
                future = this.metricScheduler.scheduleWithFixedDelay(this,
                        jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds(),
                        jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds(),
                        AgentTimeUnit.SECONDS);
                logger.info("Rescheduled future with delay: " + jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds());
            }else{
                logger.info("Failed to reschedule future with delay: " + jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds());
            }
            if(this.timerFuture != null){
                this.timerFuture.cancel(false);
                timerFuture = this.metricScheduler.scheduleWithFixedDelay(new ServerMetricTimer(),
                        jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds(), 60, AgentTimeUnit.SECONDS);
                logger.info("Rescheduled timerFuture with delay: " + jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds());
            }else{
                logger.info("Failed to reschedule timerFuture with delay: " + jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds());
            }
        }
    }


    //Task to calculate the time taken by reporter
    private class ServerMetricTimer implements IAgentRunnable {

        public ServerMetricTimer() {


        }

        public void run() {
            // Logs the summed milliseconds and clears the counter, so each line covers the time
            // since the previous log; with the timer disabled, the counter is left untouched.
            if (jmxServiceConfig.isEnableTimer()) {
                logger.info("Time Taken to report with sampling at [" + jmxServiceConfig.getJmxServerMetricsUpdateIntervalInSeconds()
                        + "] is [" + timeTakenBYReporter.get() + "]");
                //reset jmx timer variable
                timeTakenBYReporter.set(0);
            }
        }
    }

    public void refreshConfig(Map<String, String> changedProperties) {

    }


    /**
     * Returns at once when controller communication is down. With the timer enabled, a nonzero
     * startTime marks that timing is on, and the report's wall-clock time is added to the counter;
     * e.g. a 37 ms report adds 37.
     */
    public void updateValues() {
        if (!this.configurationChannel.isControllerCommunicationActive()) {
            return;
        }
        long startTime = 0;
        if (this.jmxServiceConfig.isEnableTimer()) {
            startTime = System.currentTimeMillis();
        }
        if (reporter != null) {
            reporter.report();
        }
        if (startTime > 0) {
            // The long difference is cast to int before being added.
            timeTakenBYReporter.addAndGet((int) (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Initialize and start the JMX MBean Discovery
     */
    public void run() {
        try {
            Map<String, Set<MBeanServer>> mbeanServersForDomainMap = jmxDomainsFinder.loadAndGetDomainMapping();
            StringBuilder sb = new StringBuilder();
            Set<String> domains = mbeanServersForDomainMap.keySet();


            // An empty mapping skips the server-version update, so the configuration channel keeps
            // whatever value it had.
            if (domains.size() > 0) {


                logger.info("###### Discovered server [" + jmxDomainsFinder.getServerName() + "] ################");
                // populate it to configurationChannel
                this.configurationChannel.setServerVersion(jmxDomainsFinder.getServerName());
                sb.append("The following domains were discovered [");
                for (String domain : domains) {
                    // Each domain is followed by ", ", so domains a and b log as "[a, b, ]".
                    sb.append(domain).append(", ");
                }
                sb.append("]");

                logger.info(sb.toString());
                logger.info("Started JMX MBean Reporter");

            } else {
                // Nothing retries here; unless a reschedule event has made discovery repeat, this
                // was the only attempt.
                logger.error("Failed to discover any domains. Consider increasing MBeanFinderDelay");
            }

        } catch (Throwable e) {
            logger.error("Error occurred during discovery of domains : ", e);
        }

    }

    /**
     * Cancel jmx polling scheduler
     */
    public void shutdown() {
        // cancel(true) interrupts tasks in progress, unlike the cancel(false) calls used when
        // rescheduling.
        if (future != null) {
            future.cancel(true);
        }
        if (timerFuture != null) {
            timerFuture.cancel(true);
        }
        if (rediscoverMBeanServersFuture != null) {
            rediscoverMBeanServersFuture.cancel(true);
        }
    }

}
