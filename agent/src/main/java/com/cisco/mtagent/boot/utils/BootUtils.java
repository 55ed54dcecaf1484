/*
 * Boot-time helpers for an agent, kept in one class that is reached through a static singleton set
 * by whichever constructor ran last. It covers per-thread key/value storage, a static process-wide
 * map, locating the jar or directory a class came from, collecting and adding jars to URL class
 * loaders, and reading settings from environment variables or system properties under several name
 * spellings. It also queues extra Java agent jars through addJavaAgentToLaunch, and
 * launchAdditionalJavaAgentsThread later starts them in registration order on a background thread.
 * Smaller helpers build stack-trace text, detect the Java major version, and walk directory trees.
 */
package com.cisco.mtagent.boot.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class BootUtils {
    /**
     * Created lazily by the first setThreadObject call on this instance; each thread then gets its
     * own ConcurrentHashMap under it.
     */
    private ThreadLocal<Map<String, Object>> threadObject;
    private final Logger logger;
    private final Controller controller;
    /**
     * Overwritten by every constructor, so getInstance returns the most recently built instance,
     * or null before any is built.
     */
    private static BootUtils bootUtils;
    /**
     * Static and lazily created as a plain HashMap on the first putGeneralBootStorage call, so it
     * is shared by the whole process.
     */
    private static Map<String, Object> generalBootStorageMap;
    public static final String CISCO_PREFIX_PROP = "cisco.";
    public static final String CISCO_PREFIX_ENV = "CISCO_";

    public static BootUtils getInstance() {
        return bootUtils;
    }

    public BootUtils(Logger logger, Controller controller) {
        bootUtils = this;
        this.logger = logger;
        this.controller = controller;
    }

    public BootUtils() {
        bootUtils = this;
        this.logger = Logger.getLogger();
        this.controller = Controller.getController();
    }

    /**
     * Trims the input and hashes its bytes in the platform default charset, so "abc" and " abc "
     * give the same CRC32 value.
     */
    public long getCRC(String input) {
        byte[] bytes = input.trim().getBytes();
        Checksum checksum = new CRC32();

        checksum.update(bytes, 0, bytes.length);
        return checksum.getValue();
    }

    /**
     * Reads in 1024-byte chunks until end of stream, then closes the stream, so the caller must
     * not reuse it; a null stream yields an empty array rather than an exception.
     */
    public byte[] streamToByteArray(InputStream stream) throws IOException {
        if (stream == null) {
            this.logger.log("Null stream sent to streamToByteArray...sending empty byte array back");
            return new byte[0];
        } else {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int line = 0;

            while((line = stream.read(buffer)) != -1) {
                os.write(buffer, 0, line);
            }

            stream.close();
            os.flush();
            os.close();
            return os.toByteArray();
        }
    }

    /**
     * Removes only the calling thread's map; other threads keep their entries.
     */
    public void clearThreadLocal() {
        if (this.threadObject != null) {
            this.threadObject.remove();
        }

    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null name or value throws
     * NullPointerException here.
     */
    public void setThreadObject(String name, Object value) {
        if (this.threadObject == null) {
            this.threadObject = new ThreadLocal<>();
        }

        Map<String, Object> map = this.threadObject.get();
        if (map == null) {
            this.threadObject.set(map = new ConcurrentHashMap<>());
        }

        map.put(name, value);
    }

    public Object getThreadObject(String name) {
        return this.getThreadObject(name, false);
    }

    /**
     * With doClear true this is a read-and-remove, so a second call for the same name on the same
     * thread returns null.
     */
    public Object getThreadObject(String name, boolean doClear) {
        if (this.threadObject == null) {
            return null;
        } else {
            Map<String, Object> map = this.threadObject.get();
            if (map == null) {
                return null;
            } else {
                Object returnObj = map.get(name);
                if (doClear) {
                    map.remove(name);
                }

                return returnObj;
            }
        }
    }

    /**
     * Expects setThreadObject to have run on this instance first, since that is where the
     * ThreadLocal is created; the map returned is the live per-thread map, not a copy.
     */
    public Map<String, Object> getThreadMap() {
        return this.threadObject.get();
    }

    /**
     * Module classes keep their "jrt:/" URL unchanged; otherwise "file:" and "!/" are stripped and
     * the path is URL-decoded, so "%20" becomes a space. If the result is not an existing file, it
     * falls back to getJarForClass.
     */
    public String getJarLocationFromClass(Class cl) {
        if (cl.getProtectionDomain() != null && cl.getProtectionDomain().getCodeSource() != null && cl.getProtectionDomain().getCodeSource().getLocation() != null) {
            URL location = cl.getProtectionDomain().getCodeSource().getLocation();
            if (location.toString().startsWith("jrt:/")) {
                return location.toString();
            } else {
                String jar = location.getFile().replace("file:", "").replace("!/", "");

                try {
                    jar = URLDecoder.decode(jar, "UTF-8");
                } catch (Exception e) {
                    this.logger.logWarning(false, "Exception Decoding jar " + jar + " while trying to get jar location...");
                }

                // The fallback can return a different kind of path: a directory above the jar
                // rather than the jar itself.
                return !(new File(jar)).exists() ? getJarForClass(cl) : jar;
            }
        } else {
            return null;
        }
    }

    public static void putGeneralBootStorage(String key, Object value) {
        if (generalBootStorageMap == null) {
            generalBootStorageMap = new HashMap<>();
        }

        generalBootStorageMap.put(key, value);
    }

    public static Object getGeneralBootStorage(String key) {
        return generalBootStorageMap == null ? null : generalBootStorageMap.get(key);
    }

    public static String getJarForClass(Class clazz) {
        try {
            if (clazz == null) {
                return null;
            } else {
                // Looks the class up as a resource through the system class loader, so classes
                // that loader cannot see give null.
                URL url = ClassLoader.getSystemResource(clazz.getName().replace(".", "/") + ".class");
                if (url == null) {
                    return null;
                } else {
                    String loc = url.toString();
                    if (loc == null) {
                        return null;
                    } else {
                        // For a jar URL such as "jar:file:/opt/a/lib/x.jar!/p/C.class", the part
                        // before "!" is cut to "jar:file:/opt/a/lib/x.jar", then two parent steps
                        // give "jar:file:/opt/a", which becomes "/opt/a" once the prefixes are
                        // removed.
                        int index = loc.indexOf("!");
                        if (index >= 0) {
                            loc = (new File(loc.substring(0, index))).getParentFile().getParent();
                        }

                        String jarName = loc.replace("file:", "").replace("jar:", "");
                        return URLDecoder.decode(jarName, "UTF-8");
                    }
                }
            }
        } catch (Throwable t) {
            Logger.getLogger().logError(false, "Problem with getJarForClass for class " + clazz + " , Error: " + Logger.getLogger().getStackTrace(t));
            return null;
        }
    }

    /**
     * Accepts either a directory, whose entries are listed, or a single path treated as the only
     * entry; only names ending in ".jar" are kept. Any Throwable, including an unreadable
     * directory, makes the result null instead of an empty array.
     */
    public static URL[] getJarsToLoad(String loaderName, String dir, List<String> excludeJars) {
        try {
            Logger.getLogger().log(false, "Now adding jars from " + dir + " for class loader " + loaderName);
            List<URL> jarList = new ArrayList<>();
            File dirf = new File(dir);
            String[] jars = dirf.isDirectory() ? (new File(dir)).list() : new String[]{dir};
            int loadedJars = 0;

            for (String jar : jars) {
                if (jar.endsWith(".jar")) {
                    // A single-file path is used as given, while directory entries are joined to
                    // the directory with the platform separator.
                    jar = dirf.isDirectory() ? dir + File.separator + jar : jar;
                    File jarFile = new File(jar);
                    if (excludeJars == null || !doExclude(excludeJars, jar)) {
                        Logger.getLogger().log(false, "Adding jar " + jar + " from directory " + dir + " to " + loaderName);
                        ++loadedJars;
                        jarList.add(jarFile.toURI().toURL());
                    }
                }
            }

            Logger.getLogger().log("Loaded " + loadedJars + " jars from " + dir);
            return jarList.toArray(new URL[0]);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Exclusion is a plain substring test on the full path, so an exclude of "test" also drops
     * "/lib/mytest-1.jar".
     */
    private static boolean doExclude(List<String> excludeJars, String jarName) {
        for (String exclude : excludeJars) {
            if (jarName.contains(exclude)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reaches URLClassLoader's protected addURL by reflection; the first failure is logged once
     * and the remaining files in the list are not added.
     */
    public static void addJarsToLoader(URLClassLoader loader, File[] fileList, String whichLoader) {
        try {
            Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            m.setAccessible(true);

            for (File f : fileList) {
                m.invoke(loader, f.toURI().toURL());
                Logger.getLogger().log("Adding jar file " + f.getAbsolutePath() + " to " + whichLoader + " Class Loader...");
            }
        } catch (Throwable t) {
            Logger.getLogger().logError(false, "Could not add jars to loader " + loader + "...");
        }

    }

    /**
     * Reduces java.version to the major number: "1.8.0_292" gives 8 from the single character
     * after "1.", "11.0.2" gives 11, and "17-ea" has no dot, so the "-" cut gives 17.
     */
    public static int getVersion() {
        String version = System.getProperty("java.version");
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if (dot != -1) {
                version = version.substring(0, dot);
            }

            int slash = version.indexOf("-");
            if (slash != -1) {
                version = version.substring(0, slash);
            }
        }

        return Integer.parseInt(version);
    }

    /**
     * Loads each named class through the controller's boot class loader parent with initialization
     * on, so static initializers run now; blank names are skipped, and a failing class is logged
     * without stopping the rest.
     */
    public void preloadBootClasses(String[] preloadClasses) {
        for (String preloadClass : preloadClasses) {
            if (preloadClass.trim().length() > 0) {
                try {
                    Class.forName(preloadClass, true, this.controller.getBootClassLoaderParent());
                    this.logger.log(false, "Preloaded class " + preloadClass);
                } catch (Throwable t) {
                    this.logger.log(false, "Could not preload class " + preloadClass + ", Error: " + t);
                }
            }
        }

    }

    /**
     * The result has the runtime component type of first and holds first's elements followed by
     * second's.
     */
    public <T> T[] combineArrays(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public boolean containsCallStack() {
        return true;
    }

    public String getStackTrace() {
        return this.getStackTrace(Thread.currentThread().getStackTrace(), 0);
    }

    public String getStackTrace(StackTraceElement[] st) {
        return this.getStackTrace(st, 0);
    }

    public String getStackTrace(int skip) {
        return this.getStackTrace(Thread.currentThread().getStackTrace(), skip);
    }

    /**
     * The loop walks i downward, but the index it reads, max - i, runs upward from 0, so the
     * output keeps the original order minus the first skip entries; with 5 elements and skip 2,
     * indices 2, 3 and 4 are printed, one per line.
     */
    private String getStackTrace(StackTraceElement[] st, int skip) {
        StringBuilder sb = new StringBuilder();
        int max = st.length - 1;
        int skipAfter = max - skip;
        int count = 0;

        for(int i = max; i >= 0; --i) {
            if (max - i >= skip) {
                sb.append(st[max - i].toString());
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    public Collection<File> getAllFiles(String startDir, boolean recursive) {
        return this.getAllFiles(startDir, null, recursive);
    }

    /**
     * Results go into a HashSet, so order is not kept; matchExt is a suffix test on the absolute
     * path, such as ".jar". A missing or unreadable start directory gives an empty set.
     */
    public Collection<File> getAllFiles(String startDir, String matchExt, boolean recursive) {
        File dir = new File(startDir);
        Set<File> fileTree = new HashSet<>();
        if (dir.listFiles() == null) {
            return fileTree;
        } else {
            File[] dirFiles = dir.listFiles();
            if (dirFiles != null) {
                for (File entry : dirFiles) {
                    if (entry.isFile()) {
                        if (matchExt == null || entry.getAbsolutePath().endsWith(matchExt)) {
                            fileTree.add(entry);
                        }
                    } else if (recursive) {
                        fileTree.addAll(this.getAllFiles(entry.getAbsolutePath(), matchExt, recursive));
                    }
                }
            }

            return fileTree;
        }
    }

    /**
     * Only directories are collected; each subdirectory is added, and with recursive set its
     * descendants are added as well.
     */
    public Collection<File> getAllDirs(String startDir, boolean recursive) {
        File dir = new File(startDir);
        Set<File> fileTree = new HashSet<>();
        if (dir.listFiles() == null) {
            return fileTree;
        } else {
            File[] dirFiles = dir.listFiles();
            if (dirFiles != null) {
                for (File entry : dirFiles) {
                    if (entry.isDirectory()) {
                        if (recursive) {
                            fileTree.addAll(this.getAllDirs(entry.getAbsolutePath(), recursive));
                        }

                        fileTree.add(entry);
                    }
                }
            }

            return fileTree;
        }
    }

    public static String getPropertyOrEnv(String name) {
        return getPropertyOrEnv(name, null);
    }

    /**
     * When a default is passed, _getPropertyOrEnv already returns it on a miss, so the prefixed
     * lookup runs only when def is null or the default itself is null.
     */
    public static String getPropertyOrEnv(String name, String def) {
        String value = _getPropertyOrEnv(name, def);
        if (value == null) {
            // The first character chooses the prefix style: "agent.home" is retried as
            // "cisco.agent.home", while "AGENT_HOME" is retried as "CISCO_AGENT_HOME".
            boolean isLower = Character.isLowerCase(name.charAt(0));
            if (isLower) {
                value = _getPropertyOrEnv("cisco." + name, def);
            } else {
                value = _getPropertyOrEnv("CISCO_" + name, def);
            }
        }

        return value;
    }

    /**
     * Lookup order is the exact environment variable, the exact system property, the upper-case
     * env spelling with dots turned to underscores, and then the lower-case property spelling with
     * underscores turned to dots. For "cisco.agent.home", the third step tries "CISCO_AGENT_HOME".
     */
    private static String _getPropertyOrEnv(String name, String def) {
        String value = System.getenv(name);
        if (value != null) {
            return value;
        } else {
            value = System.getProperty(name);
            if (value != null) {
                return value;
            } else {
                value = System.getenv(name.toUpperCase().replace(".", "_"));
                if (value == null) {
                    value = System.getProperty(name.toLowerCase().replace("_", "."));
                }

                return value == null ? def : value;
            }
        }
    }

    /**
     * Holds one queued agent jar path and the properties to publish before that agent starts.
     */
    static class JavaAgentToLaunch {
        String agentJar;
        Properties agentJarProperties;

        JavaAgentToLaunch(String agentJar, Properties agentJarProperties) {
            this.agentJar = agentJar;
            this.agentJarProperties = agentJarProperties;
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Generated {
    }

    /**
     * Filled by addJavaAgentToLaunch and read later by the launcher thread, in insertion order.
     */
    private static List<JavaAgentToLaunch> javaAgentToLaunchList = new ArrayList<>();

    public static void addJavaAgentToLaunch(String agentJar, Properties agentJarProperties) {
        javaAgentToLaunchList.add(new JavaAgentToLaunch(agentJar, agentJarProperties));
    }

    /**
     * Nothing is started when no agents are queued; otherwise a daemon thread, which does not keep
     * the JVM alive, waits delayMs and then launches the agents one after another.
     */
    public static void launchAdditionalJavaAgentsThread(final long delayMs, final Instrumentation instrumentation) {
        if (javaAgentToLaunchList.size() == 0) {
            return;
        }

        Thread t = new Thread("Cisco-Multi-Tenant-Agent-Premain-Thread-Launching-Agent") {
            public void run() {
                try {
                    if (delayMs > 0L) {
                        Logger.getLogger().log("Will be loading Java Agents after waiting " + delayMs + " Milliseconds...");
                        Thread.sleep(delayMs);
                    }
                } catch (Exception e) {
                }

                for (BootUtils.JavaAgentToLaunch javaAgentToLaunch : BootUtils.javaAgentToLaunchList) {
                    BootUtils.launchJavaAgent(javaAgentToLaunch.agentJar, javaAgentToLaunch.agentJarProperties, instrumentation);
                }

            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Publishes the agent's properties as trimmed system properties before loading, so the agent
     * sees them from its first line of code.
     */
    private static void launchJavaAgent(String agentJar, Properties agentJarProperties, Instrumentation instrumentation) {
        Logger logger = Logger.getLogger();
        String agentName = (new File(agentJar)).getName();
        logger.log("Now loading Additional Java Agent " + agentName + " from location " + agentJar);

        for (String key : agentJarProperties.stringPropertyNames()) {
            String value = agentJarProperties.getProperty(key);
            System.setProperty(key.trim(), value.trim());
        }

        ClassLoader original = Thread.currentThread().getContextClassLoader();

        try {
            String agentPath = (new File(agentJar)).getCanonicalPath();
            URL agentJarUrl = new URL("file:///" + agentPath);
            // Each agent gets its own loader whose parent is the system class loader.
            URLClassLoader urlClassLoader = new URLClassLoader(new URL[]{agentJarUrl}, ClassLoader.getSystemClassLoader());
            Manifest manifest;
            try (JarInputStream jarInputStream = new JarInputStream(new FileInputStream(agentPath))) {
                manifest = jarInputStream.getManifest();
            }
            // The entry class comes from the manifest's Agent-Class attribute, and its static
            // premain(String, Instrumentation) is called with an empty argument string.
            String agentEntryPointClassName = manifest.getMainAttributes().getValue("Agent-Class");
            logger.log("Now loading Java Agent Manifest for " + agentName + ", Manifest: is " + manifest.getMainAttributes().entrySet().toString());
            Class<?> agentEntryClass = urlClassLoader.loadClass(agentEntryPointClassName);
            Method agentPremain = agentEntryClass.getMethod("premain", String.class, Instrumentation.class);
            // The context class loader is the system loader while premain runs, and it is put back
            // afterwards whether loading succeeded or was caught and logged.
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            String arg = "";
            agentPremain.invoke(null, arg, instrumentation);
            logger.log("Successfully loaded Java Agent " + agentName);
        } catch (Exception e) {
            logger.logError(false, "Failed to load agent: " + agentName + " from location " + agentJar);
            logger.logError(false, e.toString());
            logger.logError(false, logger.getStackTrace(e));
        }

        Thread.currentThread().setContextClassLoader(original);
    }
}
