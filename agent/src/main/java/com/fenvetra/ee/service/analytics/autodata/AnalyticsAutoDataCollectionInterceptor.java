/*
 * Gathers data from instrumented calls when they return and turns each call into a CollectionData
 * record. On method end it finds the current business transaction, fills in transaction and
 * application/tier/node identity, and falls back to fixed "unknown" values for any part it cannot
 * reach. It then introspects the invoked object, each argument and the return value. It reports
 * how long this took in microseconds, and hands the record to a writer and, if enabled, to the
 * console. The writer is volatile and injected later through setAutoDataWriter; while it is null,
 * records are only printed, and only when console printing is on. Rate limiting comes from the
 * base class through the manager passed to the constructor.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedRateLimitMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.IRateLimitManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.collection.DataCollectionIntrospector;
import com.fenvetra.ee.service.analytics.autodata.collection.IDataCollectionIntrospector;
import com.fenvetra.ee.service.analytics.autodata.collection.SimpleAttributeValueSanitizer;
import com.fenvetra.ee.service.analytics.autodata.model.CollectionData;
import com.fenvetra.ee.service.analytics.autodata.model.PrimitiveData;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.AnalyticsTransformationRuleUtility;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsAutoDataCollectionInterceptor extends AFastTrackedRateLimitMethodInterceptor {
    /**
     * Fallback identity values used when there is no transaction or no configuration channel; the
     * IDs other than the BT id are strings, so "-1" is stored as text.
     */
    protected static final long UNKNOWN_BT_ID = -1;
    protected static final String UNKNOWN_BT_NAME = "Unknown BT";

    protected static final String UNKNOWN_APP_ID = "-1";
    protected static final String UNKNOWN_APP_NAME = "Unknown APP";

    protected static final String UNKNOWN_COMPONENT_ID = "-1";
    protected static final String UKNOWN_COMPONENT_NAME = "Unknown Tier";

    protected static final String UKNOWN_NODE_ID = "-1";
    protected static final String UNKNOWN_NODE_NAME = "Unknown Node";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsAutoDataCollectionInterceptor");

    /**
     * Taken from the enum entry's ordinal, so reordering that enum changes the ID that
     * getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AnalyticsAutoDataCollectionInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.analytics.AnalyticsAutoDataCollectionInterceptor";
    private static final String DESC = "data.AnalyticsAutoDataCollectionInterceptor";

    private final ThreadLocalManager threadLocalManager;
    private final IConfigurationChannel configChannel;
    private final AnalyticsAutoDataCollectionMetricReporter metricReporter;
    private final AnalyticsAutoDataCollectionConfiguration configuration;
    private final AnalyticsTransformationRuleUtility ruleUtility;
    private final AnalyticsAutoDataHelper autoDataHelper;

    private final IDataCollectionIntrospector collectionIntrospector;

    /**
     * Volatile, so a writer set or cleared by the service thread is seen by the application
     * threads that run the interceptor.
     */
    private volatile IAnalyticsAutoDataWriter autoDataWriter;

    public AnalyticsAutoDataCollectionInterceptor(ThreadLocalManager threadLocalManager,
                                                  IConfigurationChannel configChannel,
                                                  AnalyticsAutoDataCollectionMetricReporter metricReporter,
                                                  AnalyticsAutoDataCollectionConfiguration configuration,
                                                  AnalyticsTransformationRuleUtility ruleUtility,
                                                  AnalyticsAutoDataHelper autoDataHelper,
                                                  IRateLimitManager rateLimitManager) {
        // Builds the default introspector from a sanitizer, with both sharing this interceptor's
        // configuration; the protected constructor accepts any introspector instead.
        this(threadLocalManager, configChannel, metricReporter, configuration, ruleUtility, autoDataHelper, rateLimitManager,
                new DataCollectionIntrospector(configuration, new SimpleAttributeValueSanitizer(configuration)));
    }

    protected AnalyticsAutoDataCollectionInterceptor(ThreadLocalManager threadLocalManager,
                                                  IConfigurationChannel configChannel,
                                                  AnalyticsAutoDataCollectionMetricReporter metricReporter,
                                                  AnalyticsAutoDataCollectionConfiguration configuration,
                                                  AnalyticsTransformationRuleUtility ruleUtility,
                                                  AnalyticsAutoDataHelper autoDataHelper,
                                                  IRateLimitManager rateLimitManager,
                                                  IDataCollectionIntrospector collectionIntrospector) {
        // The rate limit manager is handed to the base class, which decides whether the tracked
        // hooks run.
        super(rateLimitManager);
        this.threadLocalManager = threadLocalManager;
        this.configChannel = configChannel;
        this.metricReporter = metricReporter;
        this.configuration = configuration;
        this.ruleUtility = ruleUtility;
        this.autoDataHelper = autoDataHelper;
        this.collectionIntrospector = collectionIntrospector;
    }

    @Override
    public Object onMethodBeginTrackedImpl(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Nothing is captured at method entry, and null is returned as the state; all collection
        // waits for method end, when the return value is available.
        return null;
    }

    @Override
    public void onMethodEndTrackedImpl(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // With no BT context the call is skipped entirely, with no record and no timing metric.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("BT context is unavailable for class "+className+" and method "+methodName);
            }
            return;
        }
        ICurrentTransactionContext  context = btContext.getCurrentTransaction();
        if (context == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not in a context of a business transaction for class "+className+" and method "+methodName);
            }
            return;
        }
        // Timing starts only after both context checks pass, so early returns are never measured.
        long startTime = autoDataHelper.getNanoTime();
        AgentBusinessTransaction transaction = context.getTransaction();
        long btId = UNKNOWN_BT_ID;
        String btName = UNKNOWN_BT_NAME;
        // A missing transaction does not stop collection; the record keeps id -1 and "Unknown BT",
        // and the event is logged at info level on every such call.
        if (transaction == null) {
            logger.info("There is no transaction for context for class "+className+" and method "+methodName);
        } else {
            btId = transaction.getId();
            btName = transaction.getDisplayName();
        }

        String appId = UNKNOWN_APP_ID;
        String appName = UNKNOWN_APP_NAME;
        String componentId = UNKNOWN_COMPONENT_ID;
        String componentName = UKNOWN_COMPONENT_NAME;
        String nodeId = UKNOWN_NODE_ID;
        String nodeName = UNKNOWN_NODE_NAME;
        // With no channel, all six application/tier/node fields keep their unknown values
        // together; with one, each is read from the channel as returned.
        if (configChannel == null) {
            logger.info("Configuration channel is null, so cannot retrieve application/tier/node information");
        } else {
            appId = configChannel.getApplicationID();
            appName = configChannel.getApplicationName();
            componentId = configChannel.getComponentIDString();
            componentName = configChannel.getComponentName();
            nodeId = configChannel.getNodeIDString();
            nodeName = configChannel.getComponentNodeName();
        }
        // The event timestamp comes from the wall-clock time, separate from the nanosecond
        // readings used for the duration.
        CollectionData collectionData = this.collectData(invokedObject, className, methodName, paramValues, returnValue,
                btId, btName, appId, appName, componentId, componentName, nodeId, nodeName, ClockUtils.getCurrentTime(), transformationId);
        if (logger.isTraceEnabled()) {
            logger.trace("Collected data for class "+className+" and method "+methodName);
        }
        // The measured span ends before sendCollectionData, so offering to the writer and printing
        // to the console are not counted.
        long totalTime = autoDataHelper.getNanoTime() - startTime;
        // Nanoseconds are cut down to microseconds by integer division, e.g. 2,500,700 ns is
        // reported as 2500.
        metricReporter.reportTimeTakenForAnalyticsAutoDataCollection(autoDataHelper.convertNanoToMicro(totalTime));
        sendCollectionData(collectionData);
    }

    /**
     * Builds the primitive data list in a fixed order: invoked object, then the arguments by
     * index, then the return value. It takes the declared parameter types and the score from the
     * rule utility by transformation id, not from the runtime values. Protected, so tests or
     * subclasses can replace it.
     */
    protected CollectionData collectData(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue,
                                         long btId, String btName, String appId, String appName,
                                         String componentId, String componentName, String nodeId, String nodeName,
                                         long eventTimestamp,
                                         int transformationId) {
        List<PrimitiveData> primitiveData = new ArrayList<PrimitiveData>();
        // A null receiver, as with a static method, adds nothing.
        if (invokedObject != null) {
            primitiveData.addAll(collectionIntrospector.getPrimitiveDataOnRuntime(invokedObject, "invoked_object", "invoked_object"));
        }
        // Fetched even when paramValues is null, so the record can still carry declared types with
        // no argument data.
        String[] parameterTypes = ruleUtility.getParameterTypesByTransformationId(transformationId);
        if (paramValues != null) {
            // Null elements inside the array are still passed to the introspector; only a null
            // array is skipped.
            for (int i = 0; i < paramValues.length; i++) {
                // Each argument is labelled by position, so the second argument becomes "param_1".
                primitiveData.addAll(collectionIntrospector.getPrimitiveDataOnRuntime(paramValues[i], "parameter", "param_" + i));
            }
        }
        // A null return value, including from a void method, adds nothing.
        if (returnValue != null) {
            primitiveData.addAll(collectionIntrospector.getPrimitiveDataOnRuntime(returnValue, "return_value", "return_value"));
        }
        int score = ruleUtility.getScoreByTransformationId(transformationId);
        return new CollectionData(className, methodName, parameterTypes,
                btId, btName, appId, appName, componentId, componentName, nodeId, nodeName,
                eventTimestamp, primitiveData, score);
    }

    /**
     * Writer delivery and console printing are independent: with console printing on, the record
     * goes to the info log and to standard output even when no writer is set.
     */
    public void sendCollectionData(CollectionData collectionData) {
        if (autoDataWriter != null) {
            autoDataWriter.offer(collectionData);
        }
        if (configuration.isPrintDataToConsoleEnabled()) {
            logger.info(collectionData);
            System.out.println(collectionData);
        }
    }

    @Override
    public IADLogger getLogger() {
        return logger;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * Passing null detaches the writer; the service does this on stop.
     */
    public void setAutoDataWriter(IAnalyticsAutoDataWriter autoDataWriter) {
        this.autoDataWriter = autoDataWriter;
        logger.info("Auto data writer set.");
    }
}
