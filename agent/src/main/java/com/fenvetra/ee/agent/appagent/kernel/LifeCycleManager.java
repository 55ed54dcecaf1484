/*
 * Starts the agent's services in dependency order, keeps each started service in an
 * insertion-ordered registry keyed by name, and switches them off and on for hot disable and
 * enable. It is also a Dagger module whose provider methods hand out shared singletons.
 * setupServiceContext must run before startServices, the hot toggles or the providers that read
 * the injector, because it builds the service context and sets the static injector. startServices
 * passes over the pending names again and again, starting each one whose dependencies are running,
 * and then sets up the SDK bootstrap facade. Enable/disable listeners are kept through the
 * inherited Observable.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.api.ApiBootstrapFacade;
import com.fenvetra.ee.agent.appagent.kernel.config.KernelProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.SecurityConfig;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AgentTransientEventManager;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.AppAgentEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.GlassfishLifecycleEventsRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.custom.interceptors.IGlassfishLifecycleEventsRuleApplier;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceBootStrapRepository;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.management.memory.MemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.DefaultTranformationInfoCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.IEarlyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.NoopClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.TranformationInfoCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.network.EarlySocketRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bcimetrics.BCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.MBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMBeanServerChecker;
import com.fenvetra.ee.agent.appagent.services.management.MemoryLimitCheck;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EndUserMonitoringDelegateInternal;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.calltracer.CallTraceService;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.serialize.DeserializationWhitelistListener;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.exceptionop.ExceptionOperations;
import com.fenvetra.ee.util.loader.FileSystemClassLoader;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.Module;
import dagger.Provides;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.inject.Singleton;

@Module
public class LifeCycleManager extends Observable implements ILifeCycleManager {
    /**
     * Shared by every instance. The static block creates it only when the system property
     * "appdynamics.agent.log4j2.disabled" is "true" in any letter case. Otherwise the first
     * constructor call creates it.
     */
    private static IADLogger logger = null;

    static {
        // The property defaults to "false", so the block leaves the logger null unless the
        // property is set.
        if (StringOperations
                .eqIgnoresCase(SystemUtils.getProperty("appdynamics.agent.log4j2.disabled", "false"), "true")) {
            logger = ADLoggerFactory.getLogger("com.fenvetra.LifeCycleManager");
        }
    }

    /**
     * Classloader to use while starting up services
     */
    private final FileSystemClassLoader serviceClassLoader;

    /**
     * Repository to use while starting up services
     */
    private final IServiceBootStrapRepository bootStrapRepository;

    /**
     * Ref to agent Kernel
     */
    private final AgentKernel agentKernel;

    /**
     * "Registry" for the services we start, keyed by service name
     */
    private final Map<String, Service> runningServicesMap;

    /**
     * The facade
     */
    private AgentServiceContext agentServiceContext;

    /**
     * Access to the metric handler.
     */
    private IMetricHandler metricHandler;

    /**
     * Access to the event handler.
     */
    private IEventHandler eventHandler;

    /**
     * One object fills three roles: SDK metric publisher, SDK event publisher, and the
     * IMetricAndEventReporter returned to callers. The getters below all return this same
     * reference.
     */
    private MetricAndEventReporter metricAndEventReporter;

    private CallTraceService callTraceService;
    /**
     * Created in setupServiceContext and returned by getEndUserMonitoringDelegate. It stays null
     * until setup has run.
     */
    private EndUserMonitoringDelegateInternal endUserMonitoringDelegate;

    /**
     * Instance copy of the injector. getServiceInstance reads it, while the hot toggles and
     * providers read the static serviceInjector. setupServiceContext sets both to the same
     * component.
     */
    private ServiceComponent serviceComponent;

    /**
     * Null until setupServiceContext runs. The hot toggles check for null before using it.
     */
    private HotEnableDisableNotifier hotEnableDisableNotifier;

    /**
     * Taken from the injector at the end of setupServiceContext.
     */
    private DeserializationWhitelistListener deserializationWhitelistListener;

    /**
     * Stores only the kernel, class loader and repository. The service context, handlers and
     * injector remain unset until setupServiceContext is called.
     */
    public LifeCycleManager(AgentKernel agentKernel, FileSystemClassLoader serviceClassLoader,
            IServiceBootStrapRepository bootRepository) {
        this.agentKernel = agentKernel;
        this.bootStrapRepository = bootRepository;
        this.serviceClassLoader = serviceClassLoader;
        // using linked hash map to keep the list of services in the insertion order
        runningServicesMap = new LinkedHashMap<String, Service>();
        // Fallback for the case where the static block did not create the logger, so log calls in
        // startServices have a logger.
        if (logger == null) {
            logger = ADLoggerFactory.getLogger("com.fenvetra.LifeCycleManager");
        }
    }

    /**
     * Static and shared by all instances. The last setupServiceContext call decides its value, and
     * it is null before any call.
     */
    private static ServiceComponent serviceInjector;

    public static ServiceComponent getInjector() {
        return serviceInjector;
    }

    private static void setInjector(ServiceComponent injector) {
        LifeCycleManager.serviceInjector = injector;
    }

    public void setupServiceContext(
            EventHandler eventHandler,
            MetricHandler metricHandler,
            MetricAndEventReporter metricAndEventReporter,
            AgentInstallManager agentInstallManager,
            ServiceComponent injector) {
        // The registry is given the running-services map that startService fills.
        ServiceRegistry serviceRegistry = new ServiceRegistry(runningServicesMap);
        // Setup the facades with all of the given parameters gathered during the
        // initialization process.
        agentServiceContext =
                new AgentServiceContext(
                        serviceRegistry,
                        agentKernel.getInstrumentation(),
                        agentKernel,
                        agentInstallManager,
                        injector);
        // Kept on the instance so getServiceInstance can fetch the injector-managed service
        // objects.
        this.serviceComponent = injector;

        // Publishes the injector statically for the hot toggles, the Dagger providers and
        // getAgentTransientEventManager.
        setInjector(injector);

        this.eventHandler = eventHandler;
        this.metricHandler = metricHandler;
        // The context gets the metric handler here, and the event handler a few lines below.
        // Services started later receive this context in startService.
        agentServiceContext.setMetricHandler(this.metricHandler);

        this.metricAndEventReporter = metricAndEventReporter;
        this.endUserMonitoringDelegate = new EndUserMonitoringDelegateInternal();

        agentServiceContext.setEventHandler(eventHandler);

        KernelProperties kernelProps = KernelProperties.getKernelProperties();
        // Property listener for disabled-features
        SecurityConfig secConfig = SecurityConfig.getInstance();
        // The SecurityConfig singleton is notified when the "disabled-features" kernel property
        // changes.
        KernelProperties.getKernelProperties().addListener("disabled-features", secConfig);


        // Uses the agent's global scheduler. The initial on/off state comes from
        // "enable-call-trace", which defaults to false when unset.
        this.callTraceService = new CallTraceService(agentKernel.getAgentSchedulerManager().getAgentGlobalScheduler(),
                kernelProps.getBooleanProperty("enable-call-trace", false));
        // Registered as a listener so later changes to "enable-call-trace" reach the service after
        // construction.
        kernelProps.addListener("enable-call-trace", this.callTraceService);

        // subscribe on node property updates.
        LifeCycleManagerHelper.initNodePropertyListeners(this.serviceComponent);
        // The listeners and tasks are wired through the component given to this call, not through
        // the static field.
        LifeCycleManagerHelper.initServiceConfigListener(this.serviceComponent);
        LifeCycleManagerHelper.initAgentTasks(serviceComponent);

        // Read only after the helper calls above. From here on, the hot toggles forward
        // enable/disable to this notifier.
        hotEnableDisableNotifier = serviceComponent.hotEnableDisableNotifier();
        deserializationWhitelistListener = serviceComponent.deserializationWhitelistListener();

    }


    /**
     * Returns null when called before setupServiceContext has set the injector.
     */
    public static AgentTransientEventManager getAgentTransientEventManager() {
        if (serviceInjector != null) {
            return serviceInjector.getAgentTransientEventManager();
        }
        return null;
    }

    /**
     * Dereferences metricHandler, eventHandler and the static injector without null checks, so
     * setupServiceContext must have run first. Metrics are disabled first, then BCI, transaction
     * monitoring, snapshots, thread locals, endpoints, Java-only services and events. Optional
     * services follow, and listeners are told last with false.
     */
    @Override
    public void hotDisableServices() {
        metricHandler.hotDisable();
        serviceInjector.getBCIEngineService().hotDisable();
        serviceInjector.getTransactionMonitorService().hotDisable();
        serviceInjector.getTransactionSnapshotService().hotDisable();
        serviceInjector.getThreadLocalManager().hotDisable();
        serviceInjector.getServiceEndPointAddRegistrar().onHotDisable();
        serviceInjector.getServiceEndpointDelegate().hotDisable();
        LifeCycleManagerHelper.hotDisableJavaOnlyServices(serviceInjector);
        eventHandler.getEventService().hotDisable();
        // Looked up by its registry key, so the result is null when that service was never
        // started, and the call is skipped.
        ObjectMonitoringService objectMonitoringService =
                (ObjectMonitoringService) runningServicesMap.get("ObjectMonitoringService");
        if (null != objectMonitoringService) {
            objectMonitoringService.hotDisable();
        }

        // Found through the service context by interface rather than by registry name. A missing
        // manager is skipped.
        Service dymmanager = agentServiceContext.getService(IDynamicServiceManager.class);
        if (null != dymmanager) {
            dymmanager.hotDisable();
        }

        // Observable listeners are notified before the separate notifier. Both receive false.
        notifyEnableDisableListeners(false);
        if(hotEnableDisableNotifier != null)
        	hotEnableDisableNotifier.notifyEnableDisableListeners(false);
    }


    /**
     * Needs the same prior setup as hotDisableServices. Metrics and events are re-enabled first,
     * then JMX if it is running. Snapshot, transaction monitor, BCI, thread locals and Java-only
     * services follow, then the optional services, and listeners last with true.
     */
    @Override
    public void hotEnableServices() {
        metricHandler.hotEnable();
        eventHandler.getEventService().hotEnable();
        JMXService jmxService = (JMXService) runningServicesMap.get("JMXService");
        if (jmxService != null) {
            jmxService.hotEnable();
        }
        serviceInjector.getTransactionSnapshotService().hotEnable();
        serviceInjector.getTransactionMonitorService().hotEnable();
        serviceInjector.getBCIEngineService().hotEnable();
        serviceInjector.getThreadLocalManager().hotEnable();
        LifeCycleManagerHelper.hotEnableJavaOnlyServices(serviceInjector);
        ObjectMonitoringService objectMonitoringService =
                (ObjectMonitoringService) runningServicesMap.get("ObjectMonitoringService");
        if (null != objectMonitoringService) {
            objectMonitoringService.hotEnable();
        }

        Service dynmanager = agentServiceContext.getService(IDynamicServiceManager.class);
        if (null != dynmanager) {
            dynmanager.hotEnable();
        }

        notifyEnableDisableListeners(true);
        if(hotEnableDisableNotifier != null)
        	hotEnableDisableNotifier.notifyEnableDisableListeners(true);
    }

    /**
     * Returns the registry map field itself, in service start order.
     */
    @Override
    public Map<String, Service> getRunningServices() {
        return runningServicesMap;
    }

    /**
     * Copies the names into a HashSet, so duplicate names collapse to one and the visiting order
     * is not fixed. Example: with [A, B] where B requires A, a pass may visit B first. B's
     * dependency is not running, so B waits; A starts, and A is removed after the pass. The next
     * pass starts B.
     */
    public void startServices(Collection<String> serviceList) throws ServiceStartException {
        Set<String> namesOfServicesToStart = new HashSet<String>();
        namesOfServicesToStart.addAll(serviceList);

        /**
         * Keep passing over the pending services until each one has been started or skipped.
         */
        Set<String> namesOfServicesStarted = new HashSet<String>();

        // Each outer pass visits every pending name once. It ends when every name has been started
        // or dropped.
        while (!namesOfServicesToStart.isEmpty()) {
            for (Iterator<String> serviceNameIterator =
                         namesOfServicesToStart.iterator(); serviceNameIterator.hasNext();) {
                String serviceName = serviceNameIterator.next();
                // Dependency data comes from the bootstrap repository, not from the running
                // services.
                IServiceInfo serviceInfo = bootStrapRepository.getInfoForService(serviceName);
                // A service with no implementation class name is logged and marked as handled. It
                // is then removed from the pending set and never retried.
                if (serviceInfo.getConfiguration().getServiceImplementationClassName() == null) {
                    logger.warn("\nFailed to start service " + serviceName + ", service class name is null\n");
                    namesOfServicesStarted.add(serviceName);
                } else {
                    Set<String> requiredDependentServices = serviceInfo.getServicesDependingOn();
                    Set<String> optionalDependenServices = serviceInfo.getOptionalDependecies();

                    // With no required and no optional dependencies, the service starts at once
                    // without any dependency checks.
                    if (requiredDependentServices.isEmpty() && optionalDependenServices.isEmpty()) {
                        logger.info("Starting service [" + serviceName + "]");
                        startService(serviceName, serviceInfo);
                        logger.info("Started service [" + serviceName + "]");
                        namesOfServicesStarted.add(serviceName);
                    } else {
                        // Throws for a disabled, undefined or two-way circular dependency. The
                        // exception ends the whole startServices call and no further services are
                        // started.
                        analyzeDependencies(serviceName, serviceInfo);
                        // fire start service if only all require dependencies are there
                        if (hasAllDependencies(requiredDependentServices, optionalDependenServices)) {
                            logger.info("Starting service [" + serviceName + "]");
                            startService(serviceName, serviceInfo);
                            logger.info("Started service [" + serviceName + "]");
                            namesOfServicesStarted.add(serviceName);
                        }
                    }
                }
            }
            /*
             * Drop the services handled in this pass from the pending set
             */
            for (Iterator<String> serviceNamesIter = namesOfServicesStarted.iterator(); serviceNamesIter.hasNext();) {
                // Names are removed only after the pass ends, so the pending set is not modified
                // while its iterator is in use.
                String startedServiceName = serviceNamesIter.next();
                namesOfServicesToStart.remove(startedServiceName);
            }
            // Cleared so the next pass removes only the names it handles itself.
            namesOfServicesStarted.clear();
        }

        // Runs only after every pending name was handled. The reporter serves as both metric and
        // event publisher, and the transaction monitor supplies the API transaction delegate.
        initializeSdkBootstrapFacade(metricAndEventReporter, metricAndEventReporter,
                serviceInjector.getTransactionMonitorService().getApiTransactionDelegateInstance());
    }

    /**
     * Loads the class with the service class loader and gets an instance. It then sets the
     * context, configures and starts the service, in that order. Any Throwable along the way is
     * logged and rethrown as ServiceStartException with the cause's message appended.
     */
    public void startService(String serviceName, IServiceInfo serviceInfo) throws ServiceStartException {
        try {
            String serviceClassName = serviceInfo.getConfiguration().getServiceImplementationClassName();
            Class serviceClass = this.serviceClassLoader.loadClass(serviceClassName);
            // Guards against a null return from loadClass. The exception thrown here is caught and
            // wrapped again by the catch below.
            if (serviceClass == null) {
                throw new ServiceStartException("Could not load class name for Service [" + serviceName + "] -" +
                        serviceClassName);
            }
            Service service = getServiceInstance(serviceName, serviceClass);
            service.setServiceContext(agentServiceContext);
            service.configure(serviceInfo.getConfiguration());

            service.start();

            // The service is registered only after start() returns. A failed service never appears
            // in the map, so services that depend on it stay unstarted.
            runningServicesMap.put(serviceName, service);
        } catch (Throwable e) {
            logger.warn("Could not start service [" + serviceName + "]", e);
            throw new ServiceStartException("Error starting service [" + serviceName + "]" +
                    ExceptionOperations.getMessage(e));
        }
    }

    /**
     * Six fixed names get injector-managed instances, and the loaded class is not used for them.
     * Other names go to the Java-only helper. Only when the helper returns null is a new instance
     * built by reflection from the loaded class.
     */
    protected Service getServiceInstance(String serviceName, Class serviceClass) throws IllegalAccessException,
            InstantiationException {
        if (StringOperations.eqOrNull("TransactionMonitoringService", serviceName)) {
            return serviceComponent.getTransactionMonitorService();
        } else if (StringOperations.eqOrNull("ObjectMonitoringService", serviceName)) {
            return serviceComponent.getObjectMonitoringService();
        } else if (StringOperations.eqOrNull("SnapshotService", serviceName)) {
            return serviceComponent.getTransactionSnapshotService();
        } else if (StringOperations.eqOrNull("DynamicServiceManager", serviceName)) {
            return serviceComponent.getDynamicServiceManager();
        } else if (StringOperations.eqOrNull("BCIEngine", serviceName)) {
            return serviceComponent.getBCIEngineService();
        } else if (StringOperations.eqOrNull("BCIFixer", serviceName)) {
            return serviceComponent.getBCIFixerService();
        }

        Service service = LifeCycleManagerHelper.getJavaOnlyServiceInstance(serviceComponent, serviceName);
        if (service == null) {
            logger.info(" Service instantiated reflectively " + serviceName + " :class"
                    + ReflectionUtilityCommon.getName(serviceClass));
            service = (Service) ReflectionUtility.newInstance(serviceClass);
        }
        return service;
    }

    /**
     * Checks only the required set, meaning the set used here as the services this one needs. Each
     * entry must not be disabled and must be listed as enabled. Example: if A needs B and B's own
     * required set contains A, this throws for the two-way cycle.
     */
    private void analyzeDependencies(String serviceName, IServiceInfo serviceInfo) throws ServiceStartException {
        Set<String> dependentServiceNames = serviceInfo.getServicesDependingOn();
        for (String dependentServiceName : dependentServiceNames) {
            if (bootStrapRepository.getDisabledServices().contains(dependentServiceName)) {
                throw new ServiceStartException("Service [" + serviceName + " depends on ["
                        + dependentServiceName + "] which is not enabled");
            } else if (!bootStrapRepository.getEnabledServices().contains(dependentServiceName)) {
                throw new ServiceStartException("Service [" + serviceName + " depends on ["
                        + dependentServiceName + "] which is not defined");
            } else {
                IServiceInfo dependentServiceInfo = bootStrapRepository.getInfoForService(dependentServiceName);
                if (dependentServiceInfo.getServicesDependingOn().contains(serviceName)) {
                    throw new ServiceStartException("Service [" + serviceName + "] and " +
                            "Service [" + dependentServiceName + "] have a circular dependency");
                }
            }
        }
    }

    /**
     * Checks that all required dependencies are running, and that every optional dependency is either
     * running or disabled.
     *
     * @param dependentServiceNames
     * @param optionalServiceDependencies
     * @return true if all services have started
     */
    private boolean hasAllDependencies(Set<String> dependentServiceNames, Set<String> optionalServiceDependencies) {
        // Starts true and turns false on the first unmet condition. Example: required {A},
        // optional {C}. With A running and C disabled, the result is true. If C is neither running
        // nor disabled, the result is false and the service waits for a later pass.
        boolean hasDependency = true;
        Set<String> allRunningServicesNames = CollectionHelper.getAllKeys(runningServicesMap);
        /*
         * If any of the required not running then its false ...break and return false.
         */
        if (!allRunningServicesNames.containsAll(dependentServiceNames)) {
            hasDependency = false;
        } else {
            // A null optional set counts as no optional dependencies.
            if (optionalServiceDependencies != null) {
                for (String optionalDependentService : optionalServiceDependencies) {
                    if (!allRunningServicesNames.contains(optionalDependentService) &&
                            !bootStrapRepository.getDisabledServices().contains(optionalDependentService)) {
                        hasDependency = false;
                        break;
                    }
                }
            }
        }
        return hasDependency;
    }


    /**
     * Calls allServicesStarted on each running service in the order the services were started, as
     * kept by the LinkedHashMap. It should run after startServices.
     */
    public void deliverServicesCallback() {
        for (Service runningService : runningServicesMap.values()) {
            if (logger.isDebugEnabled()) {
                logger.debug("all services started event for [" + runningService + "]");
            }
            runningService.allServicesStarted();
        }
    }

    /**
     * Delegates to the static injector, so it works only after setupServiceContext has set it.
     */
    @Provides
    @Singleton
    public IBCIEngineService getBCIEngineService() {
        return serviceInjector.getBCIEngineService();
    }

    /**
     * Provide access to the Transaction Snapshot Service.
     */
    @Provides
    @Singleton
    public ITransactionSnapshotService getSnapshotService() {
        // Also reads the static injector, which must be set first.
        return serviceInjector.getTransactionSnapshotService();
    }

    @Provides
    @Singleton
    public TranformationInfoCache getTranformationInfoCache() {
        // With @Singleton, the component creates one cache and reuses it.
        return new DefaultTranformationInfoCache();
    }

    @Provides
    @Singleton
    public IEarlyRuleApplier getEarlyRuleApplier() {
        // One early socket rule applier per component, created on first request.
        return new EarlySocketRuleApplier();
    }

    @Provides
    @Singleton
    public IGlassfishLifecycleEventsRuleApplier getGlassfishLifecycleEventsRuleApplier(IBCIEngineService bciEngine) {
        // The BCI engine parameter is supplied by the component, for example from
        // getBCIEngineService above.
        return new GlassfishLifecycleEventsRuleApplier(bciEngine);
    }

    @Provides
    @Singleton
    public IBCIEngineMetricHolder getBCIMetricHolder(MetricHandler metricHandler) {
        // Built over the concrete MetricHandler the component supplies, not over this class's
        // metricHandler field.
        return new BCIEngineMetricHolder(metricHandler);
    }

    @Provides
    @Singleton
    public IAgentEventDataHandler getAgentEventHandler(IAgentSchedulerManager agentSchedulerManager,
            EventHandler eventHandler) {
        // Combines the scheduler manager and event handler supplied by the component into one
        // event data handler.
        return new AppAgentEventHandler(agentSchedulerManager, eventHandler);
    }

    @Provides
    @Singleton
    public IMBeanRegistrationManager getMBeanRegistrationManager(JMXServiceConfig jmxServiceConfig,
            IAgentSchedulerManager schedulerManager) {
        // Built from the JMX service config and the scheduler manager supplied by the component.
        return new MBeanRegistrationManager(jmxServiceConfig, schedulerManager);
    }

    @Provides
    @Singleton
    public IAgentDebugEventSenderBase getDebugEventSender() {
        // Returns the process-wide instance from getInstance rather than creating one.
        return AgentDebugEventSender.getInstance();
    }


    @Provides
    @Singleton
    public IMemoryLimitCheck getMemoryLimitCheck() {
        // Also returns a getInstance singleton.
        return MemoryLimitCheck.getInstance();
    }

    @Provides
    @Singleton
    public IMemoryUsageProvider getMemoryUsageProvider() {
        // Unlike the two providers above, this creates a new instance, and @Singleton limits it to
        // one per component.
        return new MemoryUsageProvider();
    }

    @Provides
    public BootStrapClassLoaderProxy getBootStrapClassLoaderProxy() {
        // Not scoped, but each call returns the object from getInstance.
        return BootStrapClassLoaderProxy.getInstance();
    }

    @Provides
    @Singleton
    public IClassLoaderProvider getClassLoaderProvider(WebSphereMBeanServerChecker mBeanServerChecker,
            NoopClassLoaderProvider noopClassLoaderProvider) {
        // When WebSphere uses its special MBean server, the provider is built around that server's
        // MBean class. Otherwise the injected no-op provider is returned.
        if (mBeanServerChecker.isWebSphereUsingSpecialMBeanServer()) {
            return new InstrumentationClassLoaderProvider(mBeanServerChecker.getWebSphereMBeanClass());
        } else {
            return noopClassLoaderProvider;
        }
    }

    @Override
    public IEventHandler getEventHandler() {

        // Null until setupServiceContext has run.
        return eventHandler;
    }

    @Provides
    public IMetricHandler getMetricHandler() {
        // Provided without @Singleton. It returns the current field, which is null before
        // setupServiceContext.
        return metricHandler;
    }

    public MetricPublisher getSdkMetricPublisher() {
        // Returns the same reporter object as getSdkEventPublisher and getMetricAndEventPublisher.
        return metricAndEventReporter;
    }

    public EventPublisher getSdkEventPublisher() {
        return metricAndEventReporter;
    }

    @Override
    public IMetricAndEventReporter getMetricAndEventPublisher() {
        // The same object handed to the SDK facade at the end of startServices.
        return metricAndEventReporter;
    }

    @Override
    public IEndUserMonitoringDelegate getEndUserMonitoringDelegate() {
        // Null before setupServiceContext creates it.
        return endUserMonitoringDelegate;
    }

    @Override
    @Deprecated
    public void registerEnableDisableListeners(Observer obs) {
        // Observers receive a Boolean, true on hot enable and false on hot disable.
        addObserver(obs);
    }
    

    @Deprecated
    public void deregisterEnableDisableListeners(Observer obs){
        // Removes an observer added through registerEnableDisableListeners.
        deleteObserver(obs);
    }

    @Deprecated
    private void notifyEnableDisableListeners(boolean enabled){
        // Observable.notifyObservers does nothing unless the changed flag is set, so setChanged
        // must come first. The flag is cleared again after notification.
        setChanged();
        notifyObservers(enabled);
    }
    
    
    private void initializeSdkBootstrapFacade(MetricPublisher metricPublisher, EventPublisher eventPublisher,
            IApiTransactionDelegate transactionDelegate) {
        // Passes the publishers and the transaction delegate to the process-wide API bootstrap
        // facade.
        ApiBootstrapFacade.getInstance().init(metricPublisher, eventPublisher, transactionDelegate);
    }
}
