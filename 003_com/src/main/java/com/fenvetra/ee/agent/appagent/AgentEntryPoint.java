package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoader;

import java.io.File;
import java.io.FileFilter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

/**
 * The class the JVM calls for {@code -javaagent:<home>/javaagent.jar}. It lives with the other
 * boot classes on the bootstrap class path (the jar's manifest names itself in Boot-Class-Path),
 * builds the agent class loader over {@code <home>/lib}, creates the agent's JavaAgent in it and
 * calls its initialize method. Layout of the agent home:
 * <pre>
 *   javaagent.jar          this class and the boot classes the instrumented code calls
 *   lib/appagent.jar       the agent
 *   lib/tp/*.jar           third-party libraries of the agent
 *   conf/                  controller-info.xml, app-agent-config.xml, transactions.xml, logging/
 * </pre>
 * A home may also hold version directories ({@code ver<version>/lib, ver<version>/conf}); the
 * newest one with an agent jar is used when {@code <home>/lib} has none.
 */
public final class AgentEntryPoint
{
    public static final String AGENT_ENTRY_POINT_JAR = "javaagent.jar";

    public static final String AGENT_JAR = "appagent.jar";

    public static final String LIB_DIRECTORY = "lib";

    public static final String THIRD_PARTY_LIB_DIRECTORY = "tp";

    private static final String JAVA_AGENT_CLASS_NAME = "com.fenvetra.ee.agent.appagent.kernel.JavaAgent";

    /**
     * Packages of java.base the agent class loader and the agent reach by reflection (the boot
     * class lookup, class definition, class loader internals).
     */
    private static final String[] OPENED_JAVA_BASE_PACKAGES = {"java.lang", "java.lang.reflect", "java.net",
            "java.security", "java.util", "java.util.concurrent", "jdk.internal.loader", "jdk.internal.misc",
            "jdk.internal.reflect", "jdk.internal.module", "sun.nio.ch"};

    private static final String ENTRY_POINT_RESOURCE = AgentEntryPoint.class.getName().replace('.', '/') + ".class";

    public static volatile boolean reTransformSupported;

    public static volatile boolean reDefinitionSupported;

    private static volatile Object javaAgent;

    private static volatile ClassLoader agentClassLoader;

    private static volatile String baseInstallDirectory;

    private static volatile String agentLibUsed;

    private static volatile String javaAgentName = AGENT_ENTRY_POINT_JAR;

    private static volatile boolean inPreMain;

    private static volatile boolean runningAtJVMInit;

    private static volatile Thread mainThread;

    private static final List<URL> librariesAddedToBootClassPath = Collections.synchronizedList(new ArrayList<URL>());

    private AgentEntryPoint()
    {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation)
    {
        start(agentArgs, instrumentation, true);
    }

    public static void agentmain(String agentArgs, Instrumentation instrumentation)
    {
        start(agentArgs, instrumentation, false);
    }

    private static void start(String agentArgs, Instrumentation instrumentation, boolean atJvmInit)
    {
        try
        {
            if (AgentEntryPoint.class.getClassLoader() != null)
            {
                // Loaded from the class path rather than the boot class path: put the jar on the
                // boot class path and run the boot copy, which the agent's classes resolve to.
                startFromBootCopy(agentArgs, instrumentation, atJvmInit);
                return;
            }
            startAgent(agentArgs, instrumentation, atJvmInit);
        }
        catch (Throwable t)
        {
            // Never let a failure of the agent stop the application.
            System.err.println("Could not start the Java agent: " + t);
            t.printStackTrace(System.err);
        }
    }

    private static void startFromBootCopy(String agentArgs, Instrumentation instrumentation, boolean atJvmInit)
            throws Exception
    {
        File jar = locateEntryPointJar();
        if (jar == null)
        {
            throw new IllegalStateException("cannot locate " + AGENT_ENTRY_POINT_JAR);
        }
        instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(jar));
        Class<?> bootCopy = Class.forName(AgentEntryPoint.class.getName(), true, null);
        Method method = bootCopy.getMethod(atJvmInit ? "premain" : "agentmain", String.class, Instrumentation.class);
        method.invoke(null, agentArgs, instrumentation);
    }

    private static synchronized void startAgent(String agentArgs, Instrumentation instrumentation, boolean atJvmInit)
            throws Exception
    {
        if (javaAgent != null)
        {
            System.out.println("Java agent already started, ignoring repeated start");
            return;
        }
        mainThread = Thread.currentThread();
        runningAtJVMInit = atJvmInit;
        inPreMain = true;
        try
        {
            reTransformSupported = instrumentation.isRetransformClassesSupported();
            reDefinitionSupported = instrumentation.isRedefineClassesSupported();

            File entryJar = locateEntryPointJar();
            if (entryJar == null)
            {
                throw new IllegalStateException("cannot locate " + AGENT_ENTRY_POINT_JAR);
            }
            javaAgentName = entryJar.getName();
            librariesAddedToBootClassPath.add(entryJar.toURI().toURL());
            File home = entryJar.getAbsoluteFile().getParentFile();
            baseInstallDirectory = home.getAbsolutePath();

            File libDir = findAgentLibDirectory(home);
            if (libDir == null)
            {
                throw new IllegalStateException("no " + LIB_DIRECTORY + File.separator + AGENT_JAR + " under " + home);
            }
            agentLibUsed = libDir.getParentFile().getAbsolutePath();

            URL[] urls = agentClassPath(libDir);
            openJavaBase(instrumentation, AgentEntryPoint.class.getModule());
            AgentClassLoader loader = AgentClassLoader.getAgentClassLoader(urls, null, baseInstallDirectory);
            agentClassLoader = loader;
            openJavaBase(instrumentation, loader.getUnnamedModule());

            Class<?> javaAgentClass = loader.loadClass(JAVA_AGENT_CLASS_NAME);
            Object agent = javaAgentClass.getConstructor().newInstance();
            javaAgent = agent;
            Method initialize = javaAgentClass.getMethod("initialize", String.class, String.class, Instrumentation.class);
            try
            {
                initialize.invoke(agent, agentLibUsed, agentArgs, instrumentation);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        finally
        {
            inPreMain = false;
        }
    }

    /**
     * Opens the java.base packages the agent reflects into to the given module, where the JVM lets
     * an agent change java.base.
     */
    static void openJavaBase(Instrumentation instrumentation, Module target)
    {
        Module base = Object.class.getModule();
        if (!instrumentation.isModifiableModule(base))
        {
            return;
        }
        Set<String> packages = base.getPackages();
        Map<String, Set<Module>> opens = new HashMap<String, Set<Module>>();
        for (String pkg : OPENED_JAVA_BASE_PACKAGES)
        {
            if (packages.contains(pkg))
            {
                opens.put(pkg, Collections.singleton(target));
            }
        }
        instrumentation.redefineModule(base, Collections.<Module>emptySet(), opens, opens,
                Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
    }

    /**
     * The jar this class was loaded from: from the code source when loaded from the class path,
     * else from the resource URL the boot class path gives for this class.
     */
    static File locateEntryPointJar() throws Exception
    {
        CodeSource codeSource = AgentEntryPoint.class.getProtectionDomain().getCodeSource();
        if (codeSource != null && codeSource.getLocation() != null)
        {
            File f = new File(codeSource.getLocation().toURI());
            if (f.isFile())
            {
                return f;
            }
        }
        URL resource = ClassLoader.getSystemResource(ENTRY_POINT_RESOURCE);
        return resource == null ? null : jarOfResource(resource);
    }

    /**
     * "jar:file:/a/b/javaagent.jar!/x/Y.class" gives /a/b/javaagent.jar; other URLs give null.
     */
    static File jarOfResource(URL resource) throws Exception
    {
        String spec = resource.toString();
        if (!spec.startsWith("jar:"))
        {
            return null;
        }
        int separator = spec.indexOf("!/");
        String jarUrl = spec.substring("jar:".length(), separator < 0 ? spec.length() : separator);
        return new File(new URI(jarUrl));
    }

    /**
     * {@code <home>/lib} when it holds the agent jar, else the lib of the newest version directory
     * that does; null when there is none.
     */
    static File findAgentLibDirectory(File home)
    {
        File lib = new File(home, LIB_DIRECTORY);
        if (new File(lib, AGENT_JAR).isFile())
        {
            return lib;
        }
        File[] versionDirs = home.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                return f.isDirectory() && f.getName().startsWith("ver")
                        && new File(new File(f, LIB_DIRECTORY), AGENT_JAR).isFile();
            }
        });
        if (versionDirs == null || versionDirs.length == 0)
        {
            return null;
        }
        Arrays.sort(versionDirs);
        return new File(versionDirs[versionDirs.length - 1], LIB_DIRECTORY);
    }

    /**
     * The agent jar first, then the other jars of lib and lib/tp in name order.
     */
    static URL[] agentClassPath(File libDir) throws Exception
    {
        List<URL> urls = new ArrayList<URL>();
        urls.add(new File(libDir, AGENT_JAR).toURI().toURL());
        addJars(libDir, urls);
        addJars(new File(libDir, THIRD_PARTY_LIB_DIRECTORY), urls);
        return urls.toArray(new URL[0]);
    }

    private static void addJars(File dir, List<URL> urls) throws Exception
    {
        File[] jars = dir.listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                return f.isFile() && f.getName().endsWith(".jar") && !f.getName().equals(AGENT_JAR);
            }
        });
        if (jars == null)
        {
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars)
        {
            urls.add(jar.toURI().toURL());
        }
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
     * @return the directory holding javaagent.jar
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
        return agentLibUsed;
    }

    public static String getJavaAgentName()
    {
        return javaAgentName;
    }

    public static List<URL> getLibrariesAddedToBootClassPath()
    {
        synchronized (librariesAddedToBootClassPath)
        {
            return new ArrayList<URL>(librariesAddedToBootClassPath);
        }
    }

    public static boolean isInPreMain()
    {
        return inPreMain;
    }

    /**
     * True when started by premain with the JVM, false when attached later.
     */
    public static boolean isRunningAtJVMInit()
    {
        return runningAtJVMInit;
    }

    public static Thread getMainThread()
    {
        return mainThread;
    }
}
