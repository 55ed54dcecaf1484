/*
 * Checks whether an earlier run of this node ended without a clean shutdown, and records the
 * current process so the next run can do the same. Once configuration registration completes and a
 * machine ID is known, processJvmPersistenceFile reads any persistence file left in the runtime
 * directory and hands it to DetectedJVM.noLongerActive with a helper that can raise an
 * application-crash event. It then writes a new file describing this process. A shutdown hook
 * deletes that file on orderly exit, so a file still present at the next start means the hook did
 * not delete it.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigChannelRegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.crashdetect.DetectedJVM;
import com.fenvetra.ee.agent.crashdetect.ICrashDetectEventHelper;
import com.fenvetra.ee.agent.crashdetect.JVMProcessPersistenceFile;
import com.fenvetra.ee.agent.util.StringEncoder;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.EventMessage;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.system.SystemUtils;

import java.lang.management.ManagementFactory;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JavaAgentProcessPersistenceFileHandler implements IConfigChannelRegistrationCompleteListener {

    /**
     * Reads the outer field when the JVM shuts down, so it acts only if processJvmPersistenceFile
     * stored a file, and clears it so the delete happens once.
     */
    private class ShutdownHook extends Thread {
        ShutdownHook() {
        }

        @Override
        public void run() {
            if (jvmProcessPersistenceFile != null) {
                jvmProcessPersistenceFile.delete();
                jvmProcessPersistenceFile = null;
            }
        }
    }

    /**
     * <p/>
     * A reference to the instance of {@link AgentProperties} that this services is
     * configured with.
     */
    private final AgentProperties agentProperties = AgentProperties.getInstance();

    /**
     * Used to encrypt or hash values.
     */
    private final StringEncoder stringEncoder;

    /*
    JVM Persistence File Logic.
     */
    JVMProcessPersistenceFile jvmProcessPersistenceFile;
    /**
     * The kernel is captured once at construction; only the crash helper's sendError asks
     * javaAgent for it again.
     */
    final JavaAgent         javaAgent;
    final IKernel           kernel;
    private final ILogger         logger;
    /**
     * Set in the finally block even when detection or writing fails, so a failed attempt is never
     * retried.
     */
    private boolean       jvmProcessPersistenceFileProcessed;
    /**
     * Cached result of getRuntimeDirectory; null until the first call.
     */
    private String runtimeDirectory;

    private final IAgentInstallManager installManager;

    private final SensitiveDataScrubber dataScrubber;

    JavaAgentProcessPersistenceFileHandler(JavaAgent javaAgent,
            SensitiveDataScrubber dataScrubber, ILogger logger,
            IAgentInstallManager installManager) {
        this.dataScrubber = dataScrubber;
        this.javaAgent = javaAgent;
        this.logger = logger;
        this.kernel = javaAgent.getKernel();
        this.installManager = installManager;
        this.stringEncoder = new StringEncoder();
    }

    @Override
    public void registrationComplete(IConfigurationChannel configChannel) {
        // Registration is the trigger because the machine ID checked below comes from the
        // configuration channel.
        processJvmPersistenceFile();
    }

    boolean processJvmPersistenceFile() {
        // Without a machine ID nothing happens and false is returned, so a later call can try
        // again; once processed, calls return true without repeating work. The old file is read
        // before the new one is written, so detection sees what the previous process left behind.
        if (!jvmProcessPersistenceFileProcessed &&
                kernel.getConfigManager().getIConfigChannel().getMachineID() != null) {

            // look for a file that could indicate that our JVM crashed
            try {
                // read the file from the JVM before even if this is a JVM crash or not.
                detectPreviousCrashedJVM();

                // create the JVMProcessPersistenceFile.
                this.jvmProcessPersistenceFile = createJVMProcessPersistenceFile();
            } catch (Throwable t) {
                // Any Throwable from reading or writing is logged rather than thrown, so the
                // listener caller never sees a failure; if writing failed the field is not
                // assigned.
                logger.error("Unable to test JVM Persistence File because of " + t.toString(), t);
            } finally {
                jvmProcessPersistenceFileProcessed = true;
            }
        }
        return jvmProcessPersistenceFileProcessed;
    }

    /**
     * <p/>
     * Method is responsible to return the directory where the
     * {@code JVMProcessPersistenceFile} is stored.
     *
     * @return <p/>If any agent runtime directory is available, then that will get
     *         returned. Otherwise, the actual installation directory is returned.
     */
    private String getRuntimeDirectory() {
        // When the configured runtime directory equals the agent library path it is treated as
        // unset, and the base install directory is used instead; a null configured directory falls
        // back the same way. The result is cached, so later configuration changes are not seen.
        if (runtimeDirectory == null) {
            runtimeDirectory = this.kernel.getConfigManager().getAgentRuntimeDir();
            if (runtimeDirectory != null &&
                    runtimeDirectory.equals(AgentEntryPoint.getAgentLibUsed())) {
                runtimeDirectory = null;
            }
            if (runtimeDirectory == null) {
                runtimeDirectory = AgentEntryPoint.getBaseInstallDirectory();
            }
        }
        return runtimeDirectory;
    }

    void detectPreviousCrashedJVM() {
        //look for the node folder.
        String nodeName = agentProperties.getInstallManager().isNodeNameSet()?
                agentProperties.getInstallManager().getNodeDirName() :
                "unknown";

        // The lookup uses the node directory name, or "unknown" when no node name is set, in the
        // same directory createJVMProcessPersistenceFile later writes to.
        String agentJVMInfoFileDirectory = getRuntimeDirectory();
        if (logger.isDebugEnabled()) {
            logger.debug("Looking for JVM process persistence file in " + agentJVMInfoFileDirectory);
        }
        final JVMProcessPersistenceFile processPersistenceFile =
                JVMProcessPersistenceFile.read(agentJVMInfoFileDirectory, nodeName, logger);
        // A null result means no earlier file was found, and only the debug message below follows.
        if (processPersistenceFile != null) {
            logger.info(String.format("JVM Process Persistence File %s was found", processPersistenceFile));
            final DetectedJVM detectedJVM = processPersistenceFile.createDetectedJVM(stringEncoder);
            // createDetectedJVM may return null, in which case nothing is reported.
            if (detectedJVM != null) {
                // The helper gives DetectedJVM this agent's controller details and event pipeline;
                // its getters read the configuration channel each time they are called rather than
                // values captured now.
                detectedJVM.noLongerActive(new ICrashDetectEventHelper() {
                    @Override
                    public void sendError(DetectedJVM detectedAppAgent,
                                          Map<String, String> eventDetails,
                                          Map<String, String> uploadedFileMap,
                                          String machineId,
                                          long nodeID) {
                        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                                NotificationSeverity.ERROR,
                                EventType.APPLICATION_CRASH,
                                eventDetails,
                                EventMessage.JVM_CRASHED);
                        eventData.setSubType("JVM Crash Detected");
                        // Each uploaded-file value becomes a FILE_DOWNLOAD_URL correlation ID; an
                        // empty map leaves the event with none.
                        for (String nextURLToDownloadWith : uploadedFileMap.values()) {
                            eventData.addCorrelationID(nextURLToDownloadWith,
                                    EventCorrelationType.FILE_DOWNLOAD_URL);
                            if(logger.isDebugEnabled()) {
                            	logger.debug(String.format("File download URL %s set as correlation id for AgentEventData", nextURLToDownloadWith));
                            }
                        }
                        // If the event handler or its event service is not yet available, the
                        // event is dropped without any log.
                        IEventHandler eventHandler = javaAgent.getKernel().getLifeCycleManager().getEventHandler();
                        if (eventHandler != null) {
                            IEventGenerationService eventService = eventHandler.getEventService();
                            if (eventService != null) {
                                eventService.addApplicationEvent(eventData);
                            }
                        }
                    }

                    @Override
                    public String getControllerHost() {
                        return JavaAgentProcessPersistenceFileHandler.this.kernel.getConfigManager().getIConfigChannel().getControllerHost();
                    }

                    @Override
                    public int getControllerPort() {
                        return JavaAgentProcessPersistenceFileHandler.this.kernel.getConfigManager().getIConfigChannel().getControllerPort();
                    }

                    @Override
                    public String getMachineId() {
                        return JavaAgentProcessPersistenceFileHandler.this.kernel.getConfigManager().getIConfigChannel().getMachineID();
                    }

                    @Override
                    public String getAccountKey() {
                        return JavaAgentProcessPersistenceFileHandler.this.kernel.getConfigManager().getIConfigChannel().getAccountKey();
                    }

                    @Override
                    public String getAgentInstallDirectory() {
                        return JavaAgentProcessPersistenceFileHandler.this.javaAgent.getInstallDir();
                    }

                    @Override
                    public IAgentScheduledExecutorService getScheduler() {
                        return AgentSchedulerManager.getAgentGlobalScheduler();
                    }
                    
                    @Override
                    public String getUniqueHostID() {
                    	return JavaAgentProcessPersistenceFileHandler.this.kernel.getConfigManager().getIConfigChannel().getUniqueHostInformation();
                    }
                });
            }
        } else {
            if(logger.isDebugEnabled()) {
            	logger.debug("Unable to find JVM process persistence file in " + agentJVMInfoFileDirectory);
            }
        }
    }


    JVMProcessPersistenceFile createJVMProcessPersistenceFile() {
        JVMProcessPersistenceFile returnObject = null;
        // A missing PID, or one that is not a number, ends with a warning and a null return, so no
        // file is written and no shutdown hook is added.
        String sPid = SystemUtils.getVMPID(logger);
        if (sPid != null) {
            try {
                long pid = Long.parseLong(sPid);
                List<String> vmargs = ManagementFactory.getRuntimeMXBean().getInputArguments();
                // toArray builds a new array, so scrubbing alters this copy and not the runtime's
                // own argument list.
                String[] vmArgsArray = vmargs.toArray(new String[vmargs.size()]);

                //scrub vm args and environment variables.
                dataScrubber.scrubSystemProperties(vmArgsArray);
                // System.getenv() returns an unmodifiable map, so the environment is copied into a
                // HashMap before scrubbing changes values.
                Map<String, String> environment = new HashMap<String, String>();
                environment.putAll(System.getenv());
                dataScrubber.scrubDataMap(environment, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);

                String hashedAccountKey = null;
                try {
                    // If hashing fails with NoSuchAlgorithmException, a warning is logged and the
                    // file is still written with a null account key hash.
                    hashedAccountKey = stringEncoder.calculateSha1(kernel.getConfigManager().getIConfigChannel().getAccountKey());
                } catch (NoSuchAlgorithmException e) {
                    logger.warn("Unable to hash accountkey ", e);
                }

                IConfigurationChannel configChannel = kernel.getConfigManager().getIConfigChannel();
                // The directory passed here is the same one detectPreviousCrashedJVM searches.
                returnObject = new JVMProcessPersistenceFile(pid,
                        getRuntimeDirectory(),
                        configChannel.getApplicationName(),
                        configChannel.getComponentName(),
                        configChannel.getComponentNodeName(),
                        SystemUtils.getProperty("user.dir"),
                        configChannel.getMachineID(),
                        configChannel.getUniqueHostInformation(),
                        configChannel.getNodeID(),
                        kernel.getConfigManager().getIConfigChannel().getControllerHost(),
                        kernel.getConfigManager().getIConfigChannel().getControllerPort(),
                        hashedAccountKey,
                        vmArgsArray,
                        environment,
                        this.getVersionDirectory(),
                        this.logger);

                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("About to write JVM process persistence file in " + installManager.getInstallDir());
                }

                // write is not guarded here; if it throws, hook registration is skipped and the
                // exception reaches the Throwable handler in processJvmPersistenceFile.
                returnObject.write();

                this.logger.info(String.format("JVM Process Persistence File %s was written", returnObject));
                // The hook is registered only after a successful write; it deletes whatever
                // jvmProcessPersistenceFile holds, which the caller assigns from this method's
                // return value.
                Runtime.getRuntime().addShutdownHook(new ShutdownHook());
            } catch (NumberFormatException e) {
                logger.warn(String.format("Unable to parse PID %s into a numeric value - process persistence file cannot be created", sPid));
            }
        } else {
            logger.warn("Unable to determine PID - process persistence file cannot be created");
        }

        return returnObject;
    }


    /**
     * The version directory is the agent library path, the same value getRuntimeDirectory refuses
     * to use as a runtime directory.
     */
    private String getVersionDirectory() {
        return AgentEntryPoint.getAgentLibUsed();
    }
    
}
