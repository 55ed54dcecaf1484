/*
 * Builds and starts the agent's core runtime. The constructor caches the install directories and
 * creates the scheduler manager, the Java 9 module and the premain callback. start() then builds
 * the XML configuration manager, starts bounded-collection monitoring, optionally loads a
 * debugger, and builds the Dagger component with this object as a module. It hands the resulting
 * service component to a LifeCycleManager that starts the enabled services. The @Provides methods
 * expose kernel state to Dagger, so providers that read configManager or agentDisableManager need
 * start() to have assigned them first.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.appagent.java9.Java9Module;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.AppdOpenTelemetryConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigFileLocator;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.XMLConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.KernelStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerThreadPoolExecutorFactory;
import com.fenvetra.ee.agent.configuration.impl.ConfigException;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.api.AgentCommunicator;
import com.fenvetra.ee.agent.debug.api.AgentDebugger;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.AgentSystemInfo;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.loader.FileSystemClassLoader;
import com.fenvetra.ee.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.Module;
import dagger.Provides;

import java.lang.instrument.Instrumentation;

import javax.inject.Singleton;

/**
 * A common context used to control an agent's operation
 * Start sequencing is performed at this class
 */
@Module
public class AgentKernel implements IAgentKernel
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AgentKernel");

    private final AgentProperties agentProperties;

    private final AgentInstallManager installManager;
    private final Instrumentation instrumentation;
    private final String installDir;
    private final String confDir;
    private final String baseConfDir;
    private final String runtimeConfDir;
    private final String logsDir;
    private final String version;
    private final String agentRuntimeDir;
    private String nodeDir;

    /**
     * Assigned in start(); it is null before that, and the Dagger factory for getConfigManager
     * turns a null result into a NullPointerException.
     */
    private IConfigManager configManager;
    /**
     * Set in start() only after the Dagger component exists, so getLifeCycleManager returns null
     * until then.
     */
    private LifeCycleManager lifeCycleManager;
    private SensitiveDataScrubber dataScrubber;
    /**
     * Created at the top of start() because the configuration manager's constructor takes it, and
     * getAgentDisableManager serves the same instance.
     */
    private AgentDisableManager agentDisableManager;
    /**
     * Stays null unless the debugger system property names a class; if that class loads but its
     * init fails, this still holds the instance.
     */
    private AgentDebugger agentDebugger = null;

    /**
     * Null until setInlineAgentCommunicator is called or getInlineAgentCommunicator fills it with
     * an empty proxy.
     */
    private IAgentCommunicator inlineAgentCommunicator = null;

    private final ISelfServiceNameProvider selfServiceNameProvider;
    private final IAgentSchedulerManager agentSchedulerManager;
    private final PremainCallback premainCallback;
    private final Java9Module java9Module;

    // Initialize the kernel with the agent properties and the install directories
    public AgentKernel(AgentInstallManager installManager, SensitiveDataScrubber dataScrubber, AgentProperties agentProperties, String version, ISelfServiceNameProvider selfServiceNameProvider, String logsDir, Instrumentation instrumentation)
    {
        // Directory paths are read once here, and the getters return these cached values rather
        // than asking the install manager again.
        this.installDir = installManager.getInstallDir();
        this.agentRuntimeDir = installManager.getAgentRuntimeDir();
        this.nodeDir = installManager.getNodeDirName();
        this.confDir = installManager.getConfDirectory();
        this.baseConfDir = installManager.getBaseConfDirectory();
        this.runtimeConfDir = installManager.getRuntimeConfDirectory();
        this.version = version;
        this.selfServiceNameProvider = selfServiceNameProvider;
        // A single executor factory is shared by the scheduler thread-pool factory and the premain
        // callback.
        AgentExecutorFactory agentExecutorFactory = new AgentExecutorFactory();
        AgentSchedulerThreadPoolExecutorFactory schedulerThreadPoolExecutorFactory = new AgentSchedulerThreadPoolExecutorFactory(agentExecutorFactory);
        // Created in the constructor rather than in start(), so its global and cloud-instance-id
        // schedulers already exist when start() passes them to the configuration manager.
        this.agentSchedulerManager = AgentSchedulerManager.init(AgentKernel.logger, schedulerThreadPoolExecutorFactory);
        this.agentProperties = agentProperties;
        this.installManager = installManager;
        this.logsDir = logsDir;
        this.instrumentation = instrumentation;
        this.dataScrubber = dataScrubber;
        // The same Java9Module is given to the Dagger builder, returned by getJava9Module, and
        // used for the permission obtainer in getAgentReflectionUtility.
        this.java9Module = new Java9Module(instrumentation);
        // onEntry runs at the start of start(), and onExit runs at its end with the BCI engine
        // service.
        this.premainCallback = new PremainCallback(logger, agentExecutorFactory, agentSchedulerManager);
    }

    // Start the kernel
    @Override
    @SuppressWarnings("unchecked")
    public void start() throws KernelStartException
    {
        // Print some useful information
        logger.info("Starting " + AgentDelegateFactory.getAgentDelegate().getAgentDescription() + " at " + ClockUtilsHelper.getDateFromLong(ClockUtils.getCurrentTime()) + " ...");
        logger.info("Time zone: " + ClockUtilsHelper.getTimeZoneDisplayName());
        // The matching onExit is reached only if services start without a ServiceStartException.
        premainCallback.onEntry();

        agentDisableManager = new AgentDisableManager(logger);

        // Get the basic configuration
        ConfigFileLocator configFileLocator = new ConfigFileLocator(installManager);

        // A ConfigException ends startup here as a KernelStartException, so monitoring, the
        // debugger, the component and the services are never set up.
        try
        {
            // Start the configuration manager
            this.configManager = new XMLConfigManager(
                installManager,
                configFileLocator,
                version,
                logsDir,
                agentSchedulerManager.getAgentGlobalScheduler(),
                agentSchedulerManager.getCloudInstanceIdGetterScheduler(),
                selfServiceNameProvider,
                dataScrubber,
                agentDisableManager);
        }
        catch (ConfigException e)
        {
            throw new KernelStartException("Could not initialize configuration", e);
        }

        // Start monitoring bounded collections
        BoundedCollectionMonitor.getInstance().startMonitoring(agentSchedulerManager);

        // print some basic info about this Java VM and environment
        AgentSystemInfo.logVMInfo(logger, dataScrubber);

        // Create the kernel extension classloader used by the LifeCycle Manager
        FileSystemClassLoader kernelExtClassLoader = new FileSystemClassLoader(ReflectionUtilityCommon.getClassLoader(this), logger);

        // safely start debugging hooks, if enabled
        safeStartDebuggerIfEnabled();

        // Built only after configManager is assigned, because this kernel is a module whose
        // providers, such as getConfigurationChannel, dereference it.
        AgentKernelComponent injector = DaggerAgentKernelComponent.builder().withAgentKernel(this).withJava9Module(this.java9Module).build();

        // Start the LifeCycle Manager
        this.lifeCycleManager = new LifeCycleManager(this, kernelExtClassLoader, this.configManager.getServiceBootstapInfo());
        // The service component is obtained with the new lifecycle manager as its argument, and
        // setupServiceContext receives it and the handlers before any service is started.
        ServiceComponent serviceComponent = injector.getServiceComponent(lifeCycleManager);
        this.lifeCycleManager.setupServiceContext(injector.getEventHandler(), injector.getMetricHandler(), injector.getMetricAndEventReporter(), installManager, serviceComponent);

        // Either the real or the no-op OpenTelemetry SDK is loaded before the services start.
        loadAppdOtelSdk(serviceComponent, configFileLocator);

        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Started LifeCycle Manager");
                logger.debug("Attempting to start services [" + configManager.getServiceBootstapInfo().getEnabledServices() + "]");
            }
            // Start the desired services
            lifeCycleManager.startServices(configManager.getServiceBootstapInfo().getEnabledServices());

            // Now that the services are started, initialize the config manager with the lifecycle manager
            configManager.initialize(lifeCycleManager);

            lifeCycleManager.deliverServicesCallback();

            // The cast to JavaAgent is needed to reach the resolver. When registration is
            // deferred, requesting the self-service name manager makes Dagger create it, and the
            // returned value is not used.
            if (((JavaAgent)this.getJavaAgent()).getSelfServiceNameResolver().shouldRegistrationBeDeferred()) {
                serviceComponent.getSelfServiceNameManager();
            }

            premainCallback.onExit(serviceComponent.getBCIEngineService());
        }
        catch (ServiceStartException e)
        {
            // Could not start services
            throw new KernelStartException("Could not start services", e);
        }

        logger.debug("Started all services");
    }

    /**
     * Loads the real SDK only when an OpenTelemetry configuration exists, tracing is enabled and
     * the JVM is Java 8 or newer. For example, tracing enabled on Java 7 logs a warning and loads
     * the no-op SDK. Every path loads one of the two SDKs.
     */
    private void loadAppdOtelSdk(ServiceComponent serviceComponent, ConfigFileLocator configFileLocator) {
        OpenTelemetryModule openTelemetryModule = serviceComponent.getOpenTelemetryModule();
        AppdOpenTelemetryConfiguration otelConfiguration = serviceComponent.getAppdOpenTelemetryConfiguration();

        if (otelConfiguration != null && otelConfiguration.isTracingEnabled()) {
            if (!JavaVersionUtil.isJava8orHigher()) {
                logger.warn("Java 1.8+ is required to run opentelmetry feature -Dappdynamics.opentelemetry.enabled=true");
                openTelemetryModule.loadNoopOtelSdk();
            } else {
                openTelemetryModule.loadOtelSdk(configFileLocator);
            }
        } else {
            logger.info("Open Telemetry tracing is disabled.  To enable, please configure at system property.");
            openTelemetryModule.loadNoopOtelSdk();
        }
    }

    /**
     * Reads the class name from the system property agent.debugger.impl.class, loads and
     * instantiates it reflectively, casts it to AgentDebugger, and calls init with this kernel.
     * Any Throwable, including a missing class or a failed cast, is logged and swallowed, so
     * startup continues without a debugger.
     */
    private void safeStartDebuggerIfEnabled()
    {
        try
        {
            String debuggerClassName = SystemUtils.getProperty("agent.debugger.impl.class");
            if (debuggerClassName != null)
            {
                AgentDebugEventSender.initLogger(ADLoggerFactory.getLogger("com.fenvetra.ee.agent.debug.AgentDebugLogger"));
                Class debuggerClass = ReflectionUtility.classForName(debuggerClassName, true, this.getClass());
                agentDebugger = (AgentDebugger) ReflectionUtility.newInstance(debuggerClass);
                agentDebugger.init(this);
                logger.info("Debugger started.");
            }
            else
            {
                logger.info("No debugger attached");
            }
        }
        catch (Throwable e)
        {
            logger.error("Unable to start debugger:", e);
        }
    }

    /**
     * Passing null here makes the next getInlineAgentCommunicator call create an empty proxy.
     */
    public void setInlineAgentCommunicator(IAgentCommunicator inlineAgentCommunicator)
    {
        this.inlineAgentCommunicator = inlineAgentCommunicator;
    }

    @Provides
    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    @Provides
    public Java9Module getJava9Module() {
        return java9Module;
    }

    @Override
    public ILifeCycleManager getLifeCycleManager()
    {
        return lifeCycleManager;
    }

    public String getInstallDir() {
        return installDir;
    }

    @Override
    public String getLogsDir() 
    {
        return this.logsDir;
    }

    @Override
    public String getAgentRuntimeDir()
    {
        return agentRuntimeDir;
    }

    @Override
    public String getConfDir() {
        return confDir;
    }

    @Override
    public String getRuntimeConfDir() {
        return runtimeConfDir;
    }

    @Override
    public String getBaseConfDir() {
        return baseConfDir;
    }

    @Override
    public String getNodeDirName() 
    {
        return nodeDir;
    }

    @Override
    public IAgentCommunicator getInlineAgentCommunicator()
    {
        // Created lazily and cached in the field, so later calls return the same proxy until a
        // communicator is set.
        if (inlineAgentCommunicator == null)
        {
            logger.info("Cannot find inline agent communicator. Creating empty proxy");
            ClassLoader classLoader = ReflectionUtilityCommon.getClassLoader(AgentKernel.class);
            // The proxy implements AgentCommunicator and is defined through the class loader of
            // AgentKernel.
            inlineAgentCommunicator = (IAgentCommunicator) ReflectionUtilityCommon.createEmptyProxyClass(classLoader, AgentCommunicator.class);
        }
        return inlineAgentCommunicator;
    }

    public String getVersion() {
        return version;
    }

    @Provides
    @Singleton
    public IAgentSchedulerManager getAgentSchedulerManager() {
        return agentSchedulerManager;
    }

    @Override
    @Provides
    @Singleton
    public IConfigManager getConfigManager() {
        return configManager;
    }

    @Provides
    @Singleton
    public IConfigurationChannel getConfigurationChannel() {
        // Dereferences configManager, so it requires start() to have built the configuration
        // manager.
        return this.configManager.getIConfigChannel();
    }

    @Provides
    @Singleton
    public IAgentProperties getAgentProperties() {
        return agentProperties;
    }

    @Provides
    @Singleton
    public IAgentInstallManager getInstallManager() {
        return installManager;
    }

    @Provides
    @Singleton
    public SensitiveDataScrubber getDataScrubber() {
        return dataScrubber;
    }

    @Provides
    @Singleton
    public AgentKernel getKernel() {
        // Lets Dagger inject the kernel itself into other objects.
        return this;
    }

    @Provides
    @Singleton
    public IAgentDelegate getAgentDelegate() {
        // Both delegate bindings resolve to the same AgentDelegateFactory call.
        return AgentDelegateFactory.getAgentDelegate();
    }

    @Provides
    @Singleton
    public IAgentDelegateBase getAgentDelegateBase() {
        return AgentDelegateFactory.getAgentDelegate();
    }

    @Provides
    @Singleton
    public IJavaAgent getJavaAgent() {
        // IJavaAgent and IAgentEnvironment are both served by JavaAgent.getInstance(), and start()
        // relies on this being a JavaAgent when it casts.
        return JavaAgent.getInstance();
    }

    @Provides
    @Singleton
    public IAgentEnvironment getAgentEnvironment() {
        return JavaAgent.getInstance();
    }

    @Provides
    @Singleton
    public IAgentDisableManager getAgentDisableManager() {
        return agentDisableManager;
    }

    @Provides
    @Singleton
    public MetricHandler getMetricHandler(MetricGenerationServiceFactory metricGenerationServiceFactory){
        // Wraps whatever metric generation service the injected factory returns, and is created at
        // most once per component because of @Singleton.
        return new MetricHandler(metricGenerationServiceFactory.getMetricGenerationService());
    }

    @Provides
    @Singleton
    public AgentReflectionUtility getAgentReflectionUtility() {
        // Each call of this method builds a new utility around the Java 9 permission obtainer, and
        // @Singleton limits it to one per component.
        return new AgentReflectionUtility(this.java9Module.getJava9PermissionObtainer());
    }

    @Provides
    @Singleton
    public IAgentRESTRequestFactory getAgentRESTRequestFactory() {
        return AgentRestRequestFactory.getAgentRESTRequestFactory();
    }

    @Provides
    @Singleton
    public PremainCallback getPremainCallback() {
        return premainCallback;
    }
}
