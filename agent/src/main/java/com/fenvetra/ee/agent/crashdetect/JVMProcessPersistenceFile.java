/*
 * Saves a running JVM's identity, controller address, VM arguments and environment as a properties
 * file named after its node. A later start reads it back to build a DetectedJVM for a process that
 * did not remove it. write() and read() share the key names below, so a value missing from the
 * file comes back as null or as a numeric default. delete() removes the file, and
 * createDetectedJVM returns null when the recorded pid is the current process.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.util.StringEncoder;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A file the agent writes in its runtime directory while the JVM runs and deletes when the JVM
 * shuts down. Finding one at the next start means the JVM that wrote it ended without shutting
 * down, and its contents tell where to look for the crash log and whom to report it to.
 * The account key is stored only as a hash.
 */
public class JVMProcessPersistenceFile
{
    /**
     * With the sanitized node name these form the file name: node "web-1" gives
     * jvm-process-web-1.properties, so each directory holds one file per node name.
     */
    static final String FILE_PREFIX = "jvm-process-";
    static final String FILE_SUFFIX = ".properties";

    private static final String PID = "pid";
    private static final String APP_NAME = "application.name";
    private static final String TIER_NAME = "tier.name";
    private static final String NODE_NAME = "node.name";
    private static final String HOME_DIRECTORY = "home.directory";
    private static final String MACHINE_ID = "machine.id";
    private static final String UNIQUE_HOST_ID = "unique.host.id";
    private static final String NODE_ID = "node.id";
    private static final String CONTROLLER_HOST = "controller.host";
    private static final String CONTROLLER_PORT = "controller.port";
    /**
     * Holds the value passed to the constructor as hashedAccountKey; nothing in this class hashes
     * it.
     */
    private static final String ACCOUNT_KEY = "account.key.sha1";
    private static final String VERSION_DIRECTORY = "version.directory";
    /**
     * VM arguments are stored as vmarg.0, vmarg.1 and so on, in order.
     */
    private static final String VM_ARG_PREFIX = "vmarg.";
    /**
     * Each environment variable NAME is stored under env.NAME.
     */
    private static final String ENV_PREFIX = "env.";

    private final long pid;
    private final String directory;
    private final String appName;
    private final String tierName;
    private final String nodeName;
    private final String homeDirectory;
    private final String machineId;
    private final String uniqueHostId;
    private final long nodeID;
    private final String controllerHost;
    private final int controllerPort;
    private final String accountKey;
    private final String[] vmArgs;
    private final Map<String, String> environmentVars;
    private final String versionDirectory;
    private final ILogger logger;

    public JVMProcessPersistenceFile(long pid, String directory, String appName, String tierName, String nodeName,
                                     String homeDirectory, String machineId, String uniqueHostId, long nodeID,
                                     String controllerHost, int controllerPort, String hashedAccountKey,
                                     String[] vmArgs, Map<String, String> environmentVars, String versionDirectory,
                                     ILogger logger)
    {
        this.pid = pid;
        this.directory = directory;
        this.appName = appName;
        this.tierName = tierName;
        this.nodeName = nodeName;
        this.homeDirectory = homeDirectory;
        this.machineId = machineId;
        this.uniqueHostId = uniqueHostId;
        this.nodeID = nodeID;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.accountKey = hashedAccountKey;
        // Null arrays and maps become empty ones so write() can loop over them without null
        // checks.
        this.vmArgs = vmArgs == null ? new String[0] : vmArgs;
        this.environmentVars = environmentVars == null ? new HashMap<String, String>() : environmentVars;
        this.versionDirectory = versionDirectory;
        this.logger = logger;
    }

    static File fileFor(String directory, String nodeName)
    {
        return new File(directory, FILE_PREFIX + sanitize(nodeName) + FILE_SUFFIX);
    }

    private static String sanitize(String name)
    {
        // Every character other than a letter, digit, dot, underscore or dash becomes '_', so "my
        // node/1" gives "my_node_1"; a null name gives "unknown".
        return name == null ? "unknown" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public File getFile()
    {
        return fileFor(directory, nodeName);
    }

    /**
     * @return the file of the node in the directory, or null when there is none or it cannot be read
     */
    public static JVMProcessPersistenceFile read(String directory, String nodeName, ILogger logger)
    {
        if (directory == null)
        {
            return null;
        }
        // The file is found by node name alone, so only the file written for the same node name in
        // this directory is picked up.
        File file = fileFor(directory, nodeName);
        if (!file.isFile())
        {
            return null;
        }
        Properties p = new Properties();
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            p.load(in);
        }
        catch (IOException e)
        {
            if (logger != null)
            {
                logger.warn("Unable to read JVM process persistence file " + file + ": " + e);
            }
            return null;
        }
        finally
        {
            close(in);
        }
        List<String> args = new ArrayList<String>();
        // Indices must be contiguous: with vmarg.0 and vmarg.2 but no vmarg.1, only the first
        // argument is read back.
        for (int i = 0; p.getProperty(VM_ARG_PREFIX + i) != null; i++)
        {
            args.add(p.getProperty(VM_ARG_PREFIX + i));
        }
        Map<String, String> env = new HashMap<String, String>();
        for (String key : p.stringPropertyNames())
        {
            if (key.startsWith(ENV_PREFIX))
            {
                env.put(key.substring(ENV_PREFIX.length()), p.getProperty(key));
            }
        }
        try
        {
            // Missing keys fall back to pid -1, node id 0 and port 0, and a missing node name
            // falls back to the one asked for. A value that is present but not numeric throws
            // NumberFormatException, which is caught below and gives null.
            return new JVMProcessPersistenceFile(Long.parseLong(p.getProperty(PID, "-1")), directory,
                    p.getProperty(APP_NAME), p.getProperty(TIER_NAME), p.getProperty(NODE_NAME, nodeName),
                    p.getProperty(HOME_DIRECTORY), p.getProperty(MACHINE_ID), p.getProperty(UNIQUE_HOST_ID),
                    Long.parseLong(p.getProperty(NODE_ID, "0")), p.getProperty(CONTROLLER_HOST),
                    Integer.parseInt(p.getProperty(CONTROLLER_PORT, "0")), p.getProperty(ACCOUNT_KEY),
                    args.toArray(new String[0]), env, p.getProperty(VERSION_DIRECTORY), logger);
        }
        catch (NumberFormatException e)
        {
            if (logger != null)
            {
                logger.warn("JVM process persistence file " + file + " is damaged: " + e);
            }
            return null;
        }
    }

    public void write()
    {
        Properties p = new Properties();
        // Numeric fields are always written; string fields go through put, which leaves out nulls,
        // so read() returns null for them.
        p.setProperty(PID, Long.toString(pid));
        put(p, APP_NAME, appName);
        put(p, TIER_NAME, tierName);
        put(p, NODE_NAME, nodeName);
        put(p, HOME_DIRECTORY, homeDirectory);
        put(p, MACHINE_ID, machineId);
        put(p, UNIQUE_HOST_ID, uniqueHostId);
        p.setProperty(NODE_ID, Long.toString(nodeID));
        put(p, CONTROLLER_HOST, controllerHost);
        p.setProperty(CONTROLLER_PORT, Integer.toString(controllerPort));
        put(p, ACCOUNT_KEY, accountKey);
        put(p, VERSION_DIRECTORY, versionDirectory);
        for (int i = 0; i < vmArgs.length; i++)
        {
            put(p, VM_ARG_PREFIX + i, vmArgs[i]);
        }
        for (Map.Entry<String, String> e : environmentVars.entrySet())
        {
            put(p, ENV_PREFIX + e.getKey(), e.getValue());
        }
        File file = getFile();
        OutputStream out = null;
        try
        {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
            {
                // The mkdirs result is not checked; if the directory still cannot be made, opening
                // the stream below fails and the failure is only logged.
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            p.store(out, "JVM process persistence file, deleted at JVM shutdown");
        }
        catch (IOException e)
        {
            if (logger != null)
            {
                logger.warn("Unable to write JVM process persistence file " + file + ": " + e);
            }
        }
        finally
        {
            close(out);
        }
    }

    public boolean delete()
    {
        File file = getFile();
        // True when the file is gone afterwards, including when there was none to delete.
        return !file.exists() || file.delete();
    }

    /**
     * @return the JVM that wrote this file, or null when it is this JVM
     */
    public DetectedJVM createDetectedJVM(StringEncoder stringEncoder)
    {
        // A file holding this JVM's own pid describes a live process, not one that ended. If
        // currentPid cannot parse the pid it gives -1, which equals the default pid of a file
        // without a pid key, so such a file also yields null.
        if (pid == currentPid())
        {
            return null;
        }
        DetectedJVM detected = new DetectedJVM(pid, directory, homeDirectory, vmArgs, environmentVars,
                new AgentRegistrationInfo(appName, tierName, nodeName, false, false), System.currentTimeMillis(),
                stringEncoder, logger);
        detected.setProcessPersistenceFile(this);
        return detected;
    }

    private static long currentPid()
    {
        // The runtime name is commonly "pid@host", so "1234@server" gives 1234; without an '@' the
        // whole name is parsed.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        try
        {
            return Long.parseLong(at > 0 ? name.substring(0, at) : name);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Properties, being a Hashtable, rejects null values with a NullPointerException, so null
     * fields are left out.
     */
    private static void put(Properties p, String key, String value)
    {
        if (value != null)
        {
            p.setProperty(key, value);
        }
    }

    /**
     * Close failures are swallowed so they never replace the outcome of the read or write.
     */
    private static void close(java.io.Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException ignored)
            {
                // nothing to do
            }
        }
    }

    public long getPid()
    {
        return pid;
    }

    public String getDirectory()
    {
        return directory;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getTierName()
    {
        return tierName;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public String getHomeDirectory()
    {
        return homeDirectory;
    }

    public String getMachineId()
    {
        return machineId;
    }

    public String getUniqueHostId()
    {
        return uniqueHostId;
    }

    public long getNodeID()
    {
        return nodeID;
    }

    public String getControllerHost()
    {
        return controllerHost;
    }

    public int getControllerPort()
    {
        return controllerPort;
    }

    public String getAccountKey()
    {
        return accountKey;
    }

    public String[] getVmArgs()
    {
        // Returns a copy, so callers cannot change the stored arguments through it;
        // getEnvironmentVars, by contrast, returns the stored map itself.
        return vmArgs.clone();
    }

    public Map<String, String> getEnvironmentVars()
    {
        return environmentVars;
    }

    public String getVersionDirectory()
    {
        return versionDirectory;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "/dir/jvm-process-web-1.properties [pid 1234, node web-1]".
        return getFile().getPath() + " [pid " + pid + ", node " + nodeName + "]";
    }
}
