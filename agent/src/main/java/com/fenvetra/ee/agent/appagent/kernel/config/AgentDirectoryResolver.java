/*
 * Resolves the agent's configuration and log directories. Each getter looks up its own system
 * property, falls back to the caller's default, prints the chosen directory to both the console
 * and the logger, and returns it; the type argument only labels the log line.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.IAgentDirectoryResolver;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.io.PathResolver;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.IOException;

public class AgentDirectoryResolver implements IAgentDirectoryResolver {

    private final ILogger logger;

    private static final String USER_DIR = "user.dir";


    public AgentDirectoryResolver(final ILogger logger) {
        this.logger = logger;
    }


    @Override
    public String getConfDir(String defaultConfDir) {
        return getDynamicDirectory("appdynamics.agent.conf.dir", defaultConfDir, "conf");
    }

    @Override
    public String getLogDir(String defaultLogsDir) {
        return getDynamicDirectory("appdynamics.agent.logs.dir", defaultLogsDir, "logging");
    }


    /**
     * System.getProperty returns def when the key is unset. Through the catch, def is also used
     * for any exception, such as a SecurityException raised under a security manager.
     */
    private String getDynamicDirectory(final String key, final String def, final String type) {
        try {
            String directory = System.getProperty(key, def);
            logAgentDirectory(directory, type);
            return directory;
        } catch (Exception e) {
            Console.out().println("Error in getting agent " + key + " directory from system property (" + key + "), returning" +
                    "default directory " + def + ". Error message " +
                    e.getMessage());

            logger.warn("Error in getting agent " + key + " directory from system property (" + key + "), returning" +
                    "default directory " + def + ". Error message " +
                    e.getMessage());
        }
        // Reached only after an exception, because the normal path returns inside the try.
        return def;
    }


    private void logAgentDirectory(final String directory, final String type) {
        // The logged path is resolved against the working directory and validated on disk. If that
        // throws IOException, the raw value is logged instead; either way the caller still
        // receives the unresolved directory.
        try {

            Console.out().println("Agent " + type + " directory set to [" + PathResolver.getResolvedAndValidatedPathOnDisk(System.getProperty(USER_DIR), directory) + "]");
            logger.info("Agent " + type + " directory set to [" + PathResolver.getResolvedAndValidatedPathOnDisk(System.getProperty(USER_DIR), directory) + "]");
        } catch (IOException e) {
            Console.out().println("Agent " + type + " directory set to [" + directory + "]");
            logger.info("Agent " + type + " directory set to [" + directory + "]");
        }
    }


}
