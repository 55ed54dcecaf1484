/*
 * Configures the agent's repackaged Log4j 1 logging at startup, choosing a configuration file by
 * whether a node name is set. The log directory is published to FileAppender before either
 * configuration is parsed. With a node name it installs a repository selector, loads the main XML
 * configuration, replaces the logger, and passes it to the boot delegator, the agent class loader
 * and the transaction and reflection helpers. Without one it loads a startup configuration,
 * optionally changes the root level, and keeps the constructor's logger. In both branches the file
 * is either loaded once or watched, as the agent delegate decides.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTLogger;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.AgentRepositorySelector;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.util.org.apache.log4j.FileAppender;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.LogManager;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.xml.DOMConfigurator;

import java.io.File;

public class Log4JSetupHelper implements LoggingSetupHelper {

    private final AgentProperties agentProperties;
    private final IAgentInstallManager installManager;
    private final IAgentEnvironment agentEnvironment;

    /**
     * Set only when a node name is present; otherwise getDefaultLogDir returns null.
     */
    private String defaultLogDir;
    private ILogger logger;

    public Log4JSetupHelper(AgentProperties agentProperties, IAgentInstallManager installManager,
                            IAgentEnvironment agentEnvironment, ILogger logger) {
        this.agentProperties = agentProperties;
        this.installManager = installManager;
        this.agentEnvironment = agentEnvironment;
        this.logger = logger;
    }

    @Override
    public void setup() {
        final String nodeName = agentProperties.getInstallManager().isNodeNameSet() ?
                agentProperties.getInstallManager().getNodeDirName() : "unknown";

        final String agentLogDirectory = agentProperties.getInstallManager().getAgentLogDirectory(nodeName);

        // Static setting made ahead of both configuration branches, so it is in place whichever
        // file is parsed.
        FileAppender.setAgentLogDir(agentLogDirectory);

        if (agentProperties.getInstallManager().isNodeNameSet()) {
            final String loggingConfigFile = installManager.getConfDirectory() + File.separator + "logging" + File.separator + "log4j.xml";
            defaultLogDir = agentLogDirectory;
            // The selector is installed before DOMConfigurator runs, so the configuration is
            // applied with it already in place.
            LogManager.setRepositorySelector(new AgentRepositorySelector(), null);
            if (AgentDelegateFactory.getAgentDelegate().shouldWatchLogFile()){
                // configureAndWatch keeps re-reading the file when it changes, while configure
                // reads it once.
                DOMConfigurator.configureAndWatch(loggingConfigFile);
            } else {
                DOMConfigurator.configure(loggingConfigFile);
            }

            // create and set permissions for all files in the agent log dir
            FileUtil.checkAccessPermissionsRecursively(defaultLogDir, true, true);
            // The node-name branch passes false and the startup branch passes true.
            Logger.createLoggerWrappers(false);

            // The logger is replaced only after configuration and permission setup; the casts
            // below throw ClassCastException if it lacks the boot-logger interface.
            logger = ADLoggerFactory.getLogger("com.fenvetra.JavaAgent");
            agentProperties.getInstallManager().resetLoggerToLog4jLogger();
            BaseMethodInterceptorDelegatorBoot.setLogger((IAgentBootLogger) logger);
            ClassLoader cl = getClass().getClassLoader();
            if (cl instanceof IAgentClassLoader) {
                ((IAgentClassLoader) cl).setLogger((IAgentBootLogger) logger);
            }

            BTLogger.initialize(agentEnvironment);

            ReflectionUtility.initializeLogger();
        } else {
            try {
                final String loggingConfigFile = installManager.getConfDirectory() + File.separator + "logging" + File.separator + "log4j-unknown.xml";
                if (AgentDelegateFactory.getAgentDelegate().shouldWatchLogFile()){
                    DOMConfigurator.configureAndWatch(loggingConfigFile);
                } else {
                    DOMConfigurator.configure(loggingConfigFile);
                }
                String startupLogLevel = System.getProperty("appdynamics.agent.startup.log.level");
                if (startupLogLevel != null) {
                    // The root logger's current level is passed as the fallback argument for an
                    // unrecognised level name.
                    Level level = Level.toLevel(startupLogLevel, Logger.getRootLogger().getLevel());
                    Logger.getRootLogger().setLevel(level);
                }
                Logger.createLoggerWrappers(true);
            } catch (Exception e) {
                // Failures go to the console stream rather than a logger; the logger field keeps
                // the constructor's value.
                e.printStackTrace(Console.out());
            }
        }


        logger.info("Logging set up for log4j");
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
