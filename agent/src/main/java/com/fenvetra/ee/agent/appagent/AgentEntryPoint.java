package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class the JVM calls for {@code -javaagent:<home>/javaagent.jar}; the jar's manifest puts it on
 * the boot class path with the boot classes. It builds the agent class loader over
 * {@code <home>/lib/appagent.jar} and {@code <home>/lib/tp/*.jar}, creates the agent's JavaAgent in it
 * and calls its initialize method.
 * <p>
 * The multi-agent manager calls premain on a copy of this class that its own class loader loads from
 * javaagent.jar, with the copied install in {@code appagent.install.dir}: that copy starts a separate
 * agent, whose class loader has the copy's loader as parent so that the agent's classes see the copy.
 */
public final class AgentEntryPoint
{
    public static final String AGENT_ENTRY_POINT_JAR = "javaagent.jar";

    private static final String JAVA_AGENT_CLASS_NAME = "com.fenvetra.ee.agent.appagent.kernel.JavaAgent";

    /**
     * Packages of java.base the agent class loader and the agent reach by reflection.
     */
    private static final String[] OPENED_JAVA_BASE_PACKAGES = {"java.lang", "java.lang.reflect", "java.net",
            "java.security", "java.util", "java.util.concurrent", "java.util.concurrent.locks", "jdk.internal.loader",
            "jdk.internal.misc", "jdk.internal.reflect", "jdk.internal.module", "sun.nio.ch"};

    public static volatile boolean reTransformSupported;

    public static volatile boolean reDefinitionSupported;

    /** The JVM's instrumentation, kept by the boot copy: the multi-agent manager's changes no module. */
    private static volatile Instrumentation jvmInstrumentation;

    private static volatile Object javaAgent;

    private static volatile ClassLoader agentClassLoader;

    private static volatile String baseInstallDirectory;

    private static volatile List<URL> librariesAddedToBootClassPath = Collections.emptyList();

    private static volatile boolean inPreMain;

    private static volatile Thread mainThread;

    private AgentEntryPoint()
    {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation)
    {
        // Recorded first, so it names the thread that ran premain even when startup fails.
        mainThread = Thread.currentThread();
        inPreMain = true;
        try
        {
            // A null loader means this is the bootstrap copy. Only that copy keeps the
            // instrumentation, which every copy then uses to open java.base.
            ClassLoader parent = AgentEntryPoint.class.getClassLoader();
            if (parent == null)
            {
                jvmInstrumentation = instrumentation;
            }
            reTransformSupported = instrumentation.isRetransformClassesSupported();
            reDefinitionSupported = instrumentation.isRedefineClassesSupported();
            // The cast assumes this class was loaded from a jar, and getJarFileURL gives
            // javaagent.jar itself.
            URL entryJar = ((JarURLConnection) AgentEntryPoint.class.getResource("AgentEntryPoint.class").openConnection())
                    .getJarFileURL();
            librariesAddedToBootClassPath = Collections.singletonList(entryJar);
            // appagent.install.dir, when set, replaces the directory holding javaagent.jar as the
            // agent's home.
            File home = new File(System.getProperty("appagent.install.dir", new File(entryJar.toURI()).getParent()));
            baseInstallDirectory = home.getAbsolutePath();

            List<URL> urls = new ArrayList<URL>();
            urls.add(new File(home, "lib/appagent.jar").toURI().toURL());
            // If lib/tp does not exist, listFiles returns null and the sort throws. The catch
            // below then reports it and the agent does not start.
            File[] thirdPartyJars = new File(home, "lib/tp").listFiles();
            // Sorting gives the class path the same order whatever order the file system lists the
            // jars in.
            Arrays.sort(thirdPartyJars);
            for (File jar : thirdPartyJars)
            {
                urls.add(jar.toURI().toURL());
            }
            // This runs before the loader is built, and the loader's unnamed module is opened only
            // once the loader exists.
            openJavaBaseThroughBootCopy(AgentEntryPoint.class.getModule());
            // the install directory tells the loader whose javaagent.jar classes the bootstrap holds:
            // none for the manager's copy, whose loader holds its own
            AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(urls.toArray(new URL[0]), parent,
                    parent == null ? baseInstallDirectory : null);
            agentClassLoader = loader;
            openJavaBaseThroughBootCopy(loader.getUnnamedModule());

            // JavaAgent lives in the agent loader, which this class cannot link against, so it is
            // reached by reflection.
            Class<?> javaAgentClass = loader.loadClass(JAVA_AGENT_CLASS_NAME);
            javaAgent = javaAgentClass.getConstructor().newInstance();
            javaAgentClass.getMethod("initialize", String.class, String.class, Instrumentation.class)
                    .invoke(javaAgent, baseInstallDirectory, agentArgs, instrumentation);
        }
        catch (Throwable t)
        {
            // Never let a failure of the agent stop the application.
            System.err.println("Could not start the Java agent: " + t);
            t.printStackTrace(System.err);
        }
        finally
        {
            // The flag is cleared even when startup failed.
            inPreMain = false;
        }
    }

    private static void openJavaBaseThroughBootCopy(Module target) throws Exception
    {
        // Loading with a null loader gives the bootstrap copy, whose jvmInstrumentation is set. In
        // the manager's copy that field stays null.
        Class.forName(AgentEntryPoint.class.getName(), true, null).getMethod("openJavaBase", Module.class).invoke(null, target);
    }

    /**
     * Opens the java.base packages the agent reflects into to the given module, with the JVM's
     * instrumentation.
     */
    public static void openJavaBase(Module target)
    {
        Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
        for (String pkg : OPENED_JAVA_BASE_PACKAGES)
        {
            opens.put(pkg, Collections.singleton(target));
        }
        // Object's module is java.base. The same map is passed as both exports and opens, so
        // target gets both exports and deep reflective access to each package.
        jvmInstrumentation.redefineModule(Object.class.getModule(), Collections.<Module>emptySet(), opens, opens,
                Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
    }

    /**
     * @return the agent's JavaAgent, null before premain created it
     */
    public static Object getJavaAgent()
    {
        return javaAgent;
    }

    public static ClassLoader getClassLoader()
    {
        return agentClassLoader;
    }

    /**
     * @return the agent's home: the directory holding javaagent.jar, or appagent.install.dir
     */
    public static String getBaseInstallDirectory()
    {
        return baseInstallDirectory;
    }

    /**
     * @return the directory whose lib the agent was loaded from
     */
    public static String getAgentLibUsed()
    {
        // This returns the same home as getBaseInstallDirectory.
        return baseInstallDirectory;
    }

    public static String getJavaAgentName()
    {
        return AGENT_ENTRY_POINT_JAR;
    }

    public static List<URL> getLibrariesAddedToBootClassPath()
    {
        return librariesAddedToBootClassPath;
    }

    public static boolean isInPreMain()
    {
        return inPreMain;
    }

    /**
     * True: the agent starts only from premain, with the JVM.
     */
    public static boolean isRunningAtJVMInit()
    {
        return true;
    }

    public static Thread getMainThread()
    {
        return mainThread;
    }
}
