/*
 * Drives one JMX collection pass per call to report. A pass checks the enable switch, works out
 * whether it is a skip pass and takes the metric repository lock without waiting. It then
 * optionally pulls WebSphere PMI data through the perf servlet and routes each configured rule to
 * the default, the WebSphere MBean-attribute or the WebSphere PMI reporter. The lock is released
 * and resource-limit violations are posted in a finally block, so both happen on every pass that
 * got the lock, including one cut short by a metric limit.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.DefaultJMXAttributeMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereJMXAttributeMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePMIMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePerfServletReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BaseMBeanServerReporter {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.BaseMBeanServerReporter");

    public static final String DEFAULT_INSTANCE_IDENTIFIER = "name";

    public static final String NO_INSTANCE_IDENTIFIER = "none";

    public static final String PERF_SERVLET = "perfservlet";

    protected ManagedObjectFactory managedObjectFactory;

    /**
     * Created on the first pass that uses the perf servlet and kept for later passes.
     */
    private WebSpherePerfServletReporter perfServletReporter = null;

    /**
     * While true, WebSphere rules fall through to the default reporter.
     */
    private boolean disableWAS = false;

    /**
     * Counts metric-limit hits so that the limit error is logged once per interval-times-20 hits;
     * see the catch block in report.
     */
    private int limitReachedCounter = 0;

    /**
     * Volatile, so a change made by disable or enable on another thread is seen by the next report
     * call.
     */
    private volatile boolean disable = false;

    private JMXMetricRepository jmxMetricRepository;

    private JMXMetricReporterHelper reporterHelper;

    /**
     * Counts calls to report since the last pass that was not a skip pass.
     */
    private short iteration = 0;

    private final JMXEventGenerator jmxManagedObjectsEventGenerator;

    private final AJMXMetricReporter defaultAttributeReporter;
    private final AJMXMetricReporter webSphereMBeanAttributeReporter;
    private final AJMXMetricReporter webSpherePMIMetricReporter;
    private final JMXServiceConfig jmxServiceConfig;
    private final JMXDomainsFinder jmxDomainsFinder;

    private final JMXMetricValueUtility jmxMetricValueUtility;
    @Inject
    public BaseMBeanServerReporter(JMXMetricReporterHelper reporterHelper,
                                   JMXMetricRepository jmxMetricRepository,
                                   DefaultJMXAttributeMetricReporter defaultAttributeReporter,
                                   WebSphereJMXAttributeMetricsReporter webSphereMBeanAttributeReporter,
                                   WebSpherePMIMetricsReporter webSpherePMIMetricReporter,
                                   ManagedObjectFactory managedObjectFactory,
                                   JMXEventGenerator jmxManagedObjectsEventGenerator,
                                   JMXServiceConfig jmxServiceConfig,
                                   JMXDomainsFinder jmxDomainsFinder,
                                   JMXMetricValueUtility jmxMetricValueUtility) {
        this.managedObjectFactory = managedObjectFactory;
        this.jmxMetricRepository = jmxMetricRepository;
        this.reporterHelper = reporterHelper;
        this.jmxManagedObjectsEventGenerator = jmxManagedObjectsEventGenerator;
        this.defaultAttributeReporter = defaultAttributeReporter;
        this.webSphereMBeanAttributeReporter = webSphereMBeanAttributeReporter;
        this.webSpherePMIMetricReporter = webSpherePMIMetricReporter;
        this.jmxServiceConfig = jmxServiceConfig;
        this.jmxDomainsFinder = jmxDomainsFinder;
        this.jmxMetricValueUtility = jmxMetricValueUtility;
    }

    public void disable() {
        disable = true;
    }

    public void enable() {
        disable = false;
    }

    public void report() {
        boolean debug = logger.isDebugEnabled();

        // Checked before the iteration count moves, so disabled calls do not advance the skip
        // cycle.
        if (disable) {
            logger.debug("BaseMBeanServerReporter is disabled");
            return;
        }

        // For example, an interval of 10 seconds gives a target of 60 / 10 = 6: calls one to five
        // are skip passes, and the sixth clears the flag and resets the counter to 0.
        iteration++;
        boolean skipThisIteration = true;
        // An interval above 60 gives a target of 1, and an interval that does not divide 60 rounds
        // the target down.
        if (iteration >= Math.max(1, 60 / jmxServiceConfig.getJmxServerMetricsUpdateIntervalInSeconds())) {
            skipThisIteration = false;
            iteration = 0;
        }

        // A pass that cannot get the lock returns at once without touching any rule. This check
        // sits before the try so the finally block never unlocks a lock this call does not hold.
        if(!jmxMetricRepository.tryLock())
        {
            return;
        }

        try
        {
            // If WAS detected, call perf servlet to retrieve WAS PMI metrics
            if (jmxDomainsFinder.isContainsWebSphereDomain() && PERF_SERVLET.equals(JMXService.MBEAN_FINDER_OPTION)
                && MBeanServerFinderFactory.getWebSpherePerfServletHelper() != null) {
                if (null == perfServletReporter) {
                    perfServletReporter = new WebSpherePerfServletReporter(reporterHelper, jmxMetricValueUtility);
                }
                perfServletReporter.generateMetrics(jmxMetricRepository.getWASPMIMetricRules());
            }

            // now iterate over all jmx metric rules
            Collection jmxMetricRules = jmxMetricRepository.getCurrentConfig().values();

            if (debug) logger.debug("Number of JMX Metric rules to process: " + jmxMetricRules.size());

            for (Object _metricRule : jmxMetricRules) {
                JMXMetricRuleDO metricRule = (JMXMetricRuleDO) _metricRule;
                try {
                    if(isMetricRuleSkipped(metricRule))
                    {
                        continue;
                    }

                    // If Websphere Domain is recognized, check if the metric type is websphere pmi.
                    // Or if the pattern is an mbean pattern, then use WebSphereJMXAttributeMetricsReporter to
                    // only report mbean pattern metrics.
                    if (jmxDomainsFinder.isContainsWebSphereDomain() && (metricRule.isWebSpherePMI() || metricRule.isWebSphereMBeanPattern()) && !disableWAS) {
                        // PMI metrics go through the MBean server unless the perf servlet is in use.
                        if (metricRule.isWebSpherePMI() && !PERF_SERVLET.equals(JMXService.MBEAN_FINDER_OPTION)) {
                            logger.debug("Generating Websphere PMI metric");
                            webSpherePMIMetricReporter.reportMetric(metricRule, skipThisIteration);

                        } else if (metricRule.isWebSphereMBeanPattern()) {
                            logger.debug("Generating regular MBean metric");
                            webSphereMBeanAttributeReporter.reportMetric(metricRule, skipThisIteration);
                        }
                    } else {
                        logger.debug("Generating JMX metric");
                        /*
                         * Generate metric using standard JMX pattern using MBeanServer
                         */
                        defaultAttributeReporter.reportMetric(metricRule, skipThisIteration);
                    }
                } catch (Throwable e) {
                    if (e instanceof JMXMetricLimitExceededException) {
                        // With an interval of 10 seconds the modulus is 200. The first hit logs
                        // and resets the counter, which the increment then makes 1, so the next
                        // log comes on the 200th hit after it. The return ends the pass and leaves
                        // the remaining rules unprocessed, while the finally block still unlocks.
                        if (limitReachedCounter % (jmxServiceConfig.getJmxServerMetricsUpdateIntervalInSeconds() * 20) == 0) {
                            logger.error(e.getMessage());
                            limitReachedCounter = 0;
                        }
                        limitReachedCounter++;
                        return;
                    }
                    logger.error("Error occurred while generating metric : ", e);
                }
            }
        }
        finally
        {
            jmxMetricRepository.unlock();
            // The null check lets a pass complete when no event generator was injected.
            if (jmxManagedObjectsEventGenerator != null) {
                jmxManagedObjectsEventGenerator.checkAndPostResourceLimitViolations();
            }
        }
    }

    /**
     * Checks the rule's ignore flag, then its delegate's enabled flag, then the repository's
     * exclusion by object name, and returns true at the first that applies.
     */
    private boolean isMetricRuleSkipped(JMXMetricRuleDO metricRule)
    {
        boolean isDebug = logger.isDebugEnabled();
        if(metricRule.isIgnore())
        {
            if (isDebug) logger.debug("Ignoring rule [" + metricRule.getDelegate() + "]");
            return true;
        }

        if(!metricRule.getDelegate().isEnabled())
        {
            if (isDebug) logger.debug("Excluding rule [" + metricRule.getDelegate() + "] as it is [disabled]");
            return true;
        }

        if (jmxMetricRepository.shouldExclude(metricRule.getObjectName())) {
            if (isDebug) logger.debug("Excluding rule [" + metricRule.getDelegate() + "]");
            return true;
        }

        return false;

    }
}
