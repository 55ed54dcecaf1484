/*
 * Runs the agent's side of the configuration protocol with the controller as a state machine.
 * ConfigurationChannel holds the identity, GUIDs and flags returned by the controller, and the
 * nested state classes decide what each call to refreshConfiguration does. The shared
 * ConfigurationContext stores the current state. Each refresh runs that state's nextTransition,
 * which registers, polls for configuration, or disables services and re-registers, and then sets
 * the state for the next refresh. Poll results flow back into the channel's fields, the
 * AgentDisableManager and the registered service listeners. refreshConfiguration supplies the
 * lifecycle manager that every service disable or enable path relies on.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.AppDynamicsShutdownHook;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigurationChannelRequestDecorator;
import com.fenvetra.ee.agent.appagent.kernel.config.KernelProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.SecurityConfig;
import com.fenvetra.ee.agent.appagent.kernel.controller.AppAgentControllerTimeSkewHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IControllerVersionListener;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigChannelRegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceConfigListenerBase;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.agent.commonservices.config.ConnectivityEvent;
import com.fenvetra.ee.agent.commonservices.config.IConnectivityEventListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugAgentEvent;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.EventMessage;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.MarkNodeHistoricalRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.dtobootimpl.ReregisterNodeTicketBoot;
import com.fenvetra.ee.util.dtoconvert.ReregisterNodeTicketConverter;
import com.fenvetra.ee.util.httpclient.HttpProxyCredential;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.runtime.RuntimeUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.version.ControllerVersion;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controls the appagent configuration channel.  <P>
 *
 * Implementation of a state machine to manage agent lifecycle<P>
 *
 * State transitions from<P>
 *
 * UnregisteredConfigurationState <BR>
 * -> RegisteringConfigurationState with detail info provided by the controller in the registration response <BR>
 * -> InitializedConfigurationState upon completing the first configuration info fetch from the controller, including app level instrumentation configuration <BR>
 * -> ReregisteringConfigurationState upon Forced Agent Node Re-registration request from the controller <BR>
 * -> UnregisterdConfigurationState (if the registration attempt failed) to repeat the registration attempt <BR>
 * ReregisteringConfigurationState <BR>
 * -> UnregisteredConfigurationState <BR>
 * InitializedConfigurationState <BR>
 * -> InitializedConfigurationState after each successful config fetch request <BR>
 * -> ReregisteringConfigurationState upon Forced Agent Node Re-registration request from the controller <BR>
 * -> RegisteringConfigurationState (if the fetch request failed)<P>
 *
 * All of the Agent Node configuration request/response protocol under this namespace.
 *<P>
 * Retrieves configuration from the controller.<p>
 *
 */
public class ConfigurationChannel implements IPropertyChangeListener, IConfigurationChannel
{
    /**
     * Package-visible and static so the nested state classes and the context log under the same
     * CONFIG category as the channel.
     */
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigurationChannel");
    /**
     * Format for the single info line logged before each registration request; the six
     * placeholders take application, tier, node, host identifier, unique local ID and agent
     * version in that order.
     */
    private static final String LOG_MSG_REGISTRATION_REQUEST =
            "Sending Registration request with: Application Name [%s], Tier Name [%s], " +
                    "Node Name [%s], Host Name [%s] Node Unique Local ID [%s], Version [%s]";
    /**
     * Logged by ConfigurationContext when both options are requested; the context then forces node
     * reuse off.
     */
    private static final String WARNING_CANNOT_USE_REUSENODE_EPHEMERAL_NODE_TOGETHER =
            "Reuse node feature and ephemeral node feature cannot be used together.  Ephemeral node takes precedence.";

    /**
     * Kernel property names handled by propertyChanged; the constructor subscribes to all three
     * and reads the failure limit once at start.
     */
    private static final String MAX_CONFIG_REQ_FAILS_TO_MUTE_AGENT = "max-request-failures-to-mute-agent";
    private static final String DISABLE_AGENT = "disable-agent";
    private static final String DISABLE_JVM_JMX_METRIC_REPORTING = "disable-jvm-jmx-metric-reporting";

    /**
     * Caps the missing-response warning during registration. The counter is tested before it is
     * incremented, so counts 0 through 4 log, giving five warnings until a non-null response
     * resets it to zero.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;

    /**
     * Marks that no version has been accepted yet. The poll compares against it by reference, so
     * even a controller reporting 4.0.0 on the first poll goes through the compatibility check.
     */
    private static final ControllerVersion UNKNOWN_CONTROLLER_VERSION =
            new ControllerVersion(4, 0, 0);

    /**
     * Written with each account profile received in a poll; static, so every channel instance in
     * the class loader shares it.
     */
    private static volatile AccountProfile latestAccountProfile = null;

    /**
     * Service listeners keyed by service name. Each poll lets them add to the request and, on a
     * plain configuration sync, hands them the response.
     */
    private final Map<String, IServiceConfigListener> serviceConfigListeners =
            new HashMap<String, IServiceConfigListener>();
    private final String agentVersion;
    private final String resolvedHostIdentifier;
    private final String controllerHost;
    private final int controllerPort;
    private final HttpProxyCredential httpProxyCredential;
    private final AgentRegistrationInfo agentRegistrationInfo;
    private final IAgentRESTRequestFactory agentRESTRequestFactory;
    private final AppAgentControllerTimeSkewHandler skewHandler;
    /**
     * Numeric IDs from the registration response, kept alongside the string forms nodeIDStr and
     * componentIDStr that poll requests send.
     */
    private final IAgentVolatileLong componentID = new AgentVolatileLongImpl();
    private final IAgentVolatileLong nodeID = new AgentVolatileLongImpl();
    /**
     * State-machine context built in the constructor and also handed to the AgentDisableManager,
     * so both work on one context.
     */
    private final ConfigurationContext configContext;
    private final ConfigurationChannelRequestDecorator configChannelRequestDecorator;

    /**
     * Consecutive failed polls, not counting connection-limit responses, after which a poll
     * reports FAILED; default 3, overridable by the property at start and at runtime.
     */
    private int maxConfigRequestFailuresToMuteAgent = 3;

    /**
     * numBadResponseWarningsIssued throttles registration warnings; the other two counters are
     * read, incremented and reset by pollForConfigUpdate.
     */
    private int numBadResponseWarningsIssued = 0;
    private int consecutiveConfigChannelFailureCount = 0;
    private int controllerVersionMismatchCount = 0;

    private String installDir;
    private String agentRuntimeDir;
    private String confDir;

    private boolean testMode;
    private boolean markNodeAsHistorical;
    /**
     * Identity values written when registration succeeds (serverID and vendorID again on every
     * poll), volatile so readers see the latest write. Each stays null until a registration
     * response with initialization info arrives.
     */
    private volatile String machineID;
    private volatile String nodeIDStr;
    private volatile String componentIDStr;
    private volatile String applicationID;
    private volatile String serverID;
    private volatile String vendorID;
    private volatile String serverVersion;

    private IMetricAggregatorFactory metricAggregatorFactory;

    /**
     * Last version accepted from a poll; starts at the unknown marker.
     */
    private ControllerVersion controllerVersion = UNKNOWN_CONTROLLER_VERSION;

    /**
     * store IP address to send to the controller
     */
    private final String[] hostIpAddresses;

    /**
     * Account key from controller - transient
     */
    private volatile String accountKey;

    /**
     * The GUID of the account that this agent belongs to.
     */
    private volatile String accountGUID;

    /**
     * GUID of the controller returned in registration response.
     * The GUID is unique across installations.
     */
    private volatile String controllerGUID;

    /**
     * Can be set through a system property to override the controller GUID received from the controller.  Useful for testing.
     */
    private static String testFakeControllerGUID =
            SystemUtils.getProperty("appdynamics.fake.controller.guid");

    /**
     * Listeners told after every registration response that was read, whether or not it carried
     * initialization info; guarded by synchronizing on the set itself.
     */
    private final Set<IConfigChannelRegistrationCompleteListener> registrationCompleteListeners =
            new HashSet<IConfigChannelRegistrationCompleteListener>();

    /**
     * For metric "Agent Registration"
     */
    private IMetricAggregator artMetricRegistrationAggregator;
    /**
     * For metric "App Config Poll"
     */
    private IMetricAggregator artMetricPollAggregator;

    /**
     * Indicates if the agent's component name has been regenerated: we should use the new component name.
     * This is set once this agent has received a continuing transaction from the same tier.
     */
    private final IAgentAtomicBoolean isReassigningToNewSelfServiceTier =
            new AgentAtomicBooleanImpl(false);

    /**
     * Refreshed from both the registration response and every parsed poll response.
     */
    private volatile boolean supportCrossAppCorrelation = true;

    /**
     * Number of polls that asked for the full configuration.
     */
    private volatile int fullConfigRequestsCount = 0;

    /**
     * Incompatible-version polls tolerated before the agent is disabled for version mismatch;
     * until then each such poll reports FAILED_AND_WAITING.
     */
    private final int maxControllerVersionMismatchCount = 10;

    /**
     * Connectivity listeners told RECONNECTED or DISCONNECTED by the state transitions.
     */
    private final ADConcurrentSet<IConnectivityEventListener>
            configurationChannelEventListeners =
            new ADConcurrentSet<IConnectivityEventListener>();
    private final SensitiveDataScrubber dataScrubber;
    private final AgentDisableManager agentDisableManager;
    /**
     * Told each time a compatible controller version is accepted, and once more when an
     * incompatible one is recorded at the mismatch limit.
     */
    private final ADConcurrentSet<IControllerVersionListener> controllerVersionListeners;
    /**
     * Listeners called when a poll brings a different controller GUID; the list is used as its own
     * lock.
     */
    private List<IConfigChannelRegistrationCompleteListener> controllerGuidListenerList = new ArrayList<IConfigChannelRegistrationCompleteListener>();
    private final AgentSystemProperties agentSystemProperties;
    /**
     * Set by onInitialize only when a shutdown hook is installed; while null, runShutdownHook does
     * nothing.
     */
    private Thread appdShutdownHook = null;


    /**
     * Copies connection and identity data out of AgentInfo, reads the failure limit and subscribes
     * to the three kernel properties, then builds the context, which starts in
     * UnregisteredConfigurationState. The disable manager receives the same context, and its two
     * property-driven flags are seeded here.
     */
    public ConfigurationChannel(AgentInfo agentInfo, KernelProperties kernelProperties, IAgentRESTRequestFactory agentRESTRequestFactory,
                                boolean reuseNodeName, SensitiveDataScrubber dataScrubber, AgentDisableManager agentDisableManager,
                                final AgentSystemProperties agentSystemProperties, CloudInstanceIdGetter cloudInstanceIdGetter)
    {
        controllerHost = agentInfo.getControllerHost();
        controllerPort = agentInfo.getControllerPort();
        resolvedHostIdentifier = agentInfo.getResolvedHostIdentifier();
        hostIpAddresses = agentInfo.getIPAddresses();
        installDir = agentInfo.getInstallDir();
        agentRuntimeDir = agentInfo.getAgentRuntimeDir();
        confDir = agentInfo.getConfDir();
        agentVersion = agentInfo.getVersion();
        agentRegistrationInfo = agentInfo.getAgentRegistrationInfo();
        httpProxyCredential = agentInfo.getHttpProxyCredential();
        skewHandler = new AppAgentControllerTimeSkewHandler();
        // The current field value, 3, is the default when the property is absent.
        maxConfigRequestFailuresToMuteAgent = kernelProperties.getIntegerProperty
                (MAX_CONFIG_REQ_FAILS_TO_MUTE_AGENT, maxConfigRequestFailuresToMuteAgent);
        kernelProperties.addListener(DISABLE_AGENT, this);
        kernelProperties.addListener(DISABLE_JVM_JMX_METRIC_REPORTING, this);
        kernelProperties.addListener(MAX_CONFIG_REQ_FAILS_TO_MUTE_AGENT, this);
        this.agentRESTRequestFactory = agentRESTRequestFactory;
        this.agentSystemProperties = agentSystemProperties;
        this.configContext = new ConfigurationContext(this, agentRESTRequestFactory, reuseNodeName,
                agentInfo.isEphemeral());
        this.configChannelRequestDecorator =
                new ConfigurationChannelRequestDecorator(logger, configContext,
                        cloudInstanceIdGetter, agentSystemProperties);
        this.dataScrubber = dataScrubber;
        this.agentDisableManager = agentDisableManager;
        this.agentDisableManager.setConfigContext(this.configContext);
        this.controllerVersionListeners = new ADConcurrentSet<IControllerVersionListener>();

        // The initial disable flags are read from KernelProperties.getKernelProperties(), not from
        // the kernelProperties argument; an absent property means false.
        agentDisableManager.setAgentDisabledByNodeProperty(KernelProperties.getKernelProperties()
                .getBooleanProperty(DISABLE_AGENT, false));
        agentDisableManager.setJvmMetricReportingDisabledByProperty(KernelProperties.getKernelProperties()
                .getBooleanProperty(DISABLE_JVM_JMX_METRIC_REPORTING, false));
    }

    @Override public IConfigurationChannelContext getConfigurationContext()
    {
        return this.configContext;
    }

    /**
     * The host name of the controller that the agent talks to.
     */
    @Override public String getControllerHost()
    {
        return controllerHost;
    }

    /**
     * The port number of the controller that the agent talks to.
     */
    @Override public int getControllerPort()
    {
        return controllerPort;
    }

    /**
     * Application component name
     */
    @Override public String getComponentName()
    {
        return this.agentRegistrationInfo.getApplicationComponentName();
    }

    /**
     * Application component node name
     */
    @Override public String getComponentNodeName()
    {
        return this.agentRegistrationInfo.getApplicationComponentNodeName();
    }

    /**
     * Machine ID for this agent
     */
    @Override public String getMachineID()
    {
        // Null until a registration response with initialization info arrives.
        return machineID;
    }

    /**
     * Application Component Node id assigned by controller to this node
     */
    @Override public String getNodeIDString()
    {
        return nodeIDStr;
    }

    /**
     * Application component id assigned by controller to this node
     */
    @Override public String getComponentIDString()
    {
        return componentIDStr;
    }

    @Override public long getComponentID()
    {
        return componentID.get();
    }

    @Override public long getNodeID()
    {
        return nodeID.get();
    }

    /**
     * The application ID assigned by controller which this component and node belong to
     */
    @Override public String getApplicationID()
    {
        return applicationID;
    }

    public String getVendorID() {
        return vendorID;
    }

    /**
     * The server ID of the App Server that this agent is part of..used for BET.
     */
    @Override public String getServerID()
    {
        return serverID;
    }

    @Override
    public ControllerVersion getControllerVersion()
    {
        return controllerVersion;
    }

    public void registerControllerVersionListener(final IControllerVersionListener controllerVersionListener)
    {
        this.controllerVersionListeners.add(controllerVersionListener);
    }

    /**
     * Called from the poll with a newly accepted compatible version, or with the incompatible
     * version once the mismatch limit is reached.
     */
    protected void notifyControllerVersionListeners(final ControllerVersion controllerVersion)
    {
        for (IControllerVersionListener listener : controllerVersionListeners.getProperSet())
        {
            listener.onControllerVersionChanged(controllerVersion);
        }
    }

    @Override public String getAccountGUID()
    {
        return accountGUID;
    }

    @Override public String getControllerGUID()
    {
        return controllerGUID;
    }

    @Override public void setServerVersion(final String serverVersion)
    {
        // Stored here and copied into every later poll request.
        this.serverVersion = serverVersion;
    }

    /**
     * The listener must implement IServiceConfigListener, or the cast throws ClassCastException. A
     * second listener under the same service name replaces the first.
     */
    public void addListener(final String serviceName, final IServiceConfigListenerBase configListener)
    {
        this.serviceConfigListeners.put(serviceName, (IServiceConfigListener) configListener);
    }

    @Override public boolean isTestMode()
    {
        return testMode;
    }

    public void setTestMode(final boolean testMode)
    {
        this.testMode = testMode;
    }

    public void setMarkNodeAsHistorical(final boolean markNodeAsHistorical)
    {
        this.markNodeAsHistorical = markNodeAsHistorical;
    }

    public boolean isMarkNodeAsHistorical()
    {
        return markNodeAsHistorical;
    }

    /**
     * Returns true if the agent is enabled by the controller
     */
    @Override public boolean isAgentEnabled()
    {
        return !agentDisableManager.isAgentDisabled();
    }

    /**
     * Gets behavior of if we are registered or not
     */
    @Override public boolean isRegistered()
    {
        // Follows firstTimeConfigFetch, which RegisteringConfigurationState sets true after its
        // first successful poll and ReregisteringAgentConfigurationState resets to false; a
        // registration response alone does not make this true.
        return configContext.isFirstTimeConfigFetch();
    }

    /**
     * Name of the application this agent talks to.
     */
    @Override public String getApplicationName()
    {
        return agentRegistrationInfo.getApplicationName();
    }

    /**
     * The account key associated with this application.
     */
    @Override public String getAccountKey()
    {
        return accountKey;
    }

    @Override public boolean isStopReportingData()
    {
        return agentDisableManager.isAgentDisabled();
    }

    @Override public boolean isControllerCommunicationActive()
    {
        // True only while the next refresh would run InitializedConfigurationState and no disable
        // reason is active.
        return !agentDisableManager.isAgentDisabled() && isInitialized();
    }

    /**
     * Indicates if app agent is allowed to send all metrics.  If so, it is registered and is not disabled.
     */
    @Override public boolean isRegisteredAndAgentEnabled()
    {
        // Combines the disable check with isRegistered, so it stays false until the first full
        // configuration fetch completes.
        return !agentDisableManager.isAgentDisabled() && isRegistered();
    }

    @Override public boolean isInitialized()
    {
        return configContext.getCurrentState() instanceof InitializedConfigurationState;
    }

    @Override public IControllerTimeSkewHandler getSkewHandler()
    {
        return skewHandler;
    }

    public void incFullConfigRequestsCount()
    {
        // At Integer.MAX_VALUE the increment is skipped, so the count stays there instead of
        // wrapping to a negative number.
        if (fullConfigRequestsCount < Integer.MAX_VALUE) {
            ++fullConfigRequestsCount;
        }
    }

    @Override public int getFullConfigRequestsCount()
    {
        return fullConfigRequestsCount;
    }

    /**
     * Adds listener for connectivity information
     */
    @Override public void addEventListener(IConnectivityEventListener configurationListener)
    {
        configurationChannelEventListeners.add(configurationListener);
    }

    /**
     * Wire in late metric aggregators
     */
    @Override public void addMetricAggregatorFactory(IMetricAggregatorFactory factory)
    {
        // A factory set before onInitialize lets the aggregators be built there; a later one is
        // used the next time UnregisteredConfigurationState runs.
        this.metricAggregatorFactory = factory;
    }

    public void onInitialize()
    {
        // register controller time skew handler : start skew measurement
        skewHandler.setConfigChannel(this);
        //use agent scheduler manager
        AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(skewHandler, 300000L,
                300000L, AgentTimeUnit.MILLISECONDS);
        logger.debug("Scheduled skew handler at  300000 ms");

        // TODO - make this run with each kernel initialization and deactivation instead of here.
        final boolean isCronVMEnabled = StringOperations.getBooleanStr("appdynamics.cron.vm");
        // For a non-ephemeral node, any one of the cron VM flag, node-name reuse or
        // markNodeAsHistorical installs the hook; markNodeAsHistorical counts only if it was set
        // before this method runs.
        final boolean isNodeNameReuseEnabled = agentSystemProperties.isNodeReuseEnabled();
        //NEVER RUN A SHUTDOWN HOOK FOR EPHEMERAL NODES. MUST CHECK THIS FIRST.
        if (!configContext.isEphemeralNode() && (isCronVMEnabled || isNodeNameReuseEnabled ||
                markNodeAsHistorical))
        {
            this.appdShutdownHook = new Thread(new AppDynamicsShutdownHook(this, isCronVMEnabled, isNodeNameReuseEnabled));
            RuntimeUtils.addShutdownHook(appdShutdownHook);
                logger.info("Added Global AppDynamics Shutdown Hook which will trigger activities " +
                        "on normal shutdown of JVM");
        }
        // With no factory yet, both aggregators stay null and their metrics are skipped until
        // createAggregatorsIfNecessary succeeds.
        this.artMetricRegistrationAggregator =
                getARTMetricAggregator(this.metricAggregatorFactory, "Agent Registration");
        this.artMetricPollAggregator =
                getARTMetricAggregator(this.metricAggregatorFactory, "App Config Poll");
    }

    /**
     * Builds the metric path Agent, Agent Channels, metricName as an averaged, individually
     * rolled-up counter and asks the factory for its aggregator. A missing factory or any
     * exception from it yields null, which reportRegistrationMetric and reportPollMetric treat as
     * nothing to report.
     */
    private IMetricAggregator getARTMetricAggregator(IMetricAggregatorFactory factory, String metricName)
    {
        if (factory != null)
        {
            final CategoryNav metricPrefix = new CategoryNav("Agent");
            metricPrefix.addMetricLink("Agent Channels");
            final PerformanceCounter counterString = new PerformanceCounter(metricPrefix, metricName);
            final AgentRawMetricIdentifier metricIdentifier =
                    new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                    MetricAggregatorType.AVERAGE,
                    MetricTimeRollupType.AVERAGE,
                    MetricClusterRollupType.INDIVIDUAL,
                    MetricHoleHandlingType.REGULAR_COUNTER);
            try
            {
                return factory.safeGetAggregator(metricIdentifier);
            }
            catch (Exception e)
            {
                logger.warn("Failed to create metric aggregator for ConfigurationChannel", e);
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Runs at the start of each UnregisteredConfigurationState transition, so aggregators dropped
     * by a state flush or re-registration come back only when registration runs again.
     */
    private void createAggregatorsIfNecessary()
    {
        if (this.artMetricRegistrationAggregator==null)
        {
            this.artMetricRegistrationAggregator =
                    getARTMetricAggregator(this.metricAggregatorFactory, "Agent Registration");
        }
        if (this.artMetricPollAggregator==null)
        {
            this.artMetricPollAggregator =
                    getARTMetricAggregator(this.metricAggregatorFactory, "App Config Poll");
        }
    }

    /**
     * Called whenever services are hot-disabled; from then on registration and poll times are not
     * reported until createAggregatorsIfNecessary runs.
     */
    private void clearAggregators()
    {
        this.artMetricRegistrationAggregator = null;
        this.artMetricPollAggregator = null;
    }

    public void runShutdownHook()
    {
        // Runs the hook thread now and removes it from the JVM's hooks so it does not run a second
        // time at exit. Call at most once: Java lets a Thread be started only once.
        if(appdShutdownHook != null)
        {
            appdShutdownHook.start();
            RuntimeUtils.removeShutdownHook(appdShutdownHook);
        }
    }

    public void markNodeHistorical()
    {
        // Ephemeral nodes are only logged. Otherwise the request carries the machine and node IDs
        // from registration, and the outcome is only logged, not retried here.
        if (configContext.isEphemeralNode())
        {
            logger.info("Ephemeral node should not be marked as historical node during shutdown.");
        }
        else
        {
            final MarkNodeHistoricalRequest markNodeHistoricalRequest =
                    this.agentRESTRequestFactory.getMarkNodeHistoricalRequest(controllerHost, controllerPort, machineID, nodeIDStr, logger);
            final IHttpExecutionResponse response = markNodeHistoricalRequest.sendRequest();
            // A transport exception and a non-OK status both count as failure; the response body
            // is appended to the log either way.
            if (response.isExceptionHappened() || response.isStatusNotOk())
            {
                logger.error("Could not mark the node historical."+response.getResponseBody());
            }
            else
            {
                logger.info("This node is marked historical."+response.getResponseBody());
            }
        }
    }

    public void enableAgentReregistration()
    {
        // Nothing here clears this flag again; polls honour a controller re-registration request
        // only after this call.
        configContext.setAgentReregistrationEnabled();
    }

    /**
     * Entry point for each refresh cycle. It stores the lifecycle manager on the context and then
     * runs the current state's transition, which can chain into further states within the same
     * call, for example Unregistered into Registering after a successful registration.
     */
    public void refreshConfiguration(ILifeCycleManager lifeCycleManager)
    {
        configContext.setLifecycleManager(lifeCycleManager);
        configContext.getCurrentState().nextTransition(configContext);
    }

    @SuppressWarnings("boxing")
    private static void sendAgentConfigRequestConfirmationEvent(final String value)
    {
        //added for debugging only. do it only when there are listeners.
        if (AgentDebugEventSender.hasConfigChannelListeners)
        {
            // The payload is built only when debug config-channel listeners exist, so normal runs
            // allocate nothing here.
            final ConfigurationNotificationPayload notificationPayload =
                    new ConfigurationNotificationPayload(value);
            AgentDebugEventSender.getInstance()
                    .onEvent(new AgentDebugConfigEvent("agent_config_update", notificationPayload));
        }
    }

    @SuppressWarnings("boxing")
    private static void sendAgentDebugEvent(String type, String value)
    {
        //added for debugging only. do it only when there are listeners.
        if (AgentDebugEventSender.hasAgentListeners)
        {
            final AgentDebugAgentEvent agentEvent = new AgentDebugAgentEvent(type, value);
            AgentDebugEventSender.getInstance().onEvent(agentEvent);
        }
    }

    /**
     * Attempts to register this application server with the controller
     *
     * @return true if successfully registered; otherwise false
     */
    private boolean registerApplicationServer(IConfigurationChannelContext context)
    {
        // metric: Agent Registration
        long startTime = ClockUtils.getCurrentTime();
        // Stays false unless handleControllerResponse finds initialization info; every caught
        // exception below leaves it false, so UnregisteredConfigurationState stays current and
        // retries on the next refresh.
        boolean succeeded = false;
        // Registration passes "0" where polls pass the stored machineID, even during
        // re-registration when a machine ID is already known.
        final IAppAgentConfigurationRequest configRequest =
                agentRESTRequestFactory.getAppAgentConfigurationRequest(controllerHost, controllerPort, "0", logger);
        try
        {
            // reuse node ticket tells us if we need to change tiers/app/node name
            ReregisterNodeTicket ticket = ReregisterNodeTicketConverter.convert(context.getReregisterNodeTicket());
            AgentRegistrationInfo latestAgentRegistrationInfo = null;
            String nodeUniqueLocalId = null;
            // The ticket's names are used for a move-node ticket, or when the agent lacks full
            // app, tier and node names and the ticket has them; only then are the ticket's unique
            // local ID and the ticket itself put into the request. Example: agent configured with
            // only an application name, ticket carrying all three names and isMoveNode false, so
            // the ticket's names are used.
            if (ticket != null) {
                final AgentRegistrationInfo tmpLatestAgentRegistrationInfo =
                        new AgentRegistrationInfo(ticket.getNewApplicationName(),
                                ticket.getNewComponentName(), ticket.getNewNodeName(), false, this.agentRegistrationInfo.isEphemeralNode());

                // if the ticket says to move this node to a new destination, or if the agent itself doesn't
                // have the registration info set up but the ticket does, then we should use the new registration
                // info set from the ticket
                if (ticket.isMoveNode() ||
                    ((!this.agentRegistrationInfo.isFullAgentRegistrationInfoSpecified(AgentType.APP_AGENT)) &&
                     (tmpLatestAgentRegistrationInfo.isFullAgentRegistrationInfoSpecified(AgentType.APP_AGENT)))) {
                    latestAgentRegistrationInfo = tmpLatestAgentRegistrationInfo;
                    nodeUniqueLocalId = ticket.getNodeUniqueLocalId();
                    configRequest.setReregisterNodeTicket(ticket);
                }
            }
            // Without an accepted ticket the agent's own registration info is used.
            if (latestAgentRegistrationInfo == null) {
                latestAgentRegistrationInfo = this.agentRegistrationInfo;
            }
            // A deferral has already reported its elapsed time, so this early return skips the
            // metric call at the end; the state stays Unregistered until the name provider
            // finishes.
            if (doIfSelfService(startTime, latestAgentRegistrationInfo, latestAgentRegistrationInfo.getSelfServiceNameProvider())) {
                return false; // deferred resolution, report progress and abort
            }
            final String applicationName = latestAgentRegistrationInfo.getApplicationName();
            final String componentName =
                    latestAgentRegistrationInfo.getApplicationComponentName();
            String uniqueHostInfo = getUniqueHostInformation();
            this.configChannelRequestDecorator.setRequestForNodeReuse(configRequest, latestAgentRegistrationInfo);
            String nodeName = this.configChannelRequestDecorator.setRequestForNodeName(configRequest, latestAgentRegistrationInfo);

            // Unique local ID precedence: the ticket's value, then the node name, then the install
            // directory.
            nodeUniqueLocalId = getNodeUniqueLocalId(nodeUniqueLocalId, nodeName);

            this.configChannelRequestDecorator.setRequestForOtherAgentSettings(configRequest, latestAgentRegistrationInfo, nodeUniqueLocalId,
                    applicationName, componentName, uniqueHostInfo, installDir, agentVersion);
            this.configChannelRequestDecorator.setRequestForInitialAgentRegistrationAttempt(context, configRequest, dataScrubber, logger,
                    hostIpAddresses, uniqueHostInfo);

            if (AgentDebugEventSender.hasConfigChannelListeners)
            {
                ConfigurationChannelDebugHelper.handleDebugConfigurationEvent(configRequest, "agent_reg_request");
            }
            logger.info(String.format(LOG_MSG_REGISTRATION_REQUEST, applicationName,
                    componentName, nodeName, uniqueHostInfo, nodeUniqueLocalId, agentVersion));

            // send agent registration request
            final IHttpExecutionResponse response = configRequest.sendRequest();
            // Only a non-null response with no exception and an OK status is parsed.
            if (response != null && !response.isExceptionHappened() && !response.isStatusNotOk())
            {
                try
                {
                    final IAppAgentConfigurationRequest configResponse =
                            agentRESTRequestFactory.getAppAgentConfigurationResponse(response, logger);
                    if (AgentDebugEventSender.hasConfigChannelListeners)
                    {
                        ConfigurationChannelDebugHelper
                                .handleDebugConfigurationEvent(configResponse, "agent_reg_response");
                    }
                    if (configResponse != null)
                    {
                        // A usable response resets the warning throttle.
                        numBadResponseWarningsIssued = 0;
                        succeeded = handleControllerResponse(configRequest, configResponse, latestAgentRegistrationInfo,
                                context, applicationName, componentName, nodeName);
                    }
                    else
                    {
                        if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS)
                        {
                            logger.warn("Unable to get AppAgentConfigurationResponse from controller");
                        }
                    }
                }
                catch (ResponseReadException e)
                {
                    // A read failure is logged and leaves succeeded false; the throttle counter is
                    // not touched.
                    logger.error("Error reading response for agent configuration request: "+e);
                }
            }
            else
            {
                logControllerConnectionError(response);
            }
        }
        catch (Exception e)
        {
            // Catches failures from ticket conversion, request decoration and
            // handleControllerResponse, including a non-numeric component ID.
            logger.error("Error registering agent with controller ", e);
        }
        // Elapsed time is reported on every path except self-service deferral.
        reportRegistrationMetric(ClockUtils.getCurrentTime() - startTime);
        return succeeded;
    }

    /**
     * Applies a parsed registration response. With initialization info it stores IDs, GUIDs and
     * flags on the channel, may persist a new node name and returns true; without it the failure
     * is only logged. Either way the initial-attempt flag is cleared and the registration-complete
     * listeners run, unless an exception escapes first.
     */
    @SuppressWarnings("boxing")
    private boolean handleControllerResponse(IAppAgentConfigurationRequest configRequest,
            IAppAgentConfigurationRequest configResponse, AgentRegistrationInfo latestAgentRegistrationInfo,
            IConfigurationChannelContext context, String applicationName, String componentName, String nodeName)
            throws UnknownHostException
    {
        boolean succeeded = false;
        if (configResponse.isContextualLoggingEnabled()) {
            AgentRequestLogger.log("registerApplicationServer", configRequest, configResponse);
        }
        context.setInitialAgentRegistrationAttempt(false);
        logSuccessOrFailureMessage(latestAgentRegistrationInfo, applicationName, componentName, nodeName, configResponse);
        if (configResponse.hasInitializationInfo())
        {
            nodeID.set(configResponse.getComponentNodeId());
            nodeIDStr = String.valueOf(configResponse.getComponentNodeId());
            componentIDStr = configResponse.getComponentID();
            // Long.parseLong throws NumberFormatException on a non-numeric ID;
            // registerApplicationServer catches it and reports failure, while nodeID, nodeIDStr
            // and componentIDStr keep the values just set.
            componentID.set(Long.parseLong(componentIDStr));
            machineID = configResponse.getMachineID();
            applicationID = configResponse.getApplicationID();
            serverID = configResponse.getServerID();
            accountKey = configResponse.getAccountKey();
            accountGUID = configResponse.getAccountGUID();
            // A fake GUID from the system property overrides the controller's value, both here and
            // in polls.
            controllerGUID = (testFakeControllerGUID == null) ? configResponse.getControllerGUID() : testFakeControllerGUID;

            supportCrossAppCorrelation = configResponse.isCrossAppResolutionEnabled();
            if (!StringOperations.isEmpty(serverID))
            {
                logger.info("Received EUE server id [" + serverID + "]");
            }
            vendorID = configResponse.getVendorId();
            if (!StringOperations.isEmpty(vendorID))
            {
                logger.info("Received EUE vendor id ["+vendorID+"]");
            }
            logger.info("Registration information received " + "Node ID[" + nodeIDStr + "] Component ID[" + componentIDStr + "] Application ID [" + applicationID + "]");

            // print node name on the console for the user to be helpful
            Console.out().println("Registered app server agent with Node ID[" + nodeIDStr + "] " +
                                  "Component ID[" + componentIDStr + "] Application ID [" + applicationID + "]");
            logger.info(String.format("     controllerGUID[%s] accountGUID[%s]",
                                      controllerGUID != null ? controllerGUID : "null",
                                      accountGUID != null ? accountGUID : "null"));

            // change agent node name and persist it if requested
            if (!latestAgentRegistrationInfo.isEphemeralNode()) {
                setNodeNameForNodeReuse(nodeName, configResponse);
            }
            succeeded = true;
        }
        // Runs even when the response lacked initialization info.
        notifyListenersRegistrationComplete();
        return succeeded;
    }

    /**
     * Only logs. Full registration info means auto-registration was attempted, and initialization
     * info in the response marks it as succeeded.
     */
    private void logSuccessOrFailureMessage(AgentRegistrationInfo latestAgentRegistrationInfo, final String applicationName,
            final String componentName, String nodeName, final IAppAgentConfigurationRequest configResponse)
    {
        if (latestAgentRegistrationInfo.isFullAgentRegistrationInfoSpecified(AgentType.APP_AGENT))
        {
            logger.info("Auto agent registration attempted: Application Name [" + applicationName +
                            "] Component Name [" + componentName + "] Node Name [" + nodeName + "]");
            if (configResponse.hasInitializationInfo())
            {
                logger.info("Auto agent registration SUCCEEDED!");
            }
            else
            {
                logger.warn("Auto agent registration FAILED! Check the controller log for details.");
            }
        }
        else
        {
            logger.info("Auto agent registration cannot be attempted unless the following values are non-null: " +
                            "Application Name [" + applicationName + "] Component Name [" + componentName + "] Node Name [" + nodeName + "]");
        }
    }

    /**
     * Acts only when no node name was configured. With node reuse the name comes from the
     * response's binary IP config and may be absent; otherwise the local host name is used, and
     * that lookup can throw UnknownHostException. A found name updates the agent's own
     * registration info, not a ticket-derived copy, and is persisted.
     */
    private void setNodeNameForNodeReuse(String nodeName, final IAppAgentConfigurationRequest configResponse)
            throws UnknownHostException
    {
        if (nodeName==null) {
            String newNodeName = null;
            if (this.configContext.isReuseNodeNode()) {
                MachinesIPPortConfig nodenameConfig = configResponse.getBinaryIPConfig();
                if (nodenameConfig != null && (newNodeName = nodenameConfig.getNodeName()) != null) {
                    logger.info("Got new node name from controller: " + newNodeName);
                } else {
                    logger.warn("Did not get a node name from controller with reuse property set");
                }
            } else {
                newNodeName = SystemUtils.getLocalHostName();
            }
            if (newNodeName != null) {
                this.agentRegistrationInfo.setApplicationComponentNodeName(newNodeName);
                // persist the new node name in the agent
                ConfigurationChannelHelper.setNodeNameInAgent(newNodeName);
            }
        }
    }

    private void logControllerConnectionError(IHttpExecutionResponse response)
    {
        logger.warn("Could not connect to the controller/invalid response from controller, cannot get " +
                "initialization information, controller host [" + controllerHost +
                "], port[" + controllerPort + "], exception [" + response.getExceptionMessage() + "]");
        // Logs the error's message with its stack trace, printing NULL when the response carries
        // no error object.
        logger.error("Exception: " + (response.getError() == null ? "NULL" : response.getError().getMessage()), response.getError());
    }

    /**
     * get the node unique local id, falling back to the node name or the install directory.
     */
    private String getNodeUniqueLocalId(String nodeUniqueLocalId, String nodeName)
    {
        // Example: with no ticket ID and node name "web1" the result is "web1"; with both null it
        // is installDir.
        if (nodeUniqueLocalId == null) {
            if (nodeName == null) {
                nodeUniqueLocalId = this.installDir;
            } else {
                nodeUniqueLocalId = nodeName;
            }
        }
        return nodeUniqueLocalId;
    }

    /**
     * Do a check to see if we are and what we will do if we are a self service.
     * @return true if we are deferred
     */
    private boolean doIfSelfService(long startTime, AgentRegistrationInfo latestAgentRegistrationInfo,
            ISelfServiceNameProvider selfServiceNameProvider)
    {
        // Deferral applies only when a provider exists and asks for it. While resolution is
        // incomplete the attempt ends with its elapsed time reported. Once resolution is complete
        // the provider is dropped, so later registrations skip this check entirely.
        if ((selfServiceNameProvider != null) && selfServiceNameProvider.shouldRegistrationBeDeferred()) {
            if (!selfServiceNameProvider.isDeferredResolutionComplete())
            {
                //Node name not yet resolved.  reset with a later call
                reportRegistrationMetric(ClockUtils.getCurrentTime() - startTime);
                return  true;
            } else {
                // self service name provider re-set our node name
                JavaAgent.getInstance().setNodeName(latestAgentRegistrationInfo.getApplicationComponentNodeName());
                // in case someone tries to call selfServiceNameProvider.getSelfServiceName(), we need to clear it here.
                latestAgentRegistrationInfo.setSelfServiceNameProvider(null);
            }
        }
        return false;
    }

    private void reportRegistrationMetric(long responseTime)
    {
        // Null when no factory was available or after clearAggregators.
        if (artMetricRegistrationAggregator != null)
        {
            artMetricRegistrationAggregator.report(responseTime);
        }
    }

    private void notifyListeners(final ConnectivityEvent connectivityEvent)
    {
        // Listeners run synchronously, in the calling state transition.
        for (IConnectivityEventListener listener : configurationChannelEventListeners.getProperSet())
        {
            listener.notifyChannelListener(connectivityEvent);
        }
    }

    @Override
    public String getUniqueHostInformation() {
        return resolvedHostIdentifier;
    }

    @Override
    public boolean isSelfService()
    {
        return this.agentRegistrationInfo.isSelfService();
    }

    /**
     * disable-agent is applied directly. The JVM metrics flag acts only when its value changes,
     * and turning it on flushes agent state, which needs the lifecycle manager supplied by
     * refreshConfiguration. The failure limit is parsed as an int, so a non-numeric value throws
     * NumberFormatException to the caller.
     */
    @Override public void propertyChanged(final String propertyName, final String newPropertyValue)
    {
        if (propertyName.equals(DISABLE_AGENT))
        {
            // Boolean.parseBoolean turns null or any text other than true (in any letter case)
            // into false.
            final boolean b = Boolean.parseBoolean(newPropertyValue);
            agentDisableManager.setAgentDisabledByNodeProperty(b);
        }
        else if (propertyName.equals(DISABLE_JVM_JMX_METRIC_REPORTING))
        {
            final boolean stopAgentFromReportingJvmMetrics = Boolean.parseBoolean(newPropertyValue);
            if (stopAgentFromReportingJvmMetrics != agentDisableManager.isJvmMetricReportingDisabledByProperty())
            {
                logger.info("Property received for disabling jvm/jmx metrics: " + stopAgentFromReportingJvmMetrics);
                agentDisableManager.setJvmMetricReportingDisabledByProperty(stopAgentFromReportingJvmMetrics);
                if (stopAgentFromReportingJvmMetrics) {
                    PollingForConfigUpdate.handleAgentStateFlush(configContext, this);
                }
            }
        }
        else if (propertyName.equals(MAX_CONFIG_REQ_FAILS_TO_MUTE_AGENT)) {
            // Takes effect from the next failed poll; the running failure count is kept.
            maxConfigRequestFailuresToMuteAgent = Integer.parseInt(newPropertyValue);
            logger.info("Setting " + MAX_CONFIG_REQ_FAILS_TO_MUTE_AGENT +" to " +
                        maxConfigRequestFailuresToMuteAgent);
        }
    }

    @Override
    public void registerRegistrationCompleteListener(IConfigChannelRegistrationCompleteListener newListener)
    {
        // Synchronized on the set because notifyListenersRegistrationComplete iterates it from the
        // registration path.
        synchronized(registrationCompleteListeners)
        {
            registrationCompleteListeners.add(newListener);
        }
    }

    public void deregisterRegistrationCompleteListener(IConfigChannelRegistrationCompleteListener listener)
    {
        synchronized(registrationCompleteListeners)
        {
            registrationCompleteListeners.remove(listener);
        }
    }

    private void notifyListenersRegistrationComplete()
    {
        // Callbacks run while the set's lock is held. A callback must not register or deregister
        // through this channel on the same thread, because the reentrant lock would let it in and
        // the HashSet would change during iteration.
        synchronized(registrationCompleteListeners)
        {
            for (IConfigChannelRegistrationCompleteListener nextListener : registrationCompleteListeners)
            {
                nextListener.registrationComplete(this);
            }
        }
    }

    /**
     * Renames the tier at most once per channel: the flag is only ever set to true, and
     * compareAndSet lets one thread win if several arrive together. The winner applies the
     * generated name, flags the context so that a later poll, outside a running re-registration,
     * returns REREGISTRATION_REQUESTED, and queues an event that is delivered when a
     * re-registration finishes.
     */
    @Override
    public void receivedContinuingTranFromSameComponent(String componentId)
    {
        boolean isCurrentlyReassigning = isReassigningToNewSelfServiceTier.get();
        if (!isCurrentlyReassigning)
        {
            String newTierName = generateNewComponentName(this.agentRegistrationInfo);
            if (newTierName!=null)
            {
                //if we force our new name, we need to reregister to pick up new name on controller
                if (isReassigningToNewSelfServiceTier.compareAndSet(isCurrentlyReassigning, true))
                {
                    final String originalTierName = this.agentRegistrationInfo.getApplicationComponentName();
                    this.agentRegistrationInfo.setApplicationComponentName(newTierName);
                    configContext.setReregistrationForNewComponentNameRequired(true);
                    logger.info(String.format("New component name generated: %s.  Agent reregistration requested", newTierName));
                    queueComponentNameChangeEvent(originalTierName, newTierName,
                            this.agentRegistrationInfo.getApplicationComponentNodeName());
                }
            }//end if a new component name
        }
    }

    /**
     * Records the node name and the original and new tier names; the event waits in the context's
     * queue, which was built with a bound of five.
     */
    private void queueComponentNameChangeEvent(String originalComponentName, String newComponentName, String nodeName) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("Node name", nodeName);
        eventProperties.put("Original component name", originalComponentName);
        eventProperties.put("New component name", newComponentName);

        final AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS,
                eventProperties,
                "New component name assigned to node");

        this.configContext.queueReregistrationEvent(eventData);
    }

    /**
     * Prefixes the node name: node "node7" gives tier "tier-node7", and a null node name gives
     * "tier-null".
     */
    private String generateNewComponentName(AgentRegistrationInfo agentRegistrationInfo)
    {
        StringBuilder returnName = new StringBuilder();
        returnName.append("tier-").
            append(agentRegistrationInfo.getApplicationComponentNodeName());
        return returnName.toString();
    }//end generateNewComponentName

    @Override
    public boolean isComponentNameGenerated()
    {
        // False when no registration info exists.
        if (agentRegistrationInfo!=null) {
            return agentRegistrationInfo.isComponentNameGenerated();
        } else {
            return false;
        }
    }

    @Override
    public boolean isSupportCrossAppCorrelation()
    {
        return supportCrossAppCorrelation;
    }

    /**
     * Gives the nested state classes access to the disable manager.
     */
    private AgentDisableManager getAgentDisableManager()
    {
        return agentDisableManager;
    }

    public String getAgentRuntimeDir()
    {
        return agentRuntimeDir;
    }

    public String getConfDir()
    {
        return confDir;
    }

    public HttpProxyCredential getHttpProxyCredential()
    {
        return httpProxyCredential;
    }

    @Override public void registerControllerGuidUpdateListener(final IConfigChannelRegistrationCompleteListener controllerGuidListener)
    {
        // Synchronized on the list itself, matching notifyControllerGuidChanged.
        synchronized(controllerGuidListenerList) {
            controllerGuidListenerList.add(controllerGuidListener);
        }
    }

    private void notifyControllerGuidChanged() {
        // Runs each listener while holding the list's lock; a poll calls this only when the
        // controller GUID actually changes and no fake GUID is configured.
        synchronized (controllerGuidListenerList) {
            for (IConfigChannelRegistrationCompleteListener listener : controllerGuidListenerList) {
                listener.registrationComplete(this);
            }
        }
    }

    /**
     * Base abstract class for dealing with polling for configuration info from the agent controller.
     * Most of the shared poll logic of the states lies in here.
     */
    public static abstract class PollingForConfigUpdate extends AConfigurationState
    {
        /**
         * The polling states share this constructor; through the channel reference
         * pollForConfigUpdate reads and updates the channel's private fields and counters
         * directly.
         */
        public PollingForConfigUpdate(ConfigurationChannel channel,
                IAgentRESTRequestFactory agentRESTRequestFactory) {
            super(channel, agentRESTRequestFactory);
        }

        /**
         * The configuration poll occurs by sending a configuration request, adding
         * existing application configuration change listeners, making the request,
         * and then processing the response, again by notifying listeners.
         *
         * @return outcome of the poll
         */
        @SuppressWarnings("boxing")
        protected ConfigRequestOutcome pollForConfigUpdate(IConfigurationChannelContext context)
        {
            // Two checks end the poll before any request is built or timed. First, a pending tier
            // rename is consumed and reported as REREGISTRATION_REQUESTED, unless a
            // re-registration is already running.
            if (context.isReregistrationForNewComponentNameRequired() && !context.isAgentReregistrationInProgress())
            {
                context.setReregistrationForNewComponentNameRequired(false);
                return ConfigRequestOutcome.REREGISTRATION_REQUESTED;
            }

            // A re-enable trigger from a state flush becomes AGENT_REENABLE_REQUESTED only in
            // InitializedConfigurationState; in RegisteringConfigurationState the poll goes ahead
            // and the flag stays set.
            if (context.isAgentReEnableTriggered() && this instanceof InitializedConfigurationState)
            {
                return ConfigRequestOutcome.AGENT_REENABLE_REQUESTED;
            }

            // Timing starts here; the finally block below reports it for every outcome from this
            // point on.
            long startTime = ClockUtils.getCurrentTime();
            // Polls identify the agent by the machine, node and application IDs stored at
            // registration.
            final IAppAgentConfigurationRequest configRequest =
                    agentRESTRequestFactory.getAppAgentConfigurationRequest
                            (configurationChannel.controllerHost, configurationChannel.controllerPort, configurationChannel.machineID, logger);

            // send the server version along with the request
            configRequest.setServerVersion(configurationChannel.serverVersion);

            configRequest.setComponentNodeId(configurationChannel.nodeIDStr);
            configRequest.setApplicationID(configurationChannel.applicationID);
            //set the profile time stamp
            final AccountProfile profile = AgentProperties.getInstance().getAccountProfile();
            if (profile != null)
            {
                configRequest.setAccountProfileTimestamp(profile.getTimestamp());
            }
            else
            {
                configRequest.setAccountProfileTimestamp(-1L); //hopefully will not trigger a clobber comparison
            }

            // We need the controllers full configuration object during registration and after
            // a re-register request.  If there was a problem fetching it in either case we will
            // keep trying until successful
            if (context.isAgentReregistrationInProgress() || (this instanceof  RegisteringConfigurationState)) {
                logger.debug("Agent is requesting a full config update due to agent re-registration request");
                configRequest.setFullConfigUpdateRequested();
                // Counted for each poll that asks for the full configuration: every poll in
                // RegisteringConfigurationState and every poll during re-registration.
                configurationChannel.incFullConfigRequestsCount();
            }
            // Each service listener can add to the request; a Throwable from one is logged and the
            // rest still run.
            for (IServiceConfigListener configListener : configurationChannel.serviceConfigListeners.values())
            {
                try
                {
                    configListener.updateAppAgentConfigurationRequest(configRequest);
                }
                catch (Throwable t)
                {
                    logger.error("Error occurred while processing configuration request", t);
                }
            }

            if (AgentDebugEventSender.hasConfigChannelListeners)
            {
                ConfigurationChannelDebugHelper.handleDebugConfigurationRequest(configRequest);
            }
            final boolean isFullConfigRequested = configRequest.isFullConfigUpdateRequested();
            final IHttpExecutionResponse response = configRequest.sendRequest();

            try
            {
                // An OK status resets the consecutive-failure count before the body is parsed, so
                // a body that then fails to parse does not count towards muting.
                if (!response.isExceptionHappened() && !response.isStatusNotOk())
                {
                    ConfigurationChannel.sendAgentConfigRequestConfirmationEvent("agent_config_update_successful");
                    // reset the consecutive failure count
                    configurationChannel.consecutiveConfigChannelFailureCount = 0;
                    // FAILED is the default, so parse errors caught below return it.
                    ConfigRequestOutcome outcome = ConfigRequestOutcome.FAILED;
                    int debugCorrelationId = -1;
                    try
                    {
                        final IAppAgentConfigurationRequest configResponse = agentRESTRequestFactory.getAppAgentConfigurationResponse(response, logger);

                        // A null or unsuccessful response returns FAILED at once, without the
                        // debug-client notification at the end.
                        if (configResponse == null || !configResponse.isStatusSuccess())
                        {
                            return ConfigRequestOutcome.FAILED;
                        }

                        if (configResponse.isContextualLoggingEnabled()) {
                            AgentRequestLogger.log("pollForConfigUpdate", configRequest, configResponse);
                        }

                        // carry the full config request flag, read before sending, over to the response
                        if (isFullConfigRequested) {
                            configResponse.setFullConfigUpdateRequested();
                        }

                        // Debug path. When the debug helper asks for a flush, services are
                        // hot-disabled and SUCCEEDED returns at once, before version, account and
                        // configuration handling; the next poll in InitializedConfigurationState
                        // turns the trigger into AGENT_REENABLE_REQUESTED. A Throwable here is
                        // reported to the debug client as FAILED, and processing then continues
                        // below.
                        if (AgentDebugEventSender.hasConfigChannelListeners)
                        {
                            debugCorrelationId = ConfigurationChannelDebugHelper.handleDebugConfigurationResponse(configResponse);
                            try
                            {

                                // if we were requested to flush(disable) some/all agent components and disable state, do it
                                if (ConfigurationChannelDebugHelper.isAgentStateFlushRequired(configResponse))
                                {
                                    handleAgentStateFlush(context, configurationChannel);
                                    outcome = ConfigRequestOutcome.SUCCEEDED;
                                    ConfigurationChannelDebugHelper.notifyDebugClientOfOutcome(outcome, debugCorrelationId);
                                    return outcome;
                                }
                            }
                            catch (Throwable e)
                            {
                                outcome = ConfigRequestOutcome.FAILED;
                                ConfigurationChannelDebugHelper.notifyDebugClientOfOutcome(outcome, debugCorrelationId);
                                logger.error("Error occurred while flushing agent state", e);
                            }
                        }

                        // A version is stored only when compatible or when the mismatch limit is
                        // reached. Example with the limit of 10: incompatible polls 1 to 9 return
                        // FAILED_AND_WAITING with the stored version unchanged; poll 10 stores it,
                        // disables the agent for version mismatch and returns FAILED. Later polls
                        // reporting that same version match the stored one, skip this block, and
                        // the mismatch disable stays set until a different, compatible version
                        // arrives.
                        final ControllerVersion versionFromConfigUpdate = new ControllerVersion(configResponse.getControllerVersion(), configResponse.getControllerProfile());
                        if (configurationChannel.controllerVersion != UNKNOWN_CONTROLLER_VERSION &&
                            configurationChannel.controllerVersion.isEquals(versionFromConfigUpdate))
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("controller version unchanged was [" + configurationChannel.controllerVersion + "] is [" + versionFromConfigUpdate + "]");
                            }
                        }
                        else
                        {
                            logger.info("Controller version [" + versionFromConfigUpdate + "]");
                            if (!versionFromConfigUpdate.isCompatibleWithAgentVersion(configurationChannel.agentVersion))
                            {
                                logger.error("Agent Compatibility error! Agent version [" + configurationChannel.agentVersion + "], Controller version [" + versionFromConfigUpdate + "]", new IllegalStateException("This agent is not compatible with the controller version."));

                                // --------------- begin temporary disable after maximum number of tries ----------------
                                configurationChannel.controllerVersionMismatchCount++;

                                // if we exceeded maximum tries, disable the agent metadata channels
                                if (configurationChannel.controllerVersionMismatchCount >= configurationChannel.maxControllerVersionMismatchCount)
                                {
                                    logger.warn("Version mismatched for ["+configurationChannel.controllerVersionMismatchCount+"] maximum allowed ["+configurationChannel.maxControllerVersionMismatchCount+"]. Disabling agent metadata channels.");
                                    configurationChannel.controllerVersion = versionFromConfigUpdate;
                                    configurationChannel.getAgentDisableManager().setAgentDisabledByVersionMismatch(true);

                                    // notify the listeners so that they stop reporting metadata
                                    configurationChannel.notifyControllerVersionListeners(versionFromConfigUpdate);
                                    return ConfigRequestOutcome.FAILED;
                                }

                                return ConfigRequestOutcome.FAILED_AND_WAITING;
                                // --------------- end temporary disable after maximum number of tries ----------------
                            }

                            // A compatible version clears the mismatch count and any mismatch
                            // disable and then informs the version listeners; because of the
                            // reference check above, this also runs on the first poll.
                            configurationChannel.controllerVersionMismatchCount = 0;
                            configurationChannel.controllerVersion = versionFromConfigUpdate;

                            /*
                             *  the agent may have been temporarily disabled by a version mismatch, so re-enable it now.
                             */
                            configurationChannel.getAgentDisableManager().setAgentDisabledByVersionMismatch(false);
                            configurationChannel.notifyControllerVersionListeners(versionFromConfigUpdate);
                        }
                        if (!StringOperations.isEmpty(configResponse.getAccountEdition())) {
                            logger.info("Account edition from controller = " + configResponse.getAccountEdition());
                        }

                        // set account profile part of the response, if any
                        final AccountProfile newAccountProfile = configResponse.getAccountProfile();
                        if (newAccountProfile != null)
                        {
                            logger.info("Account edition from controller = " + newAccountProfile.getEdition());
                            logger.info("New account profile [" + newAccountProfile + "]");
                            AgentProperties.getInstance().setAccountProfile(newAccountProfile);
                            latestAccountProfile = newAccountProfile;
                        }

                        // Acts only when the flag differs from the stored value; turning reporting
                        // back on just clears the flag here.
                        final boolean stopAgentFromReporting = configResponse.isStopAgentFromReporting();
                        if (stopAgentFromReporting != configurationChannel.getAgentDisableManager().isAllMetricReportingDisabledByConfigChannel())
                        {
                            logger.info("stopAgentFromReporting flag received in config response: " + stopAgentFromReporting);
                            configurationChannel.getAgentDisableManager().setAllMetricReportingDisabledByConfigChannel(stopAgentFromReporting);
                            // if we need to disable the agent now, we should make it flush the state so subsequent re-enables always enable from start
                            if (stopAgentFromReporting) {
                                handleAgentStateFlush(context, configurationChannel);
                            }
                        }

                        // Overwritten on every parsed poll, so an empty or null value from the
                        // controller replaces the one from registration.
                        configurationChannel.serverID = configResponse.getServerID();
                        if (!StringOperations.isEmpty(configurationChannel.serverID))
                        {
                            logger.info("Received EUE server id [" + configurationChannel.serverID + "]");
                        }

                        configurationChannel.vendorID = configResponse.getVendorId();
                        if (!StringOperations.isEmpty(configurationChannel.vendorID))
                        {
                            logger.info("Received EUE vendor id [" + configurationChannel.vendorID + "]");
                        }

                        // Changes only for a non-empty, different value and only when no fake GUID
                        // is configured; such a change notifies the GUID listeners.
                        final String controllerGUID = configResponse.getControllerGUID();
                        if (StringOperations.isNotEmpty(controllerGUID) &&
                                !controllerGUID.equals(configurationChannel.controllerGUID) &&
                                ConfigurationChannel.testFakeControllerGUID == null)
                        {
                            logger.info("Received controller GUID [" + controllerGUID + "]");
                            configurationChannel.controllerGUID = controllerGUID;
                            configurationChannel.notifyControllerGuidChanged();
                        }

                        // A null account GUID is ignored; a different one replaces the stored
                        // value without notifying anyone.
                        final String accountGUID = configResponse.getAccountGUID();
                        if (accountGUID != null && !accountGUID.equals(configurationChannel.accountGUID))
                        {
                            logger.info("Received account GUID [" + accountGUID + "]");
                            configurationChannel.accountGUID = accountGUID;
                        }
                        configurationChannel.supportCrossAppCorrelation = configResponse.isCrossAppResolutionEnabled();


                        /*
                         * We might have received re-registration request.
                         * Pass this to the context so that it can create re-registration request
                         * for next poll to the controller
                         */
                        if (ConfigurationChannelHelper.controllerInfoTimestampChanged(this)) {
                            // A changed controller-info.xml timestamp comes first and requests
                            // re-registration even when controller re-registration was never
                            // enabled; the configuration in this response is then not broadcast to
                            // the listeners.
                            logger.info("controller-info.xml timestamp changed. Resetting the agent.");
                            outcome = ConfigRequestOutcome.REREGISTRATION_REQUESTED;
                        } else if (context.isAgentReregistrationEnabled() && configResponse.isAppAgentReregistrationRequested()
                                && ( ! context.isAgentReregistrationInProgress())) {
                            // A controller request is honoured only after
                            // enableAgentReregistration and outside a running re-registration. The
                            // response's initial-attempt flag and ticket are stored on the context
                            // for the next registration; a null ticket leaves any stored ticket in
                            // place.
                            context.setInitialAgentRegistrationAttempt(configResponse.isInitialAgentRegistrationAttempt());
                            outcome = ConfigRequestOutcome.REREGISTRATION_REQUESTED;
                            ReregisterNodeTicket ticket = configResponse.getReregisterNodeTicket();
                            if (ticket != null) {
                                context.setReregisterNodeTicket(ReregisterNodeTicketConverter.convert(ticket));
                            }
                        } else {
                            // ======== configuration sync =========
                            SecurityConfig.getInstance().filterConfiguration(configResponse);
                            // SecurityConfig has already filtered the response; a Throwable from
                            // one listener is logged and the remaining listeners still receive it.
                            for (IServiceConfigListener entry : configurationChannel.serviceConfigListeners.values())
                            {
                                try
                                {
                                    if(entry != null)
                                    {
                                        logger.debugParams("Broadcasting config change to {}", new Object[]{entry.getClass().getName()});
                                    }
                                    entry.serviceConfigChanged(configResponse);
                                }
                                catch (Throwable t)
                                {
                                    logger.error("Error occurred while processing configuration response", t);
                                }
                            }
                            // ===== end configuration sync ===========
                            outcome = ConfigRequestOutcome.SUCCEEDED;
                        }
                        // Reached for every parsed, successful response that did not return early,
                        // whichever outcome was chosen.
                        configResponse.markComplete();
                    }
                    catch (ResponseReadException rEx) //exception parsing response; this condition must not cause loop
                    {
                        // At debug level the raw response is written to disk; the outcome stays
                        // FAILED.
                        if (logger.isDebugEnabled()) {
                            ConfigurationChannelHelper.writeBinaryToDisk(response, configurationChannel);
                        }
                        logger.warn("Error refreshing configuration from controller, in reading response" + rEx);
                    }
                    catch (Exception e)
                    {
                        if (logger.isDebugEnabled()) {
                            ConfigurationChannelHelper.writeBinaryToDisk(response, configurationChannel);
                        }
                        logger.warn("Error refreshing configuration from controller", e);
                    }
                    // Passes the final outcome and the correlation ID, -1 when no debug listener
                    // handled the response, to the debug helper.
                    ConfigurationChannelDebugHelper.notifyDebugClientOfOutcome(outcome, debugCorrelationId);

                    return outcome;
                }
                else
                {
                    //we had an exception or error
                    if (response.isConnectionLimitActive())
                    {
                        // A connection-limit response waits without counting as a failure.
                        return ConfigRequestOutcome.FAILED_AND_WAITING;
                    }
                    ConfigurationChannel.sendAgentConfigRequestConfirmationEvent("agent_config_update_failure");
                    logger.warn("Invalid response for configuration request from controller/could not connect to controller. Msg : " + response.getExceptionMessage());
                    // Example with the default limit of 3: the first and second failures return
                    // FAILED_AND_WAITING and the third returns FAILED, which in
                    // InitializedConfigurationState sends DISCONNECTED and drops back to
                    // RegisteringConfigurationState. Only the next OK response resets the count,
                    // so every further failure also returns FAILED.
                    configurationChannel.consecutiveConfigChannelFailureCount++;
                    if (configurationChannel.consecutiveConfigChannelFailureCount >= configurationChannel.maxConfigRequestFailuresToMuteAgent)
                    {
                        logger.warn("Number of tries [" + configurationChannel.consecutiveConfigChannelFailureCount + "] exceeded maximum allowed [" + configurationChannel.maxConfigRequestFailuresToMuteAgent + "]. Disabling agent metadata channels.");
                        return ConfigRequestOutcome.FAILED;
                    }
                }
                return ConfigRequestOutcome.FAILED_AND_WAITING;
            }
            finally
            {
                // Runs after every return inside the try, including the early ones, so every sent
                // poll is timed.
                reportPollMetric(ClockUtils.getCurrentTime() - startTime);
            }
        }

        @SuppressWarnings("boxing")
        private void reportPollMetric(long responseTime)
        {
            if (configurationChannel.artMetricPollAggregator!=null)
            {
                configurationChannel.artMetricPollAggregator.report(responseTime);
            }
        }

        long controllerInfoTimestamp = -1;
        /**
         * Hot-disables services through the context's lifecycle manager, drops the metric
         * aggregators and sets the re-enable trigger. The next poll in
         * InitializedConfigurationState turns that trigger into AGENT_REENABLE_REQUESTED, and
         * RegisteringConfigurationState re-enables services after its next poll. The context must
         * already hold a lifecycle manager.
         */
        public static void handleAgentStateFlush(IConfigurationChannelContext context,
                                                 ConfigurationChannel channel) {
            logger.info("Flushing agent state");

            context.getLifeCycleManager().hotDisableServices();
            channel.clearAggregators();
            // set our special flag
            context.setAgentReEnableTriggered(true);
            logger.info("Flushing agent state successful");
        }
    }

    /**
     * Enum for poll outcomes
     */
    public static enum ConfigRequestOutcome
    {
        /**
         * SUCCEEDED means the response was applied; FAILED covers unreadable or unsuccessful
         * responses, the muting threshold and the version-mismatch limit; REREGISTRATION_REQUESTED
         * comes from the controller, a controller-info timestamp change or a tier rename;
         * FAILED_AND_WAITING means retry in the current state; AGENT_REENABLE_REQUESTED follows a
         * state flush.
         */
        SUCCEEDED,
        FAILED,
        REREGISTRATION_REQUESTED,
        FAILED_AND_WAITING,
        AGENT_REENABLE_REQUESTED
    }

    /**
     * Agent is re-registering with the controller
     */
    public static class ReregisteringAgentConfigurationState extends AConfigurationState
    {
        /**
         * Construction itself notifies the agent delegate of a reset, before nextTransition runs.
         */
        public ReregisteringAgentConfigurationState(ConfigurationChannel channel,
                IAgentRESTRequestFactory agentRESTRequestFactory) {
            super(channel, agentRESTRequestFactory);
            AgentDelegateFactory.getAgentDelegate().notifyRESETCommand();
        }

        /**
         * Marks re-registration as started, clears firstTimeConfigFetch so isRegistered turns
         * false, hot-disables services and drops the aggregators, then runs
         * UnregisteredConfigurationState right away. Services stay disabled until
         * RegisteringConfigurationState completes a poll and re-enables them.
         */
        @Override public void nextTransition(IConfigurationChannelContext context)
        {
            context.setStartedAgentReregistration();
            ReregisterNodeTicket ticket =
                    ReregisterNodeTicketConverter.convert(context.getReregisterNodeTicket()); // getReregisterNodeTicket() returns a copy
            if (ticket != null && ticket.isMoveNode()) {
                logger.info("Agent MOVE NODE request received...");
                logger.info("current application name: [" + ticket.getCurrentApplicationName() + "], " +
                                "current tier name: [" + ticket.getCurrentComponentName() + "], current node name: [" +
                                ticket.getCurrentNodeName() + "]");
                logger.info("new application name: [" + ticket.getNewApplicationName() + "], " +
                                "new tier name: [" + ticket.getNewComponentName() + "], new node name: [" +
                                ticket.getNewNodeName() + "]");
            } else {
                logger.info("Agent re-registration request received...");
            }
            context.setFirstTimeConfigFetch(false);

            logger.info("Disabling agent services temporarily...");
            // Relies on the lifecycle manager set by refreshConfiguration.
            context.getLifeCycleManager().hotDisableServices();
            configurationChannel.clearAggregators();
            logger.info("Finished disabling agent services...re-registering agent");

            // Chained within the same call, so registration follows the disable without waiting
            // for another refresh.
            UnregisteredConfigurationState state = new UnregisteredConfigurationState(configurationChannel, agentRESTRequestFactory);
            context.setNextState(state);
            state.nextTransition(context);
        }
    }

    /**
     * Agent has been registered, application configuration loaded, and can send data.
     */
    public static class InitializedConfigurationState extends PollingForConfigUpdate
    {
        /**
         * Each construction notifies the agent delegate of a state change; FAILED_AND_WAITING
         * builds a fresh instance, so a notification follows each such poll.
         */
        public InitializedConfigurationState(ConfigurationChannel channel,
                IAgentRESTRequestFactory agentRESTRequestFactory) {
            super(channel, agentRESTRequestFactory);
            AgentDelegateFactory.getAgentDelegate().notifyStateChange(this, logger);
        }

        /**
         * Maps the poll outcome to the next state; SUCCEEDED leaves this instance current for the
         * next refresh.
         */
        @Override public void nextTransition(IConfigurationChannelContext context)
        {
            final ConfigRequestOutcome configRequestOutcome = pollForConfigUpdate(context);
            switch (configRequestOutcome)
            {
                case REREGISTRATION_REQUESTED:
                    // Re-registration starts immediately, in this same refresh.
                    ReregisteringAgentConfigurationState state = new ReregisteringAgentConfigurationState(configurationChannel, agentRESTRequestFactory);
                    context.setNextState(state);
                    state.nextTransition(context);
                    break;

                case FAILED_AND_WAITING:
                    // resubmit the state machine to refresh poll again
                    context.setNextState(new InitializedConfigurationState(configurationChannel, agentRESTRequestFactory));
                    // A waiting failure still sends RECONNECTED; DISCONNECTED is sent only on
                    // FAILED.
                    configurationChannel.notifyListeners(ConnectivityEvent.RECONNECTED);
                    break;
                case FAILED:
                    // drop back to registering state
                    configurationChannel.notifyListeners(ConnectivityEvent.DISCONNECTED);
                    context.setNextState(new RegisteringConfigurationState(configurationChannel, agentRESTRequestFactory));
                    break;
                case AGENT_REENABLE_REQUESTED:
                    // Consumes the trigger and marks the re-enable as running, so the next
                    // RegisteringConfigurationState poll ends in finishAgentReregistration
                    // hot-enabling services, whether that poll succeeds or fails.
                    configurationChannel.configContext.setAgentReEnableTriggered(false);
                    configurationChannel.configContext.setAgentReEnableInProgress(true);
                    context.setNextState(new RegisteringConfigurationState(configurationChannel, agentRESTRequestFactory));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registration has occurred, but application configuration has not been loaded
     */
    public static class RegisteringConfigurationState extends PollingForConfigUpdate
    {
        public RegisteringConfigurationState(ConfigurationChannel channel,
                IAgentRESTRequestFactory agentRESTRequestFactory) {
            super(channel, agentRESTRequestFactory);
            // Each construction notifies the agent delegate of a state change.
            AgentDelegateFactory.getAgentDelegate().notifyStateChange(this, logger);
        }

        /**
         * SUCCEEDED and REREGISTRATION_REQUESTED both complete registration and move to
         * InitializedConfigurationState. Failures keep this state current so the next refresh
         * polls again, but they still end any pending re-registration or re-enable.
         */
        @Override public void nextTransition(IConfigurationChannelContext context)
        {
            final ConfigRequestOutcome configRequestOutcome = pollForConfigUpdate(context);
            switch (configRequestOutcome)
            {
                case SUCCEEDED:
                case REREGISTRATION_REQUESTED:
                    logger.info("Initialized app agent with latest configuration from controller");
                    context.setNextState(new InitializedConfigurationState(configurationChannel, agentRESTRequestFactory));
                    // Ends any pending re-registration or re-enable before the skew measurement
                    // and the registered flag.
                    finishAgentReregistration(context, true);

                    configurationChannel.skewHandler.run(); //first run. measure the initial skew. this is needed here to get the
                    // skew in the very first request (so that events in the pre-init stage can be adjusted with skew)
                    configurationChannel.configContext.setFirstTimeConfigFetch(true); // indicate we are registered

                    configurationChannel.notifyListeners(ConnectivityEvent.RECONNECTED);
                    break;
                case FAILED_AND_WAITING:
                case FAILED:
                    // Services are re-enabled and a failed reset or move event is posted even
                    // though the state stays Registering.
                    finishAgentReregistration(context, false);
                    break;
                default:
                    break;
            }
        }

        /**
         * Does nothing unless a re-registration or re-enable is in progress; in either case
         * services are hot-enabled and the re-enable flag cleared. Only a re-registration also
         * calls setFinishedAgentReregistration and posts one event: move-node success or failure
         * for a move ticket, where success also records the source application and tier, and
         * otherwise reset success or failure.
         */
        private void finishAgentReregistration(IConfigurationChannelContext context, boolean succeeded)
        {
            if (context.isAgentReregistrationInProgress() || context.isAgentReEnableInProgress())
            {
                logger.info("Re-enabling agent services");

                final ILifeCycleManager lifeCycleManager = context.getLifeCycleManager();
                lifeCycleManager.hotEnableServices();

                logger.info("Finished re-enabling agent services, overall agent disabled flag = " + configurationChannel.getAgentDisableManager().isAgentDisabled());

                context.setAgentReEnableInProgress(false);

                if ( context.isAgentReregistrationInProgress() )
                {
                    logger.info("Agent re-registration complete");

                    EventMessage message;
                    ReregisterNodeTicket ticket =
                            ReregisterNodeTicketConverter.convert(context.getReregisterNodeTicket()); // getReregisterNodeTicket() returns a copy
                    Map<String, String> eventDetails = null;
                    if (ticket != null && ticket.isMoveNode()) {
                        if (succeeded) {
                            message = EventMessage.APP_AGENT_MOVE_NODE_SUCCEEDED;
                            eventDetails = new HashMap<String, String>();
                            eventDetails.put("From Application", ticket.getCurrentApplicationName());
                            eventDetails.put("From Tier", ticket.getCurrentComponentName());
                        } else {
                            message = EventMessage.APP_AGENT_MOVE_NODE_FAILED;
                        }
                    } else {
                        if (succeeded) {
                            message = EventMessage.APP_AGENT_RESET_SUCCEEDED;
                        } else {
                            message = EventMessage.APP_AGENT_RESET_FAILED;
                        }
                    }
                    // The ticket was read above, because this call clears it.
                    context.setFinishedAgentReregistration();
                    final AgentEventData eventData =
                            new AgentEventData(ClockUtils.getCurrentTime(),
                                    NotificationSeverity.INFO,
                                    EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS,
                                    eventDetails,
                                    message);
                    lifeCycleManager.getEventHandler().getEventService().addApplicationEvent(eventData);
                }
            }
        }
    }

    /**
     * Agent has not yet registered
     */
    public static class UnregisteredConfigurationState extends AConfigurationState
    {
        public UnregisteredConfigurationState(ConfigurationChannel channel,
                IAgentRESTRequestFactory agentRESTRequestFactory) {
            super(channel, agentRESTRequestFactory);
        }

        /**
         * Success publishes the new identity to the agent delegate and chains straight into
         * RegisteringConfigurationState's first poll; failure leaves this state current, so the
         * next refresh retries registration.
         */
        @Override public void nextTransition(IConfigurationChannelContext context)
        {
            logger.debug("Registering application server agent");
            // Skipped during re-registration, where ReregisteringAgentConfigurationState's
            // constructor has already sent the reset notification.
            if ( ! (configurationChannel.getConfigurationContext() != null &&
                    configurationChannel.getConfigurationContext().isAgentReregistrationInProgress()) ) {
                AgentDelegateFactory.getAgentDelegate().notifyStateChange(this, logger);
            }
            configurationChannel.createAggregatorsIfNecessary();
            boolean succeeded = configurationChannel.registerApplicationServer(context);
            if (succeeded) {
                AgentDelegateFactory.getAgentDelegate().notifyAgentIdentityChange(configurationChannel.nodeID.get(),
                        configurationChannel.componentID.get(),configurationChannel.applicationID);

            }
            if (context.isAgentReregistrationInProgress()) {
                // The debug event values tell re-registration apart from first registration.
                sendAgentDebugEvent("agent_registraion_event", (succeeded) ? "agent_reRegistration_successful" : "agent_reRegistration_failure");
            } else {
                sendAgentDebugEvent("agent_registraion_event", (succeeded) ? "agent_registration_successful" : "agent_registration_failure");
            }
            if (succeeded)
            {
                final RegisteringConfigurationState state = new RegisteringConfigurationState(configurationChannel, agentRESTRequestFactory);
                context.setNextState(state);
                state.nextTransition(context);
            }
        }
    }

    /**
     * Abstract class for state transitions carried out within the channel
     */
    public static abstract class AConfigurationState implements IConfigurationChannelState
    {
        /**
         * Each state carries the channel and the request factory so it can build its successor
         * states.
         */
        protected final IAgentRESTRequestFactory agentRESTRequestFactory;
        protected ConfigurationChannel configurationChannel;

        public AConfigurationState(ConfigurationChannel channel, IAgentRESTRequestFactory agentRESTRequestFactory)
        {
            configurationChannel = channel;
            this.agentRESTRequestFactory = agentRESTRequestFactory;
        }

        @Override public abstract void nextTransition(IConfigurationChannelContext context);
    }

    /**
     * Current configuration channel context for state machine
     */
    public static class ConfigurationContext implements IConfigurationChannelContext
    {
        //guards reads and writes of the reregister node ticket
        private final Object registrationNodeTicketLock = new Object();
        /**
         * The state whose nextTransition the next refresh runs, returned by getCurrentState;
         * volatile, like the flags below, so readers see the latest value written by the
         * transitions.
         */
        private volatile IConfigurationChannelState nextState;
        private volatile boolean agentReregistrationEnabled;
        private volatile boolean agentReregistrationInProgress;
        private volatile boolean agentReEnableTriggered;
        private volatile boolean agentReEnabledInProgress;
        private volatile ILifeCycleManager lifeCycleManager;
        private volatile boolean firstTimeConfigFetch;
        private volatile boolean initialAgentRegistrationAttempt;
        /**
         * Not volatile; every read and write goes through registrationNodeTicketLock.
         */
        private ReregisterNodeTicket reregisterNodeTicket;
        private final ConfigurationChannel configurationChannel;
        private final boolean reuseNodeName;
        private final boolean ephemeralNode;
        private final BoundedConcurrentLinkedQueue<AgentEventData> queuedReregistrationEvents;
        private volatile boolean reregistrationForNewComponentNameRequired;

        public ConfigurationContext(ConfigurationChannel channel, IAgentRESTRequestFactory agentRESTRequestFactory,
                                    boolean reuseNodeName, boolean ephemeralNode)
        {
            // Ephemeral wins: reuseNodeName is forced off below.
            if (reuseNodeName && ephemeralNode) {
                logger.warn(WARNING_CANNOT_USE_REUSENODE_EPHEMERAL_NODE_TOGETHER);
            }
            this.configurationChannel = channel;
            // Starts true; cleared by the first registration response and set again from a poll
            // response that requests re-registration.
            initialAgentRegistrationAttempt = true;
            this.queuedReregistrationEvents = new BoundedConcurrentLinkedQueue<AgentEventData>(5);
            // Every context starts unregistered.
            nextState = new UnregisteredConfigurationState(configurationChannel, agentRESTRequestFactory);
            this.ephemeralNode = ephemeralNode;
            this.reuseNodeName = ephemeralNode ? false : reuseNodeName;
        }

        @Override public IConfigurationChannelState getCurrentState() {
            return nextState;
        }

        @Override public void setNextState(IConfigurationChannelState state) {
            // Logs the state's simple class name at debug level before replacing it.
            logger.debug("Setting next state for config channel context: " + ReflectionUtilityCommon.getClassSimpleName(state.getClass()));
            this.nextState = state;
        }

        public boolean isReuseNodeNode() {
            return this.reuseNodeName;
        }

        public boolean isEphemeralNode()
        {
            return this.ephemeralNode;
        }

        public ConfigurationChannel getConfigurationChannel()
        {
            return configurationChannel;
        }

        @Override public ILifeCycleManager getLifeCycleManager() {
            return lifeCycleManager;
        }

        public void setLifecycleManager(ILifeCycleManager lifeCycleManager) {
            this.lifeCycleManager = lifeCycleManager;
        }

        @Override public boolean isAgentReregistrationEnabled() {
            return this.agentReregistrationEnabled;
        }

        public void setAgentReregistrationEnabled() {
            agentReregistrationEnabled = true;
        }

        @Override public boolean isInitialAgentRegistrationAttempt() {
            return this.initialAgentRegistrationAttempt;
        }

        @Override public void setInitialAgentRegistrationAttempt(boolean isInitialAgentRegistration) {
            this.initialAgentRegistrationAttempt = isInitialAgentRegistration;
        }

        @Override public boolean isAgentReregistrationInProgress() {
            return agentReregistrationInProgress;
        }

        /**
         * should turn off all services and send a state flush request
         * @return true if should do a once-off force re-enable
         */
        @Override public boolean isAgentReEnableTriggered() {
            return agentReEnableTriggered;
        }

        @Override public void setAgentReEnableTriggered(final boolean reEnabled) {
            agentReEnableTriggered = reEnabled;
        }

        /**
         * disabled all services and then requested re-enable
         * @return true if during once-off force re-enable, but waiting for new poll request registration
         */
        @Override public boolean isAgentReEnableInProgress() {
            return agentReEnabledInProgress;
        }

        @Override public void setAgentReEnableInProgress(final boolean reEnableInProgress) {
            agentReEnabledInProgress = reEnableInProgress;
        }

        @Override public void setStartedAgentReregistration() {
            // Cleared again by setFinishedAgentReregistration.
            agentReregistrationInProgress = true;
        }
        @Override public void setFinishedAgentReregistration() {
            // Queued events go out through the lifecycle manager's event service, which must
            // already be set; the ticket is cleared last.
            agentReregistrationInProgress = false;
            sendQueuedReregistrationEvents();
            setReregisterNodeTicket(null);
        }

        public boolean isFirstTimeConfigFetch() {
            return this.firstTimeConfigFetch;
        }

        @Override
        public void setFirstTimeConfigFetch(boolean firstTimeConfigFetch) {
            this.firstTimeConfigFetch = firstTimeConfigFetch;
        }

        @Override
        public ReregisterNodeTicketBoot getReregisterNodeTicket() {
            ReregisterNodeTicketBoot boot;
            // Both read and write take registrationNodeTicketLock and go through
            // ReregisterNodeTicketConverter, so the stored type differs from the type callers pass
            // and receive.
            synchronized (registrationNodeTicketLock) {
                boot = ReregisterNodeTicketConverter.convert(this.reregisterNodeTicket);
            }
            return boot;
        }

        @Override
        public void setReregisterNodeTicket(ReregisterNodeTicketBoot ticket) {
            synchronized (registrationNodeTicketLock) {
                this.reregisterNodeTicket = ReregisterNodeTicketConverter.convert(ticket);
            }
        }

        @Override public boolean isReregistrationForNewComponentNameRequired()
        {
            return reregistrationForNewComponentNameRequired;
        }

        @Override public void setReregistrationForNewComponentNameRequired(final boolean reregistrationForNewComponentNameRequired)
        {
            this.reregistrationForNewComponentNameRequired = reregistrationForNewComponentNameRequired;
        }

        public void queueReregistrationEvent(AgentEventData eventData)
        {
            // Events wait here until a re-registration finishes; the result of offer is not
            // checked.
            queuedReregistrationEvents.offer(eventData);
        }

        private void sendQueuedReregistrationEvents()
        {
            AgentEventData nextEvent;

            // Drains every queued event into the lifecycle manager's event service, leaving the
            // queue empty.
            while ((nextEvent = queuedReregistrationEvents.poll()) != null) {
                this.lifeCycleManager.getEventHandler().getEventService().addApplicationEvent(nextEvent);
            }
        }
    }
}
