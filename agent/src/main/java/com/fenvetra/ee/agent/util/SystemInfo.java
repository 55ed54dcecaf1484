/*
 * Builds short readable strings that describe the JVM and the operating system from standard
 * system properties, with the processor count added.
 */
package com.fenvetra.ee.agent.util;

/**
 * One-line descriptions of the JVM and the machine, for logs.
 */
public final class SystemInfo
{
    private SystemInfo()
    {
    }

    /**
     * A property that is not set shows up as the text "null" in the result.
     */
    public static String getVMInfo()
    {
        return System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + " ("
                + System.getProperty("java.vm.vendor") + "), Java " + System.getProperty("java.version");
    }

    /**
     * The processor count is read at the moment of the call, so it can change from one call to the
     * next.
     */
    public static String getMachineInfo()
    {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                + ", " + Runtime.getRuntime().availableProcessors() + " processors";
    }
}
