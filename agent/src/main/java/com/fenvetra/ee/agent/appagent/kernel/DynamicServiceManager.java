/*
 * Runs a scheduled poll that treats each subdirectory of an install services directory, a runtime
 * services directory and a node-specific subdirectory of the latter as a plug-in service. Each
 * service's jar is loaded in its own class loader, then the service is configured and started,
 * reconfigured when its properties file changes, and stopped when its directory disappears.
 * configure() supplies the directories and command-file names. The constructor schedules run(),
 * and each run scans the directories, stops services whose directories were not found, and retries
 * queued MBean registrations. State shared between polls and the management operations lives in
 * concurrent maps keyed by service name or directory path, plus a deactivated-name set guarded by
 * its own lock. Command files found during a scan, and service starts and stops, produce agent
 * events sent through ErrorSender, and the manager brokers MBean registration for loaded services.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicDoubleImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.CustomImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Service for managing external, dynamic services
 */
@Singleton
@CustomImpl
public class DynamicServiceManager implements IAgentService, IAgentRunnable, IDynamicServiceManager, DynamicServiceManagerMBean, DoNotObfuscate {

    /**
     * Category for the manager's own messages; loggers handed to services through createLogger
     * share the LOGGER_PREFIX namespace.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceManager");

    private static final AgentAtomicDoubleImpl dummyReference = null;

    /**
     * Keys read from the service configuration in configure(); each one falls back to the matching
     * default below when the key is absent.
     */
    public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = "external-service-directory";
    public static final String SERVICE_COMMANDS_FILE_PROP_NAME = "service-commands-file-name";
    public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = "service-commands-results-file-name";
    /**
     * Default services directory name, resolved against both the install directory and the agent
     * runtime directory.
     */
    public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT = "external-services";
    public static final String SERVICE_COMMANDS_FILE_DEFAULT = "serviceCommands.txt";
    public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = "serviceCommandsResults.txt";

    /**
     * Type key of the manager's ObjectName; the static block replaces the simple class name when
     * the system property is set.
     */
    public static String MBEAN_TYPE_VALUE = DynamicServiceManager.class.getSimpleName();

    static {
        MBEAN_TYPE_VALUE = SystemUtils.getProperty("appdynamics.service.manager.mbean.name", MBEAN_TYPE_VALUE);
    }

    private static final int NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD = 5;
    private static final String LOGGER_PREFIX = "com.fenvetra.dynamicservice.";

    /**
     * Startup delay and period for the scheduled run(), each read from a system property with 30
     * passed to safeParseInteger as the default.
     */
    public static final int INITIAL_DELAY_IN_SECONDS = StringOperations.safeParseInteger(SystemUtils.getProperty("appdynamics.dynamic.service.manager.initial.delay"), 30);
    public static final int POLL_INTERVAL_IN_SECONDS = StringOperations.safeParseInteger(SystemUtils.getProperty("appdynamics.dynamic.service.manager.polling.interval"), 30);
    /**
     * When true, the manager MBean is registered on the first poll instead of after the JMX finder
     * delay; see registerDynamicServiceManagerMBean.
     */
    public static final boolean REGISTER_MBEAN_IMMEDIATELY = StringOperations.safeParseBoolean(SystemUtils.getProperty("appdynamics.dynamic.service.manager.register.mbean.immediately"), false);
    public static final String SERVICE_PROPERTIES = "service.properties";
    /**
     * Returned by pollDirectoryForNewServices when the path is not a directory; callers only read
     * it through addAll, since the list is immutable.
     */
    private static final Collection<File> EMPTY_FILE_COLLECTION = Collections.emptyList();

    /**
     * Key in a service's properties map whose value is compared with the properties file's
     * modification time in processDynamicServiceConfigs.
     */
    private static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME = SERVICE_PROPERTIES + ".last.modified.time";
    private final DynamicServiceJarParser dynamicServiceJarParser;

    private String serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
    private String serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
    /**
     * For each scanned directory's absolute path, this holds the command file's last recorded
     * modification time. The value 1 marks a directory scanned without a command file, and a
     * missing entry means the directory was never scanned.
     */
    private final Map<String, Long> serviceCommandFileLastModifiedTimeMap = new HashMap<String, Long>();

    /**
     * Running services keyed by service directory name; an entry is added only after the service's
     * start() returned normally.
     */
    private final Map<String, IDynamicService> activatedDynamicServiceMap = new ConcurrentHashMap<String, IDynamicService>();
    /**
     * Maps a service name to its absolute directory path, which deleteRemovedServices matches
     * against the directories found in the current poll.
     */
    private final Map<String, String> activatedDynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String, String>();
    /**
     * Maps an absolute service directory path to the directory modification time recorded at the
     * last start or change. A missing entry sends processAndStartDynamicServiceDirectory down its
     * first-visit path.
     */
    private final Map<String, Long> lastVisistedTimeForDs = new ConcurrentHashMap<String, Long>();
    /**
     * Maps a service name to its current configuration properties; this map also supplies the
     * names listed by getRegisteredDynamicServices.
     */
    private final Map<String, Map<String, String>> servicePropertiesMap = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Names skipped by polling and by hot enable and disable; every access here synchronizes on
     * this set.
     */
    private final Set<String> deactivatedServices = new BoundedHashSet<String>(500, "AgentOperationService", "DynamicServiceManager-deactivatedServices-limit");

    private final JMXServiceConfig jmxServiceConfig;
    private final IConfigManager configManager;
    /**
     * Failed MBean registrations, retried on each poll and before each new registration; access
     * goes through the synchronized methods, so the lock is this object's monitor.
     */
    private final List<PendingMBeanRegistration> pendingMBeanRegistrations = new ArrayList<PendingMBeanRegistration>();

    private IServiceContext serviceContext;
    private File installServicesDir;
    private File runtimeServicesDir;
    private String nodeName;

    /**
     * Set through the MBean's setEnabled; while it is false, each poll returns before touching any
     * directory.
     */
    private volatile boolean isMBeanEnabled = true;
    /**
     * Becomes true once registration was attempted after the delay, or after the attempt threw, so
     * later polls skip the attempt.
     */
    private volatile boolean mbeanRegistered;
    private ObjectName on;

    private DynamicServiceMBeanManager mbeanManager;
    /**
     * Makes the directory list appear in the log once per configuration; configure and
     * setExternalServiceDirectory reset it.
     */
    private boolean usingMessageWritten;
    private DynamicServiceManagerCommandFileProcessor commandFileProcessor;
    private IAgentScheduledFuture future;
    /**
     * Construction time in milliseconds, which starts the delay before the manager registers its
     * own MBean.
     */
    private long serviceStartTime;
    private int numRegistrationAttempts;
    private final IJava9Util java9Util;
    private final IAgentInstallManager installManager;

    private final DataPipelineConfiguration dataPipelineConfiguration;


    /**
     * Polling is scheduled here, so the first poll runs INITIAL_DELAY_IN_SECONDS after
     * construction whether or not configure has run. Until then both service directories are null,
     * so a poll scans nothing.
     */
    @Inject
    public DynamicServiceManager(DynamicServiceManagerCommandFileProcessor commFileProcessor, DynamicServiceJarParser dynamicServiceJarParser,
                                 DynamicServiceMBeanManager beanManager, IAgentSchedulerManager schedulerManager,
                                 JMXServiceConfig jmxServiceConfig, IConfigManager configManager, IJava9Util java9Util,
                                 IAgentInstallManager installManager,DataPipelineConfiguration dataPipelineConfiguration) {
        this.commandFileProcessor = commFileProcessor;
        this.dynamicServiceJarParser = dynamicServiceJarParser;
        serviceStartTime = System.currentTimeMillis();
        mbeanManager = beanManager;
        this.jmxServiceConfig = jmxServiceConfig;
        this.configManager = configManager;
        this.java9Util = java9Util;
        this.installManager = installManager;

        logger.info("Scheduling DynamicServiceManager at interval of " + POLL_INTERVAL_IN_SECONDS + " seconds");
        // The scheduled task is this object's run(); the future is kept so a failed configure can
        // cancel the polling.
        this.future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this, INITIAL_DELAY_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);

        // On Java 9 or later, the service API package is exported from this class's module to all
        // modules so that classes in service jars can reach it.
        if (JavaVersionUtil.isJava9orHigher()) {
            // add export of package for service classes
            java9Util.addExportsToAll(java9Util.getModuleForClass(this.getClass()), PACKAGES_TO_EXPORT_TO_ALL_UNNAMED);
        }

        this.dataPipelineConfiguration = dataPipelineConfiguration;
    }


    /**
     * Cancels without interrupting a poll already in progress; any failure is logged rather than
     * thrown.
     */
    private void cancelFuture() {
        try {
            future.cancel(false);
        } catch (Throwable t1) {
            logger.error("Exception: " + t1 + " caught trying to cancel IAgentScheduledFuture", t1);
        }
    }

    /**
     * Returns true only when this call or an earlier one completed registration. It returns false
     * while the delay has not passed, and also on the call where registration threw.
     */
    private boolean registerDynamicServiceManagerMBean() {

        if (mbeanRegistered) {
            return true;
        }

        boolean bReturn = false;

        long currentTime = System.currentTimeMillis();
        try {
            // Example: start at 1,000,000 ms with a 60 s finder delay gives a threshold of
            // 1,060,000. A poll at 1,060,001 registers, while one at 1,050,000 returns false and
            // waits.
            boolean hasMBeanDelayElapsed = (((serviceStartTime + (jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds() * 1000L)) < currentTime));
            if (REGISTER_MBEAN_IMMEDIATELY || hasMBeanDelayElapsed) {
                // registerMBean returns the requested name even when it only queues the
                // registration, so any call here that does not throw sets mbeanRegistered. A
                // queued attempt is then retried by registerPendingMBeans.
                bReturn = (mbeanRegistered = (registerMBean(this, getMBeanObjectName(), null) != null));
            }
        } catch (Throwable t) {
            logger.error("Unable to register MBean for DynamicServiceManager", t);
            // Marking the MBean registered after a throw stops each later poll from retrying,
            // although this call still returns false.
            mbeanRegistered = true;
        }
        return bReturn;

    }

    /**
     * Builds a name from the fixed domain and a single type key taken from MBEAN_TYPE_VALUE; it
     * throws if that value cannot form a valid ObjectName.
     */
    private ObjectName getMBeanObjectName() throws MalformedObjectNameException {
        Hashtable<String, String> mbeanAttributes = new Hashtable<String, String>();
        mbeanAttributes.put("type", MBEAN_TYPE_VALUE);
        return new ObjectName("AppDynamics", mbeanAttributes);
    }

    /**
     * Entry point called by the scheduler; any Throwable from a poll is logged here rather than
     * passed back to the scheduler.
     */
    public void run() {
        try {
            pollForNewServices();
        } catch (Throwable t) {
            logger.error("Error occurred while polling for new services", t);
        }
    }

    /**
     * Services found in any of the three scans are collected into one list, so
     * deleteRemovedServices stops only those whose directory appeared in none of them.
     */
    private void pollForNewServices() throws IOException, ConfigException {
        if (!isMBeanEnabled) {
            logger.debug("pollForNewServices - isMBeanEnabled == false");
            return;
        }

        logServiceDirectoryInfo();

        // Attempted on every poll, so the manager MBean appears on the first poll after the delay
        // even when no service needs it.
        registerDynamicServiceManagerMBean();

        List<File> listOfAllServiceDirectories = new ArrayList<File>();

        // the install directory services are polled first

        if (installServicesDir != null) {
            Collection<File> installDirs = pollDirectoryForNewServices(installServicesDir, null);
            listOfAllServiceDirectories.addAll(installDirs);
        }

        if (runtimeServicesDir != null) {

            // check the available services in the directory for runtime services, but don't look for services within node directories
            Collection<File> runtimeDirs = pollDirectoryForNewServices(runtimeServicesDir, nodeName);
            listOfAllServiceDirectories.addAll(runtimeDirs);

            // if there is a node directory, also check for services there
            if (nodeName != null) {
                // Example: runtime directory /r/external-services with node directory name n1
                // gives /r/external-services/n1.
                File nodeSpecificServicesDir = new File(runtimeServicesDir, nodeName);

                Collection<File> nodeServiceDir = pollDirectoryForNewServices(nodeSpecificServicesDir, null);
                listOfAllServiceDirectories.addAll(nodeServiceDir);
            }
        }

        // Runs only after all scans, because a service must be absent from every scanned directory
        // before it is stopped.
        deleteRemovedServices(listOfAllServiceDirectories);

        // Retries registrations queued by services during this poll or during earlier ones.
        registerPendingMBeans();

    }

    /**
     * Lists the directories in scan order (install, runtime, then runtime/node), leaving out any
     * that are null.
     */
    private void logServiceDirectoryInfo() {
        if (!usingMessageWritten) {
            StringBuilder sb = new StringBuilder();

            if (installServicesDir != null) {
                sb.append(installServicesDir.getAbsolutePath());
            }

            if (runtimeServicesDir != null) {

                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(runtimeServicesDir.getAbsolutePath());

                if (nodeName != null) {
                    sb.append(", ")
                            .append(runtimeServicesDir.getAbsolutePath())
                            .append(File.separator)
                            .append(nodeName);
                }
            }

            logger.info("Using services directories [" + sb.toString() + "]");
            usingMessageWritten = true;
        }
    }


    /**
     * Returns every subdirectory other than the ignored one, whether or not its service is
     * running, so removal checks see it. An IOException or ConfigException from processing one
     * service propagates out and ends the whole poll before removals run.
     */
    private Collection<File> pollDirectoryForNewServices(File directory, String subDirectoryToIgnore) throws IOException, ConfigException {
        Collection<File> serviceFileDirectories = EMPTY_FILE_COLLECTION;
        Long serviceCommandFileLastModifiedTimeObj = serviceCommandFileLastModifiedTimeMap.get(directory.getAbsolutePath());
        // A missing entry reads as 0, meaning this directory has not been scanned before.
        long serviceCommandFileLastModifiedTime = serviceCommandFileLastModifiedTimeObj != null ? serviceCommandFileLastModifiedTimeObj : 0;
        long originalServiceCommandFileLastModifiedTime = serviceCommandFileLastModifiedTime;
        if (directory.isDirectory()) {
            File[] services = directory.listFiles();
            serviceFileDirectories = new ArrayList<File>();
            if (services != null) {
                for (File serviceDir : services) {
                    if (serviceDir.isDirectory()) {
                        File processDir = pollServiceDirectory(subDirectoryToIgnore, serviceDir);
                        if (processDir != null) {
                            serviceFileDirectories.add(serviceDir);
                        }
                    } else if (serviceDir.getName().equals(serviceCommandsFileName)) {
                        serviceCommandFileLastModifiedTime = processServiceCommandsFile(directory, serviceCommandFileLastModifiedTime, serviceDir);

                    }
                }
            }
        }
        // Trace: a first scan with no command file keeps 0, so 1 is stored. If a command file
        // later appears with time 7000, then 7000 > 1 and 1 > 0, so it is processed on sight. A
        // file already present at the first scan is only recorded (0 becomes its time) and is not
        // run.
        if (serviceCommandFileLastModifiedTime == 0) {
            serviceCommandFileLastModifiedTime = 1;
        }
        // The map is written only when the value changed, which happens when a directory is first
        // scanned or a command file is newly recorded or processed.
        if (serviceCommandFileLastModifiedTime != originalServiceCommandFileLastModifiedTime) {
            serviceCommandFileLastModifiedTimeMap.put(directory.getAbsolutePath(), serviceCommandFileLastModifiedTime);
        }
        return serviceFileDirectories;
    }

    /**
     * Returns null only for the directory named subDirectoryToIgnore; any other subdirectory is
     * processed and returned.
     */
    private File pollServiceDirectory(String subDirectoryToIgnore, File serviceDir) throws IOException, ConfigException {
        if (logger.isDebugEnabled()) {
            logger.debug("Service directory " + serviceDir.getAbsolutePath());
        }

        if (subDirectoryToIgnore != null && subDirectoryToIgnore.equals(serviceDir.getName())) {
            return null;
        }

        processAndStartDynamicServiceDirectory(serviceDir);
        return serviceDir;
    }

    /**
     * Example: with 5000 stored and a file time of 7000, the commands run and results go to
     * serviceCommandsResultsFileName in the same directory. An event is sent and 7000 is returned.
     * A file time of 5000 or older returns the stored time unchanged.
     */
    private long processServiceCommandsFile(File directory, long serviceCommandFileLastModifiedTime, File serviceDir) {
        if (serviceDir.lastModified() > serviceCommandFileLastModifiedTime) {
            if (serviceCommandFileLastModifiedTime > 0) {
                // only process the file if the last modified time is greater than 0 --
                // don't do it the first time that we see the file after the agent starts up.
                if (commandFileProcessor == null) {
                    // Created lazily when no processor was injected, using the same MBean manager.
                    commandFileProcessor = new DynamicServiceManagerCommandFileProcessor(mbeanManager);
                }
                File resultsFile = new File(directory, serviceCommandsResultsFileName);
                int[] result = commandFileProcessor.processCommands(serviceDir, resultsFile);
                notifyControllerCommandFileProcessed(serviceDir, resultsFile, result);
            }
            serviceCommandFileLastModifiedTime = serviceDir.lastModified();
        }
        return serviceCommandFileLastModifiedTime;
    }

    /**
     * Decides per directory from the directory's own modification time, which changes when entries
     * directly inside it are added, removed or renamed. Editing an existing file in place does not
     * change it, which is why running services still get a separate properties-file check.
     */
    protected void processAndStartDynamicServiceDirectory(File serviceDir) throws IOException, ConfigException {

        // ignore services that have been deactivated
        synchronized (deactivatedServices) {
            // The directory name doubles as the service name, so deactivated names are matched
            // against it.
            if (deactivatedServices.contains(serviceDir.getName())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(serviceDir.getName() + " is deactivated");
                }
                return;
            }
        }


        // Ignore and stop the 'datapipeline' service if it is disabled.
        if(checkAndStopDataPipelineService(serviceDir)) {
            if (logger.isDebugEnabled()) {
                logger.debug(serviceDir.getName() + " is not enabled, Service will not be started");
            }
            return;
        }

        Long lastVisitedTime = lastVisistedTimeForDs.get(serviceDir.getAbsolutePath());
        long lastModifiedTime = serviceDir.lastModified();
        if (lastVisitedTime == null) {
            // Add and lazily store modification time as we need it to decide
            // whether DS need to be started or stopped

            // start service, if successful, add it to map of last modified time
            // and bypass writing to service properties for first time
            boolean startedSuccessfully = startNewDynamicService(serviceDir);
            // A false result (no service info, or an MBean-using service arriving before the
            // manager MBean is registered) records nothing, so the next poll takes this
            // first-visit path again. A true result, which includes a start that threw, records
            // the time and leaves later polls to the change checks below.
            if (startedSuccessfully) {
                lastVisistedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
            }
            return;
        }

        // Presence in the active map is what counts as running; a directory whose service failed
        // to start is not in it.
        boolean isAlreadyStarted = activatedDynamicServiceMap.containsKey(serviceDir.getName());

        // if directory modification time hasn't changed, don't need to stop or start it.
        if (lastModifiedTime == lastVisitedTime) {
            if (logger.isDebugEnabled()) {
                logger.debug(serviceDir.getName() + " directory is unchanged");
            }
            // Only running services are reconfigured; for a directory that is seen but not
            // running, an unchanged time means no new start attempt.
            if (isAlreadyStarted) {
                // Check for changes to properties file
                processDynamicServiceConfigs(serviceDir);
            }
            return;
        }

        // reaches here if the Last Modified time has changed
        lastVisistedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
        // After a change the new time is recorded first. A running service then only gets the
        // properties check, without a restart, while a service that is not running gets a fresh
        // start attempt below.
        if (isAlreadyStarted) {
            processDynamicServiceConfigs(serviceDir);
            return;
        }

        // reaches here if the DS directory has changed but DS is not already started
        startNewDynamicService(serviceDir);
    }

    /**
     * Does nothing unless the service's properties map holds a path under SERVICE_PROPERTIES.
     * Otherwise it reconfigures only when that file's modification time is later than the value
     * stored under SERVICE_PROPERTIES_LAST_MODIFIED_TIME.
     */
    private void processDynamicServiceConfigs(File serviceDir) throws IOException, ConfigException {

        String servicePropsFilePath = servicePropertiesMap.get(serviceDir.getName()).get(SERVICE_PROPERTIES);

        if (servicePropsFilePath == null) {
            return;
        }

        long servicePropsLastModifiedTime = StringOperations.safeParseLong(servicePropertiesMap.get(serviceDir.getName()).get(SERVICE_PROPERTIES_LAST_MODIFIED_TIME));
        File servicePropsFile = new File(servicePropsFilePath);

        long servicePropsFileLastModified = servicePropsFile.lastModified();
        // If service properties file has changed, reconfigure the DS.
        if (servicePropsFileLastModified > servicePropsLastModifiedTime) {
            // configure with new properties
            IDynamicService service = activatedDynamicServiceMap.get(serviceDir.getName());
            // Reparses the whole service directory and passes the new configuration to the running
            // instance in place, without a restart. The new properties then replace the stored
            // map, so later comparisons use its values.
            IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir.getAbsolutePath(), serviceDir.getName());
            service.configure(serviceInfo.getConfiguration());
            // Set the updated config map
            servicePropertiesMap.put(serviceDir.getName(), serviceInfo.getConfiguration().getConfigProperties());
        }
    }

    // returns false if the service info could not be read or the MBean could not be registered yet
    private boolean startNewDynamicService(File serviceDir) {
        // Processing new service directories

        String serviceName = serviceDir.getName();

        // Returns false only when no service info was parsed or when an MBean-using service
        // arrives before the manager MBean exists. Every other outcome returns true, including
        // failures caught below.
        try {
            IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir.getAbsolutePath(), serviceName);

            if (serviceInfo == null) {
                logger.debugParams("Could not get service info for {}", serviceName);
                return false;
            }
            boolean usesMBean = serviceInfo.isUsesMBeans();
            // A false result keeps the directory on the first-visit path, so the service is
            // retried on the next poll until the manager MBean is registered.
            if (usesMBean && !registerDynamicServiceManagerMBean()) {
                return false;
            }

            String serviceClassName = serviceInfo.getConfiguration().getServiceImplementationClassName();
            logger.info("Service class name " + serviceClassName);

            // Each service gets its own loader with this class's loader as parent, holding the
            // service jar plus the jars in the directory's lib folder when that folder exists.
            DynamicServiceClassLoader serviceClassLoader = new DynamicServiceClassLoader(getClass().getClassLoader(), logger, java9Util);
            String serviceJar = serviceInfo.getServiceJarFileName();
            serviceClassLoader.addJarFile(serviceJar);
            if (new File(serviceDir + File.separator + "lib").exists()) {
                serviceClassLoader.addDirectoryContainingJars(serviceDir
                        + File.separator + "lib");
            }
            Class<? extends IDynamicService> serviceClass = (Class<? extends IDynamicService>) serviceClassLoader
                    .loadClass(serviceClassName);
            logger.debugParams("Loaded class {}", serviceClass);

            if (JavaVersionUtil.isJava9orHigher()) {
                // wire in the module for the service after loading its class
                serviceClassLoader.setServiceModule(java9Util.getModuleForClass(serviceClass));
            }
            IDynamicService service = ReflectionUtility.newInstance(serviceClass);

            // Calls go in a fixed order: context, configuration, manager reference, then start.
            // The three maps are filled only after start returns, so a failed start never makes
            // the service active.
            try {
                service.setServiceContext(serviceContext);
                service.configure(serviceInfo.getConfiguration());
                service.setDynamicServiceManager(this);
                service.start();

                activatedDynamicServiceMap.put(serviceName, service);
                activatedDynamicServiceHomeDirectoryMap.put(serviceName, serviceDir.getAbsolutePath());
                servicePropertiesMap.put(serviceName, serviceInfo.getConfiguration().getConfigProperties());
            } catch (Exception ex) {
                logger.error("Failed service startup for " + serviceName, ex);

                // The instance is stopped after the failure and the caller gets true, so the
                // directory time is recorded and no new attempt happens until the directory
                // changes.
                service.stop();
                return true;
            }
            // The start event is sent only after the whole startup sequence completed.
            notifyControllerNewServiceStarted(serviceName, serviceClassName);

        } catch (Exception ex) {
            logger.error("Failed service initialization for " + serviceName, ex);
        }
        return true;
    }


    /**
     * Compares each running service's recorded absolute path with the paths found in this poll.
     * Unmatched services are stopped and their home-directory entry removed through the iterator,
     * which a ConcurrentHashMap allows during iteration; the other maps keep their entries.
     */
    private void deleteRemovedServices(List<File> serviceDirectories) {

        Iterator<Map.Entry<String, String>> iter = activatedDynamicServiceHomeDirectoryMap.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, String> nextServiceEntry = iter.next();
            String serviceName = nextServiceEntry.getKey();
            String serviceDirName = nextServiceEntry.getValue();

            boolean found = false;
            for (File nextFile : serviceDirectories) {
                if (nextFile.getAbsolutePath().equals(serviceDirName)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                stopDynamicService(serviceName);
                iter.remove();
            }
        }
    }

    /**
     * The service is removed from the active map before stop(), so it is gone from the map even if
     * stop() throws; the event is sent only when stop() returns.
     */
    private void stopDynamicService(String serviceName) {
        IDynamicService serviceToDelete = activatedDynamicServiceMap.remove(serviceName);
        if (serviceToDelete != null) {
            try {
                serviceToDelete.stop();
                logger.info("Dynamic service " + serviceName + " has been stopped and removed because directory no longer exists");
                // send notification to controller
                notifyControllerNewServiceStopped(serviceName);
            } catch (Throwable t) {
                logger.error("Unable to delete service: " + serviceName, t);
            }
        }
    }

    /**
     * Builds an INFO agent event and hands it to ErrorSender together with the global scheduler.
     */
    private void notifyControllerNewServiceStarted(String serviceName, String serviceClassName) {

        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                null,
                "Started dynamic service: " + serviceName + ".  Startup class: " + serviceClassName);

        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        new ErrorSender(eventData, scheduler).attemptToSend();
    }

    private void notifyControllerNewServiceStopped(String serviceName) {

        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                null,
                "Dynamic service: " + serviceName + " was stopped because service directory was deleted");

        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        new ErrorSender(eventData, scheduler).attemptToSend();
    }

    /**
     * The message carries both file paths and the success and failure counts from the command
     * processor.
     */
    private void notifyControllerCommandFileProcessed(File inputFile, File resultsFile, int[] resultCounts) {

        // resultCounts holds the number of successful commands at index 0 and failed commands at index 1
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.INFO,
                EventType.AGENT_EVENT,
                null,
                "Dynamic service command file: " + inputFile.toString()
                        + " was processed.  "
                        + Integer.toString(resultCounts[0])
                        + " commands successfully processed.  "
                        + Integer.toString(resultCounts[1])
                        + " commands failed.  Results file: " + resultsFile.toString());

        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        new ErrorSender(eventData, scheduler).attemptToSend();
    }

    public String getName() {
        return DynamicServiceManager.class.getSimpleName();
    }

    public void setServiceContext(IServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    /**
     * Sets up the install services directory, the two command-file names, the runtime services
     * directory and the node directory name, all read on the next poll.
     */
    public void configure(IServiceConfig serviceConfig) throws ConfigException {
        try {

            // get install directory services, using the key name 'external-service-directory'
            String externalServiceDirPath = serviceConfig.getConfigProperties().get(EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);
            // An existing directory at the given path is used as it is; any other value is treated
            // as relative to the install directory below.
            if (externalServiceDirPath != null) {
                // external-service-directory could contain a full path name.  If so, don't use agent install dir.
                installServicesDir = new File(externalServiceDirPath);
                if (!installServicesDir.exists() || !installServicesDir.isDirectory()) {
                    installServicesDir = null;
                }
            }
            // Example: a property value of ext with no such directory gives installDir/ext, and no
            // property at all gives installDir/external-services.
            if (installServicesDir == null) {
                String fullServiceDirPath = installManager.getInstallDir() + File.separator
                        + (externalServiceDirPath != null ? externalServiceDirPath : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
                installServicesDir = new File(fullServiceDirPath);
            }

            // Each null value restores the default, so a configuration without these keys keeps
            // the standard file names.
            serviceCommandsFileName = serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
            if (serviceCommandsFileName == null) {
                serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
            }

            serviceCommandsResultsFileName = serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
            if (serviceCommandsResultsFileName == null) {
                serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
            }

            AgentProperties agentProps = AgentProperties.getInstance();
            String runtimeServicesDirName = agentProps.getAgentRuntimeDir();

            // Joins the runtime directory with the same relative name, so runtime directory /r
            // with no property gives /r/external-services.
            if (runtimeServicesDirName != null) {
                // if run-time service directory is set, then we use it as the service directory.
                runtimeServicesDir = new File(runtimeServicesDirName, externalServiceDirPath != null ? externalServiceDirPath : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);

                // don't poll the same directory twice when the install and runtime services directories are the same
                if (runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath())) {
                    installServicesDir = null;
                }
            }

            // A node name is used only when the install manager reports one is set; otherwise no
            // node-specific directory is scanned.
            nodeName = agentProps.getInstallManager().isNodeNameSet() ? agentProps.getInstallManager().getNodeDirName() : null;

            // Makes logServiceDirectoryInfo log the newly configured directories on the next poll.
            usingMessageWritten = false;
        } catch (Throwable t) {
            // A failure cancels the scheduled task, ending all future polls; fields assigned
            // before the failure keep their values.
            logger.error("Exception: " + t.toString() + " caught trying to configure DynamicServiceManager", t);
            if (this.future != null) {
                this.cancelFuture();
            }
        }
    }

    /**
     * Left empty because the work is driven by the schedule created in the constructor.
     */
    public void start() throws ServiceStartException {

    }

    public void allServicesStarted() {

    }

    public void stop() throws ServiceStopException {

    }

    /**
     * Applies to every running service except deactivated ones, which deactivateService already
     * disabled; holding the set's lock keeps activation changes out of the loop.
     */
    public void hotDisable() {
        synchronized (deactivatedServices) {
            for (IDynamicService service : activatedDynamicServiceMap.values()) {
                if (!deactivatedServices.contains(service.getName())) {
                    service.hotDisable();
                }
            }
        }
    }

    /**
     * Same filtering as hotDisable, so deactivated services stay disabled while the rest are
     * re-enabled.
     */
    public void hotEnable() {
        synchronized (deactivatedServices) {
            for (IDynamicService service : activatedDynamicServiceMap.values()) {
                if (!deactivatedServices.contains(service.getName())) {
                    service.hotEnable();
                }
            }
        }
    }


    /**
     * Flushes earlier pending registrations first, then tries this one. On failure it queues the
     * registration and returns the requested name, so callers receive that name either way.
     */
    public synchronized ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {

        registerPendingMBeans();

        // If the registration fails, keep it pending so it is retried on the next poll

        ObjectName regObjectName = _registerMBean(mbean, on, associatedService);
        if (regObjectName == null) {
            pendingMBeanRegistrations.add(new PendingMBeanRegistration(mbean, on, associatedService));
            return on;
        }

        return regObjectName;
    }

    /**
     * Retries queued registrations in insertion order and drops each one that now succeeds;
     * failures stay queued for the next poll.
     */
    private synchronized void registerPendingMBeans() {
        for (Iterator iterator = pendingMBeanRegistrations.iterator(); iterator.hasNext(); ) {
            PendingMBeanRegistration reg = (PendingMBeanRegistration) iterator.next();
            if (_registerMBean(reg.mbean, reg.on, reg.associatedService) != null) {
                iterator.remove();
            }
        }
    }

    /**
     * A null result from the MBean manager is the failure signal both callers test for.
     */
    private ObjectName _registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
        return mbeanManager.registerMBean(mbean, on, associatedService);
    }


    public void deregisterMBean(ObjectName on) {
        mbeanManager.deregisterMBean(on);
    }

    public String[] getMBeanServerDomainNames() {
        return mbeanManager.getMBeanServerDomainNames();
    }

    /**
     * Returns the name stored by setObjectName, which may differ from the one built by
     * getMBeanObjectName.
     */
    public ObjectName getObjectName() {
        return on;
    }

    public String getNodeProperty(String key) {
        return configManager.getNodeProperty(key);
    }

    public boolean isEnabled() {
        return isMBeanEnabled;
    }

    /**
     * Disabling pauses scanning without cancelling the schedule, so polling resumes on the first
     * tick after it is re-enabled.
     */
    public void setEnabled(boolean enabled) {
        isMBeanEnabled = enabled;
    }

    public String getDynamicServiceMBeanObjectNames() {
        return mbeanManager.getDynamicServiceMBeanObjectNames();
    }

    /**
     * Lists the names that have a properties entry, comma-separated, in the map's iteration order.
     */
    public String getRegisteredDynamicServices() {
        StringBuilder returnString = new StringBuilder();
        for (String nextService : servicePropertiesMap.keySet()) {
            if (returnString.length() > 0) {
                returnString.append(",");
            }
            returnString.append(nextService);
        }
        return returnString.toString();
    }

    /**
     * Adds the name even when no such service runs, so a matching directory is skipped on later
     * polls. A running service is hot-disabled but not stopped or removed from the active map.
     */
    public void deactivateService(String serviceName) {
        synchronized (deactivatedServices) {
            deactivatedServices.add(serviceName);
        }
        IDynamicService service = activatedDynamicServiceMap.get(serviceName);
        if (service != null) {
            service.hotDisable();
        }
    }

    /**
     * hotEnable is called only when the name was in the deactivated set, as reported by the set's
     * remove.
     */
    public void activateService(String serviceName) {
        boolean reEnable = false;
        synchronized (deactivatedServices) {
            reEnable = deactivatedServices.remove(serviceName);
        }
        if (reEnable) {
            IDynamicService service = activatedDynamicServiceMap.get(serviceName);
            if (service != null) {
                service.hotEnable();
            }
        }
    }

    public void setObjectName(ObjectName on) {
        this.on = on;
    }

    /**
     * Services receive loggers named with the shared prefix followed by the name they ask for.
     */
    public IADLogger createLogger(String name) {
        return ADLoggerFactory.getLogger(LOGGER_PREFIX + name);
    }

    /**
     * Prefers the install directory and falls back to the runtime directory when the install one
     * is null.
     */
    public String getExternalServiceDirectory() {
        String externalServiceDir = null;
        if (installServicesDir != null) {
            externalServiceDir = installServicesDir.toString();
        } else {
            externalServiceDir = runtimeServicesDir.toString();
        }
        return externalServiceDir;
    }

    /**
     * Replaces the install directory until the next configure, leaving the runtime directory as it
     * is.
     */
    public void setExternalServiceDirectory(String dirName) {
        installServicesDir = new File(dirName);
        usingMessageWritten = false;
    }

    /**
     * Holds the arguments of a failed registration so that registerPendingMBeans can replay them.
     */
    private class PendingMBeanRegistration {
        private final IDynamicMBeanBase mbean;
        private final ObjectName on;
        private final IDynamicService associatedService;

        public PendingMBeanRegistration(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService) {
            this.mbean = mbean;
            this.on = on;
            this.associatedService = associatedService;
        }
    }

    // the services API package is exported so that dynamically loaded services can use it
    private static final String[] PACKAGES_TO_EXPORT_TO_ALL_UNNAMED = new String[]{
            IDynamicService.class.getPackage().getName()
    };

    /**
     * Returns true for the datapipeline directory when either the install manager or the pipeline
     * configuration reports it disabled, and false for every other case. A running instance is
     * stopped and its active, home-directory, properties and last-visited entries removed, so
     * re-enabling it later takes the first-visit start path.
     */
    boolean checkAndStopDataPipelineService(File serviceDir) {
        String serviceName = serviceDir.getName();

        if (serviceName.equals("datapipeline") && (!installManager.isDataPipelineEnabled() || !dataPipelineConfiguration.isDataPipelineEnabled())) {
            if (activatedDynamicServiceMap.containsKey(serviceName)) {
                stopDynamicService(serviceName);
                activatedDynamicServiceHomeDirectoryMap.remove(serviceName);
                servicePropertiesMap.remove(serviceName);
                lastVisistedTimeForDs.remove(serviceDir.getAbsolutePath());
            }
            return true;
        }
        return false;
    }

}
