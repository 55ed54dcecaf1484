/*
 * Runs the analytics collector as a dynamic agent service and starts, restarts or stops it as
 * controller and node configuration changes arrive. A WriterMaster is built with either agentless
 * event-service sink parameters or default ones and started first; only then is it wrapped in a
 * collector delegate and handed to the shared AnalyticsCollectorFactory, and stopping reverses
 * that order. Auto data collection runs its own writer and service, and only when analytics is
 * enabled and agentless mode applies. setServiceContext registers every config listener, and
 * useAgentlessAnalytics and agentlessNodePropertyChanged rely on listener fields that
 * setServiceContext or the package setters fill. Type conversion config is parsed into maps held
 * in tcContainer, which every collector's spies receive.
 */
package com.fenvetra.ee.service.analytics;

import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectorProvider;
import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsCollectorFactory;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.AnalyticsBTTypeConversionConfig;
import com.fenvetra.ee.controller.api.dto.AnalyticsDynamicServiceConfig;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionService;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataWriter;
import com.fenvetra.ee.service.analytics.autodata.IAnalyticsAutoDataCollectionService;
import com.fenvetra.ee.service.analytics.autodata.IAnalyticsAutoDataWriter;
import com.fenvetra.ee.service.analytics.collector.HeaderFooterSpy;
import com.fenvetra.ee.service.analytics.collector.ServletSpy;
import com.fenvetra.ee.service.analytics.collector.TransactionSpy;
import com.fenvetra.ee.service.analytics.collector.UserDataSpy;
import com.fenvetra.ee.service.analytics.common.AgentlessSinkConfigContainer;
import com.fenvetra.ee.service.analytics.common.ConversionType;
import com.fenvetra.ee.service.analytics.common.TypeConversionConfigContainer;
import com.fenvetra.ee.service.analytics.common.TypeConversionDetail;
import com.fenvetra.ee.service.analytics.config.AgentlessAnalyticsNodePropertyListener;
import com.fenvetra.ee.service.analytics.config.AnalyticsDynamicServiceConfigListener;
import com.fenvetra.ee.service.analytics.config.AnalyticsNoopServiceConfigListener;
import com.fenvetra.ee.service.analytics.config.AnalyticsTypeConversionConfigListener;
import com.fenvetra.ee.service.analytics.workspace.LocalWorkspace;
import com.fenvetra.ee.service.analytics.workspace.Workspace;
import com.fenvetra.ee.service.analytics.writer.ADSMetricsReporter;
import com.fenvetra.ee.service.analytics.writer.EventType;
import com.fenvetra.ee.service.analytics.writer.SinkParameters;
import com.fenvetra.ee.service.analytics.writer.WriterMaster;
import com.fenvetra.ee.service.analytics.writer.WriterParameters;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Analytics implements IDynamicService, IAnalyticsConfigListener
{
    /**
     * Serves as the service name returned by getName and as the label in every lifecycle log
     * message.
     */
    private static final String NAME = ReflectionUtility.getClassSimpleName(Analytics.class);

    /**
     * Registered in setServiceContext with a listener that takes no action; the collector is
     * instead driven by the dynamic service config properties.
     */
    static final String PROP_SERVICE_ENABLED = "analytics-dynamic-service-enabled";
    static final IADLogger LOGGER = ADLoggerFactory.getLogger("com.fenvetra.ee.service.analytics.Analytics");

    /**
     * Created once and never reassigned; each collector built by the delegate receives this same
     * instance, and typeConversionConfigChanged replaces the maps inside it.
     */
    final TypeConversionConfigContainer tcContainer;
    /**
     * Holds the event-service URL, account name, access key, trust store and proxy settings; an
     * empty URL means agentless mode is off. It is built only when the injector exists, otherwise
     * it must come through the setter.
     */
    private AgentlessSinkConfigContainer agentlessSinkConfigContainer;
    private SensitiveDataScrubber dataScrubber;
    /**
     * Left null when there is no injector and no setter call, in which case the auto data stop and
     * registration steps are skipped.
     */
    private IAnalyticsAutoDataCollectionService autoDataCollectionService;
    /**
     * Non-null exactly while auto data collection is running, which is what
     * getAutoDataCollectionServiceStatus reports.
     */
    private IAnalyticsAutoDataWriter autoDataWriter;
    private AnalyticsDynamicServiceConfigListener analyticsDynamicServiceConfigListener;
    private AgentlessAnalyticsNodePropertyListener agentlessAnalyticsNodePropertyListener;
    /**
     * Created only with an injector; when the reporter is null, the start and stop paths skip
     * metrics scheduling entirely.
     */
    private AnalyticsMetricsHolder analyticsMetricsHolder;
    private ADSMetricsReporter adsMetricsReporter;


    // Shared with the collector delegate; volatile for visibility across threads
    private volatile WriterMaster writerMaster;
    /**
     * Created lazily by the delegate's first createNew call from that caller's agent information,
     * then reused by later collectors; doStopIfNeeded clears both spies so the next run builds
     * fresh ones.
     */
    private volatile HeaderFooterSpy headerFooterSpy;
    private volatile TransactionSpy transactionSpy;

    /**
     * Without an injector, every collaborator except tcContainer stays null until the
     * package-private setters below supply it.
     */
    public Analytics()
    {
        tcContainer = new TypeConversionConfigContainer();
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null)
        {
            dataScrubber = serviceComponent.getSensitiveDataScrubber();
            autoDataCollectionService = new AnalyticsAutoDataCollectionService(serviceComponent.getIBCIEngineService(),
                    serviceComponent.getThreadLocalManager(),
                    serviceComponent.getConfigManager().getIConfigChannel(),
                    serviceComponent.getAnalyticsAutoDataCollectionMetricReporter(),
                    serviceComponent.getSnapshotPolicyHandler().getCallGraphFilteringConfig(),
                    serviceComponent.getGeneratedClassChecker());
            agentlessSinkConfigContainer = new AgentlessSinkConfigContainer(serviceComponent.getConfigManager());
            IAgentScheduledThreadPoolExecutor metricsScheduler =
                    serviceComponent.getSchedulerManager().getAgentGlobalScheduler();
            analyticsMetricsHolder = new AnalyticsMetricsHolder(
                    serviceComponent.getMetricHandler()
            );
            adsMetricsReporter = new ADSMetricsReporter(analyticsMetricsHolder, metricsScheduler);
        }
    }

    /**
     * These package-private setters replace collaborators, so the class can run when the
     * constructor had no injector to build them from.
     */
    final void setAutoDataCollectionService(IAnalyticsAutoDataCollectionService autoDataCollectionService)
    {
        this.autoDataCollectionService = autoDataCollectionService;
    }

    final void setAgentlessSinkConfigContainer(AgentlessSinkConfigContainer agentlessSinkConfigContainer)
    {
        this.agentlessSinkConfigContainer = agentlessSinkConfigContainer;
    }

    final void setAgentlessAnalyticsNodePropertyListener(
            AgentlessAnalyticsNodePropertyListener agentlessAnalyticsNodePropertyListener)
    {
        this.agentlessAnalyticsNodePropertyListener = agentlessAnalyticsNodePropertyListener;
    }

    final void setAnalyticsDynamicServiceConfigListener(
            AnalyticsDynamicServiceConfigListener analyticsDynamicServiceConfigListener)
    {
        this.analyticsDynamicServiceConfigListener = analyticsDynamicServiceConfigListener;
    }

    /**
     * Always performs a full restart: stop whatever is running, start a new WriterMaster, publish
     * its delegate, then hand the new writer to the metrics reporter. It synchronizes on this
     * instance, as the stop methods do, so a start and a stop never interleave.
     */
    final synchronized void doStartIfNeeded()
    {
        // Stop any collector that is still running before starting a new one.
        for (WriterMaster wm = writerMaster; wm != null; wm = writerMaster)
        {
            LOGGER.info("Attempting to stop previously running [" + NAME + "] collector");

            // doStopIfNeeded also stops auto data collection and the metrics reporter, so after a
            // restart auto data stays off until doStartAutoDataCollectionIfNeeded runs again,
            // which is why applyPropertyChange calls it afterwards.
            doStopIfNeeded();
        }

        LOGGER.debug("Starting [" + NAME + "] collector");

        // If the writer fails to start, the RuntimeException propagates from here; the factory
        // then stays without a delegate, because the stop pass already cleared it.
        final AnalyticsCollectorFactory.CollectorDelegate delegate = startWriterMasterAndGetDelegate();

        // Please note that we set collector delegate after WriterMaster is
        // successfully started!
        AnalyticsCollectorFactory.getInstance().configure(delegate);

        // The reporter is re-pointed at each new WriterMaster before scheduling, so its metrics
        // follow the current writer.
        if (adsMetricsReporter != null)
        {
            adsMetricsReporter.setWriterMaster(writerMaster);
            adsMetricsReporter.setAnalyticsCollectorFactory(AnalyticsCollectorFactory.getInstance());
            adsMetricsReporter.schedule();
        }

        LOGGER.info("Started [" + NAME + "] collector");

    }

    /**
     * Agentless mode fills the sink from the container and tags events as business transaction
     * events; otherwise the sink uses builder defaults. The writer parameters are always the
     * defaults.
     */
    private AnalyticsCollectorFactory.CollectorDelegate startWriterMasterAndGetDelegate()
    {
        WriterParameters writerParameters = WriterParameters.Builder.start().end();
        SinkParameters sinkParameters;
        if (useAgentlessAnalytics())
        {
            sinkParameters = SinkParameters.Builder.start()
                    .setEventServiceUrl(agentlessSinkConfigContainer.getEventServiceURL())
                    .setAccountName(agentlessSinkConfigContainer.getGlobalAccountName())
                    .setAccessKey(agentlessSinkConfigContainer.getAccountAccessKey())
                    .setAgentTrustStore(agentlessSinkConfigContainer.getAgentTrustStore())
                    .setEventServiceProxyHost(agentlessSinkConfigContainer.getProxyHost())
                    .setEventServiceProxyPort(agentlessSinkConfigContainer.getProxyPort())
                    .setEventServiceProxyUser(agentlessSinkConfigContainer.getProxyUserName())
                    .setEventServiceProxyPassword(agentlessSinkConfigContainer.getProxyPassword())
                    .setEventType(EventType.BIZ_TXN_EVENT)
                    .end();
        }
        else
        {
            sinkParameters = SinkParameters.Builder.start().end();
        }
        // Obtained through the overridable factory method so a subclass can supply its own
        // WriterMaster.
        WriterMaster wm = getWriterMaster(writerParameters, sinkParameters);
        try
        {
            wm.start();
        }
        catch (final IOException e)
        {
            // A writer that failed to start is destroyed with false before the error is rethrown;
            // writerMaster is never assigned, so getAnalyticsServiceStatus keeps reporting false.
            try
            {
                wm.destroy(false);
            }
            catch (final Exception e1)
            {
                LOGGER.warn(
                        "Exception occurred while cleaning up a corrupt [" +
                                ReflectionUtility.getClassSimpleName(WriterMaster.class) +
                                "]");
            }

            throw new RuntimeException(
                    "Error occurred while starting [" +
                            ReflectionUtility.getClassSimpleName(WriterMaster.class) +
                            "]",
                    e);

        }
        // Published only after a successful start, so a non-null field always refers to a started
        // writer.
        writerMaster = wm;

        // The delegate captures this writer; its sink writer task refs are handed to every
        // collector it creates.
        return new AnalyticsCollectorDelegate(this, wm);
    }

    /**
     * Requires both the enabled flag and agentless mode, and stops any previous run first. The
     * sink mirrors the collector's agentless sink but tags events as auto data events. The writer
     * starts first, the service then receives it, and only then is the service published to the
     * provider. For example, if adsEnabled is true but the URL is empty, it only logs and leaves
     * any running auto data collection untouched.
     */
    synchronized void doStartAutoDataCollectionIfNeeded(boolean adsEnabled)
    {
        boolean useAgentless = useAgentlessAnalytics();
        if (adsEnabled && useAgentless)
        {
            doStopAutoDataCollectionIfNeeded();
            SinkParameters sinkParameters = SinkParameters.Builder.start()
                    .setEventServiceUrl(agentlessSinkConfigContainer.getEventServiceURL())
                    .setAccountName(agentlessSinkConfigContainer.getGlobalAccountName())
                    .setAccessKey(agentlessSinkConfigContainer.getAccountAccessKey())
                    .setAgentTrustStore(agentlessSinkConfigContainer.getAgentTrustStore())
                    .setEventServiceProxyHost(agentlessSinkConfigContainer.getProxyHost())
                    .setEventServiceProxyPort(agentlessSinkConfigContainer.getProxyPort())
                    .setEventServiceProxyUser(agentlessSinkConfigContainer.getProxyUserName())
                    .setEventServiceProxyPassword(agentlessSinkConfigContainer.getProxyPassword())
                    .setEventType(EventType.AUTO_DATA_EVENT)
                    .end();
            WriterParameters writerParameters = WriterParameters.Builder.start().end();
            autoDataWriter = getAnalyticsAutoDataWriter(writerParameters, sinkParameters);
            autoDataWriter.start();
            autoDataCollectionService.start(autoDataWriter);
            AnalyticsAutoDataCollectorProvider.getProviderInstance().configureCollector(autoDataCollectionService);
        }
        else
        {
            LOGGER.info("Auto data collection cannot be started without analytics [" + adsEnabled +
                    "] and agentless [" + useAgentless + "] being enabled.");
        }
    }

    /**
     * Overridable hook so a subclass can substitute the auto data writer.
     */
    protected AnalyticsAutoDataWriter getAnalyticsAutoDataWriter(WriterParameters writerParameters,
            SinkParameters sinkParameters)
    {
        return new AnalyticsAutoDataWriter(writerParameters, sinkParameters);
    }

    /**
     * Overridable hook so a subclass can substitute the WriterMaster.
     */
    protected WriterMaster getWriterMaster(WriterParameters writerParameters, SinkParameters sinkParameters)
    {
        return new WriterMaster(writerParameters, sinkParameters);
    }

    /**
     * Factory callback that builds one collector per request, sharing the owning Analytics
     * instance's spies, type conversion container and scrubber.
     */
    private static class AnalyticsCollectorDelegate implements AnalyticsCollectorFactory.CollectorDelegate
    {
        private final Analytics analytics;
        private final WriterMaster finalWM;

        public AnalyticsCollectorDelegate(Analytics analytics, final WriterMaster finalWM)
        {
            this.analytics = analytics;
            this.finalWM = finalWM;
        }

        /**
         * Reuses the spies stored on the Analytics instance and creates each one from this
         * agentInfo only if it is still null. Each call gets a new LocalWorkspace bound to the
         * analytics writerMaster field as it is at call time. It also gets a new UserDataSpy with
         * its own identity map sized 64 and a new ServletSpy, and the sink task refs from the
         * writer captured at construction.
         */
        public IAnalyticsCollector createNew(
                Object tag,
                final com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsCollectorFactory.IAgentInformation
                        agentInfo)
        {
            HeaderFooterSpy hfSpy = analytics.headerFooterSpy;
            if (hfSpy == null)
            {
                hfSpy = new HeaderFooterSpy(LOGGER, agentInfo.getApplicationName(), agentInfo.getApplicationId());
                analytics.headerFooterSpy = hfSpy;
            }

            TransactionSpy txnSpy = analytics.transactionSpy;
            if (txnSpy == null)
            {
                txnSpy = new TransactionSpy(
                        agentInfo.getComponentName(),
                        agentInfo.getComponentId(),
                        agentInfo.getNodeName(),
                        agentInfo.getNodeId());
                analytics.transactionSpy = txnSpy;
            }

            final Workspace workspace = new LocalWorkspace(analytics.writerMaster);

            return AnalyticsHelper.createSpyMaster(tag, LOGGER, workspace, analytics.headerFooterSpy, txnSpy, new UserDataSpy(
                    new IdentityHashMap(64), new Object(),
                    analytics.tcContainer), new ServletSpy(LOGGER, analytics.tcContainer, analytics.dataScrubber),
                    finalWM.getSinkWriterTaskRefs());
        }

        @Override
        public String getDescription()
        {
            // Reports the Analytics instance's class name, not the delegate's.
            return ReflectionUtility.getClassName(analytics);
        }
    }

    /**
     * Does nothing when no writer is running. Otherwise it clears the factory delegate first, so
     * no new collector is created against a writer being destroyed. It then stops auto data
     * collection and the reporter, destroys the writer with true, and drops the writer and spies
     * so a later start rebuilds them.
     */
    final synchronized void doStopIfNeeded()
    {
        final WriterMaster wm = writerMaster;
        if (wm == null)
        {
            LOGGER.info("[" + NAME + "] collector was not running. Stop routine will not be performed");
            return;
        }

        LOGGER.info("Stopping [" + NAME + "] collector");

        // Note: collector delegate is set to null before WriterMaster is
        // stopped!
        AnalyticsCollectorFactory.getInstance().configure(null);
        doStopAutoDataCollectionIfNeeded();
        if (adsMetricsReporter != null)
        {
            adsMetricsReporter.shutDown();
        }

        wm.destroy(true);
        writerMaster = null;

        headerFooterSpy = null;
        transactionSpy = null;

        LOGGER.info("Stopped [" + NAME + "] collector");
    }

    /**
     * The provider is cleared even if stopping the service throws, and the writer field is cleared
     * even if its stop throws, but such exceptions still propagate. The service itself is kept, so
     * it can be started again later.
     */
    synchronized void doStopAutoDataCollectionIfNeeded()
    {
        if (autoDataCollectionService != null)
        {
            try
            {
                autoDataCollectionService.stop();
            }
            finally
            {
                AnalyticsAutoDataCollectorProvider.getProviderInstance().configureCollector(null);
            }
        }
        if (autoDataWriter != null)
        {
            try
            {
                autoDataWriter.stop();
            }
            finally
            {
                autoDataWriter = null;
            }
        }
    }

    /**
     * The service manager is not needed, so the call is ignored.
     */
    @Override
    public void setDynamicServiceManager(IDynamicServiceManager serviceManager)
    {
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * The five dynamic service properties are all routed to this instance's adsConfigChanged, and
     * the type conversion property to typeConversionConfigChanged. The auto data service, when
     * present, registers its own property listener and receives the agent scheduler. This must run
     * before config callbacks arrive, since those callbacks use the listener fields created here.
     */
    @Override
    public void setServiceContext(IServiceContext serviceContext)
    {
        serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener (
                "DynamicService",
                PROP_SERVICE_ENABLED,
                new AnalyticsNoopServiceConfigListener());

        agentlessAnalyticsNodePropertyListener = new AgentlessAnalyticsNodePropertyListener(this);
        serviceContext.getKernel().getConfigManager().registerConfigPropertyChangeListener(
                agentlessAnalyticsNodePropertyListener);

        // Maps listed properties to this instance.
        Map<AnalyticsDynamicServiceConfigListener.ConfigProperty, IAnalyticsConfigListener> propertyListeners =
                new HashMap<AnalyticsDynamicServiceConfigListener.ConfigProperty, IAnalyticsConfigListener>();
        propertyListeners.put(AnalyticsDynamicServiceConfigListener.ConfigProperty.ENABLED, this);
        propertyListeners.put(AnalyticsDynamicServiceConfigListener.ConfigProperty.AUTO_DATA_COLLECTION, this);
        propertyListeners.put(AnalyticsDynamicServiceConfigListener.ConfigProperty.EVENT_SERVICE_URL, this);
        propertyListeners.put(AnalyticsDynamicServiceConfigListener.ConfigProperty.GLOBAL_ACCOUNT_NAME, this);
        propertyListeners.put(AnalyticsDynamicServiceConfigListener.ConfigProperty.ACCOUNT_ACCESS_KEY, this);
        analyticsDynamicServiceConfigListener = new AnalyticsDynamicServiceConfigListener(propertyListeners);
        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(
                "AnalyticsDynamicServiceConfigListener",
                analyticsDynamicServiceConfigListener);

        Map<AnalyticsTypeConversionConfigListener.ConfigProperty, IAnalyticsConfigListener>
                typeConversionConfigListeners =
                new HashMap<AnalyticsTypeConversionConfigListener.ConfigProperty, IAnalyticsConfigListener>();
        typeConversionConfigListeners.put(AnalyticsTypeConversionConfigListener.ConfigProperty.TYPE_CONVERSION, this);
        serviceContext.getKernel().getConfigManager().registerConfigDataChangeListener(
                AnalyticsTypeConversionConfigListener.CONFIG_NAME,
                new AnalyticsTypeConversionConfigListener(typeConversionConfigListeners));

        if (autoDataCollectionService != null)
        {
            autoDataCollectionService.registerConfigPropertyListener(serviceContext.getKernel().getConfigManager());
            autoDataCollectionService.setScheduler(serviceContext.getAgentScheduler());
        }
    }

    /**
     * Empty values are ignored, and only the agentless-disabled property is acted on. A value of
     * false resets both listener and container so the next controller config is applied afresh,
     * without restarting now. A value of true while a URL is set clears the container and
     * restarts; with an empty URL, startWriterMasterAndGetDelegate builds default sink parameters,
     * so the collector runs non-agentless.
     */
    @Override
    public void agentlessNodePropertyChanged(String propertyName, String newPropertyValue)
    {
        LOGGER.info("Agentless Analytics node property [" + propertyName + "] = " + newPropertyValue);
        if (StringOperations.isEmpty(newPropertyValue))
        {
            LOGGER.debug("Ignoring empty value for node property [" + propertyName + "]");
            return;
        }
        // The property name is compared with the enum constant's name; any other name falls
        // through and is ignored without a log.
        if (EnumHelper.getNameForEnumConstant(AgentlessAnalyticsNodePropertyListener.ConfigProperty.AGENTLESS_ANALYTICS_DISABLED, AgentlessAnalyticsNodePropertyListener.ConfigProperty.AGENTLESS_ANALYTICS_DISABLED).equals(propertyName))
        {
            boolean agentlessDisabled = Boolean.parseBoolean(newPropertyValue);
            if (!agentlessDisabled)
            {
                LOGGER.info("Agentless node property, reset. Will apply the next ADS config received from Controller.");
                analyticsDynamicServiceConfigListener.reset();
                agentlessSinkConfigContainer.reset();
            }
            else if (StringOperations.isNotEmpty(agentlessSinkConfigContainer.getEventServiceURL()))
            {
                LOGGER.info("Analytics collector is running in Agentless mode, will restart in Analytics Agent mode");
                agentlessSinkConfigContainer.reset();
                doStartIfNeeded();
            }
        }
    }

    /**
     * Routes each dynamic service property. ENABLED true starts the collector only when no URL is
     * yet held, because sink field changes on a running agentless collector are handled by
     * applyPropertyChange. ENABLED false clears the sink config and stops.
     */
    @Override
    public void adsConfigChanged(String propertyName, String newPropertyValue,
            AnalyticsDynamicServiceConfig newConfig)
    {
        // The access key is kept out of the log.
        LOGGER.info("Analytics Dynamic Service config [" + propertyName + "] = " + (EnumHelper.getNameForEnumConstant(AnalyticsDynamicServiceConfigListener.ConfigProperty.ACCOUNT_ACCESS_KEY, AnalyticsDynamicServiceConfigListener.ConfigProperty.ACCOUNT_ACCESS_KEY).equals(propertyName) ? "****" : newPropertyValue));
        // An empty value is dropped before dispatch, so this path can never clear a property.
        if (StringOperations.isEmpty(newPropertyValue))
        {
            LOGGER.debug("Ignoring empty newPropertyValue");
            return;
        }
        if (EnumHelper.getNameForEnumConstant(AnalyticsDynamicServiceConfigListener.ConfigProperty.ENABLED, AnalyticsDynamicServiceConfigListener.ConfigProperty.ENABLED).equals(propertyName))
        {
            boolean enabled = Boolean.parseBoolean(newPropertyValue);
            if (enabled && StringOperations.isEmpty(agentlessSinkConfigContainer.getEventServiceURL()))
            {
                setConfigAndStart(newConfig);
            }
            else if (!enabled)
            {
                resetConfigAndStop();
            }
        }
        else if (EnumHelper.getNameForEnumConstant(AnalyticsDynamicServiceConfigListener.ConfigProperty.AUTO_DATA_COLLECTION, AnalyticsDynamicServiceConfigListener.ConfigProperty.AUTO_DATA_COLLECTION).equals(propertyName))
        {
            // Enabling auto data may first start the collector when analytics is on and not yet
            // agentless. It then tries auto data, which still requires agentless mode. Disabling
            // stops only auto data and leaves the collector running.
            boolean autoDataCollectionEnabled = Boolean.parseBoolean(newPropertyValue);
            if (autoDataCollectionEnabled)
            {
                if (newConfig.getEnabled() && StringOperations.isEmpty(agentlessSinkConfigContainer.getEventServiceURL()))
                {
                    setConfigAndStart(newConfig);
                }
                doStartAutoDataCollectionIfNeeded(newConfig.getEnabled());
            }
            else
            {
                doStopAutoDataCollectionIfNeeded();
            }
        }
        else if (EnumHelper.getNameForEnumConstant(AnalyticsDynamicServiceConfigListener.ConfigProperty.EVENT_SERVICE_URL, AnalyticsDynamicServiceConfigListener.ConfigProperty.EVENT_SERVICE_URL).equals(propertyName))
        {
            // Each of the three sink fields is compared against the value the container currently
            // holds.
            applyPropertyChange(propertyName, agentlessSinkConfigContainer.getEventServiceURL(), newPropertyValue, newConfig);
        }
        else if (EnumHelper.getNameForEnumConstant(AnalyticsDynamicServiceConfigListener.ConfigProperty.GLOBAL_ACCOUNT_NAME, AnalyticsDynamicServiceConfigListener.ConfigProperty.GLOBAL_ACCOUNT_NAME).equals(propertyName))
        {
            applyPropertyChange(propertyName, agentlessSinkConfigContainer.getGlobalAccountName(), newPropertyValue, newConfig);
        }
        else if (EnumHelper.getNameForEnumConstant(AnalyticsDynamicServiceConfigListener.ConfigProperty.ACCOUNT_ACCESS_KEY, AnalyticsDynamicServiceConfigListener.ConfigProperty.ACCOUNT_ACCESS_KEY).equals(propertyName))
        {
            applyPropertyChange(propertyName, agentlessSinkConfigContainer.getAccountAccessKey(), newPropertyValue, newConfig);
        }
        else
        {
            LOGGER.warn("Unknown property [" + propertyName + "] received. Ignoring.");
        }
    }

    /**
     * Ignored while the config is disabled, and unchanged values are skipped. For example, with
     * the URL changing from a to b and auto data running, the status is true, setConfigAndStart
     * restarts the collector on b (stopping auto data on the way), and auto data is then
     * restarted.
     */
    private void applyPropertyChange(String propertyName, String currentValue, String newPropertyValue,
                                      AnalyticsDynamicServiceConfig newConfig)
    {
        if (!newConfig.getEnabled())
        {
            return;
        }
        if (!StringOperations.eqOrNull(currentValue, newPropertyValue))
        {
            boolean hasAutoDataCollectionServiceStarted = getAutoDataCollectionServiceStatus();
            setConfigAndStart(newConfig);
            if (hasAutoDataCollectionServiceStarted)
            {
                doStartAutoDataCollectionIfNeeded(newConfig.getEnabled());
            }
        }
        else
        {
            LOGGER.debug("Ignoring [" + propertyName + "] property change. Collector already started with correct params.");
        }
    }

    /**
     * True while a started WriterMaster is published.
     */
    boolean getAnalyticsServiceStatus()
    {
        return writerMaster != null;
    }

    boolean getAutoDataCollectionServiceStatus()
    {
        return autoDataWriter != null;
    }

    /**
     * The config is stored before starting, because startWriterMasterAndGetDelegate reads the sink
     * settings from the container.
     */
    void setConfigAndStart(AnalyticsDynamicServiceConfig newConfig)
    {
        setConfig(newConfig);
        doStartIfNeeded();
    }

    /**
     * An empty or null URL or account name is stored as an empty string. An empty access key falls
     * back to the key held by the agent account info store.
     */
    void setConfig(AnalyticsDynamicServiceConfig newConfig)
    {
        agentlessSinkConfigContainer.setEventServiceURL(StringOperations.defaultIfEmpty(newConfig.getEventServiceURL(), ""));
        agentlessSinkConfigContainer.setGlobalAccountName(StringOperations.defaultIfEmpty(newConfig.getGlobalAccountName(), ""));
        agentlessSinkConfigContainer.setAccountAccessKey(StringOperations.defaultIfEmpty(newConfig.getAccessKey(), getAgentAccountInfoStore().getAccountAccessKey()));
    }

    /**
     * Clearing the container empties the URL, so a later start without new config uses the
     * non-agentless sink.
     */
    void resetConfigAndStop()
    {
        agentlessSinkConfigContainer.reset();
        doStopIfNeeded();
    }

    /**
     * Agentless mode needs a non-empty event-service URL and the node property not disabling it.
     */
    boolean useAgentlessAnalytics()
    {
        return StringOperations.isNotEmpty(agentlessSinkConfigContainer.getEventServiceURL()) &&
                !agentlessAnalyticsNodePropertyListener.isAgentlessAnalyticsDisabled();
    }

    /**
     * Builds two fresh maps keyed by field name, where a later entry for the same field replaces
     * an earlier one. The maps go into the container only after the whole list parses, so any
     * exception, such as a null list or a null config type, leaves the previous maps in place. The
     * two maps are set one after the other.
     */
    @Override
    public void typeConversionConfigChanged(String propertyName, List<AnalyticsBTTypeConversionConfig> newConfig)
    {
        String typeConversionName = EnumHelper.getNameForEnumConstant(AnalyticsTypeConversionConfigListener.ConfigProperty.TYPE_CONVERSION, AnalyticsTypeConversionConfigListener.ConfigProperty.TYPE_CONVERSION);
        if (typeConversionName.equals(propertyName))
        {
            try
            {
                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info("Received [" + newConfig.size() + "] type conversion configurations.");
                }
                Map<String, TypeConversionDetail> userDataTypeConversionMap = new HashMap<String, TypeConversionDetail>();
                Map<String, TypeConversionDetail> httpParamTypeConversionMap = new HashMap<String, TypeConversionDetail>();
                for (AnalyticsBTTypeConversionConfig typeConfig : newConfig)
                {
                    // The entry's field type string is converted to the ConversionType constant
                    // that becomes the conversion detail for this field.
                    ConversionType type = (ConversionType) EnumHelper.getEnum(ConversionType.class, typeConfig.getFieldType());
                    TypeConversionDetail typeDetail = new TypeConversionDetail(type);
                    String fieldName = typeConfig.getFieldName();
                    String configType = typeConfig.getConfigType();
                    // Comparison against the class constants decides which map receives the entry;
                    // other types are logged and skipped.
                    if (configType.equals(USER_DATA))
                    {
                        userDataTypeConversionMap.put(fieldName, typeDetail);
                    }
                    else if (configType.equals(HTTP_PARAM))
                    {
                        httpParamTypeConversionMap.put(fieldName, typeDetail);
                    }
                    else
                    {
                        if (LOGGER.isWarnEnabled())
                        {
                            LOGGER.warn("Unknown configuration type [" + configType + "] received. Ignoring.");
                        }
                    }
                }
                tcContainer.setHttpParamTypeConversions(httpParamTypeConversionMap);
                tcContainer.setUserDataTypeConversions(userDataTypeConversionMap);
            }
            catch (Exception e)
            {
                if (LOGGER.isWarnEnabled())
                {
                    LOGGER.warn("There was an exception while refreshing the received type conversion configuration: [" + newConfig + "]. Ignoring.", e);
                }
            }
        }
        else
        {
            if (LOGGER.isWarnEnabled())
            {
                LOGGER.warn("Unknown property [" + propertyName + "] received. Ignoring.");
            }
        }
    }

    /**
     * Nothing is configured here; the collector starts only through config callbacks.
     */
    @Override
    public void configure(IServiceConfig serviceConfig) throws ConfigException
    {
    }

    /**
     * Starting the service does not start the collector; the ENABLED config callback does that.
     */
    @Override
    public void start() throws ServiceStartException
    {
    }

    /**
     * No work is needed once the other services have started.
     */
    @Override
    public void allServicesStarted()
    {
    }

    /**
     * Stopping the service stops the collector, auto data collection and the metrics reporter
     * through doStopIfNeeded.
     */
    @Override
    public void stop()
    {
        doStopIfNeeded();
    }

    /**
     * After stopping, both the listener and the container are reset so that a re-enabled service
     * applies the next controller config from scratch. The null checks matter because these fields
     * may never have been set.
     */
    @Override
    public void hotDisable()
    {
        doStopIfNeeded();

        if (analyticsDynamicServiceConfigListener != null)
        {
            analyticsDynamicServiceConfigListener.reset();
        }
        if (agentlessSinkConfigContainer != null)
        {
            agentlessSinkConfigContainer.reset();
        }
    }

    /**
     * Nothing restarts here; the collector waits for the next config callback.
     */
    @Override
    public void hotEnable()
    {
    }

    /**
     * Overridable lookup that supplies the fallback access key used in setConfig.
     */
    AgentAccountInfoStore getAgentAccountInfoStore()
    {
        return AgentAccountInfoStore.getInstance();
    }

    /**
     * The config type value that routes an entry to the HTTP parameter conversion map; USER_DATA
     * routes to the user data map.
     */
    public static final String HTTP_PARAM = "PARAM";
    public static final String USER_DATA = "MIDC";

}
