package com.appdynamics.instrumentation.sdk.util;

import java.io.File;

/**
 * What an instrumentation plugin may ask about the agent it runs in: the directory the agent loads
 * plugins from (set by the agent when it picks the directory).
 */
public final class AgentInfoUtil {

    /**
     * Volatile so the path set at agent start is seen by plugin threads.
     */
    private static volatile String sdkPluginDirectory;

    private AgentInfoUtil() {
    }

    public static void initialize(String sdkPluginDirectoryPath) {
        // Not checked: null makes the directory unknown again, and a later call replaces the path.
        sdkPluginDirectory = sdkPluginDirectoryPath;
    }

    /**
     * The plugin directory, or null before the agent has chosen one.
     */
    public static String getSdkPluginDirectory() {
        return sdkPluginDirectory;
    }

    /**
     * A file of the plugin directory, for plugins that ship configuration next to their jar; null
     * before the directory is known.
     */
    public static File getFileInSdkPluginDirectory(String fileName) {
        String dir = sdkPluginDirectory;
        // Only builds the path; the file need not exist.
        return dir == null ? null : new File(dir, fileName);
    }
}
