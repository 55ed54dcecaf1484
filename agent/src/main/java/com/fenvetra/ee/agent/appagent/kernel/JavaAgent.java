/*
 * Boots the Java instrumentation agent. initialize takes the install directory, the agent argument
 * string and the Instrumentation handle, then works in order: it picks Log4j2 or Log4j1, registers
 * the boot-side interceptor implementations, resolves the install and configuration directories,
 * checks permissions and the required configuration files, sets up logging, and finally builds and
 * starts the AgentKernel. The first instance constructed is kept as a static singleton. The static
 * initialized flag, set only at the end of a fully successful start, gates every getter that hands
 * out kernel services. setNodeName later rebuilds logging and replays the log events that were
 * buffered before the node name was known.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.INonBootTransactionMonitor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IEUMMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegatorFactory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.Java9ModuleStaticDelegate;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceNameResolverFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentDelegateFactoryBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentVersionLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.AppAgentManifest;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IMissingMethodGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.log4j.CommonsLog4JFactoryAdapter;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.Log4J2SystemPropertyUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionMonitor;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADBufferAppender;
import com.fenvetra.ee.agent.util.log4j.ADLevelUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.log4j.Log4JLogger;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.uuid.UUIDPool;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.EventMessage;
import com.fenvetra.ee.events.EventMessageBundle;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.io.PathResolver;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.util.org.apache.log4j.AppDynamicsBufferAppender;
import com.fenvetra.util.org.apache.log4j.spi.LoggingEvent;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.apache.logging.log4j.core.LogEvent;

/**
 * Serves as both the agent and its environment view; during initialize the boot extension and the
 * BootServiceProvider are handed this same object.
 */
public class JavaAgent implements IJavaAgent, IAgentEnvironment
{

    public static final String LOG4J_CONFIG_FILE = "log4j.xml";
    public static final String LOG4J_UNREGISTERED_CONFIG_FILE = "log4j-unknown.xml";

    public static final String LOG4J2_CONFIG_FILE = "log4j2.xml";
    public static final String LOG4J2_UNREGISTERED_CONFIG_FILE = "log4j2-unknown.xml";



    /**
     * Names are kept in internal slash form and are turned into dotted binary names only when a
     * class is loaded.
     */
    private static final String INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME = "com/fenvetra/ee/agent/appagent/kernel/bootimpl/InterceptorClassRegistry";
    private static final String FAST_INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME = "com/fenvetra/ee/agent/appagent/kernel/bootimpl/FastInterceptorClassRegistry";
    private static final String FAST_METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME = "com/fenvetra/ee/agent/appagent/kernel/bootimpl/FastMethodInterceptorDelegatorImpl";
    private static final String METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME = "com/fenvetra/ee/agent/appagent/kernel/bootimpl/MethodInterceptorDelegatorImpl";
    private static final String METHOD_INTERCEPTOR_DELEGATOR_FACTORY_IMPL = "com/fenvetra/ee/agent/appagent/kernel/bootimpl/MethodInterceptorDelegatorFactoryImpl";
    private static final String EUM_METHOD_INTERCEPTOR_DELEGATOR_IMPL = "com/fenvetra/ee/agent/appagent/kernel/bootimpl/EUMMethodInterceptorDelegatorImpl";
    private static final String TRANSACTION_MONITOR_CLASS_NAME = "com/fenvetra/ee/agent/appagent/services/transactionmonitor/common/TransactionMonitor";
    private static final String AFAST_METHOD_INTERCEPTOR_CLASS_NAME = "com/fenvetra/ee/agent/appagent/services/bciengine/spi/AFastMethodInterceptor";

    /**
     * Subfolder of the node configuration directory holding logging files; initialize adds it to
     * the agent class path and checks its permissions.
     */
    public static final String LOGGING_DIR = "logging";

    /**
     * Node name whose log directory setNodeName deletes once the real node name has been set.
     */
    public static final String UNKNOWN_NODE_NAME = "unknown";

    /**
     * Read once at class load from a system property; 5 is the fallback handed to the parser.
     */
    public static final int MAX_RESTART_BACKUPS = StringOperations.safeParseInteger(
            System.getProperty("appdynamics.agent.log4j2.max.restart.backups"), 5);

    /**
     * setupLog4J2 sets this property to "true" before Log4j2 is configured, which turns Log4j2's
     * JMX support off.
     */
    protected static final String SHADED_DISABLE_JMX_PROPERTY = "appdynamics.log4j2.disable.jmx";

    /**
     * Starts as the console logger built in the constructor, so anything logged before
     * setupLogging goes only to the console; setupLogging then swaps in the logger returned by the
     * chosen logging helper.
     */
    private ILogger logger;
    /**
     * Holds the first JavaAgent constructed; later constructions do not replace it.
     */
    private static JavaAgent instance;
    /**
     * Created near the end of initialize and left null if startup returns early or fails before
     * that point, which is why the service getters check initialized first.
     */
    private IAgentKernel kernel;
    /**
     * Directory passed to initialize. agentInstallDir instead comes from AgentEntryPoint's base
     * install directory, so the two are tracked separately.
     */
    private String installDir;
    private String agentInstallDir;
    /**
     * Tracks whether the {@link #initialize(java.lang.String, java.lang.String, java.lang.instrument.Instrumentation)
     * initialize method} has completed.
     */
    private static boolean initialized;
    /**
     * Set by initVendorFlags from the JVM vendor string; both stay false before that call and for
     * an unrecognized vendor.
     */
    private boolean isIBM = false;
    private boolean isSun = false;

    /**
     * Static so that every logging path, including setupLogging and flushLoggerBuffer, sees the
     * choice made by setLog4J2Flag; it reads true until that method runs.
     */
    private static boolean isLog4J2 = true;

    /**
     * Filled by the first call to isDeadlockProneJVM and read by logJavaInitProps for debug
     * output; they stay null if that method never ran.
     */
    private static volatile String jvmVendor;
    private static volatile String jvmVendorURL;
    private static volatile String jvmVersion;
    private static volatile String jdp;

    /**
     * Shared properties singleton. initialize records in it the version, the install manager, the
     * vendor flag and whether startup is still in its premain phase.
     */
    private final AgentProperties agentProperties;
    private AgentInstallManager installManager;

    // Tracks whether the jvm is deadlock prone.
    private static volatile boolean jdpValue;
    /**
     * Becomes true once isDeadlockProneJVM has computed jdpValue; after that the cached value is
     * returned without reading system properties again.
     */
    private static volatile boolean jdpRefresh;
    /**
     * Set by the logging helper in setupLogging and passed to the kernel, so it is null until
     * logging has been set up.
     */
    private String defaultLogDir;
    private JavaAgentProcessPersistenceFileHandler javaAgentProcessPersistenceFileHandler;

    /**
     * Pairs a class name in internal slash form with the interface that the missing-method
     * generator must make the class implement before it is defined.
     */
    private static class ClassesToModifyAndDefine
    {
        // Class name in internal form
        String className;
        Class<?> interfaceToImplement;

        ClassesToModifyAndDefine(String className, Class<?> interfaceToImplement)
        {
            this.className = className;
            this.interfaceToImplement = interfaceToImplement;
        }
    }

    /**
     * Classes that are defined but not instantiated during boot registration; only the transaction
     * monitor is listed.
     */
    private static final ClassesToModifyAndDefine[] classesToModifyAndDefine = {
            new ClassesToModifyAndDefine(TRANSACTION_MONITOR_CLASS_NAME, INonBootTransactionMonitor.class)
    };

    /**
     * Every boot implementation class the agent refers to by internal name, eight in all. The map
     * below holds seven of them and leaves out the transaction monitor, which is defined through
     * classesToModifyAndDefine instead.
     */
    private static final String[] ALL_CLASSES_REFERENCED_BY_NAME = {INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME,
            FAST_INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME, FAST_METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME,
            METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME, METHOD_INTERCEPTOR_DELEGATOR_FACTORY_IMPL,
            EUM_METHOD_INTERCEPTOR_DELEGATOR_IMPL,
            TRANSACTION_MONITOR_CLASS_NAME, AFAST_METHOD_INTERCEPTOR_CLASS_NAME};
    /**
     * Built from the self-service key during initialize; it is notified only after the kernel has
     * started all services.
     */
    private ISelfServiceNameProvider selfServiceNameResolver;

    private File loggingDirectory; 

    /**
     * Built once at class load. It maps each boot implementation class name to the interface that
     * class is made to implement when the jars are not on the boot class path.
     */
    private static final Map<String, Class<?>> mapOfBootImplClassNames = createMapOfBootImplClassNames();

    /**
     * Boot-side extension singleton. initialize gives it this agent and a BootServiceProvider, and
     * the loader that loaded its class decides appAgentJarsOnBootClassPath.
     */
    private IJavaAgentBootExtension javaAgentBootExtension;
    
    /** appAgentJarsOnBootClassPath indicates whether the Java Application Server has setup app agent jar files to be 
     * loaded by the boot class loader.
     */
    private boolean appAgentJarsOnBootClassPath;

    /**
     * Both fields are filled in by initialize and keep their defaults if startup stops before
     * version detection.
     */
    private String agentVersion;

    private boolean isIBMBinary = false;

    /** The {@link Instrumentation} object passed into the {@link #initialize(String, String, Instrumentation)} method. */
    private Instrumentation instrumentation;

    /**
     * Null until initialize builds the install manager.
     */
    @VisibleForTesting
    public IAgentInstallManager getInstallManager()
    {
        return this.installManager;
    }

    /**
     * Lists the seven classes that registerBootImplObjects instantiates, each with its interface.
     * The transaction monitor has no entry because it is only defined, not instantiated.
     */
    private static Map<String, Class<?>> createMapOfBootImplClassNames()
    {
        Map<String, Class<?>> returnMap = new HashMap<String, Class<?>>();
        returnMap.put(INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME, IInterceptorClassRegistry.class);
        returnMap.put(FAST_INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME, IFastInterceptorClassRegistry.class);
        returnMap.put(FAST_METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME, IFastMethodInterceptorDelegator.class);
        returnMap.put(METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME, IMethodInterceptorDelegator.class);
        returnMap.put(METHOD_INTERCEPTOR_DELEGATOR_FACTORY_IMPL, IMethodInterceptorDelegatorFactory.class);
        returnMap.put(EUM_METHOD_INTERCEPTOR_DELEGATOR_IMPL, IEUMMethodInterceptorDelegator.class);
        returnMap.put(AFAST_METHOD_INTERCEPTOR_CLASS_NAME, IFastMethodInterceptor.class);
        return returnMap;
    }

    public String getInstallDir()
    {
        return installDir;
    }

    public String getAgentInstallDir()
    {
        return agentInstallDir;
    }

    public String getJavaAgentEntryJarName()
    {
        return AgentEntryPoint.AGENT_ENTRY_POINT_JAR;
    }

    /**
     * Also names the plugin jar that loggingJdkCompatibility looks for under the install lib
     * directory.
     */
    public String getAppAgentEntryJarName()
    {
        return "appagent.jar";
    }

    /* Agent version is found in the following order:
     * 1) APPDYNAMICS_AGENT_VERSION system property
     * 2) Implementation-Version from jar's manifest when indirectly loaded via AgentClassLoader
     */
    private String getAgentVersionString()
    {
        // The system property wins; if it is set, the manifest and the class loader are never
        // consulted.
        String version = System.getProperty("APPDYNAMICS_AGENT_VERSION");
        if (version == null)
        {
            // Implementation-Version from the manifest of this package; it is null when the
            // package carries no such entry.
            version = JavaAgent.class.getPackage().getImplementationVersion();

            if (version == null)
            {
                // The last fallback works only when the defining loader is the agent's own loader.
                // Any other loader leaves the version null, and a failure in the lookup is logged
                // and also leaves it null.
                ClassLoader agentClassLoader = getClass().getClassLoader();
                if (agentClassLoader instanceof IAgentClassLoader)
                {
                    try
                    {
                        version = ((IAgentClassLoader) getClass().getClassLoader()).getAgentVersion(getClass());
                    }
                    catch (Throwable e)
                    {
                        logger.error(String.format("Unable to determine agent version: %s", e.toString()), e);
                    }
                }
            }
        }
        return version;
    }

    private boolean getIsIBMBinary() {
        // Reads the entry-point jar's manifest rather than this class's. The flag is set when the
        // version string contains the tested substring; a missing version yields false and logs an
        // error.
        String agentImplementationVersion = AgentEntryPoint.class.getPackage().getImplementationVersion();

        Boolean isIBMBinary = false;
        if (agentImplementationVersion != null) {
            isIBMBinary = agentImplementationVersion.contains("IBM");
        }
        else {
            logger.error("Unable to determine whether agent is IBMBinary. Hence setting isIBMBinary= " + isIBMBinary);
        }

        return isIBMBinary;
    }


    public String getAgentVersion()
    {
        return agentVersion;
    }

    public boolean isIBMBinary()
    {
        return isIBMBinary;
    }

    public boolean isRemoteAttached()
    {
        // Remote attach is taken as the opposite of starting at JVM init, so any start that does
        // not happen at JVM init counts as attached.
        return !AgentEntryPoint.isRunningAtJVMInit();
    }

    /**
     * Null until the first JavaAgent is constructed.
     */
    public static JavaAgent getInstance()
    {
        return instance;
    }

    /**
     * Only the first instance becomes the static singleton, so getInstance keeps returning it even
     * if more instances are built later.
     */
    public JavaAgent()
    {
        agentProperties = AgentProperties.getInstance();
        logger = new SysOutLogger("JavaAgent", Console.out());

        if (instance == null)
        {
            instance = this;
        }
    }

    private void setLog4j2LoaderUtilDisabled()
    {
        // Call disableLog4jContextClassLoading in Log4j2's LoaderUtil via reflection
        try
        {
            // Invoked reflectively through this class's loader, so the LoaderUtil reached is the
            // one the agent sees. A failure only produces a warning and startup carries on.
            ReflectionUtility.invokeStaticMethod("org.apache.logging.log4j.util.LoaderUtil",
                    getClass().getClassLoader(), "disableLog4jContextClassLoading", new Class[] {}, new Object[] {});
        }
        catch (Exception e)
        {
            logger.warn("Cannot invoke disableLog4jContextClassLoading...", e);
        }
    }

    /**
     * Starts the agent as an application agent. The Log4j2 system properties set here are restored
     * in the finally block even when startup throws, so they last only for the duration of
     * startup.
     */
    public void initialize(final String installDir, final String agentArgs, final Instrumentation instrumentation)
    {
        // Set the Log4j2 system properties for the duration of the startup and restore them afterwards
        Log4J2SystemPropertyUtil log4J2SystemPropertyUtil = new Log4J2SystemPropertyUtil();
        Map<String, String> savedProperties = log4J2SystemPropertyUtil.setSystemPropertiesForLog4j2();
        try
        {
            initialize(installDir, agentArgs, instrumentation, AgentType.APP_AGENT);
        }
        finally
        {
            log4J2SystemPropertyUtil.restoreSystemProperties(savedProperties, logger);
        }

    }

    /**
     * Starts the agent.
     *
     * @param installDir Base directory for the current agent installation
     * @param agentArgs Full agent argument string from the command line (i.e. everything after the first '='). Can be
     *        null.
     * @param instrumentation Instrumentation instance from Java's Instrumentation APIs.
     */
    public void initialize(final String installDir, final String agentArgs, final Instrumentation instrumentation, AgentType agentType)
    {
        // Must run before setupLog4J2 and before any logging setup, since both read the static
        // flag it sets.
        setLog4J2Flag();
        ClassLoader savedClassLoader = null;

        // Hands the Instrumentation to the module helper first, ahead of any class-loader or
        // logging work.
        Java9ModuleStaticDelegate.setInstrumentation(instrumentation);

        // Saved so that both finally blocks can put the caller's context class loader back
        // whatever happens in between.
        savedClassLoader = Thread.currentThread().getContextClassLoader();

        try
        {
            // Use the AgentClassLoader as context class loader only when configured to do so.
            if (AgentSystemUtil.useAgentClassLoaderAsContext())
            {
                logger.debug("Setting AgentClassLoader as Context ClassLoader");
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            }

            // When the option is on, this runs with the agent loader as context loader so that
            // Log4j2 setup resolves against agent classes; the caller's loader is restored right
            // after.
            setupLog4J2();
        }
        finally
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Restoring Context ClassLoader to " + savedClassLoader);
            }
            Thread.currentThread().setContextClassLoader(savedClassLoader);
        }

        this.instrumentation = instrumentation;

        // Marks the premain phase; the inner finally clears it once the main startup block has
        // run.
        agentProperties.setInPreMain(true);

        //
        // Determine whether the app agent jars are loaded by the boot class loader.
        //
        this.javaAgentBootExtension = JavaAgentBootExtension.getInstance();
        this.javaAgentBootExtension.setJavaAgent(this);
        this.javaAgentBootExtension.setBootServiceProvider(new BootServiceProvider(this));

        // True when the boot extension class was loaded by the bootstrap loader. This decides how
        // boot objects are registered and whether the deadlock-prone pre-transform can run.
        this.appAgentJarsOnBootClassPath = ClassLoaderUtil.isBootstrapLoaded(this.javaAgentBootExtension);

        // Sits outside the try blocks, so a registration failure, wrapped as RuntimeException,
        // reaches the caller of initialize instead of disabling the agent.
        registerBootObjects(agentType);

        try
        {
            // Use the AgentClassLoader as context class loader only when configured to do so.
            if (AgentSystemUtil.useAgentClassLoaderAsContext())
            {
                logger.debug("Setting AgentClassLoader as Context ClassLoader");
                Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            }

            // Runs before the Java version check, so on a deadlock-prone JVM the pre-transform
            // step has already happened even if startup then stops for Java 1.5.
            boolean shouldPreLoadAgentClasses = preloadAgentClassesForDeadlockProneJVM();

            // Stops before the directories, version and logging are set up, so the agent is left
            // with only its console logger.
            if (JavaVersionUtil.isJava5())
            {
                logger.error("Java version 1.5 is no longer supported, stopping agent startup");
                return;
            }

           // setup UUID overrides
            this.initializeUUIDUtil();

            //
            // Remember the startup params.
            //
            this.installDir = installDir;
            // Entry-point base directory, kept apart from the installDir argument; the application
            // agent also uses it below as the install manager's base directory.
            this.agentInstallDir = AgentEntryPoint.getBaseInstallDirectory();

            String version = getAgentVersionString();
            this.agentVersion = version;
            agentProperties.setVersion(version);

            isIBMBinary = getIsIBMBinary();

            // Turns a uniqueID agent argument into a system property before the name resolver and
            // install manager are built.
            JavaAgent.setPropsFromAgentArgs(agentArgs);

            String selfServiceResolverKey = this.getSelfServiceSystemProperty();

            SelfServiceNameResolverFactory selfServiceNameResolverFactory = new SelfServiceNameResolverFactory(); 
            this.selfServiceNameResolver = 
                    selfServiceNameResolverFactory.createSelfServiceNameResolver(selfServiceResolverKey);

            // Set up the basic directories
            String baseDir = null;

            // Only the application agent takes its base directory from the entry point; every
            // other agent type passes the literal path /null.
            if (agentType == AgentType.APP_AGENT) {
                baseDir = AgentEntryPoint.getBaseInstallDirectory();
            } else{
                baseDir = "/null";
            }

            AgentDirectoryResolver directoryResolver = new AgentDirectoryResolver(logger);
            // Built from the version, install directory, agent type, name resolver and base
            // directory, then shared through agentProperties. The later compatibility, permission
            // and logging steps all read their paths from it.
            this.installManager = new AgentInstallManager(version, installDir, agentType, this.selfServiceNameResolver, directoryResolver, baseDir);
            agentProperties.setInstallManager(this.installManager);
            try
            {
                // A plugin jar that requires 1.8+ on Java 6 or 7 throws here. The agent is then
                // disabled, the premain flag is cleared and startup ends.
                loggingJdkCompatibility();
            }
            catch (IllegalStateException e)
            {
                logErrorExceptionAndSetAgentDisabled(e);
                agentProperties.setInPreMain(false);
                return;
            }

            // Preload the AgentDelegateFactory class
            preloadAgentDelegateFactory();

            // Log AgentDelegate information
            AgentVersionLogger.logAgentVersion(logger, this, AgentDelegateFactoryBase.getAgentDelegateBase());

            // Without a tier or node name startup stops. Logging is still set up so that the error
            // reaches the log files, but the agent is not marked disabled on this path.
            if (installManager.isUnableToRegister())
            {
                logErrorUnableToDetermineTierOrNode();
                return;
            }

            try
            {
                // Any failure here, including a required configuration file missing from both
                // configuration directories, is logged and ends startup; this path does not mark
                // the agent disabled.
                checkAccessPermissionsForCommonFiles(this.installDir);
            }
            catch (Throwable t)
            {
                logger.error("Could not start "+this.installManager.getAgentDescription()+". Error occurred while checking access permissions ", t);
                return;
            }

            logUserDirAndAgentDir(agentType);

            // Deliver callback
            StartupHook.deliverCallBack();

            try
            {
                // Add the logging directory to the agent class loader's classpath.
                addLog4jLoggingPathToClassLoader();

                // Set up logging before the rest of the initialization.
                this.setupLogging();

                // Set up the bounded collection monitor once logging is set up.
                this.createAndSetBoundedCollectionMonitor();

                // Do this while logging
                logAgentDirectoryAndVersion(agentType, version);

                // Requires logging to be set up. The values it prints exist only if
                // isDeadlockProneJVM ran during preloading, which is skipped when the jars are on
                // the boot class path.
                logJavaInitProps();

                // Reports the flag returned by preloadAgentClassesForDeadlockProneJVM. That flag
                // is true only when preloading actually ran through the agent loader.
                if (shouldPreLoadAgentClasses)
                {
                    logger.info("All agent classes have been pre-loaded");
                }

                // Determine the JVM vendor
                this.initVendorFlags();
                // Pass necessary properties into AgentProperties for use while not in PreMain
                this.agentProperties.setSunJVM(this.isSun);

                // One scrubber instance is shared by the kernel and by the persistence file
                // handler.
                SensitiveDataScrubber dataScrubber = new SensitiveDataScrubber();

                //
                //  Create kernel
                //
                kernel = this.createAgentKernel(instrumentation, version, dataScrubber);

                // Set up the temporary factory for the Log4j bridge when Log4j1 is in use.
                this.setupTempFactoryForLog4jBridge();

                // Under Log4j1, the temporary bridge factory installed just above is in place only
                // while the kernel starts. It is restored right after, and again in finally in
                // case start throws.
                kernel.start();

                // Restore any existing Logger Factory
                this.restoreExistingFactoryForLog4jBridge();

                // The resolver is notified only once the kernel has started all of its services.
                this.selfServiceNameResolver.allServicesStarted();

                JavaShutdownInterceptorRuleApplier javaShutdownInterceptorRuleApplier = new JavaShutdownInterceptorRuleApplier();
                javaShutdownInterceptorRuleApplier.applyRules();

                // Needs the started kernel's config channel and event service.
                sendApplicationServerStartedEvent();

                this.createJavaAgentProcessPersistenceFileHandler(agentType, dataScrubber);

                Console.out().println("Started AppDynamics " + this.installManager.getAgentDescription() + " Successfully.");
                logger.info("Started AppDynamics " + this.installManager.getAgentDescription() + " Successfully.");

                if (this.appAgentJarsOnBootClassPath)
                {
                    logger.info("App Agent jar files are found on bootstrap class path");
                }

                // Set last, so the service getters return null unless every step above succeeded.
                initialized = true;
            }
            catch (Throwable t)
            {
                // Any failure after logging setup disables the agent instead of escaping to the
                // caller, and initialized stays false.
                logErrorExceptionAndSetAgentDisabled(t);
            }
            finally
            {
                // Regardless of success or failure, restore any existing Logger Factory
                this.restoreExistingFactoryForLog4jBridge();

                // Now that we're done with initializing, let us set inPreMain to false again.
                agentProperties.setInPreMain(false);
            }

        }
        finally
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Restoring Context ClassLoader to " + savedClassLoader);
            }
            Thread.currentThread().setContextClassLoader(savedClassLoader);
        }
    }

    private IAgentKernel createAgentKernel(Instrumentation instrumentation, String version, SensitiveDataScrubber dataScrubber)
    {
        // Passes defaultLogDir, which is set only once setupLogging has run, so the kernel must be
        // created after logging setup.
        return new AgentKernel(installManager, dataScrubber, agentProperties, version, selfServiceNameResolver, defaultLogDir, instrumentation);
    }

    private void logErrorUnableToDetermineTierOrNode()
    {
        // Prints to the console before calling setupLogging, so the message appears even if
        // logging setup throws. Logging is set up here because this path returns before the normal
        // logging step.
        Console.out().println("\nCould not start "+this.installManager.getAgentDescription()+" because unable to determine Tier Name or Node Name"
                +"\n");
        this.setupLogging();
        logger.error("*******************");
        logger.error("*  Unable to determine Tier Name or Node Name. " + this.installManager.getAgentDescription() + " disabled");
        logger.error("*******************");
    }

    private void logErrorExceptionAndSetAgentDisabled(Throwable t)
    {
        // Reports to the console with a stack trace and to the log, then sets the disabled flag on
        // BaseMethodInterceptorDelegatorBoot.
        Console.out().println("\nCould not start "+this.installManager.getAgentDescription()+", disabling the agent with exception "
                +t+", Please check log files"+"\n");
        t.printStackTrace(Console.out());
        logger.error("Could Not Start " + this.installManager.getAgentDescription() + ", disabling the agent with exception ", t);
        BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
    }


    /**
     * Called right after setupLogging, so the bounded-collection monitor starts with the agent
     * logger already in place.
     */
    private void createAndSetBoundedCollectionMonitor()
    {
        // make sure bounded collection monitor gets started after logging is set up
        SharedBoundsEnforcer.setBoundsMonitor(BoundedCollectionMonitor.getInstance());
    }

    private void restoreExistingFactoryForLog4jBridge()
    {
        // Does nothing under Log4j2. initialize calls it both after kernel.start and in finally.
        if (!isLog4J2)
        {

            CommonsLog4JFactoryAdapter.restoreExistingFactoryForLog4jBridge();
        }

    }

    private void setupTempFactoryForLog4jBridge()
    {
        // Does nothing under Log4j2; under Log4j1 it is paired with
        // restoreExistingFactoryForLog4jBridge around kernel.start.
        if (!isLog4J2)
        {
            CommonsLog4JFactoryAdapter.setupTemporaryFactoryForLog4jBridge();
        }

    }

    /**
     * Only the application agent handles the JVM persistence file. When processJvmPersistenceFile
     * returns false, the handler is registered as a listener to run once registration completes.
     */
    private void createJavaAgentProcessPersistenceFileHandler(AgentType agentType, SensitiveDataScrubber dataScrubber)
    {
        if (agentType == AgentType.APP_AGENT)
        {
            // Handle the processing of the saved jvm persistence file if we have one to process
            this.javaAgentProcessPersistenceFileHandler = new JavaAgentProcessPersistenceFileHandler(this, dataScrubber, logger, this.installManager);
            // Register a listener only when the persistence file was not handled
            if (!this.javaAgentProcessPersistenceFileHandler.processJvmPersistenceFile())
            {
                kernel.getConfigManager().getIConfigChannel().registerRegistrationCompleteListener(javaAgentProcessPersistenceFileHandler);
            }
        }

    }

    private void addLog4jLoggingPathToClassLoader() throws MalformedURLException
    {
        // Builds the path <conf>/logging from the node configuration directory. With the agent
        // class loader, that folder is added to its class path so the files in it resolve as
        // resources; with any other loader the folder is only remembered.
        loggingDirectory = new File(this.installManager.getConfDirectory() + File.separator + LOGGING_DIR);
        ClassLoader classLoader = this.getClass().getClassLoader();
        if (classLoader instanceof IAgentClassLoader)
        {
            IAgentClassLoader agentClassLoader = (IAgentClassLoader) classLoader;
            agentClassLoader.addURLToClassPath(loggingDirectory.toURI().toURL());
        }
    }

    private void preloadAgentDelegateFactory()
    {
        try
        {
            // Forces the factory class to load and initialize now. A missing class is logged and
            // startup continues.
            Class.forName(AgentDelegateFactory.class.getName());
        }
        catch (ClassNotFoundException e1)
        {
            logger.error(String.format("Unable to load AgentDelegateFactory class - %s", e1), e1);
        }
    }

    private void initializeUUIDUtil() {
        // do some basic UID setup so we can retrieve things
        // make sure the primer is only instantiate in this scope
		new UUIDUtilsPrimer(this.logger).primeUUIDUtils();
        // The pool starts after priming, using whichever logger is current at this point, which is
        // still the console logger.
        UUIDPool.initialize(this.logger);
	}

    /**
     * Prepares Log4j2 before any logging setup: JMX is turned off, context class loader lookups
     * are turned off, and a default configuration is applied. Nothing happens when Log4j1 was
     * chosen.
     */
    private void setupLog4J2() {
        if (isLog4J2)
        {
            System.setProperty(SHADED_DISABLE_JMX_PROPERTY, "true"); // disable Log4j2 JMX
            setLog4j2LoaderUtilDisabled();
            JavaAgentLog4j2Helper log4j2Helper = new JavaAgentLog4j2Helper();
            log4j2Helper.setDefaultConfiguration();
        }
    }

    private void setLog4J2Flag() {
        /*
        Log4j2 is always disabled below Java 7; otherwise the system property decides,
        falling back to the current ADLoggerFactory setting when it is not set
         */
        final String log4j2Disabled = !JavaVersionUtil.isJava7orHigher() ? "true" : SystemUtils.getProperty("appdynamics.agent.log4j2.disabled");
        // On Java 6 the value is forced to "true", so Log4j2 is off. On a newer JVM with the
        // property set to false, Log4j2 is on. With the property unset, the current
        // ADLoggerFactory setting is copied and ADLoggerFactory itself is left unchanged.
        if (log4j2Disabled != null)
        {
            setIsLog4j2(!StringOperations.safeParseBoolean(log4j2Disabled, false));
            ADLoggerFactory.setIsLog4J2(isLog4J2);
        }
        else
        {
            setIsLog4j2(ADLoggerFactory.isIsLog4J2());
        }
    }

    private String getSelfServiceSystemProperty() {
        // Key for the resolver factory, looked up under the two names given; "default" is the
        // fallback passed in for when neither yields a value.
        String selfServiceNameResolverKey = SystemUtils.getProperty("APPDYNAMICS_SELF_SERVICE", "appdynamics.agent.selfService",
                "default", this.logger);
        return selfServiceNameResolverKey;
    }

    private boolean preloadAgentClassesForDeadlockProneJVM() {
        //
        // On deadlock-prone JVMs, pre-transform and optionally pre-load the agent classes before transforming starts.
        //
        boolean shouldPreLoadAgentClasses = false;
        
        // Skipped when the jars are on the boot class path; in that case isDeadlockProneJVM is
        // never called here and the cached JVM values stay null.
        if (!this.appAgentJarsOnBootClassPath)
        {
            if (isDeadlockProneJVM())
            {
                // Pre-transforms first and then optionally pre-loads through the agent loader.
                // With any other loader only the pre-transform happens and false is returned.
                ASMConsumerFactory.createNewPreTransformer().preTransform();
                ClassLoader cl = getClass().getClassLoader();
                if (cl instanceof IAgentClassLoader)
                {
                    IAgentClassLoader loader = (IAgentClassLoader) cl;
                    String shouldPreLoadClassesProp = System.getProperty("appdynamics.preload.agent.classes");
                    // Preloading stays on unless the property parses as false: unset gives true,
                    // false gives false.
                    shouldPreLoadAgentClasses = StringOperations.safeParseBoolean(shouldPreLoadClassesProp, true);
                    if (shouldPreLoadAgentClasses)
                    {
                        loader.preLoadAgentClasses();
                    }
                }
            }
        }
        return shouldPreLoadAgentClasses;
    }



    private void registerBootObjects(AgentType agentType)
    {
        // Other agent types register no boot objects. The application agent either generates
        // missing methods and defines the classes in this loader, or instantiates them as they are
        // from the boot class path.
        if (agentType == AgentType.APP_AGENT)
        {
            if (!appAgentJarsOnBootClassPath)
            {
                JavaAgent.registerBootImplObjects();
            }
            else
            {
                JavaAgent.registerBootImplObjectsFromBoot();
            }
        }
    }

    private void logUserDirAndAgentDir(AgentType agentType)
    {

        try{
            // Resolves installDir against user.dir. If that throws, the raw installDir is logged
            // instead and the entry-point line is skipped.
            logger.info(this.installManager.getAgentDescription() + " Directory [" + PathResolver.getResolvedAndValidatedPathOnDisk(System.getProperty("user.dir"),this.installDir) + "]");
            if(agentType == AgentType.APP_AGENT) logger.info(this.installManager.getAgentDescription() + " AppAgent directory [" +AgentEntryPoint.getAgentLibUsed()+ "]");
        }catch (Exception e){
            logger.info(this.installManager.getAgentDescription() + " Directory set to [" + installDir + "]");
        }
    }

    private void logAgentDirectoryAndVersion(AgentType agentType, String version)
    {
        // Repeats the directory lines, this time through the logger set up by setupLogging, and
        // adds the version.
        logger.info("####################################################################################");
        logger.info(this.installManager.getAgentDescription() + " Directory [" + installDir + "]");
        if(agentType == AgentType.APP_AGENT) logger.info(this.installManager.getAgentDescription() + " AppAgent directory [" +AgentEntryPoint.getAgentLibUsed()+ "]");
        logger.info("Using " + this.installManager.getAgentDescription() + " Version [" + version + "]");
    }

    private void loggingJdkCompatibility() {
        // If lib/appagent.jar is missing under the install directory, the check is skipped
        // entirely.
        File pluginJar = new File(this.installManager.getInstallDir() + File.separator + "lib" + File.separator + getAppAgentEntryJarName());
        if(!pluginJar.exists()) return;
        AppAgentManifest pluginManifest = new AppAgentManifest(pluginJar);
        String jdkCompatibility = pluginManifest.getJdkCompatibility();
        if (jdkCompatibility == null) {
            logger.info("JDK compatibility is not specified.");
            return;
        }
        logger.info("JDK Compatibility: " + jdkCompatibility);
        // Only two manifest values matter. "1.6, 1.7" on Java 8 or later just logs a hint, and
        // "1.8+" on Java 6 or 7 fails startup; any other value is only logged.
        if ("1.6, 1.7".equals(jdkCompatibility) && JavaVersionUtil.isJava8orHigher()) {
            logger.info("JDK compatible with Agent version 1.8+. Consider using 1.8+ version of agent.");
        } else if ("1.8+".equals(jdkCompatibility) && (JavaVersionUtil.isJava6() || JavaVersionUtil.isJava7())) {
            logger.error("JDK is not compatible for this version of agent. This version of agent requires JDK 1.8+");
            throw new IllegalStateException("JDK is not compatible for this version of agent. This version of agent requires JDK 1.8+");
        }

    }

    private static void setIsLog4j2(boolean isLog4j2)
    {
        JavaAgent.isLog4J2 = isLog4j2;
    }


    public void redefineAllClassesNeeded() 
    {
        // Each stage is null-checked, and a miss only logs a warning and returns. Calling this
        // before the kernel exists therefore does nothing.
        if (this.kernel == null)
        {
            this.logger.warn("Kernel is null!");
            return;
        }

        ILifeCycleManager lcm = this.kernel.getLifeCycleManager();

        if (lcm == null)
        {
            this.logger.warn("ILifeCycleManager is null!");
            return;
        }

        Map<String, Service> services = lcm.getRunningServices();
        if (services == null)
        {
            this.logger.warn("No running services found!");
            return;
        }

        // The engine is looked up among the running services under the key BCIEngine and asked to
        // retransform classes through its agent-main path.
        IBCIEngineService bciEngineService = (IBCIEngineService) services.get("BCIEngine");
        if (bciEngineService == null)
        {
            this.logger.warn("IBCIEngineService is null!");
            return;
        }

        bciEngineService.retransformClassesForAgentMain();
    }

    private void checkAccessPermissionsForCommonFiles(String installDir) {
        // Check access permissions on the Agent lib Directory.
        FileUtil.checkAccessPermissionsRecursively(installDir + File.separator + "lib", true, false);

        // Check access permissions on the Agent conf Directory.
        FileUtil.checkAccessPermissionsForDirectory(new File(this.installManager.getConfDirectory()), true, false);

        // Check access permissions on the Agent conf/logging Directory.
        FileUtil.checkAccessPermissionsRecursively(this.installManager.getConfDirectory() + File.separator +
                "logging", true, false);

        // Check access permissions on the Agent conf/jmx Directory.
        FileUtil.checkAccessPermissionsRecursively(this.installManager.getConfDirectory() + File.separator +
                "jmx", true, false);

        // At least one of the node and tier controller-info.xml files must exist; check each one that does.
        File file1 = new File(this.installManager.getConfDirectory() + File.separator + "controller-info.xml");
        // For each of three required files, both the node and the base configuration directory are
        // tried. For example, a controller-info.xml present only in the base directory passes and
        // only that copy is permission-checked, while a file found in neither throws.
        File file2 = new File(this.installManager.getBaseConfDirectory() + File.separator + "controller-info.xml");

        if (!file1.exists() && !file2.exists()) {
            throw new RuntimeException(String.format("Files [%s, %s] do not exist", file1, file2));
        }

        if (file1.exists())
            FileUtil.checkAccessPermissionsForFile(file1, true, false);

        if (file2.exists())
            FileUtil.checkAccessPermissionsForFile(file2, true, false);

        // At least one of the node and tier app-agent-config.xml files must exist; check each one that does.
        File file3 = new File(this.installManager.getConfDirectory() + File.separator + "app-agent-config.xml");
        File file4 = new File(this.installManager.getBaseConfDirectory() + File.separator + "app-agent-config.xml");

        if (!file3.exists() && !file4.exists()) {
            throw new RuntimeException(String.format("Files [%s, %s] do not exist", file3, file4));
        }

        if (file3.exists())
            FileUtil.checkAccessPermissionsForFile(file3, true, false);

        if (file4.exists())
            FileUtil.checkAccessPermissionsForFile(file4, true, false);

        // At least one of the node and tier transactions.xml files must exist; check each one that does.
        File file5 = new File(this.installManager.getConfDirectory() + File.separator + "transactions.xml");
        File file6 = new File(this.installManager.getBaseConfDirectory() + File.separator + "transactions.xml");

        if (!file5.exists() && !file6.exists()) {
            throw new RuntimeException(String.format("Files [%s, %s] do not exist", file5, file6));
        }

        if (file5.exists())
            FileUtil.checkAccessPermissionsForFile(file5, true, false);

        if (file6.exists())
            FileUtil.checkAccessPermissionsForFile(file6, true, false);
    }


    /**
     * Set's boolean variables based on the specific JVM vendor detected.
     */
    protected void initVendorFlags()
    {
        // Both flags are reset first so that a repeat call cannot keep a stale answer.
        isIBM = false;
        isSun = false;
        try
        {
            // If the vendor property is missing, trim throws, the catch logs the error and both
            // flags stay false.
            String vendor = System.getProperty("java.vm.vendor").trim();
            // A vendor matching the first test sets one flag; only if it fails is the longer list
            // tried for the other flag. Any other vendor is logged and leaves both flags false.
            // The tests mix prefix and substring checks, so both case and position matter.
            if ( vendor.startsWith("IBM") || vendor.contains("OpenJ9"))
            {
                isIBM = true;
            }
            else
            {
                if( vendor.startsWith("Sun")
                        || vendor.startsWith("Apple")
                        || vendor.contains("Oracle")
                        || vendor.startsWith("Azul")
                        || vendor.startsWith("GraalVM")
                        || vendor.contains("OpenJDK")
                        || vendor.contains("Amazon")
                        || vendor.contains("BellSoft")
                        )
                {
                    isSun = true;
                }
            else
                {
                    logger.info("Unrecognized JVM technology for vendor " + vendor);
                }
            }
        }
        catch (Exception ex)
        {
            logger.info("Error while getting System Property"+ex);
        }
    }

    /**
     * Get the singleton instance of the Transaction Delegate if it is ready.
     *
     * @return The singleton instance, or null if the agent is not ready.
     */
    public ITransactionDemarcator getTransactionDelegate()
    {
        // Returns null until initialize has finished. The delegate itself is read from
        // TransactionMonitoringService's static accessor.
        if (!initialized)
        {
            // Agent not ready.
            return null;
        }

        final ILifeCycleManager lifeCycleManager = kernel.getLifeCycleManager();
        final TransactionMonitoringService tms = (TransactionMonitoringService) lifeCycleManager.getRunningServices().get("TransactionMonitoringService");

        return TransactionMonitoringService.getTransactionDelegate();
    }


    /**
     * Get the singleton instance of the IMetricAndEventReporter if it is ready.
     *
     * @return The singleton instance or null if the agent is not ready.
     */
    public IMetricAndEventReporter getMetricAndEventPublisher()
    {
        if (!initialized)
        {
            // Agent not ready.
            return null;
        }

        // Relies on the initialized flag, which guarantees the kernel exists at this point.
        return kernel.getLifeCycleManager().getMetricAndEventPublisher();
    }

    public IMetricHandler getMetricHandler() {
        if (!initialized)
        {
            // Agent not ready.
            return null;
        }

        // Casts to LifeCycleManager, so the kernel's life-cycle manager must be that concrete
        // class.
        return ((LifeCycleManager)kernel.getLifeCycleManager()).getMetricHandler();
    }

    /**
     * Get the singleton instance of the IEndUserMonitoringDelegate.
     * @return The singleton instance or null if the agent is not ready.
     */
    public IEndUserMonitoringDelegate getEndUserMonitoringDelegate()
    {
        if (!initialized)
        {
            // Agent not ready.
            return null;
        }

        return kernel.getLifeCycleManager().getEndUserMonitoringDelegate();
    }

    /**
     * Get the instance of a Component (inline) agent, or null if the agent is not ready.
     * @return The agent communicator instance, or null if the agent is not ready.
     */
    public IAgentCommunicator getAgentCommunicator()
    {
        if (!initialized)
        {
            // Agent not ready.
            return null;
        }

        // Served by the kernel directly rather than through its life-cycle manager.
        return this.kernel.getInlineAgentCommunicator();
    }

    /**
     * Applies the same save-and-restore of Log4j2 system properties as the three-argument
     * initialize, here for the logging rebuild after the node name is known.
     */
    public void setupLoggingOnNodeNameSet() {
        Log4J2SystemPropertyUtil log4J2SystemPropertyUtil = new Log4J2SystemPropertyUtil();
        Map<String, String> savedProperties = log4J2SystemPropertyUtil.setSystemPropertiesForLog4j2();
        try {
            setupLogging();
        } finally {
            log4J2SystemPropertyUtil.restoreSystemProperties(savedProperties, logger);
        }
    }


/**
     * Setup the default logging options.
     */
    public void setupLogging()
    {
        // Log4j2 setup is tried first. If it throws, the error is logged with the current logger
        // and Log4j1 setup runs instead.
        if (isLog4J2) {
            try {
                setupLoggingLog4j2();
                return;
            }catch (Exception e){
                logger.error("Error setting up Log4J2, will revert to Log4j1....",e);
            }

        }

        setupLoggingLog4J();

    }

    @Deprecated
    private void setupLoggingLog4J() {
        // Both helpers follow one pattern: set up, then adopt the helper's default log directory
        // and logger, which replaces the console logger.
        LoggingSetupHelper loggingSetupHelper = new Log4JSetupHelper(agentProperties, installManager, this, logger);
        loggingSetupHelper.setup();
        defaultLogDir = loggingSetupHelper.getDefaultLogDir();
        logger = loggingSetupHelper.getLogger();
    }

    private void setupLoggingLog4j2() {
        LoggingSetupHelper loggingSetupHelper = new Log4J2SetupHelper(agentProperties, installManager, this, logger);
        loggingSetupHelper.setup();
        defaultLogDir = loggingSetupHelper.getDefaultLogDir();
        logger = loggingSetupHelper.getLogger();
    }

    private void sendApplicationServerStartedEvent()
    {
        // Extract node name / tier name mapping from configuration and append that to AppDServer started message
        String nodeName = kernel.getConfigManager().getIConfigChannel().getComponentNodeName();
        String tierName = kernel.getConfigManager().getIConfigChannel().getComponentName();

        // With node n1 and tier t1, " Node: n1, Tier: t1" is appended to the summary; if either
        // name is empty, nothing is appended.
        String nodeTierName = "";
        if (StringOperations.isNotEmpty(nodeName) && StringOperations.isNotEmpty(tierName))
        {
            nodeTierName = " Node: " + nodeName + ", Tier: " + tierName;
        }

        final String eventSummary = AgentDelegateFactory.getAgentDelegate().getProcessName() + " " +
                EventMessageBundle.getBundle().getMessage(EventMessage.SERVER_STARTUP) +
                nodeTierName;

        // Recorded as an INFO app-server-restart event stamped with the current time and added
        // through the kernel's event service.
        final AgentEventData event =
                new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO,
                        EventType.APP_SERVER_RESTART, null, eventSummary);
        kernel.getLifeCycleManager().getEventHandler().getEventService().addApplicationEvent(event);
    }

    /**
     * Requires a started kernel, since it is dereferenced without a check. The config manager
     * shuts down first, then every scheduled task is cancelled.
     */
    public void shutdown()
    {
        // Shut down the configuration manager
        this.kernel.getConfigManager().shutdown();

        // Shut down and cancel all scheduled operations
        AgentSchedulerManager.shutdownNow();
    }

    public IKernel getKernel()
    {
        return kernel;
    }

    public boolean isIBMJVM()
    {
        return isIBM;
    }

    public boolean isSunJVM()
    {
        return isSun;
    }

    public void setNodeName(String nodeName)
    {
        // The directory name is sanitized for the file system, while the node name itself is
        // stored as given.
        installManager.setNodeDirName(FileUtil.sanitizeToValidFilePath(nodeName));
        agentProperties.getInstallManager().setNodeName(nodeName);
        // Logging is rebuilt for the new node before the buffer is flushed, so events held while
        // the node was unknown are written through the new logger.
        setupLoggingOnNodeNameSet();
        flushLoggerBuffer();
        //remove dir logs/unknown
        final String agentLogDirectory = agentProperties.getInstallManager().getAgentLogDirectory(UNKNOWN_NODE_NAME);
        // The log directory created under the unknown node name is then deleted. A failure is
        // logged and does not undo the name change.
        File unknown = new File(agentLogDirectory);
        if (unknown.exists()) {
            try {
                FileUtil.deleteRecursive(unknown, logger);
            } catch (IOException e) {
                logger.error("Unable to remove unknown log directory.", e);
            }
        }
    }

    private void flushLoggerBuffer() {
        // Chooses the buffer that matches the logging flavour picked at startup.
        if (isLog4J2) {
            flushLog4J2Buffer();
        } else {
            flushLog4JBuffer();
        }
    }

    @SuppressWarnings("deprecation")
    private void flushLog4JBuffer() {
        // Replays buffered Log4j1 events in order through the new logger. Any other logger type
        // cannot take them, so the appender flushes itself and an error notes that events were
        // lost.
        if (logger instanceof Log4JLogger) {
            Log4JLogger sLogger = (Log4JLogger)logger;
            if (AppDynamicsBufferAppender._self != null) {
                while (!AppDynamicsBufferAppender._self.buffer.isEmpty()) {
                    LoggingEvent loggingEvent = (LoggingEvent) AppDynamicsBufferAppender._self.buffer.remove(0);
                    sLogger.log(loggingEvent);
                }
            }
        } else {
            logger.error("Logger is not Log4JLogger - some logs are lost");
            AppDynamicsBufferAppender.flush();
        }
        // Cleared in both branches, so the buffering appender instance is dropped after the flush.
        AppDynamicsBufferAppender._self = null;
    }

    @SuppressWarnings("unchecked")
    private void flushLog4J2Buffer() {
        // Each queued Log4j2 event is polled and re-logged with its level mapped through
        // ADLevelUtil, its formatted message and any throwable. The buffer is nullified in both
        // branches.
        if (logger instanceof IADLogger) {
            Queue<LogEvent> queue = ADBufferAppender.getBuffer();
            while (queue != null && !queue.isEmpty()) {
                LogEvent event = queue.poll();
                ((IADLogger) logger).log(ADLevelUtil.toADLevel(event.getLevel()), event.getMessage().getFormattedMessage(), event.getThrown());
            }
            ADBufferAppender.nullifyBuffer();
        } else {
            logger.error("Logger is not AgentLoggerWrapper - some logs are lost");
            ADBufferAppender.nullifyBuffer();
        }
    }

    public boolean isDeadlockProneJVM() {
        // Computed once, so later property changes are not seen. The first property is used if
        // set, else the second; if neither is set the JVM counts as deadlock prone. Unset gives
        // true, "false" gives false, and any text other than "true" in any case gives false
        // through Boolean.valueOf.
        if (!jdpRefresh) {
            jvmVendor = SystemUtils.getProperty("java.vendor");
            jvmVendorURL = SystemUtils.getProperty("java.vendor.url");
            jvmVersion = SystemUtils.getProperty("java.vm.version");
            String property = SystemUtils.getProperty("appdynamics.deadlockprone.jvm");
            if (property == null) {
                property = SystemUtils.getProperty("appdynamics.defer.bootstrap.transforms");
            }
            if (property != null) {
                jdp = property;
                jdpValue = Boolean.valueOf(jdp);
            } else {
                jdpValue = true;
            }
            jdpRefresh = true;
        }
        return jdpValue;
    }

    public ClassLoader getAgentClassLoader() {
        return this.getClass().getClassLoader();
    }

    public String getDefaultLogDirectory() {
        return defaultLogDir;
    }

    /**
     * Parse the agent arguments and set any system properties if applicable.
     * <p/>
     * The uniqueID is the only applicable agent argument.
     *
     * @param agentArgs the full agent argument string from the command line (i.e. everything after the first '=').
     *                  Can be null
     */
    private static void setPropsFromAgentArgs(final String agentArgs)
    {
        // Null or empty arguments set nothing.
        if (agentArgs == null || agentArgs.length() <= 0)
        {
            return;
        }

        final String[] splitCSV = StringOperations.parseCommaSeparatedStringToArray(agentArgs);
        if (splitCSV == null)
        {
            return;
        }

        // If the list splits into uniqueID=node1 and debug=on, the first sets the node-name system
        // property to node1 and the second is printed as unidentified. A piece that does not split
        // into exactly two parts is also reported.
        for (final String nextKeyValue : splitCSV)
        {
            // Split according to the "=" character
            String[] keyValPair = StringOperations.parseSeparatedStringToArray(nextKeyValue, "=");
            if (keyValPair != null && keyValPair.length == 2 && keyValPair[1] != null
                    && "uniqueID".equals(keyValPair[0]))
            {
                System.setProperty("appdynamics.agent.nodeName.from.javaagent", keyValPair[1]);
            }

            else
            {
                Console.out().println("Unidentified -javaagent argument: " + nextKeyValue);
            }
        }
    }

    /**
     * Reads the static flag, so it reflects whether any instance finished startup.
     */
    public static boolean isInitialized()
    {
        return JavaAgent.initialized;
    }

    private void logJavaInitProps()
    {
        // Guarded so that the strings are built only when debug is on.
        if (logger.isDebugEnabled())
        {
            logger.debug("java.vendor=" + (jvmVendor != null ? jvmVendor : "null"));
            logger.debug("java.vendor.url=" + (jvmVendorURL != null ? jvmVendorURL : "null"));
            logger.debug("java.vm.version=" + (jvmVersion != null ? jvmVersion : "null"));
            logger.debug("appdynamics.deadlockprone.jvm=" + (jdp != null ? jdp : "null"));
        }
    }

    /**
     * Used when the jars are not on the boot class path. Each class gets its missing interface
     * methods generated, is defined in this class's loader, is instantiated and is registered with
     * its boot holder. The transaction monitor is defined last without being instantiated. Any
     * failure is rethrown unchecked.
     */
    private static void registerBootImplObjects()
    {
        try
        {
            InterceptorClassRegistryBoot.register((IInterceptorClassRegistry) createImplementationObject(INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME, mapOfBootImplClassNames.get(INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME)));
            FastInterceptorClassRegistryBoot.register((IFastInterceptorClassRegistry) createImplementationObject(FAST_INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME, mapOfBootImplClassNames.get(FAST_INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME)));
            BaseMethodInterceptorDelegatorBoot.register((IFastMethodInterceptorDelegator) createImplementationObject(FAST_METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME, mapOfBootImplClassNames.get(FAST_METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME)));
            MethodInterceptorDelegatorBoot.register((IMethodInterceptorDelegator) createImplementationObject(METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME, mapOfBootImplClassNames.get(METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME)));
            MethodInterceptorDelegatorBoot.registerFactory((IMethodInterceptorDelegatorFactory) createImplementationObject(METHOD_INTERCEPTOR_DELEGATOR_FACTORY_IMPL, mapOfBootImplClassNames.get(METHOD_INTERCEPTOR_DELEGATOR_FACTORY_IMPL)));
            EUMMethodInterceptorDelegatorBoot.register((IEUMMethodInterceptorDelegator) createImplementationObject(EUM_METHOD_INTERCEPTOR_DELEGATOR_IMPL, mapOfBootImplClassNames.get(EUM_METHOD_INTERCEPTOR_DELEGATOR_IMPL)));
            JavaAgent.defineClassesNeedingPossibleModification();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private static void defineClassesNeedingPossibleModification()
    {
        // Uses this class's loader, the same loader that createImplementationObject defines into.
        final ClassLoader cl = JavaAgent.class.getClassLoader();
        for (ClassesToModifyAndDefine classToModifyAndDefine : classesToModifyAndDefine)
        {
            defineClassImplementingInterface(classToModifyAndDefine.className, classToModifyAndDefine.interfaceToImplement, cl);
        }
    }

    /**
     * Used when the jars are on the boot class path. The classes are loaded as they are by name,
     * with no generated methods, and the transaction monitor is not defined.
     */
    private static void registerBootImplObjectsFromBoot() {

        try {
            InterceptorClassRegistryBoot.register((IInterceptorClassRegistry) createImplementationObject(INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME));
            FastInterceptorClassRegistryBoot.register((IFastInterceptorClassRegistry) createImplementationObject(FAST_INTERCEPTOR_CLASS_REGISTRY_CLASS_NAME));
            BaseMethodInterceptorDelegatorBoot.register((IFastMethodInterceptorDelegator) createImplementationObject(FAST_METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME));
            MethodInterceptorDelegatorBoot.register((IMethodInterceptorDelegator) createImplementationObject(METHOD_INTERCEPTOR_DELEGATOR_CLASS_NAME));
            MethodInterceptorDelegatorBoot.registerFactory((IMethodInterceptorDelegatorFactory) createImplementationObject(METHOD_INTERCEPTOR_DELEGATOR_FACTORY_IMPL));
            EUMMethodInterceptorDelegatorBoot.register((IEUMMethodInterceptorDelegator) createImplementationObject(EUM_METHOD_INTERCEPTOR_DELEGATOR_IMPL));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The class must be defined in the loader before loadClass looks it up by binary name, for
     * example a/b/C becomes a.b.C. newInstance needs an accessible no-argument constructor.
     */
    private static Object createImplementationObject(String className, Class<?> interfaceToImplement) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        final ClassLoader cl = JavaAgent.class.getClassLoader();

        defineClassImplementingInterface(className, interfaceToImplement, cl);

        Class<?> implClass = cl.loadClass(className.replace('/', '.'));
        return implClass.newInstance();
    }

    private static Object createImplementationObject(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Class.forName resolves through the loader that defined JavaAgent; no methods are
        // generated on this path.
        final Class<?> implClass = Class.forName(className.replace('/', '.'));
        return implClass.newInstance();
    }

    private static void defineClassImplementingInterface(String className, Class<?> interfaceToImplement, ClassLoader cl) {
        // Accepts dotted or slash names, because dots are turned into slashes for the generator.
        // The generator adds the methods the interface requires and defines the class in the given
        // loader.
        IMissingMethodGenerator methodGenerator = ASMConsumerFactory.createMissingMethodGenerator(className.replace('.','/'), interfaceToImplement);
        methodGenerator.generateMissingMethodsAndDefine(cl);
    }

    public static final String[] getAllClassesReferencedByName()
    {
        // Hands out the shared array itself.
        return ALL_CLASSES_REFERENCED_BY_NAME;
    }

    public ISelfServiceNameProvider getSelfServiceNameResolver()
    {
        return this.selfServiceNameResolver;
    }

    public static Map<String, Class<?>> getMapOfBootImplClassNames()
    {
        // Returns the map built at class load.
        return mapOfBootImplClassNames;
    }
    
    public boolean isInitializedInstance() 
    {
        // Instance wrapper around the static initialized flag.
        return JavaAgent.isInitialized();
    }


    public Instrumentation getInstrumentation()
    {
        // Null until initialize has stored it.
        return instrumentation;
    }
}
