/*
 * Samples JVM statistics on a fixed schedule and hands them to metric reporters: thread count,
 * total and currently loaded class counts, process CPU time, and, through MemoryMetricGenerator,
 * memory figures. The constructor builds every reporter, schedules a JMXMetricUpdater task on the
 * agent metric scheduler and then loads the platform MX beans. On each tick the task first calls
 * checkIfDisabled and, if collection is allowed, calls updateValues. Each category has its own
 * disabled flag, so one category that fails stops while the others keep reporting. shutdown
 * cancels the scheduled task.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.CPUProcessUsagePercentHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.ICPUProcessUsagePercentHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXPoller;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.JVMMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JVMMetricReporter implements IJMXPoller, JVMMetrics {
    public final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JVMMetricReporter");

    private final MemoryMetricGenerator memoryMetricGenerator;

    /**
     * The two class-count reporters share the "Classes" category, and the thread reporter has its
     * own "Threads" category.
     */
    private final IMetricReporter currentThreadReporter;
    private final IMetricReporter totalClassesReporter;
    private final IMetricReporter currentClassesReporter;

    private final IMetricReporter processCPUTimeReporter;

    private final JMXMetricReporter jmxMetricReporter;

    private final IMetricHandler metricService;

    private ClassLoadingMXBean classLoadingBean = null;
    private ThreadMXBean threadMXBean = null;
    private OperatingSystemMXBean osMXBean = null;
    /**
     * Starts true when the CPU usage provider has no data, and is also set by the first failed CPU
     * read; once true it never resets.
     */
    private boolean reportProcessCPUDisabled;

    private boolean reportThreadsDisabled;
    private boolean reportClassDisabled;
    private ICPUProcessUsagePercentHandler cpuUsageCounter;
    private RuntimeMXBean runtimeMXBean;

    /**
     * Stays 0 if the operating system bean cannot be obtained.
     */
    private int numOfProcessors = 0;
    /**
     * Volatile because shutdown may run on a different thread from the one that built the
     * reporter.
     */
    private volatile IAgentScheduledFuture jvmUpdater;
    private final IAgentScheduledExecutorService metricScheduler;
    private final IConfigurationChannel configChannel;
	private final JMXServiceConfig jmxServiceConfig;
	private final IAgentDisableManager agentDisableManager;
	private final CPUUsageProvider cpuUsageProvider;

	@Inject
    public JVMMetricReporter(IAgentSchedulerManager schedulerManager, IConfigurationChannel configChannel,
							 IMetricHandler metricService,
							 Map<String, String> serviceProperties,
							 JMXServiceConfig jmxServiceConfig,
							 IMemoryUsageProvider memoryUsageProvider,
							 IAgentDisableManager agentDisableManager,
							 CPUUsageProvider cpuUsageProvider) {

        this.metricService = metricService;
        this.configChannel = configChannel;
		this.jmxServiceConfig = jmxServiceConfig;
		this.metricScheduler = schedulerManager.getAgentMetricReporter();
		this.agentDisableManager = agentDisableManager;
		this.cpuUsageProvider = cpuUsageProvider;
		// Checked once here, so if CPU data is unavailable at construction, CPU reporting stays
		// off for the life of this instance.
		reportProcessCPUDisabled = !cpuUsageProvider.isCpuUsageDataAvailable();

        CategoryNav jmxMetricSuffix = new CategoryNav("JVM");

        // Each category is taken from the "JVM" root by cloneNav before its own link is added, so
        // "Threads" and "Classes" each sit directly under "JVM".
        CategoryNav threadCategory = jmxMetricSuffix.cloneNav();

        // Must run before MemoryMetricGenerator and the createJVMReporter calls below, because all
        // of them use this reporter.
        jmxMetricReporter = createJMXMetricReporter();

		memoryMetricGenerator = new MemoryMetricGenerator(metricService, serviceProperties, jmxMetricReporter, jmxServiceConfig, memoryUsageProvider);

        threadCategory.addMetricLink("Threads");
        currentThreadReporter = jmxMetricReporter.createJVMReporter(threadCategory,
                "Current No. of Threads", metricService);

        CategoryNav classLoadingCategory = jmxMetricSuffix.cloneNav();
        classLoadingCategory.addMetricLink("Classes");
        totalClassesReporter = jmxMetricReporter.createJVMReporter(classLoadingCategory,
                "Total Classes Loaded", metricService);

        currentClassesReporter = jmxMetricReporter.createJVMReporter(classLoadingCategory,
                "Current Loaded Class Count", metricService);

        // Receives the running total of process CPU time in milliseconds, and its reporter comes
        // from createJVMDeltaReporter rather than createJVMReporter.
        processCPUTimeReporter = jmxMetricReporter.createJVMDeltaReporter("JVM|Process CPU Burnt (ms/min)", metricService);

        // first run is delayed by 5 seconds beyond the regular interval
        jvmUpdater = metricScheduler.scheduleAtFixedRate(
                new JMXMetricUpdater(this, "JVM"),
               jmxServiceConfig.getJmxJVMMetricsUpdateIntervalInSeconds() + 5, jmxServiceConfig.getJmxJVMMetricsUpdateIntervalInSeconds(),
                AgentTimeUnit.SECONDS);

        // Runs after scheduling, but the first run comes one full interval plus 5 seconds later
        // (e.g. 65 s for a 60 s interval), so the beans are normally set before updateValues first
        // reads them.
        initMXBeans();
    }

    /**
     * Protected so a subclass can supply its own JMXMetricReporter; it is called from the
     * constructor, before the subclass's fields are set.
     */
    protected JMXMetricReporter createJMXMetricReporter() {
        return new JMXMetricReporter();
    }

    /**
     * Reads numOfProcessors, so it must only be called after that field is set in initMXBeans.
     */
    private ICPUProcessUsagePercentHandler createCPUProcessUsageCounter() {
        return new CPUProcessUsagePercentHandler(metricService, jmxMetricReporter, numOfProcessors);
    }

    /**
     * Only the memory generator takes new configuration; the thread, class and CPU settings are
     * fixed at construction.
     */
    public void refreshConfig(Map<String, String> changedProperties) {
        memoryMetricGenerator.refreshConfig(changedProperties);
    }



    private void initMXBeans() {
        classLoadingBean = ManagementFactory.getClassLoadingMXBean();
        runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        threadMXBean = ManagementFactory.getThreadMXBean();

        // If the OS bean or the processor count fails, cpuUsageCounter stays null and
        // numOfProcessors stays 0, and only the usage-percent step in updateProcessCPUCounters is
        // skipped.
        try {
            osMXBean = ManagementFactory.getOperatingSystemMXBean();
            numOfProcessors = osMXBean.getAvailableProcessors();
            logger.info("Number of processors " + numOfProcessors);
            cpuUsageCounter = createCPUProcessUsageCounter();
        }
        catch(Throwable e) {
            logger.error("Cannot get Operating System MX Bean. CPU usage will not be monitored", e);
        }
        logger.debug("Initialized Core MX Beans ");
    }

    /**
     * Memory update is not wrapped here, so an exception from it goes up to JMXMetricUpdater.run,
     * which logs it.
     */
    public void updateValues() {

        updateThreadCounters();
        updateClassLoaderCounters();
        updateProcessCPUCounters();

        memoryMetricGenerator.updateValues();

        if (logger.isTraceEnabled())
            logger.trace("JMX metric values updated");
    }

    private void updateProcessCPUCounters() {

        if (reportProcessCPUDisabled)
            return;

        try {
			// Example: 2,500,000,000 ns of CPU time becomes 2500 ms after the integer division
			// below.
			long cpuTime = cpuUsageProvider.getCPUTimeinNanos();
			// nanoseconds to milliseconds
			int cpuBurn = (int) (cpuTime / 1000000);
			processCPUTimeReporter.report(cpuBurn);
            if (cpuUsageCounter != null) {
                // Gets both the JVM uptime and the raw nanosecond CPU time, so the handler can
                // relate CPU used to time elapsed.
                cpuUsageCounter.updateCPUUsage(runtimeMXBean.getUptime(), cpuTime);
            }
        }
        catch(Throwable t) {
            logger.warn("Error getting process CPU time", t);
            // A single failure turns off CPU reporting for good, so an error that keeps happening
            // is logged only once.
            reportProcessCPUDisabled = true;
        }

    }



    private void updateClassLoaderCounters() {

        if (reportClassDisabled)
            return;

        try {

            totalClassesReporter.report(classLoadingBean.getTotalLoadedClassCount());
            currentClassesReporter.report(classLoadingBean.getLoadedClassCount());

        } catch (Throwable e) {
            logger.error("Error getting class loaded", e);
            // Disables both class counters together, because they are read in one try block.
            reportClassDisabled = true;
        }
    }

    private void updateThreadCounters() {

        if (reportThreadsDisabled)
            return;

        try {

            currentThreadReporter.report(threadMXBean.getThreadCount());

        } catch (Throwable e) {
            logger.error("Error getting thread count", e);
            reportThreadsDisabled = true;
        }
    }

    public void shutdown() {
        // Passing true allows a run that is already in progress to be interrupted.
        jvmUpdater.cancel(true);
    }

    /**
     * The scheduled task: it holds the poller and a name used only in its warning message.
     */
    private class JMXMetricUpdater implements IAgentRunnable {

        private IJMXPoller jmxpoller;
        private String name;

        private JMXMetricUpdater(IJMXPoller jmxpoller, String name) {
            this.jmxpoller = jmxpoller;
            this.name  = name;

        }

        public void run() {

            if (checkIfDisabled())
                return;

            // Any Throwable from the update is logged with the task name and is not rethrown.
            try {
                jmxpoller.updateValues();
            } catch (Throwable e) {

                logger.warn("Error updating "+name+" JMX values", e);

            }


        }

    }

    /**
     * Checked on every tick, so when registration or the enable flags change, collection pauses or
     * resumes without rescheduling. Registration and the agent disable check come first and return
     * quietly; only the JMX-disabled case logs.
     */
    protected boolean checkIfDisabled() {
        if(!configChannel.isRegistered() || agentDisableManager.isAgentJvmMetricReportingDisabled()) {
            return true;
        }

        if (!jmxServiceConfig.isJmxDataEnabled()) {
            if (logger.isDebugEnabled())
                logger.debug("JMX data collection disabled");
            return true;
        }
        return false;
    }
}
