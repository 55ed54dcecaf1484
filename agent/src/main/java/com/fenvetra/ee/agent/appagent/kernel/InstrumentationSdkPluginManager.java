package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.agent.sdk.impl.LoggerFactory;
import com.appdynamics.instrumentation.sdk.impl.SDKLogger;
import com.appdynamics.instrumentation.sdk.template.ADataCollector;
import com.appdynamics.instrumentation.sdk.template.AEntry;
import com.appdynamics.instrumentation.sdk.template.AExit;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.template.AInfoPoint;
import com.appdynamics.instrumentation.sdk.template.AMidDataCollector;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitEnd;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitStart;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;
import com.appdynamics.instrumentation.sdk.util.AgentInfoUtil;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.JavaReflector;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitEndDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitStartDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.DataCollectorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.EntryDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.ExitDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.GenericInterceptorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.InfoPointDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.MidDataCollectorDispatch;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scans a configurable location for SDK plugin jar files and applies instrumentation rules for the plugins found in them
 */
@Singleton
public class InstrumentationSdkPluginManager implements IAgentService, IAgentRunnable, DoNotObfuscate {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.InstrumentationSdkPluginManager");

    /*
     * Service property that indicates where the sdk plugins are located.
     */
    public static final String SDK_PLUGIN_DIRECTORY_PROP_NAME = "sdk-plugin-directory";
    
    // default directory under the installation directory where sdks are searched by the plugin manager
    private static final String SDK_PLUGIN_DIRECTORY_DEFAULT = "sdk-plugins";
    
    private File sdkPluginDir;
    private boolean usingMessageWritten;

    public static final int INITIAL_DELAY_IN_SECONDS = StringOperations.safeParseInteger(SystemUtils.getProperty("appdynamics.instrumentation.sdk.plugin.manager.initial.delay"),
                    30);
    public static final int POLL_INTERVAL_IN_SECONDS = StringOperations.safeParseInteger(SystemUtils.getProperty("appdynamics.instrumentation.sdk.plugin.manager.polling.interval"),
                    30);
    private IAgentScheduledFuture future = null;
    private final InstrumentationSdkPluginJarProcessor jarProcessor;
    private final InstrumentationSdkPluginRuleApplier pluginRuleApplier;
    private final IAgentSchedulerManager schedulerManager;
    private final IAgentInstallManager agentInstallManager;
   
    /**
     * Map where we track the last modified time of the file that was processed
     */
    private final Map<String, Long> jarLastModifiedTimes;
    /**
     * Map where we store the file and the current rule set we applied to the file
     */
    private final Map<String, RuleSetApplier> jarCurrentRuleSet;
   
    @Inject
	public InstrumentationSdkPluginManager(InstrumentationSdkPluginRuleApplier ruleApplier, InstrumentationSdkPluginJarProcessor jarProcessor,
			IAgentSchedulerManager schedulerManager, IAgentInstallManager agentInstallManager) {
		super();
		this.jarProcessor = jarProcessor;
		this.pluginRuleApplier = ruleApplier;
		this.schedulerManager = schedulerManager;
		this.jarLastModifiedTimes = new HashMap<String, Long>();
		this.jarCurrentRuleSet = new HashMap<String, RuleSetApplier>();
		this.agentInstallManager = agentInstallManager;

        // schedule it
        try {
        	// The first poll runs INITIAL_DELAY_IN_SECONDS after construction, then every
        	// POLL_INTERVAL_IN_SECONDS; both fall back to 30 when the system property is absent or
        	// not an integer.
        	future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(
                    this, INITIAL_DELAY_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
            logger.info("Scheduling InstrumentationSdkPluginManager at interval of " + POLL_INTERVAL_IN_SECONDS +" seconds");
        } catch (Throwable t) {
            logger.error("Exception caught trying to initialize InstrumentationSdkPluginManager: " + t.toString(), t);
            // On failure the constructor still completes and only logs, so the agent starts
            // without periodic polling; start() still runs one poll.
            if (future != null) {
                cancelFuture();
            }
        }
        
        // Initialize Reflector with our own class, used to perform method invocations
        ReflectorFactory.initialize(JavaReflector.Builder.class);

        // Initialize the SDK logger with our own class
        try {
            LoggerFactory.initialize(SDKLogger.class);
        } catch (Exception e) {
            logger.warn("Unable to find constructor for SDKLogger, SDK plugins will not be able to log", e);
        }
	}
    /**
     * Method that runs to scan for plugins
     */
    public void run()
    {
        try {
            pollForNewPlugins();
        } catch (Throwable t) {
            logger.error("Error occurred while polling for new services", t);
        }
    }

    /**
     * Polls and scans the plugin directory for new SDKs
     * 
     * @throws java.io.IOException
     *             if there are problems opening or reading a given file
     */
    private void pollForNewPlugins() throws IOException {
        // The chosen directory is logged once per configuration; an empty bracket means none is
        // configured yet.
        if (!usingMessageWritten)
        {
        	StringBuilder sb = new StringBuilder();
        	if (sdkPluginDir != null)
        	{
        		sb.append(sdkPluginDir.getAbsolutePath());
        	}
            logger.info("Using instrumentation sdk directory [" + sb.toString()+ "]");
            usingMessageWritten = true;
        }

        if (sdkPluginDir != null)
        {
        	logger.debug("Polling instrumentation sdk plugin directory " + sdkPluginDir);
        	pollDirectoryForNewSdkPlugins(sdkPluginDir);
        }
    }

    /**
     * Scans the directory for new SDKs and processes them if they're not already processed
     * 
     * @param directory
     *            directory of SDKs to be scanned and processed
     * @throws IOException
     *             if there are problems opening or reading a file
     */
    private void pollDirectoryForNewSdkPlugins(File directory) throws IOException
    {

		// Keep track of the current files in the directory
		
    	// needed to remove any jars that were previously applied rules, but are no longer present
		Set<String> previousJars = new HashSet<String>(jarLastModifiedTimes.keySet());

		if (!directory.isDirectory())
		{
			logger.debugParams("File {} is not a directory", new Object[]{directory});
			// Returning early skips the removal loop, so rules for jars seen earlier stay applied
			// while the directory is missing or unreadable.
			return;
		}

		// iterate over the files in the directory
		File[] sdkPluginDirs = directory.listFiles();

		if (sdkPluginDirs == null)
		{
			logger.debugParams("There are no files in the directory {}", new Object[]{directory});
			return;
		}

		for (File sdkPluginFile : sdkPluginDirs)
		{
			if (sdkPluginFile.isDirectory())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("SDK plugin directory " + sdkPluginFile.getAbsolutePath());
				}
				// Only the first jar that listFiles returns inside a plugin subdirectory is used;
				// that order is not defined, and a subdirectory with no jar yields null, which the
				// next call ignores.
				File file = locateSdkPluginJarFile(sdkPluginFile.getAbsolutePath());
				processJarFileAndApplyRules(file, previousJars);
			}
			else if (sdkPluginFile.getName().endsWith(".jar"))
			{
				processJarFileAndApplyRules(sdkPluginFile, previousJars);
			}
		}

        //Go through any remaining jars for which we applied rules in the past and remove the rules
		for (String filePath : previousJars)
		{
			removeJarInstrumentation(filePath);
		}
	}
	/**
	 * Returns null if the path cannot be listed or holds no regular file ending in ".jar".
	 */
	private File locateSdkPluginJarFile(String sdkPluginDir)
	{
		File sdkPluginDirFile = new File(sdkPluginDir);
		File[] files = sdkPluginDirFile.listFiles();
		if (files == null)
		{
			return null;
		}
		for (File nextFile : files)
		{
				if (!nextFile.isDirectory() && nextFile.getName().endsWith(".jar"))
				{
					return nextFile;
				}
		}
		return null;
	}
    /**
     * Method that is used to process an individual file and apply the rules to the file. Removes the file path from the set of
     * previous files. The remaining file paths in that set no longer have files and an attempt will be made to remove the rules
     * from that file.
     *
     * @param file
     *            the file to be processed if it is not already processed or has been modified since its last processing
     * @param previousJars the list of jar files that we had processed before
     * @throws IOException
     *             if any errors occur opening the jar file
     */
    public void processJarFileAndApplyRules(File file, Set<String> previousJars) throws IOException {

        //Make sure we are not dealing with a null value
        if (file == null) {
            logger.debug("The file is null, will not process the jar file and apply rules.");
            return;
        }

        String filePath = file.getAbsolutePath();

        //Get the previous last modified timestamp
        Long previousLastModified = jarLastModifiedTimes.get(filePath);
        Long currentLastModified = file.lastModified();

        //Remove this file from the list of previous jars
        previousJars.remove(filePath);

        //Check if it's new or if it's an existing jar that was modified
        if ((previousLastModified == null) || (currentLastModified > previousLastModified)) {
            // A modified jar must have its old rule set removed first, otherwise the rules from
            // both versions would stay applied at once.
            if (previousLastModified != null) {
                //Removing the current rule set to make way for the new rule set
                removeJarInstrumentation(filePath);
            }
            JarFile jarFile = new JarFile(file, true);

            // The timestamp is recorded before the jar is scanned, so a jar with no plugins is
            // still tracked and is not rescanned until its modification time increases.
            jarLastModifiedTimes.put(filePath, currentLastModified);
            InstrumentationSdkPluginContainer container = new InstrumentationSdkPluginContainer();
            //Look for activations in jar
            boolean foundPlugins = jarProcessor.processSdkJar(jarFile, container);
            if (foundPlugins) {
                //apply rules if activations are found
                processEntriesAndApplyRules(container, filePath);
            }
        }
    }

    /**
     * Helper method that maps the container types to the base adapters and applies the rules to the jar file
     * 
     * @param container
     *            the container with all the entry points, exits, data collectors and async start/ends
     * @param filePath
     *            the file path of the jar file
     */
    private void processEntriesAndApplyRules(InstrumentationSdkPluginContainer container, String filePath) {

        // A set, so a rule produced by more than one interceptor is applied only once.
        Set<AClassTransformationRule> rulesCreated = new HashSet<AClassTransformationRule>();

        // Create the rules and apply the BCI
        for (AEntry entry : container.getEntries())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(entry, EntryDispatch.class));
        }

        for (AExit exit : container.getExits())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(exit, ExitDispatch.class));
        }

        for (ADataCollector dataCollector : container.getDataCollectors())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(dataCollector, DataCollectorDispatch.class));
        }

        for (AInfoPoint infoPoint : container.getInfoPoints())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(infoPoint, InfoPointDispatch.class));
        }

        for (AGenericInterceptor genericInterceptor : container.getGenericInterceptors())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(genericInterceptor, GenericInterceptorDispatch.class));
        }

        for (AMidDataCollector midDataCollector : container.getMidDataCollectors())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(midDataCollector, MidDataCollectorDispatch.class));
        }

        for (AAsyncExitStart asyncExitStart : container.getAsyncExitStarts())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(asyncExitStart, AsyncExitStartDispatch.class));
        }

        for (AAsyncExitEnd asyncExitEnd : container.getAsyncExitEnds())
        {
        	rulesCreated.addAll(pluginRuleApplier.getSDKRules(asyncExitEnd, AsyncExitEndDispatch.class));
        }

        //Apply the rules
        RuleSetApplier ruleSetApplier = pluginRuleApplier.applySDKRules(filePath, rulesCreated);

        //Keep track of what's currently applied
        jarCurrentRuleSet.put(filePath, ruleSetApplier);
    }

    public Map<String,RuleSetApplier> getJarCurrentRuleSet()
    {
        // The live internal map is returned, not a copy.
        return jarCurrentRuleSet;
    }

    /**
     * @see IAgentService#getName()
     */
    public String getName() {
        return InstrumentationSdkPluginManager.class.getSimpleName();
    }

    /**
     * @see IAgentService#setServiceContext(IServiceContext)
     */
    public void setServiceContext(IServiceContext serviceContext) {
        // no-op
    }


    private void removeJarInstrumentation(String jarFilePath)
    {
        logger.info("Removing instrumentation for " + jarFilePath);
        // The modification time is dropped even when no rule set was recorded, so the jar is
        // processed again as new the next time it is seen.
        RuleSetApplier ruleSetApplier = jarCurrentRuleSet.get(jarFilePath);
        if (ruleSetApplier != null)
        {
        	pluginRuleApplier.removeSDKRules(ruleSetApplier);
        	jarCurrentRuleSet.remove(jarFilePath);
        }

        //Remove all other tracking items
        jarLastModifiedTimes.remove(jarFilePath);
    }

    /**
     * @see IAgentService#configure(IServiceConfig)
     */
    public void configure(IServiceConfig serviceConfig) throws ConfigException {
    	
        try {
        	// If the directory is already set from an earlier configure call, leave it alone
            if (sdkPluginDir != null)
            {
            	// A later configure call keeps the first directory and only makes the next poll
            	// log it again.
            	usingMessageWritten = false;
            	return;
            }
            
			// First, get the configured plugin directory
			String sdkPluginDirPath = serviceConfig.getConfigProperties().get(SDK_PLUGIN_DIRECTORY_PROP_NAME);
			if (sdkPluginDirPath != null)
			{
				// Let's verify if the directory indeed exists just in case
				sdkPluginDir = new File(sdkPluginDirPath);
				// A configured path that does not exist or is not a directory falls back silently
				// to the default.
				if ((sdkPluginDir.exists() == false) || (!sdkPluginDir.isDirectory()))
				{
					// not a valid configured plugin directory anymore
					sdkPluginDir = null;
				}
			}
			
			// If no valid plugin directory is configured, use the default location under the agent installation directory
			if (sdkPluginDir == null)
			{
				// For example, an install dir of "/opt/agent" gives "/opt/agent" + separator +
				// "sdk-plugins"; this default is not checked for existence.
				sdkPluginDirPath = agentInstallManager.getInstallDir() + File.separator + SDK_PLUGIN_DIRECTORY_DEFAULT;
			}
			assert sdkPluginDirPath != null;
			sdkPluginDir = new File(sdkPluginDirPath);
			// Reset the message so the used directory is logged on the next poll after the service was configured
			usingMessageWritten = false;
			// Runs only when a directory is chosen for the first time, not on later configure
			// calls.
			AgentInfoUtil.initialize(sdkPluginDirPath);

        } catch (Throwable t) {
            logger.error("Exception caught trying to configure InstrumentationSdkPluginManager: " + t.toString(), t);
            // A configuration failure also stops periodic polling.
            if (future != null) {
                cancelFuture();
            }
        }
    }

    /**
     * @see IAgentService#start()
     */
    public void start() throws ServiceStartException {
        logger.info("Polling SDK directories during startup");
        try {
            // Scans once right away, without waiting for the scheduled initial delay.
            pollForNewPlugins();
        } catch (Throwable t) {
            logger.error("Error occurred while polling for new services in premain", t);
        }
    }

    /**
     * @see IAgentService#allServicesStarted()
     */
    public void allServicesStarted() {
        // no-op
    }

    /**
     * @see IAgentService#stop()
     */
    public void stop() throws ServiceStopException {
        cancelFuture();
    }

    /**
     * @see IAgentService#hotDisable()
     */
    public void hotDisable() {
        cancelFuture();
    }

    /**
     * @see IAgentService#hotEnable()
     */
    public void hotEnable() {
        // Each call schedules a new task and replaces the stored handle without cancelling the
        // previous one.
        future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(
                this, INITIAL_DELAY_IN_SECONDS, POLL_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
        logger.info("Scheduling InstrumentationSdkPluginManager at interval of " + POLL_INTERVAL_IN_SECONDS +" seconds");
    }

    private void cancelFuture() {
        try {
            // Throws a NullPointerException if scheduling never succeeded, which the catch only
            // logs.
            future.cancel(false);
        } catch (Throwable t) {
            logger.error("Exception caught trying to cancel IAgentScheduledFuture: " + t.toString(), t);
        }
    }
}
