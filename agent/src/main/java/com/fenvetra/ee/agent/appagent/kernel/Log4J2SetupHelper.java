/*
 * Picks one of two Log4j2 configurations at agent startup, depending on whether a node name is
 * set, and records the resulting log directory and logger. With a node name it creates the node's
 * log directory, loads the main configuration, and swaps in a new agent logger. That logger is
 * then handed to the boot delegator, the agent class loader, and the transaction and reflection
 * helpers. Without a node name it loads a separate startup configuration, optionally adjusting the
 * buffer size and root level from system properties, and keeps the logger passed to the
 * constructor. Callers read getDefaultLogDir and getLogger after setup returns.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.util.log4j.ADBufferAppender;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.AgentLoggerWrapper;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.log4j.LogDirectoryHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;

public class Log4J2SetupHelper implements LoggingSetupHelper {

    private final AgentProperties agentProperties;
    private final IAgentInstallManager installManager;
    private final IAgentEnvironment agentEnvironment;

    /**
     * Assigned only in the node-name branch of setup, so getDefaultLogDir returns null before
     * setup and whenever no node name is set.
     */
    private String defaultLogDir;
    /**
     * Starts as the constructor's logger and is replaced only in the node-name branch; the final
     * info message goes to whichever one is current.
     */
    private ILogger logger;

    public Log4J2SetupHelper(AgentProperties agentProperties, IAgentInstallManager installManager,
                             IAgentEnvironment agentEnvironment, ILogger logger) {
        this.agentProperties = agentProperties;
        this.installManager = installManager;
        this.agentEnvironment = agentEnvironment;
        this.logger = logger;
    }

    @Override
    public void setup() {
        boolean isNodenameSet;
        // The node name and log directory come from the install manager reached through
        // agentProperties, while the configuration directory comes from the installManager field.
        IAgentInstallManager agentInstallManager = agentProperties.getInstallManager();
        isNodenameSet = agentInstallManager.isNodeNameSet();
        // Without a node name, the log directory is resolved for the placeholder name "unknown".
        final String nodeName = isNodenameSet ? agentInstallManager.getNodeDirName() : "unknown";

        final String agentLogDirectory = agentInstallManager.getAgentLogDirectory(nodeName);

        // Registers the package for Log4j2 plugin scanning, which must happen before either branch
        // below triggers a reconfigure.
        PluginManager.addPackage("com.fenvetra.ee.agent.util.log4j");
        // Puts the log directory into the calling thread's Log4j2 context map under the key
        // "directory" before any configuration is loaded.
        ThreadContext.put("directory", agentLogDirectory);
        ADLoggerFactory.setWrapper(AgentLoggerWrapper.class);
        if (isNodenameSet) {
            defaultLogDir = agentLogDirectory;
            File defaultLogDirF = new File(defaultLogDir);
            mkDirs(defaultLogDirF);
            String configFilePath = installManager.getConfDirectory() + File.separator + "logging" + File.separator + "log4j2.xml";
            JavaAgentLog4j2Helper log4j2Helper = new JavaAgentLog4j2Helper();
            log4j2Helper.setConfiguration(configFilePath);
            // getContext(false) returns the context for the caller rather than the current
            // thread's. reconfigure is called only after the helper has been given the file path.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.reconfigure();
            // create and set permissions for all files in the agent log dir
            FileUtil.checkAccessPermissionsRecursively(defaultLogDir, true, true); 
            // The logger is fetched after the reconfigure, and is later cast to IADLogger and
            // IAgentBootLogger; a logger not implementing them throws ClassCastException here.
            logger = ADLoggerFactory.getLogger("com.fenvetra.JavaAgent");

            // clean up excess old directories
            LogDirectoryHelper.cleanup(agentLogDirectory, JavaAgent.MAX_RESTART_BACKUPS, (IADLogger)logger);
            
            // The install manager and boot-level components are switched to the new logger only
            // after it exists.
            agentInstallManager.resetLoggerToLog4jLogger();
            BaseMethodInterceptorDelegatorBoot.setLogger((IAgentBootLogger) logger);
            ClassLoader cl = getClass().getClassLoader();
            if (cl instanceof IAgentClassLoader) {
                ((IAgentClassLoader) cl).setLogger((IAgentBootLogger) logger);
            }
            
            BTLogger.initialize(agentEnvironment);
            
            ReflectionUtility.initializeLogger();
        } else {
            try {
                String configFilePath = installManager.getConfDirectory() + File.separator + "logging" + File.separator + "log4j2-unknown.xml";
                // A non-numeric value such as "abc" only logs a warning, and setBufferLimit is not
                // called.
                String newUpperLimit = System.getProperty("appdynamics.logger.buffer.size");
                if (newUpperLimit != null) {
                    try {
                        ADBufferAppender.setBufferLimit(Integer.parseInt(newUpperLimit));
                    } catch (NumberFormatException e) {
                        logger.warn("Cannot parse upper limit for ADBufferAppender", e);
                    }
                }
                JavaAgentLog4j2Helper log4j2Helper = new JavaAgentLog4j2Helper();
                log4j2Helper.setConfiguration(configFilePath);
                // The value is upper-cased before lookup, so "debug" is matched as "DEBUG".
                String startupLogLevel = System.getProperty("appdynamics.agent.startup.log.level");
                if (startupLogLevel != null) {
                    ADLevel level = EnumHelper.getEnum(ADLevel.class, startupLogLevel.toUpperCase());
                    ADLoggerFactory.getRootLogger().setLevel(level);
                }

                LoggerContext context = (LoggerContext) LogManager.getContext(false);
                context.reconfigure();
            } catch (Exception e) {
                // Any failure here is logged with the constructor's logger, and setup still
                // reaches the final info message.
                logger.error("Unable to configure logging in reuse mode", e);
            }
        }


        logger.info("Logging set up for log4j2");
    }

    /**
     * mkdirs also creates any missing parent directories.
     */
    private void mkDirs(File defaultLogDirF) {
        if (!defaultLogDirF.exists()) {
            defaultLogDirF.mkdirs();
        }
    }

    @Override
    public String getDefaultLogDir() {
        return defaultLogDir;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }
}
