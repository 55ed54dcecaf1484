/*
 * Creates the analytics auto-collection components and ties their lifecycle to the configuration's
 * feature switch. The public constructor builds one configuration, one helper and one round-robin
 * rate limit manager. It shares them across the interceptor, rule applier, element analyzer and
 * stack-trace collector, so all of them read the same settings. start and stop attach and detach
 * the interceptor's writer whatever the switch says. Stack-trace collection, scheduler wiring and
 * listener registration happen only while the feature is enabled, and the switch is checked again
 * on each call.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphFilteringConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.AnalyticsStackTraceCollector;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.AnalyticsStackTraceElementAnalyzer;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.AnalyticsAutoDataCollectionRuleApplier;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.AnalyticsTransformationRuleUtility;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public class AnalyticsAutoDataCollectionService implements IAnalyticsAutoDataCollectionService {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsAutoDataCollectionService");
    public static final Object RESET_TASK_OBSERVER = new Object();
    public static final Object ANALYSIS_TASK_OBSERVER = new Object();
    public static final Object REAPER_TASK_OBSERVER = new Object();

    public static final Object SUPPRESSION_OBSERVER = new Object();

    private final AnalyticsAutoDataCollectionConfiguration configuration;

    private final AnalyticsStackTraceCollector stackTraceCollector;
    private final AnalyticsStackTraceElementAnalyzer elementAnalyzer;
    private final AnalyticsRoundRobinRateLimitManager rateLimitManager;

    private final AnalyticsAutoDataCollectionInterceptor interceptor;
    private final AnalyticsAutoDataCollectionRuleApplier ruleApplier;

    public AnalyticsAutoDataCollectionService(IBCIEngineService bciEngine, ThreadLocalManager threadLocalManager,
                                              IConfigurationChannel configChannel,
                                              AnalyticsAutoDataCollectionMetricReporter metricReporter,
                                              CallGraphFilteringConfig filteringConfig,
                                              GeneratedClassChecker generatedClassChecker) {
        // One helper instance supplies nanosecond timing to both the interceptor and the
        // stack-trace collector.
        AnalyticsAutoDataHelper autoDataHelper = new AnalyticsAutoDataHelper();
        this.configuration = new AnalyticsAutoDataCollectionConfiguration(
                filteringConfig, generatedClassChecker);
        // The same rate limit manager goes to the interceptor's base class and to the rule
        // applier, and later receives the scheduler in setScheduler.
        this.rateLimitManager = new AnalyticsRoundRobinRateLimitManager(this.configuration, threadLocalManager);

        this.interceptor = new AnalyticsAutoDataCollectionInterceptor(threadLocalManager, configChannel, metricReporter,
                this.configuration, new AnalyticsTransformationRuleUtility(bciEngine),
                autoDataHelper, rateLimitManager);
        // The rule applier needs the finished interceptor, so the interceptor must be built first.
        this.ruleApplier = new AnalyticsAutoDataCollectionRuleApplier(bciEngine, this.interceptor, this.rateLimitManager);

        this.elementAnalyzer = new AnalyticsStackTraceElementAnalyzer(bciEngine, this.configuration);

        // Built last because it depends on the analyzer and the rule applier created above.
        this.stackTraceCollector = new AnalyticsStackTraceCollector(elementAnalyzer,
                ruleApplier,
                metricReporter,
                configuration,
                autoDataHelper);
        logger.info("AnalyticsAutoDataCollectionService initialized, but not yet started.");
        logger.info("Collection feature is "+this.configuration.isCollectionFeatureEnabled());
    }

    /**
     * Accepts prebuilt components and logs nothing, so each part can be supplied separately.
     */
    protected AnalyticsAutoDataCollectionService(AnalyticsAutoDataCollectionConfiguration configuration,
                                                 AnalyticsStackTraceElementAnalyzer elementAnalyzer,
                                                 AnalyticsRoundRobinRateLimitManager rateLimitManager,
                                                 AnalyticsAutoDataCollectionInterceptor interceptor,
                                                 AnalyticsAutoDataCollectionRuleApplier ruleApplier,
                                                 AnalyticsStackTraceCollector stackTraceCollector) {
        this.configuration = configuration;
        this.elementAnalyzer = elementAnalyzer;
        this.rateLimitManager = rateLimitManager;
        this.interceptor = interceptor;
        this.ruleApplier = ruleApplier;
        this.stackTraceCollector = stackTraceCollector;
    }

    /**
     * The switch is read on each call, not once at construction.
     */
    public void collectStackTrace() {
        if (configuration.isCollectionFeatureEnabled()) {
            stackTraceCollector.collectStackTrace();
        } else {
            logger.debug("Collection feature disabled, so not collecting stack trace.");
        }
    }

    @Override
    public void registerConfigPropertyListener(IConfigManager configManager) {
        // Registers the configuration itself as the listener, and only if the feature is on at
        // that moment; when it is off, property changes are not delivered through this path.
        if (configuration.isCollectionFeatureEnabled()) {
            configManager.registerConfigPropertyChangeListener(configuration);
        } else {
            logger.debug("Collection feature disabled, so not registering property listener.");
        }
    }

    public void start(IAnalyticsAutoDataWriter autoDataWriter) {
        // The writer is attached before the feature check, so the interceptor has a writer even
        // when collection is disabled.
        this.interceptor.setAutoDataWriter(autoDataWriter);
        if (configuration.isCollectionFeatureEnabled()) {
            this.stackTraceCollector.start();
            logger.info("Started AnalyticsAutoDataCollectionService.");
        } else {
            logger.debug("AnalyticsAutoDataCollectionService is disabled, so nothing to start.");
        }
    }

    @Override
    public void stop() {
        // The writer is detached before the feature check, so the interceptor stops offering
        // records whether or not the feature is enabled.
        this.interceptor.setAutoDataWriter(null);
        if (configuration.isCollectionFeatureEnabled()) {
            this.stackTraceCollector.stop();
            logger.info("Stopped AnalyticsAutoDataCollectionService.");
        } else {
            logger.debug("AnalyticsAutoDataCollectionService is disabled, so nothing to stop.");
        }
    }

    /**
     * The scheduler reaches both the collector and the rate limit manager, and neither gets it
     * when the feature is off.
     */
    public void setScheduler(IAgentScheduledExecutorService scheduler) {
        if (configuration.isCollectionFeatureEnabled()) {
            this.stackTraceCollector.setScheduler(scheduler);
            this.rateLimitManager.setScheduler(scheduler);
        } else {
            logger.debug("Collection feature disabled, so not setting schedulers.");
        }
    }
}
