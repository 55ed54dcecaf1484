/*
 * Reads heap, non-heap, garbage collection and per-pool memory figures from the JVM's management
 * beans and pushes them into metric reporters as whole megabytes or percentages. The constructor
 * first checks for the HotSpot Java 6 G1 leak case. If it finds it, it sets every disable flag and
 * builds nothing; otherwise it creates the reporters under a JVM navigation path, sets up GC
 * reporters through the memory usage provider and fetches the MX beans. A caller then invokes
 * updateValues repeatedly, and refreshConfig may re-run the GC setup with new bean names. Each
 * metric group has its own disable flag, so a failure in one group stops only that group on later
 * calls.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXServiceConstants;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.metrics.JVMMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.text.Collator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* Captures memory metrics related to the following.
*
* <ol>
* 	<li>Heap
*   <li>Non-Heap
*   <li>Garbage Collection Time
*   <li>Memory Pools
* </ol>
*
*
*/
public class MemoryMetricGenerator implements JVMMetrics, IJMXServiceConstants {

    /**
     * Named logger shared by all instances, used for setup info, exhausted retries and capture
     * failures.
     */
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.JMX.MemoryMetricGenerator");
    
    /**
     * Bytes per megabyte (1,048,576); integer division truncates, so 1,572,864 used bytes are
     * reported as 1.
     */
    private static final int MB_DIVIDER = (1024 * 1024);

    /**
     * Java 6 runtime version that java.runtime.version must sort before for
     * isBadG1GarbageCollector to go on to check for G1.
     */
    private static final String JAVA_RELEASE_LEAK_FIXED_IN = "1.6.0_32";
    /**
     * Substring that java.vm.name must contain for the leak check to continue.
     */
    private static final String HOTSPOT = "HotSpot";
    /**
     * Prefix that java.runtime.version must start with for the leak check to continue.
     */
    private static final String JAVA_1_6_VERSION = "1.6.0";
    /**
     * JVM input argument that marks G1 as active; it is matched with contains, so any argument
     * holding this text counts.
     */
    private static final String G1_GC_CMDLINE_ARGUMENT = "-XX:+UseG1GC";

    /**
     * Message sent to the controller from the constructor when the leak case is detected.
     */
    private static final String GC_BUG_EVENT = "Unable to capture GC data because of potential HotSpot memory leak with G1";

    /**
     * Passed to every reporter factory call so that all reported values reach the same handler.
     */
    private final IMetricHandler metricHandler;

    // Heap memory metric reporters
    private IMetricReporter currentHeapMemoryInUseReporter;

    private IMetricReporter committedHeapMemoryReporter;

    private IMetricReporter maxHeapMemoryReporter;

    // Non-heap memory metric reporters
    private IMetricReporter currentNonHeapMemoryInUseReporter;

    private IMetricReporter committedNonHeapMemoryReporter;

    private IMetricReporter maxNonHeapMemoryReporter;

    // GC time metric reporters
    private IMetricReporter overallGCTimeSpentreporter;

    private IMetricReporter minorGCInvokedReporter;

    private IMetricReporter minorGCTimeSpentreporter;

    private IMetricReporter majorGCInvokedReporter;

    private IMetricReporter majorGCTimeSpentreporter;

    /**
     * Navigation path JVM > Garbage Collection, parent of the GC reporters and, through cloneNav,
     * of each memory pool's path; it stays null in the leak case.
     */
    private CategoryNav gcCategory;

    /**
     * Created in the non-leak path together with the other heap reporters, which updateHeapValues
     * uses without null checks.
     */
    private IMetricReporter percentageHeapMemoryUsedReporter;
    /**
     * Created only when max non-heap reporting is enabled; otherwise it stays null and is never
     * used, because updateNonHeapValues returns before reaching it.
     */
    private IMetricReporter percentageNonHeapMemoryReporter;

    // Memory JMX MBeans
    private MemoryMXBean memoryBean;

    /**
     * Pools read on each update; updateMemoryPoolValues removes entries when a pool fails for
     * good.
     */
    private List<MemoryPoolMXBean> memoryPoolBeans;

    /**
     * Disable flags: once true, the matching update method returns at once. They start false and
     * are only ever set to true, never cleared.
     */
    private boolean reportHeapDisabled;

    private boolean reportNonHeapDisabled;

    private boolean reportMemoryPoolDisabled;

    private boolean reportGCDisabled;

    /**
     * Set on Java 8 or in the leak case; it keeps the non-heap max and Used % reporters from being
     * created or reported.
     */
    private boolean reportMaxNonHeapDisabled;

    /**
     * Holds the caller's map itself; refreshConfig writes changed entries into it, and
     * initGCCounters reads the GC bean names from it.
     */
    private Map<String,String> serviceProperties =  null;

    private final JMXMetricReporter jmxMetricReporter;

    private final JMXServiceConfig jmxServiceConfig;
    private final IMemoryUsageProvider memoryUsageProvider;

    /**
     * Counts IllegalArgumentException failures of non-heap reads; a successful read does not reset
     * it.
     */
    private int nonHeapMemoryRetryCount;

    /**
     * Counts IllegalArgumentException failures of heap reads, separately from the non-heap count;
     * a successful read does not reset it.
     */
    private int heapMemoryRetryCount;


    /**
     * Creates a new generator for capturing memory related metrics
     * @param metricHandler the metric data handler
     * @param serviceProperties
     * @param jmxMetricReporter a metric reporter helper
     * @param jmxServiceConfig jmx service configuration
     * @param memoryUsageProvider
     */
    public MemoryMetricGenerator(
            IMetricHandler metricHandler,
            Map<String, String> serviceProperties,
            JMXMetricReporter jmxMetricReporter, JMXServiceConfig jmxServiceConfig, IMemoryUsageProvider memoryUsageProvider) {

        // Each category below is a clone of this root, so adding links to one does not change the
        // others.
        CategoryNav navSuffix = new CategoryNav("JVM");
        this.metricHandler = metricHandler;
        this.serviceProperties = serviceProperties;
        this.jmxMetricReporter = jmxMetricReporter;
        this.jmxServiceConfig = jmxServiceConfig;
        this.memoryUsageProvider = memoryUsageProvider;

        if (JavaVersionUtil.isJava8()) {
            this.reportMaxNonHeapDisabled = true;
        }

        if (isBadG1GarbageCollector()) {
            // HotSpot Java 6 before JAVA_RELEASE_LEAK_FIXED_IN leaks native memory with G1,
            // so skip all memory JMX MBeans to exclude them from monitoring.
            this.reportGCDisabled = true;
            this.reportMemoryPoolDisabled = true;
            this.reportNonHeapDisabled = true;
            this.reportHeapDisabled = true;
            this.reportMaxNonHeapDisabled = true;
        } else {

            CategoryNav heapMemoryCategory = navSuffix.cloneNav();
            CategoryNav nonHeapMemoryCategory = navSuffix.cloneNav();
            this.gcCategory = navSuffix.cloneNav();

            heapMemoryCategory.addMetricLink("Memory","Heap");
            nonHeapMemoryCategory.addMetricLink("Memory","Non-Heap");
            // Each reporter's name is appended under the category path, e.g. JVM > Memory > Heap >
            // Current Usage (MB).
            this.currentHeapMemoryInUseReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Current Usage (MB)", metricHandler);
            this.percentageHeapMemoryUsedReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Used %", metricHandler);
            this.committedHeapMemoryReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Committed (MB)", metricHandler);
            this.maxHeapMemoryReporter = jmxMetricReporter.createJVMReporter(heapMemoryCategory, "Max Available (MB)", metricHandler);

            this.currentNonHeapMemoryInUseReporter = jmxMetricReporter.createJVMReporter(nonHeapMemoryCategory, "Current Usage (MB)",  metricHandler);
            if (!reportMaxNonHeapDisabled) {
                this.maxNonHeapMemoryReporter = jmxMetricReporter.createJVMReporter(nonHeapMemoryCategory, "Max Available (MB)", metricHandler);
                this.percentageNonHeapMemoryReporter = jmxMetricReporter.createJVMReporter(nonHeapMemoryCategory, "Used %", metricHandler);
            }

            this.committedNonHeapMemoryReporter = jmxMetricReporter.createJVMReporter(nonHeapMemoryCategory, "Committed (MB)",  metricHandler);

            gcCategory.addMetricLink("Garbage Collection");

            // initGCCounters is called again from refreshConfig when properties change
            initGCCounters();
            // Sets memoryBean, which the heap and non-heap updates call whenever their flags are
            // false; in the leak case it stays null, but every flag is then true.
            initMemoryMBeans();
        }
    }



    /**
     * @return the maxNonHeapMemoryReporter
     */
    protected IMetricReporter getMaxNonHeapMemoryReporter() {
        return maxNonHeapMemoryReporter;
    }

    /**
     * @return the percentageNonHeapMemoryReporter
     */
    protected IMetricReporter getPercentageNonHeapMemoryReporter() {
        return percentageNonHeapMemoryReporter;
    }

    /**
     * Merges the changed keys into serviceProperties, then re-runs initGCCounters so that a newly
     * available GC bean gets reporters; reporters that already exist are kept, not rebuilt.
     */
    public void refreshConfig(Map<String, String> changedProperties){
        logger.info("Updating service properties :"+changedProperties);
        this.serviceProperties.putAll(changedProperties);
        initGCCounters();
    }

    /**
     * Parses the comma-separated minor and major bean names and hands them to the provider as
     * sets, so duplicates collapse. It then creates each reporter pair only when the provider has
     * that bean and the pair does not yet exist. Any Throwable is logged, leaving the later
     * reporters uncreated.
     */
    private void initGCCounters() {
        List<String> jmxGCMinorCollectionBeans = StringOperations
                .parseCommaSeparatedString(serviceProperties.get("jmx-gc-minorCollectionBean"));
        List<String> jmxGCMajorCollectionBeans = StringOperations
                .parseCommaSeparatedString(serviceProperties.get("jmx-gc-majorCollectionBean"));
        this.memoryUsageProvider.initGCBeans(new HashSet<String>(jmxGCMinorCollectionBeans), new HashSet<String>(jmxGCMajorCollectionBeans));
        try {
            // Create GC reporters once; an exception here will result in GC metrics not being captured
            if (!memoryUsageProvider.isMinorGCBeanNull() && minorGCTimeSpentreporter==null) {
                this.minorGCInvokedReporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Number of Minor Collections Per Min", metricHandler);
                this.minorGCTimeSpentreporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Minor Collection Time Spent Per Min (ms)", metricHandler);
                logger.info("Initialized Minor Collection GC metrics");
            }
            if (!memoryUsageProvider.isMajorGCBeanNull() && majorGCTimeSpentreporter==null) {
                this.majorGCInvokedReporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Number of Major Collections Per Min", metricHandler);
                this.majorGCTimeSpentreporter = jmxMetricReporter.createJVMGCMetricReporter(gcCategory, "Major Collection Time Spent Per Min (ms)", metricHandler);
                logger.info("Initialized Major Collection GC metrics");
            }
            // The overall reporter is created when at least one of the two beans is present.
            if ((!memoryUsageProvider.isMajorGCBeanNull() || !memoryUsageProvider.isMinorGCBeanNull())&& overallGCTimeSpentreporter==null) {
                this.overallGCTimeSpentreporter = jmxMetricReporter
                        .createJVMGCMetricReporter(gcCategory, "GC Time Spent Per Min (ms)", metricHandler);

                logger.info("Initialized Overall GC metrics");
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void initMemoryMBeans() {
        this.memoryBean =
                ManagementFactory.getMemoryMXBean();

        // ManagementFactory.getMemoryPoolMXBeans() may throw; memory pool reporting is then disabled
        try {
            this.memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();

            // Builds one log line listing pool names, e.g. "Initialized Memory Pool MX Beans, A,
            // B".
            StringBuilder memoryPoolsStr = new StringBuilder("Initialized Memory Pool MX Beans");
            for (MemoryPoolMXBean memoryPoolMXBean : this.memoryPoolBeans) {
                memoryPoolsStr.append(", ").append(memoryPoolMXBean.getName());
            }
            logger.info(memoryPoolsStr);
        } catch (Throwable t) {
            logger.error("Error initializing memory pool JMX MBeans", t);
            this.reportMemoryPoolDisabled = true;
        }
    }

    /**
     * Runs the four groups in a fixed order. Each group catches its own errors, so one failing
     * group does not stop the others in the same call.
     */
    public void updateValues() {
        updateHeapValues();
        updateNonHeapValues();
        updateGCValues();
        updateMemoryPoolValues();

    }

    private void updateNonHeapValues() {
        if (this.reportNonHeapDisabled)
            return;

        try {
            MemoryUsage nonHeapMemory =  memoryBean.getNonHeapMemoryUsage();
            // Used and committed are reported before the Java 8 check, so these two values are
            // reported whenever the non-heap flag is false.
            this.currentNonHeapMemoryInUseReporter.report(nonHeapMemory.getUsed() / MB_DIVIDER);
            this.committedNonHeapMemoryReporter.report(nonHeapMemory.getCommitted() / MB_DIVIDER);
            if (reportMaxNonHeapDisabled){
                return;
            }
            long nonHeapMemoryMax = nonHeapMemory.getMax();
            // Max may be -1, as per javadoc
            if (nonHeapMemoryMax != -1) {
                this.maxNonHeapMemoryReporter.report(nonHeapMemoryMax / MB_DIVIDER);
                // The percentage is computed in bytes and truncated: 300 MB used of a 1024 MB max
                // gives 29.29..., reported as 29.
                this.percentageNonHeapMemoryReporter.report((long) ((nonHeapMemory.getUsed() * 1.0 / nonHeapMemoryMax) * 100));
            }
        } catch (IllegalArgumentException iaEx) {
            // Tolerate intermittent IllegalArgumentException up to the configured retry count,
            // then stop reporting
            if (nonHeapMemoryRetryCount++ > jmxServiceConfig.getJmxMemoryMetricRetryCount()) {
                logger.info("Error in capturing non heap memory metrics, will not be reported" +  iaEx);
                this.reportNonHeapDisabled = true;
            }
        } catch (Throwable e) {
            logger.warn("Error in capturing non heap memory metrics, will not be reported", e);
            this.reportNonHeapDisabled = true;
        }

    }

    private void updateHeapValues() {
        if (this.reportHeapDisabled)
            return;

        try {
            MemoryUsage heapMemory =  memoryBean.getHeapMemoryUsage();
            this.currentHeapMemoryInUseReporter.report(heapMemory.getUsed() / MB_DIVIDER);
            this.committedHeapMemoryReporter.report(heapMemory.getCommitted() / MB_DIVIDER);

            long heapMemoryMax = heapMemory.getMax();
            // Max may be -1, as per javadoc
            if (heapMemoryMax != -1) {
                this.maxHeapMemoryReporter.report(heapMemoryMax / MB_DIVIDER);
                // Example: 512 MB used of a 2048 MB max gives 25.0, reported as 25.
                this.percentageHeapMemoryUsedReporter.report((long) ((heapMemory.getUsed() * 1.0 / heapMemoryMax) * 100));
            }
        } catch (IllegalArgumentException iaEx) {
            // Tolerate intermittent IllegalArgumentException up to the configured retry count,
            // then stop reporting
            if (heapMemoryRetryCount++ > jmxServiceConfig.getJmxMemoryMetricRetryCount()) {
                logger.info("Error in capturing heap memory metrics, will not be reported" +  iaEx);
                this.reportHeapDisabled = true;
            }
        } catch (Throwable e) {
            logger.warn("Error in capturing heap memory metrics, will not be reported", e);
            this.reportHeapDisabled = true;
        }

    }


	/**
	 * Reports count and time from the provider for each GC bean it holds, plus an overall time. It
	 * relies on initGCCounters having created the matching reporters; if one is missing, the
	 * resulting exception lands in the catch and disables GC reporting.
	 */
	private void updateGCValues() {

        if (this.reportGCDisabled)
            return;

        try {
            long overallTimespentInGC = 0;
            if (!memoryUsageProvider.isMinorGCBeanNull()) {
                this.minorGCInvokedReporter.report(memoryUsageProvider.getMinorGCCount());
                this.minorGCTimeSpentreporter.report(memoryUsageProvider.getMinorGCTime());
                // Assigned rather than added because this is the first term; e.g. minor 120 ms
                // plus major 80 ms gives an overall 200 ms.
                overallTimespentInGC = memoryUsageProvider.getMinorGCTime();
            }

            if (!memoryUsageProvider.isMajorGCBeanNull()) {
                this.majorGCInvokedReporter.report(memoryUsageProvider.getMajorGCCount());
                this.majorGCTimeSpentreporter.report(memoryUsageProvider.getMajorGCTime());
                overallTimespentInGC += memoryUsageProvider.getMajorGCTime();
            }

            if (!memoryUsageProvider.isMinorGCBeanNull() || !memoryUsageProvider.isMajorGCBeanNull()) {
                this.overallGCTimeSpentreporter.report(overallTimespentInGC);
            }

        } catch (Throwable e) {
            logger.warn("Error in capturing GC metrics, will not be reported", e);
            this.reportGCDisabled = true;
        }

    }


    /**
     * Per-pool IllegalArgumentException counts keyed by the bean object; an entry is added on a
     * pool's first such failure.
     */
    private final Map<MemoryPoolMXBean,ADInteger> memPoolRetryCount = new HashMap<MemoryPoolMXBean,ADInteger>();
    /**
     * For each remaining pool, reports used MB, committed MB and, when the max is defined, max MB
     * under JVM > Garbage Collection > Memory Pools > pool name. The reporters are requested from
     * jmxMetricReporter on every pass. This method is package-private, unlike the other update
     * methods.
     */
    void updateMemoryPoolValues() {
        if (this.reportMemoryPoolDisabled)
            return;

        Iterator<MemoryPoolMXBean> poolIterator = this.memoryPoolBeans.iterator();

        while (poolIterator.hasNext()) {

            MemoryPoolMXBean pool = poolIterator.next();

            try {
                MemoryUsage usage = pool.getUsage();
                // Clones gcCategory so that the pool links are not added to the shared GC path.
                CategoryNav memoryPoolCategory = gcCategory.cloneNav();
                memoryPoolCategory.addMetricLink("Memory Pools", pool.getName());

                IMetricReporter currentReporter =
                        jmxMetricReporter.createJVMReporter(memoryPoolCategory, "Current Usage (MB)",  metricHandler);
                currentReporter.report(usage.getUsed() / MB_DIVIDER);

                IMetricReporter committedReporter =
                        jmxMetricReporter.createJVMReporter(memoryPoolCategory, "Committed (MB)", metricHandler);
                committedReporter.report(usage.getCommitted() / MB_DIVIDER);

                long reportedMax = usage.getMax();

                // Max may be -1, as per javadoc
                if (reportedMax != -1) {
                    IMetricReporter maxReporter =
                            jmxMetricReporter.createJVMReporter(memoryPoolCategory, "Max Available (MB)", metricHandler);

                    maxReporter.report(reportedMax / MB_DIVIDER);
                }
            } catch (IllegalArgumentException iaEx) {
            	
                ADInteger retryCountForMemPool = memPoolRetryCount.get(pool);
                if(retryCountForMemPool==null){
                    retryCountForMemPool = new ADInteger(0);
                    memPoolRetryCount.put(pool, retryCountForMemPool);
                }
                // same retry handling as for heap and non-heap, per pool
                if (retryCountForMemPool.getAndIncrement() > jmxServiceConfig.getJmxMemoryMetricRetryCount()) {
                    logger.info("Error in capturing memory pool [" + pool.getName() + "] usage metrics, will not be reported" +  iaEx);
                    // Removing through the iterator drops this pool from memoryPoolBeans during
                    // the loop, so later calls skip only this pool while the others keep
                    // reporting.
                    poolIterator.remove();
                }
            } catch (Throwable e) {
                logger.warn("Error in capturing memory pool [" + pool.getName() + "] usage metrics, will not be reported", e);
                poolIterator.remove();
            }
        }
    }

    /**
     * Returns true only for a HotSpot VM whose runtime version starts with the Java 6 prefix,
     * sorts before JAVA_RELEASE_LEAK_FIXED_IN, and has an input argument containing the G1 flag.
     * In that case it also logs a warning and sends GC_BUG_EVENT. Any Throwable, such as one from
     * a missing system property, is logged and leaves the result false.
     */
    private boolean isBadG1GarbageCollector() {

        boolean bReturn = false;
        try {
            // HotSpot Java 6 before JAVA_RELEASE_LEAK_FIXED_IN has a native memory leak with G1
            String javaRuntimeVersion = System.getProperty("java.runtime.version");

            String javaVMName = System.getProperty("java.vm.name");
            boolean javaVMNameOk = javaVMName.contains(HOTSPOT);
            if (javaVMNameOk && javaRuntimeVersion.startsWith(JAVA_1_6_VERSION)) {
                // compare javaRuntimeVersion to JAVA_RELEASE_LEAK_FIXED_IN
                Collator collator = Collator.getInstance();
                // The two strings are compared as text with the default locale's Collator, and
                // only a negative result continues.
                if (collator.compare(javaRuntimeVersion, JAVA_RELEASE_LEAK_FIXED_IN) < 0) {

                    // Now check if the JVM is running on G1 via the -XX:+UseG1GC argument
                    List<String> vmargs = ManagementFactory.getRuntimeMXBean().getInputArguments();
                    Iterator iterator = vmargs.iterator();
                    while (iterator.hasNext()) {
                        String nextArg = (String) iterator.next();
                        if (nextArg.contains(G1_GC_CMDLINE_ARGUMENT)) {
                            bReturn = true;
                            logger.warn("Current JVM (java.runtime.version = " + javaRuntimeVersion + ", java.vm.name = " + javaVMName + ") has potential native heap memory leak when running G1 GarbageCollector. " + "\n" + "HotSpot bug 7066129. " + "\n" + "Nimbusware agent cannot collect GC metrics. "
                                    + " Recommend either disabling G1" + "or upgrading JVM to the " + JAVA_RELEASE_LEAK_FIXED_IN + " level");
                            sendErrorToController(GC_BUG_EVENT);
                            // Stops at the first match so that the warning and the controller
                            // event are sent once.
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Unable to determine if bad G1 GC is in use", t);
        }

        return bReturn;
    }

    /**
     * Wraps the message in an ERROR-severity AGENT_EVENT stamped with the current time and hands
     * it to an ErrorSender running on the agent's global scheduler.
     */
    private void sendErrorToController(String error) {
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, error);
        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        (new ErrorSender(eventData, scheduler)).attemptToSend();
    }
}
