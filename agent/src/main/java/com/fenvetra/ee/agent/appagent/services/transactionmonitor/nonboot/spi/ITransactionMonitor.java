/*
 * Declares the monitor that ties together transaction lifecycle, correlation setup, snapshot
 * control, BT exclusion and configuration lookups, and that hands out metric reporters and helper
 * services. Transaction contexts come back from the add, new and addChildSegment methods and are
 * passed to onTransactionStart, onTransactionEnd and the removal methods. The interface itself
 * states no required order among these calls. Methods with and without the public modifier are
 * equivalent, because interface methods are implicitly public.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionMonitorInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing.LatencyMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ITransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MetricAggregatorBackgroundTaskHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ToggleNodePropertyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationEntryHeaderType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMonitoringConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.InfoPointMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.InflightTransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls.SlowAndStallRequestMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.ExcludedBT;
import com.fenvetra.ee.util.selfmonitoring.AgentSelfMonitoringManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

public interface ITransactionMonitor extends ITransactionMonitorBase {

    /**
     * initialize takes an IServiceContext while configure takes an IServiceConfig. Nothing here
     * fixes which must run first.
     */
    public void initialize(IServiceContext serviceContext);

    SlowAndStallRequestMonitor getSlowAndStallRequestMonitor();

    public IBTThresholdCalculator getThresholdCalculator();

    /**
     * These are overloads: the second also receives an ICurrentRequestContext alongside the
     * RootNode.
     */
    void onTransactionStart(ICurrentTransactionContext currentTransactionContext, RootNode currentRootNode);
    public void onTransactionStart(ICurrentTransactionContext currentTransactionContext, ICurrentRequestContext currentRequestContext,
            final RootNode rootNode);

    void startSnapshotForSampledError(ICurrentTransactionContext context, long timeStamp);

    void onTransactionEnd(ICurrentTransactionContext currentTransactionContext);

    ITransactionSnapshotService getSnapshotService();

    ErrorMonitor getErrorMonitor();

    IBTLogger getBtLogger();

    /**
     * The setter and getExcludedBTs share the Set<ExcludedBT> type. excludeBT instead takes a name
     * and a type as two Strings, so swapping them still compiles.
     */
    void setExcludedBusinessTransactions(
            final Set<ExcludedBT> excludedBTs) ;

    Set<ExcludedBT> getExcludedBTs();

    boolean excludeBT(final String btName, final String btType);

    public ExitCallMonitoringConfiguration getExitCallMonitoringConfig();

    public IMetricHandler getMetricService();

    public ComponentMetricReporter getComponentMetricReporter();

    public AsyncMetricReporter getAsyncMetricReporter();

    TransactionMetricReporter getTransactionMetricReporter();

    ApplicationMetricReporter getApplicationMetricReporter();

    InfoPointMetricReporter getInfoPointMetricReporter();

    BackendCallHandler getBackendCallHandler();

    public AsyncCorrelationADDRepository getAsyncCorrelationADDRepository();

    public AgentSelfMonitoringManager getAgentSelfMonitoringManager();

    /**
     * Both take a property key: one returns the raw String, the other a boolean.
     * parseCommaSeparatedProperty turns a raw value into a String array.
     */
    public String getConfiguredProperty(String propertyKey);

    public boolean isPropertyEnabled(String propertyKey);

    public void configure(IServiceConfig serviceConfig);

    String[] parseCommaSeparatedProperty(String rawProperty);

    boolean isTestMode();

    ICurrentTransactionContext addTransactionToMonitor(AgentBusinessTransaction transaction);

    @Deprecated
    ICurrentTransactionContext addTransactionToMonitor(AgentBusinessTransaction transaction, Thread currentThread);

    ICurrentTransactionContext newTransactionToMonitor(AgentBusinessTransaction transaction, Thread currentThread, long startTime);

    /**
     * This takes six List<String> arguments, a BusinessTransactionType and a List<ComponentLink>,
     * all positional. Passing two of the String lists in the wrong order compiles without any
     * error, so match parameter names carefully.
     */
    ICurrentTransactionContext addContinuingTransactionToMonitor(List<String> btNames, List<String> oldMpKeys, List<String> currentMpKeys,
                                                        List<String> newBtNames, List<String> changedBtNames,
                                                        List<String> cutsoffBtNames, BusinessTransactionType btType,
                                                        List<ComponentLink> callerChain);

    ICurrentTransactionContext addChildSegmentToMonitor(final TransactionIdentificationContext context);

    IBTContext getBTContext();

    void addToTransactionHolder(ICurrentTransactionContext currentTransactionContext);

    /**
     * IDs come back as a Collection<Long>, and getBusinessTransaction takes a boxed Long, so a
     * null argument compiles. isBackgroundTransaction and handleBackendForcedReResolution take a
     * primitive long instead.
     */
    Collection<Long> getAllBusinessTransactionIDs();

    AgentBusinessTransaction getBusinessTransaction(Long btID);

    ICurrentTransactionContext getCurrentTransaction();

    void setCurrentRequestContext(final String btName, final BusinessTransactionType btType, final IMatchPointRule mpRule, final String uri);

    /**
     * setUpCorrelation returns a boolean, while the two cleanup variants below return void. The
     * affinity variant also takes an int apiHashId and the interceptor.
     */
    boolean setUpCorrelation(final String guid);

    void setUpTraceContext(final String traceId, final String spanId);

    void setUpCorrelationSelfCleanup(final String guid);

    void setUpCorrelationAffinityCleanup(final String guid, final int apiHashId,
            final ATransactionEntryPointInterceptor interceptor);

    /**
     * Parameters arrive as a map from name to String array, the shape the Servlet API uses for
     * multi-valued request parameters.
     */
    boolean setUpHTTPParametersForRequest(final Map<String, String[]> requestParameters);

    /**
     * Request and response are typed Object, so this interface has no compile-time dependency on
     * servlet classes.
     */
    ICurrentRequestContext setupServletRequestContext(final Object httpRequest, final Object httpResponse,
                                                      final String contextPath, final BusinessTransactionType btType);

    boolean isServletRequestSet();

    IEventGenerationService getEventService();

    void disableTransactionDetectionForCurrentRequest(final String btTypeId, final BusinessTransactionType btType);

    public ICurrentRequestContext getCurrentRequestContext();

    /**
     * There are three removeTransaction overloads: no arguments, a disableSnapshotCallStackMerging
     * flag only, or an explicit IBTContext plus that flag. removeTransactionWithoutReporting takes
     * an ICurrentTransactionContext instead.
     */
    void removeTransaction(final boolean disableSnapshotCallStackMerging);

    void removeTransaction();

    void removeTransaction(final IBTContext btContext, final boolean disableSnapshotCallStackMerging);

    void removeTransactionWithoutReporting(final ICurrentTransactionContext currentTransactionContext);

    /**
     * Paired with isBTLockdownInEffect, declared further down.
     */
    void setBTLockdownInEffect(boolean isLockdownInEffect);

    void removeRequestContext();

    public IBusinessTransactionRegistry getTransactionRegistry();

    public boolean isEnableOnReceiveCorrelation();

    public boolean isTransactionCorrelationEnabled();

    public CorrelationEntryHeaderType getCorrelationEntryHeaderType();

    public boolean isCollectUserDataSync();

    public boolean isEnableDefaultHTTPErrorCode();

    public boolean isCaptureErrorURLs();

    public boolean isDisabled();

    public boolean isPaused();

    public boolean isBTCpuTimeMonitoringEnabled();

    public boolean isBTBlockWaitTimeMonitoringEnabled();

    public int getMinSlowRequestCaptureTime();

    /**
     * Receives the property name with both the old and the new value as Strings, so an
     * implementation can compare the two.
     */
    void servicePropertyChanged(String propName, String oldVal, String newVal);

    public LatencyMonitor getEndToEndLatencyMonitor();

    void addToInflightTransactions(ICurrentTransactionContext currentTransactionContext);

    boolean isBackgroundTransaction(long btID);

    /**
     * This query pairs with the disable and enable methods that follow; both of those take no
     * arguments.
     */
    boolean isDownstreamTransactionDetectionDisabled();

    void disableDownstreamTransactionDetection();

    void enableDownstreamTransactionDetection();

    BTOverflowCounter getBTOverflowCounter();

    AsyncExitCorrelationInfo lookupAsyncExitCorrelationInfo(Object exitTracer);

    IEndUserDataContext getEUMContext();

    /**
     * Both snapshot controls take the transaction context explicitly rather than relying on
     * getCurrentTransaction.
     */
    void resumeSnapshot(final ICurrentTransactionContext txContext);

    void pauseSnapshot(final ICurrentTransactionContext txContext);

    public MetricAggregatorBackgroundTaskHandler getMetricAggregatorBackgroundTaskHandler();

    public TransactionCorrelatorInstance getTxCorrelator();

    boolean isCorrelationSplitDisabled();

    boolean isAxis2TransportCorrelationEnabled();

    boolean isEnableJsonIdentification();

    boolean isEnableSoapHeaderCorrelation();

    boolean isEnableXmlIdentification();

    boolean isFallBackToWebServiceUri();

    boolean isUseOldServletSplitOnGetParameterRule();

    /**
     * This and registerConfigChangeObserver take a java.util.Observer, so any notification reaches
     * the listener through Observer.update(Observable, Object).
     */
    void registerMaxTransactionListener(Observer listener);

    boolean handleBackendSelfResolution(List<ComponentLink> callerChain);

    boolean handleBackendForcedReResolution(long btID);

    CurrentExitCall getCurrentExitCall();

    void setDevMode(boolean b);

    /**
     * The increment call and the isNumMaxCorrelationHeaderSizeWarningsHit query form a pair; no
     * reset method is declared.
     */
    void incrementNumCorrelationHeaderSizeWarnings();

    boolean isNumMaxCorrelationHeaderSizeWarningsHit();

    public int getMaxCorrelationHeaderSize();

    public boolean isSpringIntegrationEntryPointDetectionEnabled();

    /**
     * The logger and level are supplied by the caller rather than obtained from the monitor.
     */
    void cleanupFromInterceptor(IADLogger agentLog, ADLevel logLevel);

    boolean willReassignSelfServiceNodeToNewTier(List<ComponentLink> callerChain, String servletContextPath);

    boolean isBTLockdownInEffect();

    boolean shouldReportToAnalytics(ICurrentTransactionContext currentTransactionContext);

    boolean shouldInjectGuid(ICurrentTransactionContext currentTransactionContext);

    InflightTransactionInfo getInflightTransactionInfo(ICurrentTransactionContext currentTransactionContext);

    ITransactionMonitorInfoProvider getInfoProvider();

    boolean shouldRenameAsyncSegmentsOnRun();

    ToggleNodePropertyHandler getTogglePropertyHandler();

    boolean isEnableCompletionListenerCorrelation();

    /**
     * Three int limits for data gatherers: their count, the data length per gatherer and the data
     * points per gatherer.
     */
    public int getMaxDataGatherer();

    public int getMaxDataLengthPerGatherer();

    public int getMaxDataPointsPerGatherer();

    int getMinARTToCaptureBTCPU();

    /**
     * The first-N and last-N segment counts are separate int settings.
     */
    int getHttpBackendResolutionFirstNSegments();

    int getHttpBackendResolutionLastNSegments();

    public int getMaxLogMessagesPerSnapshot();

    public boolean isIgnoreExitCallOnReEntry();

    public boolean isPoolableHashMapEnabled();

    public boolean isSaveAllExitCalls();

    public int getMaxDeferredExitCallCount();

    /**
     * Returns a long, unlike the int limits around it.
     */
    public long getDeleteOrphanedCRCsAfter();

    public boolean isLocalOnlySQLCache();

    public int getMaxMetricNameLength();

    public CrossAppMetricReporter getCrossAppMetricReporter();

    /**
     * The setter and getter are named differently (setAsyncConfigs and getAsyncTransactionConfigs)
     * but share the AsyncTransactionConfigs type.
     */
    public void setAsyncConfigs(AsyncTransactionConfigs asyncTransactionConfigs);

    public AsyncTransactionConfigs getAsyncTransactionConfigs();

    public int getMaxSavedExitCalls();

    @Deprecated
    SocketEventManager getSocketEventManager();

    /**
     * This getter and the setter below share the IHeapCountingControlAttributes type.
     */
    IHeapCountingControlAttributes getHeapCountingControlAttributes();

    void setHeapCountingControlAttributes(IHeapCountingControlAttributes heapCountingControlAttributes);

    void registerConfigChangeObserver(Observer configChangeObserver);

    DevModeConfigHandler getDevModeConfigHandler();

    /**
     * Takes both the transaction and request contexts explicitly.
     */
    void fillSnapshotWithCSD(ICurrentTransactionContext txContext, ICurrentRequestContext requestContext);

    ITransactionIdManager getIdManager();

    IConfigurationChannel getConfigChannel();

    IServiceContext getServiceContext();

    int getMaxInProcessCorrelation();

    ThreadLocalManager getThreadLocalManager();

    boolean isFederationFriend(String accountName);

    boolean isBackendResponseDecorationEnabled();

    /**
     * Although it is named like a boolean test, it returns
     * TransactionSnapshotProperty.Config3WayValue. Callers must therefore handle that enum's
     * values rather than a plain true or false.
     */
    TransactionSnapshotProperty.Config3WayValue isEnableAllRSDErrorProp();

}
