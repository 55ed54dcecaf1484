/*
 * Sets up the agent's configuration in two stages. Construction resolves the controller connection
 * and account details, loads the trust and client-auth keystores, and sets up the shared
 * controller HTTP client. It then creates the configuration channel and reads the app agent XML
 * into a repository of enabled and disabled services. The resolver must run before the XML is
 * read, because reading the XML registers the watchdog on the channel and may set flags on it.
 * Later, initialize() may run one refresh at once, then schedules periodic refreshes and enables
 * re-registration. Each refresh pulls configuration through the channel and then checks the files
 * registered in filesWatched and fileTimestamps for changes.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.AgentAccountInfoStore;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.KernelProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.ServiceBootStrapRepository;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentXMLServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceBootStrapRepository;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceConfigListenerBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetterFactory;
import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.agent.configuration.identity.AgentResolverUtil;
import com.fenvetra.ee.agent.configuration.impl.ConfigException;
import com.fenvetra.ee.agent.resolver.AgentAccountInfo;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.AgentResolver;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.TLSSettingUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.rest.controller.request.AControllerRequest;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.keystore.AsymmetricKeysStoreWrapper;
import com.fenvetra.ee.util.keystore.KeyStoreReader;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see IConfigManager
 */
@SuppressWarnings({"ErrorNotRethrown"})
public class XMLConfigManager extends AgentConfigTagNames implements IConfigManager {
    // Package-visible and static, so the nested refresh task logs through the same logger.
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.XMLConfigManager");
    // Kernel property key read in readAppAgentConfig, only when the XML has a
    // configuration-properties element.
    public static final String TEST_MODE = "test-mode";

    public static final String RESOURCE_CONFIG_XML = "resource-config.xml";

    /**
     * {@link KernelProperties} key to retrieve / set  polling interval between Agent refreshes of agent configuration data from the controller
     */
    public static final String CONFIG_REFRESH_INTERVAL_PROPERTY = "config-poll-interval";
    // Looked up first as a system property and then as a kernel property; the resolved boolean is
    // handed to the configuration channel.
    public static final String MARK_NODE_AS_HISTORICAL = "appdynamics.jvm.shutdown.mark.node.as.historical";
    /* Default configuration refresh interval is once every 60 seconds */
    private static final int CONFIG_REFRESH_INTERVAL_IN_SECONDS = 60;

    // Fallback implementation class names keyed by exact service name, used only when an
    // agent-service element has no implementation-class-name tag.
    private static final Map<String, String> serviceNameToClassNameMap;

    /* Maps service names to their implementation class names */
    static {
        serviceNameToClassNameMap = new HashMap<String, String>(11);
        serviceNameToClassNameMap.put("BCIEngine", "com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService");
        serviceNameToClassNameMap.put("SnapshotService", "com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService");
        serviceNameToClassNameMap.put("TransactionMonitoringService", "com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService");
        serviceNameToClassNameMap.put("JMXService", "com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService");
        serviceNameToClassNameMap.put("AgentDiagnosticsService", "com.fenvetra.ee.agent.appagent.services.agentdiagnostics.AgentDiagnosticsService");
        serviceNameToClassNameMap.put("Agent17Service", "com.fenvetra.ee.agent.appagent.services.java17.Java17AgentService");
        serviceNameToClassNameMap.put("ObjectMonitoringService", "com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService");

        serviceNameToClassNameMap.put("CLRMetricsService", "com.appdynamics.ee.agent.appagent.services.CLRService.CLRMetricsService");
        serviceNameToClassNameMap.put("AgentOperationService", "com.appdynamics.ee.agent.appagent.services.agentoperation.AgentOperationsService");
        serviceNameToClassNameMap.put("AgentProxyService", "com.appdynamics.ee.agent.proxy.AgentProxyService");

        serviceNameToClassNameMap.put("InstrumentationSdkPluginManager", "com.fenvetra.ee.agent.appagent.kernel.InstrumentationSdkPluginManager");
        serviceNameToClassNameMap.put("LogParserService", "com.fenvetra.ee.agent.appagent.services.LogEventService");
        serviceNameToClassNameMap.put("DerivedMetricService", "com.fenvetra.ee.agent.appagent.services.derivedmetric.DerivedMetricService");
        serviceNameToClassNameMap.put("BCIFixer", "com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService");
        serviceNameToClassNameMap.put("AgentResourceMonitor", "com.fenvetra.ee.agent.appagent.services.monitor.AgentResourceMonitoringService");
        serviceNameToClassNameMap.put("ResourceMonitoringService", "com.fenvetra.ee.agent.appagent.services.resources.ResourceMonitorService");
    }

    // Version string copied into AgentInfo when the configuration channel is built.
    private final String version;
    private final IAgentInstallManager agentInstallManager;
    private final ConfigPropertyMap configPropertyMap;
    // Maps a watched file path to its listeners; written by registerConfigFileChange and read by
    // every refresh run.
    private final Map<String, List<IConfigFileChangeListener>> filesWatched = new HashMap<String, List<IConfigFileChangeListener>>();

    private final ServiceBootStrapRepository serviceBootstrapRepository = new ServiceBootStrapRepository();
    private final IAgentScheduledExecutorService scheduler;
    // Last-modified timestamp per watched path, first stored when a path is registered; passed
    // with filesWatched to CheckForFileChangeUtil on each refresh.
    private final Map<String, Long> fileTimestamps = new HashMap<String, Long>();
    private final ISelfServiceNameProvider selfServiceNameProvider;
    // Supplies the controller config file paths for the resolver and the app agent config file
    // that is parsed and watched.
    private final ConfigFileLocator configFileLocator;
    private final String logsDir;

    private final SensitiveDataScrubber dataScrubber;
    private final AgentDisableManager agentDisableManager;
    private final IAgentScheduledExecutorService cloudInstanceIdScheduler;

    // Set from the kernel property only when the XML has a configuration-properties element;
    // otherwise stays false.
    private boolean testMode;

    // Package-visible so the nested refresh task can call refreshConfiguration on it; assigned in
    // executeAgentResolver, before readAppAgentConfig uses it.
    ConfigurationChannel configChannel;
    // Created in readAppAgentConfig and set to null by shutdown; after that, the registration and
    // lookup methods that use it directly cannot be called.
    private AgentConfigWatchdog configWatchdog;
    // Future returned when the periodic refresh task is scheduled.
    private IAgentScheduledFuture configRefreshFuture;
    // Assigned in scheduleConfigTasks just before scheduleConfigRefreshTask builds its task from
    // this field, so the task receives the manager passed to initialize.
    private ILifeCycleManager lifeCycleManager;
    // Lazily created once by scheduleConfigRefreshTask; a different instance from the one
    // initialize runs immediately.
    private AgentConfigurationRefreshTask configurationRefreshTask;
    // Null when there is neither trust store info nor SSL, or when the keystore could not be read.
    private KeyStore trustStore;

    // Throws ConfigException when controller resolution fails, returns false or is interrupted,
    // and when the app agent XML cannot be read or parsed.
    public XMLConfigManager(IAgentInstallManager agentInstallManager, ConfigFileLocator configFileLocator,
                            String version, String logsDir, IAgentScheduledExecutorService scheduler, IAgentScheduledExecutorService cloudInstanceIdScheduler,
                            ISelfServiceNameProvider selfServiceNameProvider, SensitiveDataScrubber dataScrubber,
                            AgentDisableManager agentDisableManager)
            throws ConfigException {
        this.agentInstallManager = agentInstallManager;
        this.configFileLocator = configFileLocator;
        this.logsDir = logsDir;
        this.version = version;
        this.scheduler = scheduler;
        this.cloudInstanceIdScheduler = cloudInstanceIdScheduler;
        this.selfServiceNameProvider = selfServiceNameProvider;
        this.configPropertyMap = new ConfigPropertyMap();
        this.dataScrubber = dataScrubber;
        this.agentDisableManager = agentDisableManager;
        // Binds kernel properties to this manager's property map before the resolver and the XML
        // read look up kernel properties.
        KernelProperties.getKernelProperties().init(this.configPropertyMap);
        // Must precede readAppAgentConfig, which registers the watchdog with configChannel and may
        // call setTestMode and setMarkNodeAsHistorical on it.
        executeAgentResolver();
        readAppAgentConfig();
    }

    // Resolves account, controller and registration info, stores the account info globally,
    // prepares the keystores, TLS and shared HTTP client, and then builds configChannel from an
    // AgentInfo.
    private void executeAgentResolver() throws ConfigException {

        String controllerConfigFile = configFileLocator.getControllerConfigFile();
        String globalControllerConfigFile = configFileLocator.getGlobalControllerConfigFile();
        String adGlobalControllerConfigFile = configFileLocator.getADGlobalControllerConfigFile();
        AgentResolverUtil.AgentResolverState agentResolverState = AgentResolverUtil.getAgentResolverState(logger, selfServiceNameProvider, controllerConfigFile, globalControllerConfigFile, adGlobalControllerConfigFile);
        try {
            AgentResolver agentResolver = agentResolverState.getAgentResolver();
            boolean resolveResult;
            // With virtualization resolvers enabled, execute gets the larger arguments 120000 and
            // 30000 instead of 1 and 10, giving the slower resolution room to finish.
            if (agentResolverState.isVirtualizationResolversEnabled()) {
                // the resolution may take a long time
                resolveResult = agentResolver.execute(120000L, 30000L);
            } else {
                resolveResult = agentResolver.execute(1L, 10L);
            }

            // A failed resolution aborts construction, so no channel or service repository is ever
            // built.
            if (!resolveResult) {
                throw new ConfigException("Could not resolve agent-controller basic configuration. Check the logs files for possible reasons.");
            }
            AgentAccountInfo agentAccountInfo = agentResolver.getAgentAccountInfo();
            // placing the info in a fixed place for all other classes
            AgentAccountInfoStore.getInstance().setAgentAccountInfo(agentAccountInfo);

            ControllerInfo controllerInfo = agentResolver.getControllerHostInfo();

            String clearTextKeystorePassword = controllerInfo.getKeystorePassword();

            logger.info("Configuration Channel is using " + controllerInfo.toString());


            /* Get controller keystore path */
            String resolvedKeystoreFileName = controllerInfo.getResolvedKeystoreFileName();

            String configDir = agentInstallManager.getConfDirectory();

            // the keystore is a relative path: make it an absolute path
            if (resolvedKeystoreFileName != null && !new File(resolvedKeystoreFileName).isAbsolute()) {
                resolvedKeystoreFileName = configDir + File.separator + resolvedKeystoreFileName;
            }
            // May return null without throwing; the null is then passed into the HTTP client setup
            // and kept in trustStore.
            trustStore = getTrustedKeystore(controllerInfo, clearTextKeystorePassword, resolvedKeystoreFileName, configDir);
            AsymmetricKeysStoreWrapper asymmetricKeysStore = getAsymmetricKeystore(controllerInfo);

            // TLS settings are applied before the HTTP client wrapper is created.
            setTLSIfEnabled(controllerInfo);
            // The SaaS flag passed here is true only when an account is specified and the
            // controller also reports SaaS.
            AControllerRequest.setupHttpClientWrapper(controllerInfo, logger, AgentAccountInfoStore.getInstance().isAccountSpecified() && controllerInfo.isSaaS(), trustStore, scheduler, asymmetricKeysStore);

            AgentRegistrationInfo agentRegInfo = agentResolver.getAgentRegistrationInfo();

            // For an ephemeral node whose name is already set by the install manager, that node
            // directory name replaces the resolved component node name.
            if (agentInstallManager.isNodeNameSet() && agentRegInfo.isEphemeralNode()) {
                String alreadySetNodeName = agentInstallManager.getNodeDirName();
                agentRegInfo.setApplicationComponentNodeName(alreadySetNodeName);
            }
            AgentInfo agentInfo = new AgentInfo(controllerInfo.getControllerHostName(),
                    controllerInfo.getControllerPort(), agentResolver.getUniqueHostIdentifier(),
                    agentInstallManager.getInstallDir(), agentInstallManager.getAgentRuntimeDir(),
                    agentInstallManager.getConfDirectory(), logsDir, version,
                    agentRegInfo, agentResolver.getIPAddresses(),
                    agentResolver.getHttpProxyCredential());

            final AgentSystemProperties agentSystemProperties = new AgentSystemProperties(logger);
            // Node name reuse is read through AgentSystemUtil from the property and environment
            // names shown, and defaults to false when absent or unparsable.
            this.configChannel = new ConfigurationChannel(agentInfo,
                    KernelProperties.getKernelProperties(), AgentRestRequestFactory.getAgentRESTRequestFactory(),
                    StringOperations.safeParseBoolean(
                            AgentSystemUtil.getProperty("appdynamics.agent.reuse.nodeName", "APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME", "reuse node name", logger), false),
                    dataScrubber, agentDisableManager, agentSystemProperties,
                    new CloudInstanceIdGetterFactory().getInstance(logger, agentSystemProperties, cloudInstanceIdScheduler));

            // Initializing the REST Stats Configurator
            RESTStatsConfigurator restStatsConfigurator = new RESTStatsConfigurator();
            // Needs the logs directory, so it runs after AgentInfo is built.
            restStatsConfigurator.init(agentInfo.getLogsDir());

        } catch (InterruptedException e) {
            logger.warn("Error executing agent resolver", e);
            throw new ConfigException("Error executing agent resolver", e);
        }
    }

    private void setTLSIfEnabled(ControllerInfo controllerInfo) {
        // Both conditions are required, so on older runtimes or without SSL the JVM's TLS settings
        // are left alone.
        if (controllerInfo.isSslEnabled() && JavaVersionUtil.isJava7orHigher()) {
            new TLSSettingUtil().setTLSSettings(logger);
        }
    }

    // Returns null unless the controller has client-auth info and client auth is enabled. Any
    // failure while opening the store becomes an unchecked IllegalStateException that escapes the
    // constructor.
    private AsymmetricKeysStoreWrapper getAsymmetricKeystore(ControllerInfo controllerInfo) {
        AsymmetricKeysStoreWrapper asymmetricKeysStore = null;
        if (controllerInfo.hasSslClientAuthInfo()) {
            try {
                if (controllerInfo.isSslClientAuthEnabled()) {
                    asymmetricKeysStore = new AsymmetricKeysStoreWrapper(agentInstallManager.getConfDirectory(),
                            controllerInfo.getAsymmetricKeysStoreFilename(), controllerInfo.getAsymmetricKeysStorePassword(),
                            controllerInfo.getAsymmetricKeyPassword(), controllerInfo.getAsymmetricKeyAlias());

                }
            } catch (Exception allExceptions) {
                throw new IllegalStateException("Failed to initialize AsymmetricKeysStore for ClientAuthentication. ", allExceptions);
            }
        }
        return asymmetricKeysStore;
    }

    // Reads the keystore when trust store info is present or SSL is on. A missing file is logged
    // at info and any other Throwable at error; in both cases null is returned and startup
    // continues.
    private KeyStore getTrustedKeystore(ControllerInfo controllerInfo, String clearTextKeystorePassword, String resolvedKeystoreFileName, String configDir) {
        KeyStore kstore = null;
        if (controllerInfo.hasTrustStoreInfo() || controllerInfo.isSslEnabled()) {
            try {
                kstore = KeyStoreReader.getKeyStore(resolvedKeystoreFileName, clearTextKeystorePassword, configDir, true);

                if (logger.isDebugEnabled()) {
                    logger.debug("Keystore file " + resolvedKeystoreFileName + " was successfully read");
                }
            } catch (FileNotFoundException e) {
                logger.info("Keystore file " + resolvedKeystoreFileName + " was not found");
            } catch (Throwable t) {
                logger.error("Exception: " + t.toString() + " caught trying to read keystore file", t);
            }
        }
        return kstore;
    }

    // Order matters: the channel is initialized, then one refresh may run right away, then
    // periodic refreshes are scheduled, and only after that is re-registration enabled.
    public void initialize(ILifeCycleManager lifeCycleManager) {
        configChannel.onInitialize();
        // Run the Configuration Refresh Task
        AgentConfigurationRefreshTask configurationRefreshTask =
                new AgentConfigurationRefreshTask(this, lifeCycleManager);

        String registerInPreMainValue = SystemUtils.getProperty("appdynamics.java8.register.agent.in.premain.override");
        boolean java8RegisterInPremainOverride = StringOperations.safeParseBoolean(registerInPreMainValue, true);
        boolean java8 = JavaVersionUtil.isJava8();

        // On Java 8 the immediate refresh runs only when the override property parses as true,
        // with true as the default given; on any other version it always runs.
        if (registerInPremain(java8RegisterInPremainOverride, java8)) {
            configurationRefreshTask.run();
        }
        // schedule the remaining configuration updates now that we have gotten the first configuration pull.
        scheduleConfigTasks(lifeCycleManager);
        // we need to perform our re-registration after the scheduled refresh task
        configChannel.enableAgentReregistration();
    }

    // Not Java 8 returns true; on Java 8 the result is the flag. For example, (false, true) gives
    // false and (false, false) gives true.
    protected boolean registerInPremain(boolean registerInPreMain, boolean java8) {
        return !java8 || (java8 && registerInPreMain);
    }

    /**
     * Schedule the configuration tasks.
     */
    private void scheduleConfigTasks(final ILifeCycleManager lifeCycleManager) {


        // Create and schedule the refresh task
        int configRefreshInterval = getConfigRefreshInterval();
        logger.info("Agent will poll for new configuration from controller every [" + configRefreshInterval + "] seconds");


        this.lifeCycleManager = lifeCycleManager;
        // Schedule the configuration refresh task.
        AgentConfigurationRefreshTask configurationRefreshTask = scheduleConfigRefreshTask(configRefreshInterval);
        logger.debug("Scheduled config refresh task at  " + configRefreshInterval + " seconds");

        // Add a kernel property change listener for app agent data refresh request property
        KernelProperties.getKernelProperties().addListener(
                "config-data-request", configurationRefreshTask);
    }

    // A system property overrides the kernel property, and the default is 60 seconds. A
    // non-numeric system value such as "abc" makes Integer.parseInt throw NumberFormatException
    // out of initialize.
    private int getConfigRefreshInterval() {

        int configRefreshInterval;
        String configRefreshIntervalStr = SystemUtils.getProperty(CONFIG_REFRESH_INTERVAL_PROPERTY);
        if (configRefreshIntervalStr != null) {
            configRefreshInterval = Integer.parseInt(configRefreshIntervalStr);
        } else {
            configRefreshInterval = KernelProperties.getKernelProperties().getIntegerProperty(CONFIG_REFRESH_INTERVAL_PROPERTY, CONFIG_REFRESH_INTERVAL_IN_SECONDS);
        }
        return configRefreshInterval;
    }

    public IConfigurationChannel getIConfigChannel() {
        return configChannel;
    }

    // .NET agents parse a built-in XML string; all others parse the located app agent config file.
    private Document getConfigDocument() throws IOException, SAXException, ParserConfigurationException {
        if (AgentProperties.getInstance().isDotNet()) {
            // For agents working against .NET, config is not  available from File or jar.
            // config is currently hard coded in AgentDotNetConfigXML
            return XMLParseUtility.getXmlDocumentFromString(AgentDotNetConfigXML.getAppAgentConfigXML());
        } else {
            return XMLParseUtility.getXmlDocumentFromFile(configFileLocator.getAppAgentConfigFileToUse());
        }
    }

    // Starts the watchdog on the config file with a 30000 delay before parsing, so services can
    // ask it for their properties. Each agent-service element then goes into the bootstrap
    // repository. Any exception is logged and rethrown as ConfigException.
    private void readAppAgentConfig() throws ConfigException {

        logger.trace("Reading Agent Configuration");
        try {

            /* Construct the watchdog for maintaining the configurations */
            String configFilePath = configFileLocator.getAppAgentConfigFileToUse().getAbsolutePath();
            configWatchdog = new AgentConfigWatchdog(configFilePath, configPropertyMap, dataScrubber);
            configWatchdog.setDelay(30000L);
            configWatchdog.start();
            // The watchdog also listens on the channel under this name, so controller-pushed
            // configuration data reaches it.
            registerConfigDataChangeListener("app-agent-configuration", configWatchdog);

            Document xmlDoc = getConfigDocument();
            if (logger.isTraceEnabled()) {
                logger.trace("Agent Config Doc Read" + XMLWriter.safeGetStringRepresentationForElement(xmlDoc.getDocumentElement()));
            }


            // Without this element, test mode and the historical-node flag are never set on the
            // channel.
            Element configNode = XMLParseUtility.getFirstDirectChildUnderWithName(xmlDoc.getDocumentElement(), "configuration-properties");

            if (configNode != null) {

                testMode = KernelProperties.getKernelProperties().getBooleanProperty(TEST_MODE, false);
                if (testMode) {
                    logger.info("Running in TEST MODE");
                    configChannel.setTestMode(true);
                }

                boolean markNodeAsHistorical;

                // A system property, when present, takes precedence over the kernel property of
                // the same name.
                String property = SystemUtils.getProperty(MARK_NODE_AS_HISTORICAL);
                if(property != null) {
                    markNodeAsHistorical = StringOperations.safeParseBoolean(property, false);
                }
                else {
                    markNodeAsHistorical = KernelProperties.getKernelProperties().getBooleanProperty(MARK_NODE_AS_HISTORICAL, false);
                }

                logger.info("Node will " + (markNodeAsHistorical ? "" : "not ") + "be marked as historical at shutdown");
                configChannel.setMarkNodeAsHistorical(markNodeAsHistorical);
            }

            // Based on the enabled services given in Configuration.xml
            // we generate a set of services to load
            // The loading comprises with the ServiceClass and the various properties we need to pass to it
            Element agentServiceElement = XMLParseUtility.getFirstDirectChildUnderWithName(xmlDoc.getDocumentElement(), "agent-services");

            List<Element> serviceNodes = XMLParseUtility.getListOfDirectSiblingsUnderWithName(agentServiceElement, "agent-service");

            for (Element serviceElement : serviceNodes) {

                // The name attribute keys the class-name fallback, the watchdog's properties and
                // the repository entry.
                String serviceName = (String) XMLParseUtility.getAttributeMapForElement(serviceElement).get("name");
                if (logger.isTraceEnabled()) {
                    logger.trace("Service Element Read [" + XMLWriter.getStringRepresentationForElement(serviceElement) + "] for service [" + serviceName + "]");
                }
                addServiceToRepository(serviceName, isServiceEnabled(serviceElement), serviceElement, configWatchdog.getPropertiesForServiceName(serviceName));
            }
        } catch (Exception e) {
            logger.error("Error reading Agent configuration file", e);
            throw new ConfigException("Error reading configuration file", e);
        }
    }


    // An explicit implementation-class-name wins; otherwise the static map is used, and the class
    // name stays null for a name in neither. Legacy classpath tags are only warned about, and
    // dependency lists are comma-separated into sets.
    private void addServiceToRepository(String serviceName, boolean enabled, Element serviceElement, Map<String, String> serviceProperties) {
        String serviceClassName = XMLParseUtility.getTextForTagForElement(serviceElement, "implementation-class-name");
        if (logger.isDebugEnabled()) {
            logger.debug("serviceName=" + serviceName + ", serviceClassName=" + serviceClassName);
        }
        if (serviceClassName == null) {
            serviceClassName = serviceNameToClassNameMap.get(serviceName);
        }
        String serviceIntfClassPath = XMLParseUtility.getTextForTagForElement(serviceElement, "spi-classpath");
        String serviceImplClassPath = XMLParseUtility.getTextForTagForElement(serviceElement, "service-classpath");
        if ((serviceIntfClassPath != null) || (serviceImplClassPath != null)) {
            logger.warn("Service interface classpath is no longer supported: " + serviceIntfClassPath);
            logger.warn("Service impl classpath is no longer supported: " + serviceImplClassPath);
        }

        String serviceDependencyListStr = XMLParseUtility.getTextForTagForElement(serviceElement, "service-dependencies");
        // For example, "BCIEngine,JMXService,BCIEngine" yields a two-element set; duplicates
        // collapse and order is lost.
        Set<String> serviceDependencies = getElementsAsSet(serviceDependencyListStr, ",");

        String optionalServiceDependencyListStr = XMLParseUtility.getTextForTagForElement(serviceElement, "optional-service-dependencies");
        Set<String> optionalServiceDependencies = getElementsAsSet(optionalServiceDependencyListStr, ",");
        // Null when the service element has no configuration child.
        IServiceConfigData configData = getConfigData(serviceElement);

        if (enabled) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding to Enabled Services [" + serviceName + "]");
            }
            serviceBootstrapRepository.addEnabledService(serviceName, serviceClassName, serviceDependencies, optionalServiceDependencies, serviceProperties, configData);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding to Disabled Services [" + serviceName + "]");
            }
            serviceBootstrapRepository.addDisabledService(serviceName, serviceClassName, serviceDependencies, optionalServiceDependencies, serviceProperties, configData);
        }
    }

    // Boolean.valueOf returns false for a missing attribute or any text other than "true" in any
    // case. A minimum-java-version above the runtime forces false even when enabled is "true".
    private boolean isServiceEnabled(Element serviceElement) {
        boolean enabled = Boolean.valueOf(
                (String) XMLParseUtility.getAttributeMapForElement(serviceElement).get("enabled"));

        String minJavaVersion = serviceElement.getAttribute("minimum-java-version");
        if (StringOperations.isNotEmpty(minJavaVersion)) {
            boolean runtimeVersionLessThanMinimum = JavaVersionUtil.isRuntimeJavaLessThan(minJavaVersion);
            if (runtimeVersionLessThanMinimum) {
                return false;
            }
        }

        return enabled;
    }

    // Wraps the service's direct configuration child, or returns null when there is none.
    private IServiceConfigData getConfigData(Element serviceElement) {

        XMLConfigData configData = new XMLConfigData();
        Element configNode = XMLParseUtility.getFirstDirectChildUnderWithName(serviceElement, "configuration");
        // The  configuration is not available - so no config data
        if (configNode == null) {
            return null;
        }

        configData.setConfigElement(configNode);
        return configData;

    }

    public IServiceInfo getServiceConfig(String serviceName) {
        return serviceBootstrapRepository.getInfoForService(serviceName);
    }

    public IServiceBootStrapRepository getServiceBootstapInfo() {
        return serviceBootstrapRepository;
    }

    // Delegates to the channel; listeners registered here receive controller configuration data by
    // name.
    public void registerConfigDataChangeListener(String listenerName, IServiceConfigListenerBase serviceConfigListener) {
        configChannel.addListener(listenerName, serviceConfigListener);
    }

    // Silently does nothing once shutdown has set the watchdog to null.
    public void registerConfigPropertyChangeListener(String serviceName, String propertyName, IServicePropertyListener servicePropertyListener) {
        if (configWatchdog != null) {
            configWatchdog.addListener(serviceName, propertyName, servicePropertyListener);
        }
    }

    // Registers the same listener once per property name through the single-name overload.
    public void registerConfigPropertyChangeListener(String serviceName, String[] propertyNames, IServicePropertyListener serviceConfigListener) {
        for (String propertyName : propertyNames) {
            registerConfigPropertyChangeListener(serviceName, propertyName, serviceConfigListener);
        }
    }

    // Same as the array overload, for any collection of property names.
    public void registerConfigPropertyChangeListener(String serviceName, Collection<String> propertyNames, IServicePropertyListener serviceConfigListener) {
        for (String propertyName : propertyNames) {
            registerConfigPropertyChangeListener(serviceName, propertyName, serviceConfigListener);
        }
    }

    // Dereferences the watchdog without a check, so it must be called before shutdown.
    public void registerAgentXMLConfigChangeListener(String name, IAgentXMLServiceConfigListener listener) {
        configWatchdog.addListener(name, listener);
    }

    // The first registration for a path creates its list and records the path's current timestamp.
    // A listener already in the list, by equals, is not added again.
    public void registerConfigFileChange(String filePath, IConfigFileChangeListener listener) {
        List<IConfigFileChangeListener> listeners = filesWatched.get(filePath);
        if (listeners == null) {
            listeners = new ArrayList<IConfigFileChangeListener>();
            filesWatched.put(filePath, listeners);
            CheckForFileChangeUtil.storeLastModifiedTimestamp(fileTimestamps, filePath);
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void registerConfigPropertyChangeListener(Object listener) {
        configWatchdog.registerNodePropertyListener(listener);
    }


    // A null string gives an empty set; tokens go into a HashSet, so duplicates collapse and order
    // is lost.
    private Set<String> getElementsAsSet(String argumentString, String seperator) {
        if (argumentString == null) {
            return new HashSet<String>();
        }
        Set<String> strList = new HashSet<String>();

        IStringTokenizer st = StringOperations.createStringTokenizer(argumentString, seperator);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            strList.add(token);
        }

        return strList;
    }

    // Builds the task only on the first call; every call schedules it again with the interval in
    // seconds as both the initial delay and the delay between runs.
    private AgentConfigurationRefreshTask scheduleConfigRefreshTask(long interval) {
        if (configurationRefreshTask == null) {
            configurationRefreshTask = new AgentConfigurationRefreshTask(this, lifeCycleManager);
        }
        configRefreshFuture = scheduler.scheduleWithFixedDelay(configurationRefreshTask, interval, interval, AgentTimeUnit.SECONDS);
        return configurationRefreshTask;
    }

    // Stops and releases the watchdog; a second call finds it null and does nothing.
    public void shutdown() {
        if (this.configWatchdog != null) {
            this.configWatchdog.stop();
            this.configWatchdog = null;
        }
    }

    // Needs the watchdog, so it is valid only between construction and shutdown.
    public String getNodeProperty(String key) {
        return configWatchdog.getNodeProperty(key);
    }

    /**
     * Configuration Refresh that sets new parameters on the agent
     */
    static class AgentConfigurationRefreshTask
            implements IAgentRunnable, IPropertyChangeListener {

        /**
         * Refresh reads configChannel, fileTimestamps and filesWatched directly from this manager.
         */
        private final XMLConfigManager configManager;

        private final ILifeCycleManager lifeCycleManager;
        /**
         * Must match the kernel property key that scheduleConfigTasks subscribes this task to.
         */
        final String CONFIG_DATA_REQUEST = "config-data-request";
        /**
         * Volatile because propertyChanged writes it and run reads it, possibly on different
         * threads. Refreshing starts enabled.
         */
        private volatile boolean agentDataRequest = true;

        public AgentConfigurationRefreshTask(XMLConfigManager manager, ILifeCycleManager lifeCycleManager) {
            this.configManager = manager;
            this.lifeCycleManager = lifeCycleManager;
        }

        /**
         * Skips everything while data requests are disabled; otherwise refreshes through the
         * channel and then checks watched files. If the refresh throws, the file check is skipped
         * for that run, and every Throwable is logged rather than thrown.
         */
        public void run() {

            try {

                if (logger.isTraceEnabled()) {
                    logger.trace("Refreshing App Agent Configuration");
                }

                /**
                 * If configuration data request is disabled, then return immediately
                 */
                if (!agentDataRequest) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Agent configuration data request disabled");
                    }
                    return;
                }

                /**
                 * Agent configuration & instrumentation data refresh
                 */
                configManager.configChannel.refreshConfiguration(lifeCycleManager);

                /**
                 * Check for changes to files of interest
                 */
                CheckForFileChangeUtil.checkForFileChanges(logger, configManager.fileTimestamps, configManager.filesWatched);

            } catch (Throwable e) {
                logger.warn("Error refreshing agent configuration", e);
            }
        }

        /**
         * Other property names are ignored; a value that does not parse falls back to true,
         * leaving requests enabled.
         */
        public void propertyChanged(String propertyName, String newPropertyValue) {

            if (propertyName.equals(CONFIG_DATA_REQUEST)) {
                agentDataRequest = StringOperations.safeParseBoolean(newPropertyValue, true);
            }

        }

    }

    public String getAgentRuntimeDir() {
        return agentInstallManager.getAgentRuntimeDir();
    }

    // Null when no trust store was loaded during construction.
    public KeyStore getTrustStore() {
        return trustStore;
    }

}
