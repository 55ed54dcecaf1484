package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.scrub.ISensitiveDataScrubber;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Facts about the JVM the agent runs in: its arguments, system properties, environment, and
 * whether other agents are attached.
 */
public final class AgentSystemInfo
{
    private AgentSystemInfo()
    {
    }

    /** The JVM's input arguments (a new array the caller may change, e.g. scrub). */
    public static String[] getVMArgs()
    {
        // Any failure, such as missing management support, gives an empty array. countAgents()
        // then sees no agents and isSoleAgent() returns true.
        try
        {
            List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
            return args.toArray(new String[args.size()]);
        }
        catch (Throwable t)
        {
            return new String[0];
        }
    }

    /** The system properties as a sorted map (a copy). */
    public static Map<String, String> getVMSystemProperties()
    {
        Map<String, String> out = new TreeMap<String, String>();
        try
        {
            Properties p = System.getProperties();
            // Entries whose key or value is not a String are left out.
            for (String name : p.stringPropertyNames())
            {
                out.put(name, p.getProperty(name));
            }
        }
        catch (SecurityException e)
        {
            // nothing readable
        }
        return out;
    }

    public static Map<String, String> getEnvironmentVariables()
    {
        try
        {
            // The map returned by System.getenv() cannot be modified by callers.
            return System.getenv();
        }
        catch (SecurityException e)
        {
            return Collections.emptyMap();
        }
    }

    /**
     * Whether this is the only agent given to the JVM (at most one -javaagent, -agentpath or
     * -agentlib argument, apart from the JDWP debugger).
     */
    public static boolean isSoleAgent()
    {
        // The test is at most one, so it also holds when no agent argument is present at all.
        return countAgents(getVMArgs()) <= 1;
    }

    static int countAgents(String[] vmArgs)
    {
        int agents = 0;
        for (String a : vmArgs)
        {
            // The JDWP debugger is excluded by prefix. For example ["-javaagent:a.jar",
            // "-agentlib:jdwp=transport=dt_socket"] counts 1.
            if (a.startsWith("-javaagent:") || a.startsWith("-agentpath:")
                    || (a.startsWith("-agentlib:") && !a.startsWith("-agentlib:jdwp")))
            {
                agents++;
            }
        }
        return agents;
    }

    /**
     * Logs the JVM's name, vendor, version, arguments (scrubbed) and the Java home.
     */
    public static void logVMInfo(ILogger logger, ISensitiveDataScrubber scrubber)
    {
        if (logger == null)
        {
            return;
        }
        try
        {
            RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
            logger.info("JVM: " + rt.getVmName() + ", vendor " + rt.getVmVendor() + ", version " + rt.getVmVersion()
                    + ", Java " + System.getProperty("java.version") + ", home " + System.getProperty("java.home"));
            // getVMArgs() builds a new array, so scrubbing it changes only what is logged here.
            String[] args = getVMArgs();
            if (scrubber != null)
            {
                scrubber.scrubSystemProperties(args);
            }
            StringBuilder sb = new StringBuilder("JVM arguments:");
            for (String a : args)
            {
                sb.append(' ').append(a);
            }
            logger.info(sb.toString());
            // Integer division truncates: 536870912 bytes gives 512 MB. Without a heap limit,
            // maxMemory() returns Long.MAX_VALUE and a very large number is printed.
            logger.info("Processors: " + Runtime.getRuntime().availableProcessors() + ", max heap: "
                    + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB");
        }
        catch (Throwable t)
        {
            // Throwable is caught so that reading JVM details never stops the caller.
            logger.warn("Could not read JVM information", t);
        }
    }
}
