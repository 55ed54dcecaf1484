/*
 * Runs the agent's JMX collection: configure reads the service properties into the
 * transient-operations handler, the MBean helper, the XML generator and the static perf-servlet
 * fields, then registers this object for property and agent-XML change notices. start builds the
 * poller list, with the server MBean manager if app-server JMX is enabled and then the JVM metric
 * reporter, and creates the boot AMX manager; allServicesStarted then initializes both managers,
 * and stop shuts the pollers down. Calls must come in the order configure, start,
 * allServicesStarted, because later steps read state the earlier ones set. Property changes this
 * class does not handle itself are forwarded to every poller, and while hot-disabled they are also
 * buffered for replay on hotEnable.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.IGlassfishLifecycleEventsRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentXMLServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.BootAMXManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanBrowserExcludeRule;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRepository;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ServerMBeanManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.xml.JmxConfigMetadataXMLGenerator;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.JVMMetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.JVMMetricReporterFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXPoller;
import com.fenvetra.ee.agent.appagent.services.jmxservice.spi.IJMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMXService extends IJMXService implements IServicePropertyListener, IAgentXMLServiceConfigListener
{
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXService");
    
    public static final Object JMX_MBEAN_MANAGER_RESCHEDULE = new Object();
    
    public static final String JMX_DIR = "jmx";

    /**
     * Handle to agent scheduler
     */
    private IAgentScheduledExecutorService scheduler;

   
    /**
     * Configured properties for the services.
     */
    private Map<String, String> serviceProperties;

    /**
     * Copy-on-write, so the loops in stop, servicePropertyChanged and hotEnable iterate over a
     * snapshot and cannot fail with ConcurrentModificationException when another thread adds
     * pollers in start or clears the list in stop.
     */
    private final List<IJMXPoller> jmxPollers = new CopyOnWriteArrayList<IJMXPoller>();
    
    private final JVMMetricReporterFactory jvmMetricReporterFactory;
    
    private ServerMBeanManager serverMBeanManager;
    
    /**
     * True from hotDisable until hotEnable; while it is set, each forwarded property change is
     * also appended to pollerConfigChanges so it can be replayed once pollers exist again.
     */
    private volatile boolean trackPollerConfigChanges;
    
    /**
     * Holds single-entry property maps in arrival order; hotEnable replays them to the new pollers
     * and then empties the list.
     */
    private final List<Map<String, String>> pollerConfigChanges = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    
    // Set from the service properties; null until configured.
    public static volatile String PERF_SERVLET_URL = null;
    public static volatile String PERF_SERVLET_USERNAME = null;
    /**
     * Read from the property set like the other fields here; servicePropertyChanged masks this
     * one's value as "******" when it logs the change.
     */
    public static volatile String PERF_SERVLET_PASSWORD = null;
    public static volatile String MBEAN_FINDER_OPTION = null;

    /**
     * Stays null until start runs; allServicesStarted and a "boot-amx" property change both
     * dereference it, so neither may come before start.
     */
    private BootAMXManager bootAMXManager;

    private IGlassfishLifecycleEventsRuleApplier glassfishLifecycleEventsRuleApplier;
	private final JMXTransientOperationsHandler jmxTransientOpHandler;
	private final JMXServiceConfig jmxServiceConfig;
	private final JMXMetricReporterHelper reporterHelper;

    private final IConfigManager configManager;
    
    private final JMXMetricRepository jmxMetricRepository;

	private final JMXMBeanHelper jmxmBeanHelper;
    
    private final IAgentInstallManager installManager;



    
    
    /**
     * Only stores collaborators and reads no configuration; property values arrive later through
     * configure.
     */
    @Inject
    public JMXService(
            IAgentSchedulerManager schedulerManager,
            JMXTransientOperationsHandler jmxTransientOperationsHandler,
            JMXServiceConfig jmxServiceConfig,
            JMXMetricReporterHelper reporterHelper,
            IGlassfishLifecycleEventsRuleApplier glassfishLifecycleEventsRuleApplier,
            JVMMetricReporterFactory jvmMetricReporterFactory,
            IConfigManager configManager,
            ServerMBeanManager serverMBeanManager,
            JMXMetricRepository jmxMetricRepository,
			JMXMBeanHelper jmxmBeanHelper,
            IAgentInstallManager installManager) {
        // This executor runs the boot AMX manager's work and the on-demand MBean metadata dump
        // scheduled in handleDumpAvailableMBeanInfoOperation.
        scheduler = schedulerManager.getAgentMetricReporter();
        this.jvmMetricReporterFactory = jvmMetricReporterFactory;
        jmxTransientOpHandler = jmxTransientOperationsHandler;
        this.jmxServiceConfig = jmxServiceConfig;
        this.reporterHelper = reporterHelper;
        this.glassfishLifecycleEventsRuleApplier = glassfishLifecycleEventsRuleApplier;
        this.configManager = configManager;
        this.serverMBeanManager = serverMBeanManager;
        this.jmxMetricRepository = jmxMetricRepository;
		this.jmxmBeanHelper = jmxmBeanHelper;
        this.installManager = installManager;
    }

    /**
     * Return the name for the service.
     *
     * @return The service name as a string.
     */
    public String getName()
    {
        // Differs from nothing else in this class; the listener registrations in configure pass
        // their own "JMXService" literal rather than calling this method.
        return "JMXService";
    }


    /**
     * The installed service context.
     *
     * @param serviceContext
     *            The context for the service.
     *
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IService#setServiceContext(com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext)
     */
    @Override
    public void setServiceContext(IServiceContext serviceContext)
    {
    }

    /**
     * Configure the service using the configuration given
     * 
     * @param config
     *            The service configuration.
     * @throws ConfigException
     *             If the configuration is incorrect in anyway an exception will
     *             be thrown.
     * 
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IService#configure(com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig)
     */
    @Override
    public void configure(IServiceConfig config) throws ConfigException
    {
        // Stored first because everything below reads it, and start later passes the same map to
        // the JVM reporter factory.
        this.serviceProperties = config.getConfigProperties();
        // The custom XML section is applied before the properties; a null section is accepted and
        // simply skipped by serviceConfigChanged.
        serviceConfigChanged(config.getCustomConfig());

        // check if we should be auto-discovering MBeans.
        boolean discoverMBeans = StringOperations.safeParseBoolean(
                this.serviceProperties.get("discover-mbeans"), false);
        // A missing or unparseable "discover-mbeans" falls back to false, so the dump is only
        // scheduled when the property is explicitly true.
        if (discoverMBeans)
        {
         // MBeans discovery piggybacks on metric config.xml dump
            handleDumpAvailableMBeanInfoOperation();
        }

        // parse the number of maximum number of elements that can be put in a config.xml
        // file as configured by the analyst.
        JmxConfigMetadataXMLGenerator.maxNumberOfElementsPerFile = StringOperations.safeParseInteger(
        		this.serviceProperties.get("max-xml-elements-per-file"), 10000);

        // The handler's current value is passed as the fallback, so an absent or unparseable
        // property leaves the existing limit unchanged; the attribute limit below works the same
        // way.
        jmxTransientOpHandler.setMaxBeans(StringOperations.safeParseInteger(
                this.serviceProperties.get("jmx-max-mbeans-to-load-per-domain"), jmxTransientOpHandler.getMaxBeans()));
        jmxTransientOpHandler.setMaxAttributes(StringOperations.safeParseInteger(
                this.serviceProperties.get("jmx-max-mbean-attributes-to-load"), jmxTransientOpHandler.getMaxAttributes()));
        
		PERF_SERVLET_URL = this.serviceProperties.get("perfservlet-url");
		PERF_SERVLET_USERNAME = this.serviceProperties.get("perfservlet-username");
		PERF_SERVLET_PASSWORD = this.serviceProperties.get("perfservlet-password");
		MBEAN_FINDER_OPTION = this.serviceProperties.get("mbean-finder-option");

		jmxmBeanHelper.setJmxMbeanQueryDepth(StringOperations.safeParseInteger(
				this.serviceProperties.get("jmx-query-depth"),
				JMXMBeanHelper.JMX_MBEAN_QUERY_DEPTH_DEFAULT));
		// Falls back to 5 when the property is absent or not a number; servicePropertyChanged
		// applies the same default on later changes.
		jmxmBeanHelper.setJmxQueryTimeoutLimit(StringOperations.safeParseLong(
				this.serviceProperties.get("jmx-query-timeout-limit"), 5));
		
		// These names are registered for change notices; servicePropertyChanged handles each by
		// name, except the two "jmx-gc-..." bean names, which reach its final branch and are
		// forwarded to the pollers.
		String[] properties = new String[] { 
				"jmx-gc-minorCollectionBean",
				"jmx-gc-majorCollectionBean",
				"discover-mbeans",
				"max-xml-elements-per-file",
				"jmx-max-mbeans-to-load-per-domain",
				"jmx-max-mbean-attributes-to-load",
				"perfservlet-url",
				"perfservlet-username",
				"perfservlet-password",
				"mbean-finder-option",
				"jmx-rediscover-mbean-servers",
				"jmx-rediscover-mbean-servers-periodic-in-min",
				"boot-amx",
				"jmx-query-depth",
				"jmx-query-timeout-limit"
			};
		// Registration comes last, after the initial values are applied, so a change notice cannot
		// interleave with the initial read of the same properties.
		configManager.registerConfigPropertyChangeListener("JMXService", properties, this);
		configManager.registerAgentXMLConfigChangeListener("JMXService", this);
    }

    /**
     * Start up the JMX data collection
     *
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IService#start()
     */
    @Override
    public void start() throws ServiceStartException
    {
        // The order fixes the order of jmxPollers, so the app-server manager, when enabled,
        // receives forwarded changes before the JVM reporter; the boot AMX manager is created last
        // because it is not a poller.
        initAppServerJMX();
        initJVMJMX();
        initBootAMXManager();
    }

    /**
     * Creates the boot AMX manager and registers it for Glassfish lifecycle events.
     */
    private void initBootAMXManager() {
        // Shares the repository, server MBean manager, scheduler and service config with the rest
        // of this service, and gets lifecycle callbacks through the listener registration below.
        bootAMXManager = new BootAMXManager(jmxMetricRepository, serverMBeanManager, scheduler, jmxServiceConfig);
        glassfishLifecycleEventsRuleApplier.addListener(bootAMXManager);            
    }

    /**
     * Obtains the JVMMetricReporter and adds it to {@link #jmxPollers}.
     */
    private void initJVMJMX() {
        try {
            // Reads serviceProperties, so configure must have run first; any failure here,
            // including a null map, is logged and swallowed, and the service starts without JVM
            // collection.
            JVMMetricReporter jvmJMX = jvmMetricReporterFactory.create(this.serviceProperties);
            jmxPollers.add(jvmJMX);
            logger.info("JVM JMX Metric collection initialized with "
                    + "update interval [" + jmxServiceConfig.getJmxJVMMetricsUpdateIntervalInSeconds() + "]"
                    + " seconds");
        } catch (Throwable e) {
            // this is best effort at this point, log and eat the exception
            logger.warn("Error in initializing JVM JMX metric collection", e);
        }
    }

    /**
     * If enabled, adds the ServerMBeanManager to the list of {@link #jmxPollers}.
     */
    private void initAppServerJMX() {
        try {
            // When the flag is off, the server MBean manager is not added as a poller, so it gets
            // neither forwarded property changes nor the shutdown in stop.
            if (jmxServiceConfig.isJmxAppserverEnabled()) {
                logger.info("###### Using config from controller for JMX operations #########");
                jmxPollers.add(serverMBeanManager);
            } else {
                logger.info("Server JMX data collection disabled. It can be enabled by setting jmx-appserver to true.");
            }
        } catch (Throwable e) {
            // this is best effort, log and eat the exception
            logger.warn("Error in initializing server JMX metric collection", e);
        }
    }        

    /**
     * Requires start to have run, because bootAMXManager is created there. The AMX manager is
     * initialized before the server MBean manager, and the server manager is initialized even when
     * app-server JMX is disabled and it was not added as a poller.
     */
    @Override
    public void allServicesStarted() {
        // Start the AMX loader if required, then the server MBean manager.
        bootAMXManager.init();
        serverMBeanManager.init();
    }

    /**
     * Stop collection of JMX data
     *
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IService#stop()
     */
    public void stop() throws ServiceStopException
    {
        // Each poller is shut down before the list is cleared; a later start, as in hotEnable,
        // rebuilds the list from scratch.
        Iterator<IJMXPoller> iter = jmxPollers.iterator();
        while (iter.hasNext()) {
        	IJMXPoller poller = iter.next();
        	poller.shutdown();
        }
        jmxPollers.clear();
    }

    /**
     * Indicates when a Service property is changed.
     *
     * @param manager
     *            The name of the manager which changed the property.
     * @param property
     *            The name of the property that changed.
     * @param value
     *            The value of the property that changed.
     * @see com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener#servicePropertyChanged(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    @Override
    public void servicePropertyChanged(String manager, String property, String value)
    {
        // Only the value of "perfservlet-password" is masked in the log; every other property is
        // logged as received.
        logger.info(manager + " property " + property + " changed to "
                + (property.equals("perfservlet-password") ? "******" : value));

        // Handle MBean discovery related properties - 'discover-mbeans' / 'max-xml-elements-per-file'
        if (property.equals("discover-mbeans"))
        {
            boolean discoverMBeans = StringOperations.safeParseBoolean(value, false);
            if (discoverMBeans)
            {
                // MBeans discovery piggybacks on metric config.xml dump
                handleDumpAvailableMBeanInfoOperation();
            }
        }
        else if (property.equals("max-xml-elements-per-file"))
        {
            int maxElementsPerFile = StringOperations.safeParseInteger(value);
            JmxConfigMetadataXMLGenerator.maxNumberOfElementsPerFile = maxElementsPerFile;
        }
        else if (property.equals("jmx-max-mbeans-to-load-per-domain"))
        {
            jmxTransientOpHandler.setMaxBeans(StringOperations.safeParseInteger(value, jmxTransientOpHandler.getMaxBeans()));
        }
        else if (property.equals("jmx-max-mbean-attributes-to-load"))
        {
            jmxTransientOpHandler.setMaxAttributes(StringOperations.safeParseInteger(value, jmxTransientOpHandler.getMaxAttributes()));
        }
        else if (property.equals("perfservlet-url"))
        {
			PERF_SERVLET_URL = value;
        }
        else if (property.equals("perfservlet-username"))
        {
			PERF_SERVLET_USERNAME = value;
        }
        else if (property.equals("perfservlet-password"))
        {
        	PERF_SERVLET_PASSWORD = value;
        }
        else if (property.equals("mbean-finder-option"))
        {
        	MBEAN_FINDER_OPTION = value;
        }
        else if (property.equals("jmx-query-depth"))
        {
			jmxmBeanHelper.setJmxMbeanQueryDepth(StringOperations.safeParseInteger(
						value, JMXMBeanHelper.JMX_MBEAN_QUERY_DEPTH_DEFAULT));
        }
        else if (property.equals("jmx-rediscover-mbean-servers"))
        {
            // Only a true value triggers a one-off rediscovery; false or an unparseable value does
            // nothing.
            boolean rediscoverMBeanServers = StringOperations.safeParseBoolean(value, false);
            if (rediscoverMBeanServers)
            {
            	serverMBeanManager.rediscoverMBeanServers();
            }
        }
        else if (property.equals("jmx-rediscover-mbean-servers-periodic-in-min"))
        {
        	// Negative values are logged and ignored. For example, "15" schedules rediscovery with
        	// 15 and "0" also goes through, while "-5" only produces the log line; a non-numeric
        	// value becomes 0 through the fallback.
        	int rediscoverMBeanServersInMin = StringOperations.safeParseInteger(value, 0);
        	if (rediscoverMBeanServersInMin >= 0) {
        		serverMBeanManager.scheduleMBeanServersRediscovery(rediscoverMBeanServersInMin);
        	} else {
        		logger.info("Ignoring new value of " + rediscoverMBeanServersInMin + " for " + property);
        	}
        }
        else if (property.equals("boot-amx"))
        {
            boolean bootAMX = StringOperations.safeParseBoolean(value, false);
            // Throws if start has not yet created the manager, since the field is still null.
            bootAMXManager.setBootAMX(bootAMX);
        }
		else if (property.equals("jmx-query-timeout-limit")) {
			jmxmBeanHelper.setJmxQueryTimeoutLimit(StringOperations.safeParseLong(value, 5));
		}
        else { // Forward any other property to the pollers
        	// Each forwarded change travels as its own one-entry map. While hot-disabled, stop has
        	// emptied jmxPollers, so the loop below does nothing and the buffered copy is the only
        	// record of the change.
        	Map<String,String> map = new HashMap<String,String>(1);
        	map.put(property, value);
            if (trackPollerConfigChanges) {
            	pollerConfigChanges.add(map);
            }
            for (IJMXPoller poller : jmxPollers) {
                poller.refreshConfig(map);
            }
        }
    }
    
    @Override
    public void serviceConfigChanged(IServiceConfigData config)
    {
        // A null section means no custom XML, so earlier exclude rules and counters stay as they
        // were.
        if (config == null)
        {
            return;
        }

        // Each check catches its own errors, so a malformed exclude section does not stop the
        // forever-increasing counters from being read.
        checkForMBeanBrowserExcludeConfig(config);

        checkForForeverIncreasingMBeanAttributes(config);
    }

    private void checkForForeverIncreasingMBeanAttributes(IServiceConfigData config)
    {
        try {
            Element configElem = (Element) config.getConfigElement();
            // Expects a direct child "jmx-forever-increasing-counters" holding "mbean" elements.
            // For example, an element with object-name "java.lang:type=Memory" and attributes
            // "HeapMemoryUsage" is kept even without "operations", while one missing either of the
            // first two attributes is dropped.
            Element foreverIncreasingConfig = XMLParseUtility.getFirstDirectChildUnderWithName(configElem, "jmx-forever-increasing-counters");
            if (null != foreverIncreasingConfig) {
                List<Element> mbeans = XMLParseUtility.getListOfDirectSiblingsUnderWithName(foreverIncreasingConfig, "mbean");
                List<JMXMBeanBrowserExcludeRule> foreverIncreasingCountersConfig = new ArrayList<JMXMBeanBrowserExcludeRule>();
                for (Element mbean : mbeans) {
                    Map<String, String> attrs = XMLParseUtility.getAttributeMapForElement(mbean);
                    String objName = attrs.get("object-name");
                    String attributes = attrs.get("attributes");
                    String operations = attrs.get("operations");
                    if (!StringOperations.isEmpty(objName) && !StringOperations.isEmpty(attributes)) {
                        foreverIncreasingCountersConfig.add(new JMXMBeanBrowserExcludeRule(objName, attributes, operations));
                    }
                }
                // An empty result does not overwrite anything, so a section whose entries are all
                // invalid leaves the repository's earlier counters in place.
                if (!foreverIncreasingCountersConfig.isEmpty()) {
                    // A static setter, so the counters are shared through the repository class
                    // rather than the injected instance.
                    JMXMetricRepository.setForeverIncreasingCounters(foreverIncreasingCountersConfig);
                }
            }
        } catch (Throwable e) {
            logger.error("Error in processing forever increasing counters config - ", e);
        }
    }

    private void checkForMBeanBrowserExcludeConfig(IServiceConfigData config)
    {
        try
        {
            Element configElem = (Element) config.getConfigElement();
            Element jmxMetricBrowserExcludes = XMLParseUtility.getFirstDirectChildUnderWithName(configElem, "jmx-mbean-browser-excludes");
            if (null != jmxMetricBrowserExcludes)
            {
                List<Element> excludes = XMLParseUtility.getListOfDirectSiblingsUnderWithName(jmxMetricBrowserExcludes, "exclude");
                // Each "exclude" element is filtered with the same rule as the counters:
                // object-name and attributes must be non-empty, while operations may be missing.
                List<JMXMBeanBrowserExcludeRule> excludeRules = new ArrayList<JMXMBeanBrowserExcludeRule>(excludes.size());
                for (Element exclude : excludes)
                {
                    Map<String, String> attrs = XMLParseUtility.getAttributeMapForElement(exclude);
                    String objName = attrs.get("object-name");
                    String attributes = attrs.get("attributes");
                    String operations = attrs.get("operations");
                    if (!StringOperations.isEmpty(objName) && !StringOperations.isEmpty(attributes))
                    {
                        excludeRules.add(new JMXMBeanBrowserExcludeRule(objName, attributes, operations));
                    }
                }
                if (!excludeRules.isEmpty())
                {
                    // Replaces the handler's rules only when at least one valid rule was found;
                    // otherwise the previous rules remain.
                    jmxTransientOpHandler.setExcludeRules(excludeRules);
                }
            }
        }
        catch (Throwable e)
        {
            logger.error("Error processing jmx mbean browser exclude rules - ", e);
        }
    }

    @Override
    public void hotDisable() {
    	logger.debug("JMXService hot disable");
        try {
            // If stop fails, the catch returns, but the finally block still runs, so buffering
            // starts and the reporter helper is disabled either way.
            this.stop();
        } catch (ServiceStopException e) {
            logger.error("Failed to stop JMXService during service hot disable", e);
            return;
        } finally {
        	// From here on, forwarded property changes are buffered until hotEnable replays them.
        	this.trackPollerConfigChanges = true;
        	reporterHelper.hotDisable();
        }
    }

    @Override
    public void hotEnable() {
    	logger.debug("JMXService hot enable");
        try {
        	// The reporter helper is re-enabled before start rebuilds the pollers. The finally
        	// block runs even if start fails, so tracking always ends and the buffer is always
        	// replayed to whatever pollers now exist.
        	reporterHelper.hotEnable();
            this.start();
        } catch (ServiceStartException e) {
            logger.error("Failed to start JMXService during service hot enable", e);
            return;
        } finally {
        	this.trackPollerConfigChanges = false;
        	try {
        		// Buffered changes are replayed in arrival order, so if one property changed twice
        		// while disabled, each poller receives the older map and then the newer one.
        		for (Map<String,String> map : pollerConfigChanges) {
            		for (IJMXPoller poller : jmxPollers) {
                		poller.refreshConfig(map);
	                }
        		}
        	} finally {
        		// Runs even if a poller's refreshConfig throws, so a failed replay does not leave
        		// stale changes to be replayed again on the next hotEnable.
        		pollerConfigChanges.clear();
        	}
        }
    }

    public void handleDumpAvailableMBeanInfoOperation()
    {
        try
        {
            // The generator writes under the agent runtime directory for this node; both paths are
            // read from the install manager on every request.
            JmxConfigMetadataXMLGenerator mbeanInfoGenerator = new JmxConfigMetadataXMLGenerator(installManager.getAgentRuntimeDir(), installManager.getNodeDirName());
            // schedule jmx config.xml generation with scheduler
            scheduler.schedule(mbeanInfoGenerator, 0l, AgentTimeUnit.MILLISECONDS);
        }
        catch (Throwable e)
        {
            logger.error("Error while executing on-demand mbean discovery request - ", e);
        }
    }
}
