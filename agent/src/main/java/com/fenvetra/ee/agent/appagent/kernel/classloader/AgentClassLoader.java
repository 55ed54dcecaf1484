/*
 * Acts as a class loader for the agent's own code, defining the agent's classes itself before
 * asking its parent, with the concrete strategy supplied by version-specific subclasses chosen in
 * the static factories. After construction, preLoadAgentClasses() eagerly defines classes from the
 * jar and zip URLs and records the names found in the agent jar; once that has finished,
 * loadClass() first consults those records and only then falls back to the subclass's
 * loadClassParentLast(). Bytecode generated elsewhere can be handed in with defineGeneratedClass()
 * and is defined lazily on first lookup, and defineImplementedInterface() pushes interface bytes
 * into the parent loader and remembers the result. A per-thread counter set by
 * setTransformOnCurrentThread() lets loadClass() refuse loads while a transform is active, and a
 * ReentrantLock, also exposed through tryToLock()/releaseLock(), serialises the delegated load
 * path.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This classloader uses Child First Class Loading ; i.e. you need to use this
 * classloader for *all* classes part of AppDynamics.
 */
public abstract class AgentClassLoader extends URLClassLoader implements IAgentClassLoader {
    /**
     * Holds bytes and protection domain for a class registered through defineGeneratedClass()
     * until findGeneratedClass() removes and defines it, so each entry is used at most once.
     */
    private static class GeneratedClass {
        private byte[] classBytes;
        private ProtectionDomain protectionDomain;

        GeneratedClass(byte[] classBytes, ProtectionDomain protectionDomain) {
            this.classBytes = classBytes;
            this.protectionDomain = protectionDomain;
        }

        byte[] getClassBytes() {
            return this.classBytes;
        }

        ProtectionDomain getProtectionDomain() {
            return this.protectionDomain;
        }
    }

    /**
     * System property read by getRegistrationMethod(); only the exact lowercase string "false"
     * turns parallel-capable registration off.
     */
    private static final String CONCURRENT_CLASS_LOADING_PROPERTY =
            "appdynamics.agent.concurrent.class.loading";

    /**
     * Looks up ClassLoader.registerAsParallelCapable reflectively, makes it accessible and invokes
     * it statically, returning the Method when the lookup succeeded or null when the feature is
     * disabled or the method does not exist. NoSuchMethodException is printed to stderr, and any
     * other Throwable is printed as a stack trace rather than thrown, so callers never see a
     * failure here.
     */
    protected static Method getRegistrationMethod() {
        Method registerMethod = null;

        // ClassLoader can be made to be parallel capable to allow for concurrent
        // thread class loading, unless the property is set to "false".
        String value = System.getProperty(CONCURRENT_CLASS_LOADING_PROPERTY);
        // The comparison is case-sensitive: unset, "FALSE" or "no" all leave concurrent loading
        // enabled; only "false" disables it.
        boolean enableConcurrentClassLoading = !"false".equals(value);

        if (enableConcurrentClassLoading) {
            try {
                registerMethod = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable");
                registerMethod.setAccessible(true);
                registerMethod.invoke(null);
            } 
            catch (NoSuchMethodException nsme) {
                // we're < Java 7
                System.err.println("Failure: " + nsme);
            }  
            catch (Throwable tt) {
                tt.printStackTrace();
            }
        }

        return registerMethod;
    }
    
    /**
     * Static, so it is shared by every instance; setLogger() replaces it for all of them at once.
     */
    protected static IAgentBootLogger logger = new SysOutAgentBootLogger();

    // List of prefixes of fully qualified class names to be preloaded.
    private static final String[] CLASS_PREFIXES_TO_PRELOAD = {
            "com.fenvetra.ee.agent.appagent.kernel.",
            "com.fenvetra.ee.agent.appagent.services.bciengine.",
            "com.fenvetra.ee.agent.commonservices.metricgeneration",
            "com.fenvetra.ee.agent.util.",
            "com.fenvetra.ee.util.",
            "com.fenvetra.org.objectweb.asm.",
    };

    /**
     * Jar name used for the boot class scan when AgentEntryPoint cannot provide one.
     */
    private static String JAVA_AGENT_JAR_FILE_NAME = "javaagent.jar";

    /**
     * Any class name containing this package is skipped by the preload pass, so such classes are
     * only defined on demand.
     */
    public static final String TEMPLATE_QUALIFIER = "com.fenvetra.ee.agent.appagent.services.bciengine.templates";

    // True if preLoadAgentClasses() is currently in progress 
    private volatile boolean preLoadInProgress;

    // Maps class names to classes in com.fenvetra packages that were loaded by preLoadAgentClasses(). 
    private Map<String, Class<?>> mapOfPreLoadedClasses;

    /**
     * Makes the loading of classes a mutually exclusive thread execution when loadClass()
     * is not already called while holding this class loader's monitor.
     */
    private final Lock lock;

    private volatile Method findBootstrapClassMethod;

    // This is a cached value of the ClassLoader.getBootstrapResource(String) method
    private volatile Method getBootstrapResourceMethod;

    private volatile boolean findBootstrapClassMethodMissing;

    // Boot class loader object read from a ClassLoader field, used when
    // getBootstrapResource() is not available
    private volatile ClassLoader bootClassLoader;

    // This is a flag to indicate whether an exception was caught trying to get
    // or use the boot class loader
    private volatile boolean errorGettingBootClassLoader;

    // This is a flag to indicate whether the getBootstrapResource() method could not be found
    private volatile boolean errorGettingBootstrapResourceMethod;

    private volatile Method jrockitFindBootstrapClassMethod;

    private volatile boolean jrockitFindBootstrapClassMethodMissing;

    /**
     * Directory searched for the agent jar in getADBootstrapClassNames(); when null, no boot class
     * names are collected.
     */
    private final String agentInstallDir;

    // Set of boot classnames for the AD Agent
    private Set<String> adBootstrapClassNames;

    // Exprs For each class to be delegated down directly to parent loader
    private static String[] delegateDirectToParentClassExprs;

    /**
     * Keyed by dotted class name; entries are removed when first defined, so concurrent access
     * goes through a ConcurrentHashMap.
     */
    private final Map<String, GeneratedClass> generatedClasses;

    /**
     * Keyed by slash-separated name. A value equal to DUMMY_CLASS means an attempt has been
     * claimed but no real class is recorded yet; loadClass() treats that like an absent entry.
     */
    private final ConcurrentHashMap<String, Class<?>> dynamicallyDefinedInterfaces;

    /**
     * Reflective handles cached lazily by defineImplementedInterface() and reused on later calls.
     */
    protected volatile Method defineClassMethod;

    protected volatile Method findLoadedClassMethod;

    /** Dummy value marking interfaces whose definition in the parent class loader has been attempted */
    private final static Class<?> DUMMY_CLASS = AgentClassLoader.class;

    /** True if AgentEntryPoint.isInPreMain() failed */
    private volatile boolean preMainTestFailed;

    // We do have runtime methods to initialize whether or not the
    // runtime should do any testing with respect to class loads during transform()
    // e.g. not allowing for class loads
    private static final String SHOULD_TEST_FOR_CLASS_LOADS_IN_TRANSFORM="appdynamics.test.for.class.loads.in.transform";
    /**
     * Initialised from a system property in both constructors and changeable later through
     * setTestForClassLoadsInTransform(); when false, loadClass() never consults the per-thread
     * transform counter.
     */
    private volatile boolean testForClassLoadsInTransform;

    /**
     * Per-thread nesting count of active transforms; a value above zero blocks class loading on
     * that thread.
     */
    private final ThreadLocal<Integer> transformActiveOnThread = new ThreadLocal<Integer>();
    private final BootStrapClassLoaderProxy bootStrapClassLoaderProxy;

    private static final String AGENT_LOG_CLASSLOADING_PROPERTY = "appdynamics.log.classloading";
    private static final String AGENT_DELEGATE_PARENT_LOADER_PROPERTY = "appdynamics.delegate.parent.classes";
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; it is read
     * once when the class initialises.
     */
    private static final boolean shouldLogClassLoading = Boolean.getBoolean(AGENT_LOG_CLASSLOADING_PROPERTY);

    /** Buffers class loading messages logged while in premain, flushed on the first message logged afterwards. */
    private static List<String> classLoadingLogBuffer = shouldLogClassLoading ? new ArrayList<String>() : null;

    /**
     * @param urls
     * @param parent
     * @param agentInstallDir
     */
    protected AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
        // A null parent is replaced by the top-most ancestor of the system loader's parent, and if
        // that is also null the superclass delegates to the bootstrap loader.
        super(urls, parent != null ? parent : determineParentForAgentClassLoader());
        this.agentInstallDir = agentInstallDir;
        lock = new ReentrantLock();
        generatedClasses = new ConcurrentHashMap<String, GeneratedClass>();
        dynamicallyDefinedInterfaces = new ConcurrentHashMap<String, Class<?>>();
        testForClassLoadsInTransform = determineTestForClassLoadsInTransform();
        bootStrapClassLoaderProxy = BootStrapClassLoaderProxy.getInstance();
        
        // The value is split on commas with no trimming, so "a\\..*,b\\..*" gives two expressions
        // while "a.*, b.*" keeps the leading space in the second one.
        String delegateClassProperty = System.getProperty(AGENT_DELEGATE_PARENT_LOADER_PROPERTY); 
        if (delegateClassProperty != null) {
        	String [] expressions = delegateClassProperty.split(",");
        	setDelegateDirectToParentClassExprs(expressions);
        }
    }

    /**
     * 
     * We want to register a Parent Class Loader that is "restricted" or of that nature
     * as the SystemClassLoader's parent will probably be ExtClassLoader.
     * 
     * @return The top-most ancestor of the SystemClassLoader's parent, or null
     */
    private static ClassLoader determineParentForAgentClassLoader() {
    	// Walks up from the system loader's parent until a loader whose getParent() returns null;
    	// if the system loader has no parent at all, null is returned.
    	ClassLoader returnClassLoader = ClassLoader.getSystemClassLoader().getParent();
    	
    	if (returnClassLoader != null) {
    		while(returnClassLoader.getParent() != null) {
    			returnClassLoader = returnClassLoader.getParent();
    		}
    	}
    	return returnClassLoader;
    }
    
    /**
     * Creates a new un-parented AgentClassLoader with the given set of URLs.
     */
    protected AgentClassLoader(URL[] urls, String agentInstallDir) {
        // Unlike the other constructor, this one does not read the delegate-to-parent property and
        // always passes a null parent, meaning bootstrap delegation.
        super(urls, null);
        this.agentInstallDir = agentInstallDir;
        lock = new ReentrantLock();
        generatedClasses = new ConcurrentHashMap<String, GeneratedClass>();
        dynamicallyDefinedInterfaces = new ConcurrentHashMap<String, Class<?>>();
        testForClassLoadsInTransform = determineTestForClassLoadsInTransform();
        bootStrapClassLoaderProxy = BootStrapClassLoaderProxy.getInstance();
    }

    /**
     * IF SHOULD_TEST_FOR_CLASS_LOADS_IN_TRANSFORM system property is missing we default to true.
     * If the system property is there then it must be formed to be capible of being converted to true/false
     * @return if SHOULD_TEST_FOR_CLASS_LOADS_IN_TRANSFORM is missing for defaults to true
     */
    private boolean determineTestForClassLoadsInTransform() {
        // Missing property gives true; a present value goes through Boolean.parseBoolean, so
        // "TRUE" gives true but "yes" or "1" give false.
        boolean bReturn = true;
        String testForClassLoadsInTransformProp = System.getProperty(SHOULD_TEST_FOR_CLASS_LOADS_IN_TRANSFORM);
        if (testForClassLoadsInTransformProp != null) {
            bReturn = Boolean.parseBoolean(testForClassLoadsInTransformProp);
        }
        return bReturn;
    }

    /**
     * Resolution order: refuse if a transform is active on this thread, then the preloaded or
     * bootstrap lookup, then an interface defined in the parent via defineImplementedInterface(),
     * and finally the subclass's loadClassParentLast() under the lock.
     */
    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        Class<?> returnObject = null;
        // Throwing ClassNotFoundException rather than loading keeps class definition from
        // happening inside a transform on this thread.
        if (testForClassLoadsInTransform && testForTransformInCurrentThread()) {
            logger.warn("Attempt to load class " + className + " during transform");
            throw new ClassNotFoundException(String.format("Unable to load class %s because transform() is active", className));
        }

        // The preloaded map is only consulted after preLoadAgentClasses() has finished; during
        // preload it is still being filled.
        if (!preLoadInProgress && mapOfPreLoadedClasses != null) {
            returnObject = loadClassSpecial(className, resolve);
        }

        if (returnObject == null) {
            // may have been dynamically defined
            returnObject = dynamicallyDefinedInterfaces.get(className.replace('.', '/'));

            // DUMMY_CLASS marks a claimed but unfinished interface definition, so it is treated as
            // not found and the normal load path runs.
            if (returnObject == null || returnObject == DUMMY_CLASS) {
                // try loading it ourselves
                boolean lockGrabbed = acquireLockIfNotSynchronized();
                try {
                    returnObject = loadClassParentLast(className, resolve);
                } finally {
                    releaseLockIfAcquired(lockGrabbed);
                }
            }
        }

        return returnObject;
    }

    /**
     * Returns null, rather than throwing, for names it does not handle, which lets loadClass()
     * fall through to the other sources.
     */
    private Class<?> loadClassSpecial(String className, boolean resolve) throws ClassNotFoundException
    {
        Class<?> returnObject = null;

        // We have now pre-loaded AD classes to avoid the need to check against packages for this purpose
        boolean isBootClass = (adBootstrapClassNames != null && adBootstrapClassNames.contains(className));

        // Names listed in the agent jar go to the bootstrap loader; other names under the agent's
        // root package are served only if preload defined them, and everything else yields null
        // here.
        if (!isBootClass) {
            if (className.startsWith("com.fenvetra")) {
                // Use the class defined by preLoadAgentClasses(), if any
                returnObject = mapOfPreLoadedClasses.get(className);
            }
        }
        else {
            // Agent boot classes come from the bootstrap class loader
            returnObject =  findBootstrapClassWithReflection(className);
        }

        if (returnObject != null) {
            if (resolve) {
                // Class is already loaded so we need to just resolve it
                resolveClass(returnObject);
            }
        }
        return returnObject;
    }
    
    /**
     * Implemented per Java version; loadClass() calls it with the lock held unless the caller
     * already owns this loader's monitor.
     */
    protected abstract Class<?> loadClassParentLast(String className, boolean resolve) throws ClassNotFoundException;

    /**
     * Shared helper for subclasses: a class this loader already defined is returned directly,
     * otherwise one of three orders applies: java.* with no parent goes straight to the bootstrap
     * loader, names matching a delegate expression try the parent first and fall back to this
     * loader, and all other names try this loader, then a pending generated class, then the
     * parent.
     */
    protected Class<?> loadClassInternal(String className, boolean resolve) throws ClassNotFoundException {
        Class<?> returnClass = null;
        returnClass = findLoadedClass(className);
        if ( returnClass == null ) {
            if ( className.startsWith("java.") && this.getParent() == null ) {
                // java.* classes are only loaded from the bootstrap class loader
                returnClass = delegateLoadToParent(className);
            }
            else if ( shouldDelegateDirectlyToParent(className) ) {
                // Parent first for configured expressions; only a ClassNotFoundException from the
                // parent triggers the fallback to this loader's own URLs.
                try {
                    returnClass = delegateLoadToParent(className);
                } catch (ClassNotFoundException e) {
                    // fall back to this class loader
                    returnClass = findClass(className);
                    if (shouldLogClassLoading && returnClass != null && !className.startsWith("java.")) {
                        logClassLoading("CLASS LOADING: Loading agent loader class " + returnClass.getName() + " from AGENT Class Loader");
                    }
                }
            }
            else {
                // For regular agent classes
                try {
                    // Default child-first step: this loader's own URLs are searched before
                    // anything else.
                    returnClass = findClass(className);

                    if (shouldLogClassLoading && returnClass != null && ! className.startsWith("java.")) {
                        logClassLoading("CLASS LOADING: Loading agent loader class " + returnClass.getName() + " from AGENT Class Loader");
                    }

                } catch (ClassNotFoundException e) {
                    // now try the generated classes
                    returnClass = tryDelegateGeneratedOrParentLoader(className, e);
                }
            }
        }
        // Applies to every branch, including a class that was already loaded by this loader.
        if (resolve) {
            resolveClass(returnClass);
        }
        return returnClass;
    }

    /**
     * If neither a generated class nor the parent yields the class, the original
     * ClassNotFoundException from this loader's search is rethrown, so callers see that failure
     * instead of the parent's.
     */
    private Class<?> tryDelegateGeneratedOrParentLoader(String className, ClassNotFoundException e) throws ClassNotFoundException {
        try {
            Class returnClass = findGeneratedClass(className);
            if (returnClass == null) {
                // Shortcut for if this is a class dynamically defined under the parent class loader
                returnClass = delegateLoadToParent(className);
            }
            return returnClass;
        } catch (ClassNotFoundException e1) {
            throw e;
        }
    }

    /**
     * A non-null parent is asked through its public loadClass(); with no parent the lookup goes
     * through the bootstrap proxy.
     */
    private Class<?> delegateLoadToParent(String className) throws ClassNotFoundException {
        Class<?> loadedClass = null;

        if (this.getParent() != null) {
            loadedClass = this.getParent().loadClass(className);
        }
        else {
            loadedClass = findBootstrapClassWithReflection(className);
        }

        if (shouldLogClassLoading && loadedClass != null && ! className.startsWith("java.")) {
            logClassLoading("CLASS LOADING: Loading parent or bootstrap class " + loadedClass.getName() + " from class loader " + loadedClass.getClassLoader());
        }

        return loadedClass;
    }

    /**
     * Delegates to the BootStrapClassLoaderProxy singleton obtained in the constructor.
     */
    public Class<?> findBootstrapClassWithReflection(String className) throws ClassNotFoundException {
        return this.bootStrapClassLoaderProxy.findBootstrapClassWithReflection(className);
    }

    /**
     * Reads the boot loader object from a static field of ClassLoader, trying the subclass's
     * candidate names in order. A NoSuchFieldException moves on to the next name; any other error
     * stops the search. If nothing is found, errorGettingBootClassLoader is set so the field
     * search is not repeated.
     */
    private final ClassLoader setBootClassLoaderObject()
    {
        if (bootClassLoader == null && ! this.errorGettingBootClassLoader) {
            // Try each candidate static ClassLoader field holding the boot class loader
            String[] bootClassLoaderFieldNames = this.getIBMBootClassLoaderFieldNames();
            for (String fieldName : bootClassLoaderFieldNames) {
                try {
                    Field systemClassLoaderField = ClassLoader.class.getDeclaredField(fieldName);
                    systemClassLoaderField.setAccessible(true);
                    bootClassLoader = (ClassLoader) systemClassLoaderField.get(null);
                    break;
                }
                catch (Throwable e) {
                    // Unwraps an InvocationTargetException so the NoSuchFieldException test below
                    // sees the underlying cause.
                    if (e instanceof InvocationTargetException) {
                        e = ((InvocationTargetException) e).getCause();
                    }
                    if (!(e instanceof NoSuchFieldException)) {
                        logger.warn("Exception caught : " + e.toString() + " trying to locate bootstrap ClassLoader object using field name " + fieldName, e);
                        break;
                    }
                }
            }
        }

        if (bootClassLoader == null) {
            this.logger.warn("Unable to locate IBM Boot ClassLoader");
            errorGettingBootClassLoader = true;
        }

        return bootClassLoader;
    }

    /**
     * Candidate static field names on ClassLoader, tried in order by setBootClassLoaderObject().
     */
    protected abstract String[] getIBMBootClassLoaderFieldNames();

    /**
     * Prefers the private ClassLoader.getBootstrapResource(String), looked up once and cached; if
     * that method does not exist, the flag stops further lookups and the boot loader object from
     * setBootClassLoaderObject() is used instead. Returns null when the resource is not found or
     * neither mechanism is available, and lets reflection and I/O failures escape as Throwable.
     */
    public InputStream getBootstrapResource(String resourceName) throws Throwable {
        InputStream returnIS = null;

        if (getBootstrapResourceMethod == null && !errorGettingBootstrapResourceMethod) {
            try {
                getBootstrapResourceMethod = ClassLoader.class.getDeclaredMethod("getBootstrapResource", String.class);
                getBootstrapResourceMethod.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // Fall back to the boot class loader object
                errorGettingBootstrapResourceMethod = true;
                this.setBootClassLoaderObject();
            }
        }

        // The static invocation returns a URL, and a stream is opened only when it is non-null.
        if ( getBootstrapResourceMethod != null ) {
            URL url = (URL) getBootstrapResourceMethod.invoke(null, resourceName);
            if ( url != null ) {
               returnIS = url.openStream();
            }
        }
        else {
            if (bootClassLoader != null) {
                returnIS = bootClassLoader.getResourceAsStream(resourceName);
            }
        }

        return returnIS;
    }

    /**
     * Uses the same lock as loadClass(), so external code holding it blocks class loads through
     * this loader's locked path; a true result must be paired with releaseLock().
     */
    @Override
    public boolean tryToLock() {
        return lock.tryLock();
    }

    @Override
    public void releaseLock() {
        lock.unlock();
    }

    /**
     * This will return a Class Loader with full access to all URLs from child first loading standpoint
     * @param urls
     * @param parent
     * @param agentInstallDir
     * @return A classloader type
     */
	public static AgentClassLoader getAgentClassLoader(final URL[] urls, final ClassLoader parent, final String agentInstallDir) {
        AgentClassLoader returnObject = (AgentClassLoader) AccessController.doPrivileged(new PrivilegedAction() {

            @Override
            public AgentClassLoader run() {
                AgentClassLoader returnObject = null;
                if ( JavaVersionUtil.isJava9orHigher() ) {
					returnObject = new Post19AgentClassLoader(urls, parent, agentInstallDir);
                }
                if (returnObject == null) {
                    if (JavaVersionUtil.isJava7orHigher()) {
                        returnObject = new Post17AgentClassLoader(urls, parent, agentInstallDir);
                    }
                    else {
                        returnObject = new Pre17AgentClassLoader(urls, parent, agentInstallDir);
                    }
                }
                return returnObject;
            }
        });

        return returnObject;
    }

    /**
     * Factory for an unparented loader. There is no Java 9 branch here, so any Java 7 or later
     * runtime gets Post17AgentClassLoader.
     */
    public static AgentClassLoader getAgentClassLoader(URL[] urls, String agentInstallDir) {
        AgentClassLoader returnObject = null;
        System.getProperty("java.version");
        if ( JavaVersionUtil.isJava7orHigher() ) {
            returnObject = new Post17AgentClassLoader(urls, agentInstallDir);
        }
        else {
            returnObject = new Pre17AgentClassLoader(urls, agentInstallDir);
        }
        return returnObject;
    }

    /**
     * Returns true only when the lock was taken here, so releaseLockIfAcquired() unlocks exactly
     * once for each acquisition.
     */
    protected boolean acquireLockIfNotSynchronized() {
        boolean bReturn = false;
        // Testing if this classloader is already locked.
        // If not we should grab the lock...
        if ( !Thread.holdsLock(this) ) {
            lock.lock();
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * Must be passed the value returned by acquireLockIfNotSynchronized(); unlocking a lock this
     * thread does not hold would throw IllegalMonitorStateException.
     */
    protected void releaseLockIfAcquired(boolean lockAcquired) {
        if (lockAcquired) {
            lock.unlock();
        }
    }


    /**
     * Eagerly defines agent classes from every classpath URL and then collects the agent jar's
     * class names. A failure on one URL is logged and the remaining URLs are still processed.
     */
    public void preLoadAgentClasses() {
        // While true, loadClass() bypasses loadClassSpecial(), so classes requested during preload
        // go through the ordinary load path instead of the map being built.
        preLoadInProgress = true;

        try {
            URL[] classPath = getURLs();

            // A fresh map on each call, so a second preload only records classes this loader had
            // not already defined.
            mapOfPreLoadedClasses = new HashMap<String, Class<?>>();

            for (URL nextURL : classPath) {
                try {
                    defineClassesFromURL(nextURL);
                }
                catch (Exception e) {
                    logger.warn("Exception caught : " + e.toString() + " trying to preload agent classes from " + nextURL, e);
                }
            }

            // Runs after the class definitions so that adBootstrapClassNames is ready once the
            // in-progress flag is cleared.
            getADBootstrapClassNames();
        }
        finally {
            preLoadInProgress = false;
        }
    }

    private final void defineClassesFromURL(URL url) throws IOException, URISyntaxException {
        // File(URI) accepts only file URIs; other URLs raise an exception that
        // preLoadAgentClasses() logs. Directories and names not ending in .jar or .zip are skipped
        // without reading.
        final File nextClassPathFile = new File(url.toURI());
        if (nextClassPathFile.getName().endsWith(".jar") || nextClassPathFile.getName().endsWith(".zip")) {
            ZipFile zipFile = new ZipFile(nextClassPathFile);
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();

                // log4j classes are not preloaded
                if ( !zipEntry.getName().startsWith("com/fenvetra/ee/agent/util/log4j")) {
                    // Every entry except those under the log4j path is passed on, including
                    // non-class entries, which are filtered out by name downstream.
                    defineClassFromZipEntry(zipEntry, zipFile, url);
                }
            }

            zipFile.close();
        }
    }

    /**
     * Per-entry wrapper that logs and swallows any exception so one bad entry does not stop the
     * scan of the archive.
     */
    private final void defineClassFromZipEntry(ZipEntry zipEntry, ZipFile zipFile, URL url) {
        try {
            defineClassFromZipEntry(zipFile, zipEntry, url);
        } catch (Exception e) {
            logger.warn(String.format("Caught %s attempting to define class \"%s\"", e.toString(), zipEntry.getName()));
        }
    }

    /**
     * Defines the class only if it is not a template class, not already loaded by this loader,
     * starts with one of CLASS_PREFIXES_TO_PRELOAD and is not yet in the preload map.
     */
    private final void defineClassFromZipEntry(ZipFile zipFile, ZipEntry zipEntry, URL url) throws IOException {
        String className = getClassNameFromZipEntry(zipEntry);
        if (className != null) {
            if (className.contains(TEMPLATE_QUALIFIER)) {
                return;
            }

            boolean preload = false;
            if (findLoadedClass(className) == null) {
                // Plain startsWith matching: a prefix without a trailing dot, such as the
                // metricgeneration one, also matches any longer package or class name that starts
                // with the same text.
                for (String nextClassPrefix : CLASS_PREFIXES_TO_PRELOAD) {
                    if (className.startsWith(nextClassPrefix)) {
                        preload = true;
                        break;
                    }
                }
                if (preload && mapOfPreLoadedClasses.get(className) == null) {
                    byte[] classFileImage = getBytes(zipEntry, zipFile);
                    try {
                        // The CodeSource has the archive URL and no certificates, so every class
                        // preloaded from one archive shares that location.
                        Class<?> clazz =
                            defineClass(className,
                                        classFileImage,
                                        0,
                                        classFileImage.length,
                                        new CodeSource(url, (Certificate[]) null));
                        mapOfPreLoadedClasses.put(className, clazz);
                    }
                    catch (Exception e) {
                        logger.warn("Exception caught : " + e.toString() + " in defineClassFromZipEntry() trying to define class "
                                + className, e);
                    }
                    catch (LinkageError e) {
                        // LinkageError is caught separately because it is not an Exception; for
                        // example, defining a name this loader already defined raises one.
                        logger.warn("Error caught : " + e.toString() + " in defineClassFromZipEntry() trying to define class "
                                + className, e);
                    }

                }
            }
        }
    }

    /**
     * Turns an entry path into a binary class name by cutting the six-character ".class" suffix
     * and replacing slashes: "a/b/Outer$Inner.class" becomes "a.b.Outer$Inner". Entries not ending
     * in ".class" give null.
     */
    private final static String getClassNameFromZipEntry(ZipEntry zipEntry) {
        String zipEntryName = zipEntry.getName();
        if (zipEntryName.endsWith(".class")) {
            return zipEntryName.substring(0, zipEntryName.length() - 6).replace('/', '.');
        } else {
            return null;
        }
    }

    /**
     * Copies the whole entry into a byte array in 4096-byte reads; a 10000-byte entry might come
     * in as 4096, 4096 and 1808 bytes before read() returns -1.
     */
    private static byte[] getBytes(ZipEntry zipEntry, ZipFile zipFile) throws IOException {
        byte[] returnArray = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            InputStream is = zipFile.getInputStream(zipEntry);
            bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream(baos);
            byte[] nextBuf = new byte[4096];
            while (true) {
                // Reading continues until the stream reports its end.
                int numRead = bis.read(nextBuf);
                if (numRead < 0) {
                    break;
                }
                bos.write(nextBuf, 0, numRead);
            }
            // Closing the buffered stream flushes its remaining bytes into baos; without this
            // toByteArray() could miss the last partial buffer.
            bos.close();
            // Nulling the reference keeps the finally block from closing it a second time.
            bos = null;
            returnArray = baos.toByteArray();
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
        return returnArray;
    }

    /**
     * Fills adBootstrapClassNames with every class name in the agent jar inside agentInstallDir,
     * and logs a warning when the set is never created.
     */
    private void getADBootstrapClassNames() {
        if (this.agentInstallDir != null) {
            // Determine which jar files comprise the ADagent, and for each get the list of
            // classes we need to hard-code matches for.

            File installDirFile = new File(this.agentInstallDir);
            if ( installDirFile.exists() && installDirFile.isDirectory() ) {

                // we need to get the name of the javaagent jar name
                String javaAgentName = null;
                try {
                    javaAgentName = AgentEntryPoint.getJavaAgentName();
                }
                catch (Throwable t) {
                    logger.warn("Exception caught : " + t.toString() + " trying to determine name of javaagent jar file", t);
                }
                // Falls back to the default jar name both when AgentEntryPoint returns null and
                // when it throws.
                if ( javaAgentName == null ) {
                    javaAgentName = JAVA_AGENT_JAR_FILE_NAME;
                }

                File javaAgentJar = new File(installDirFile, javaAgentName);
                if (javaAgentJar.exists() && !javaAgentJar.isDirectory()) {
                    // The set is created before reading, so an IOException part-way through leaves
                    // it holding only the names read so far rather than null.
                    adBootstrapClassNames = new HashSet<String>();

                    ZipFile zipFile = null;
                    try {
                        try {
                            zipFile = new ZipFile(javaAgentJar);
                            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                            while ( zipEntries.hasMoreElements() ) {
                                ZipEntry zipEntry = zipEntries.nextElement();
                                String className = getClassNameFromZipEntry(zipEntry);
                                if (className != null) {
                                    adBootstrapClassNames.add(className);
                                }
                            }
                        }
                        finally {
                            if (zipFile != null) {
                                zipFile.close();
                            }
                        }
                    }
                    catch (IOException e) {
                        logger.warn("Exception caught : " + e.toString() + " in getADBootstrapClassNames()", e);
                        e.printStackTrace(System.err);
                    }
                }
            }
        }

        if (adBootstrapClassNames == null) {
            logger.warn("Unable to determine the names of AD Agent boot classes because " + JAVA_AGENT_JAR_FILE_NAME + " could not be located");
        }
    }

    /**
     * Assigns the static logger, so the change affects every AgentClassLoader instance.
     */
    public void setLogger(IAgentBootLogger newLogger) {
        this.logger = newLogger;
    }

    /**
     * While in premain, messages are queued in the static buffer; the first message logged after
     * premain prints the queued ones before itself and then discards the buffer. When
     * class-loading logging is disabled the buffer is null from the start and premain messages are
     * dropped.
     */
    private void logClassLoading(String msg) {

        if (this.isInPreMain()) {
            if (this.classLoadingLogBuffer != null) {
                this.classLoadingLogBuffer.add(msg);
            }
        }
        else {
            if (this.classLoadingLogBuffer != null) {
                // Dump out anything we have buffered.
                for (String cmsg : this.classLoadingLogBuffer) {
                    this.logger.info(cmsg);
                }
                // Null out the buffer so we only do this once
                this.classLoadingLogBuffer = null;
            }
            this.logger.info(msg);
        }
    }

    /**
     * Set the list of regular expressions representing class names which always defer loading to the parent class loader.
     * Calling this method multiple times add to the existing list, rather than overwriting it.
     * 
     * @param delegateDirectToParentClassExprs regular expressions representing class names which always defer loading to the parent class loader.
     */
    public static void setDelegateDirectToParentClassExprs(String[] delegateDirectToParentClassExprs) {
    	// Appends to the existing array: with ["a.*"] already set, passing ["b.*", "c.*"] gives
    	// copyOf length 3 and an arraycopy into index 1, producing ["a.*", "b.*", "c.*"].
    	if(AgentClassLoader.delegateDirectToParentClassExprs != null) {
            String[] newDelegateDirectToParentClassExprs = Arrays.copyOf(
            		AgentClassLoader.delegateDirectToParentClassExprs, AgentClassLoader.delegateDirectToParentClassExprs.length + delegateDirectToParentClassExprs.length);
            System.arraycopy(delegateDirectToParentClassExprs, 0, newDelegateDirectToParentClassExprs, 
            		AgentClassLoader.delegateDirectToParentClassExprs.length, delegateDirectToParentClassExprs.length);
            AgentClassLoader.delegateDirectToParentClassExprs = newDelegateDirectToParentClassExprs;
    	} else {
    		AgentClassLoader.delegateDirectToParentClassExprs = delegateDirectToParentClassExprs;
    	}
    }

    /**
     * String.matches requires the expression to match the whole name, so "com\\.x\\..*" matches
     * "com.x.Y" but the bare expression "x" does not.
     */
    private static boolean shouldDelegateDirectlyToParent(String className) {
        boolean bReturn = false;

        if (delegateDirectToParentClassExprs != null) {
            for (String nextClassExpr : delegateDirectToParentClassExprs) {
                if (className.matches(nextClassExpr) ) {
                    bReturn = true;
                    break;
                }
            }
        }

        return bReturn;
    }

    /**
     * Only stores the bytes under the dotted name; the class is defined later, when a lookup
     * reaches findGeneratedClass(). Registering the same name again before that replaces the
     * earlier bytes.
     */
    @Override
    public void defineGeneratedClass(String className, byte[] classBytes, ProtectionDomain protectionDomain) {
    	this.generatedClasses.put(className.replace('/', '.'), new GeneratedClass(classBytes, protectionDomain));
    }

    /**
     * Removing the entry before defining ensures the bytes are defined at most once; a later
     * lookup for the same name gets null here and moves on to the parent.
     */
    private Class<?> findGeneratedClass(String className) {
        Class<?> returnClass = null;

        // Removed so the generated class is defined only once
        GeneratedClass generatedClass = this.generatedClasses.remove(className.replace('/', '.'));
        if (generatedClass != null) {
            returnClass = defineClass(className, generatedClass.getClassBytes(), 0, generatedClass.getClassBytes().length,
                                      generatedClass.getProtectionDomain());
        }

        if (shouldLogClassLoading && returnClass != null && ! className.startsWith("java.")) {
            logClassLoading("CLASS LOADING: Loading Generated class " + returnClass.getName() + " from class loader " + returnClass.getClassLoader());
        }

        return returnClass;
    }

    public void addURLToClassPath(URL url) {
        this.addURL(url);
    }

    /**
     * Defines an interface's bytes, read from this loader's resources, in the parent loader
     * through reflection and records the resulting Class for loadClass() and
     * getClassLoaderDynamicallyDefinedIn(). Returns null when the name was already claimed, the
     * resource is missing, or any step throws, which is only logged.
     */
    public Class<?> defineImplementedInterface(String interfaceName) {
        Class<?> clazz = null;

        interfaceName = interfaceName.replace('.', '/');
        // putIfAbsent makes the claim atomic: only the first caller for a name proceeds, and later
        // callers return null even if that first attempt is still running or failed.
        if (getParent() != null && dynamicallyDefinedInterfaces.putIfAbsent(interfaceName, DUMMY_CLASS) != null) {
            return null;
        }

        ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
        // The context loader is switched to this loader for the duration and restored in finally
        // whatever happens.
        Thread.currentThread().setContextClassLoader(this);

        try {
            InputStream is = getResourceAsStream(interfaceName + ".class");
            if (is != null) {
                byte[] classBytes = convertToByteArray(is);
                if (defineClassMethod == null) {
                    defineClassMethod = getDefineClassMethod();
                }
                if (findLoadedClassMethod == null) {
                    findLoadedClassMethod = getFindLoadedClassMethod();
                }

                // After defining this class in the parent classloader we will
                // resolve this class in our classloader
                String loadedInterfaceClassName = interfaceName.replace('/', '.');
                // Reuses the interface if the parent has already loaded it, which avoids defining
                // it a second time there.
                clazz = (Class) findLoadedClassMethod.invoke(getParent(), loadedInterfaceClassName);
                if (clazz == null) {
                    // Invokes SecureClassLoader.defineClass on the parent with a null CodeSource;
                    // if the parent is not a SecureClassLoader the invocation throws and the catch
                    // below logs it.
                    clazz = (Class) defineClassMethod.invoke(getParent(), loadedInterfaceClassName, classBytes, 0, classBytes.length, null);
                }
                resolveClass(clazz);
                // Replaces the DUMMY_CLASS claim with the real class; if the resource was not
                // found, the claim stays and loadClass() keeps treating the name as absent.
                dynamicallyDefinedInterfaces.put(interfaceName, clazz);
            }
        }
        catch (Throwable t) {
            logger.warn(String.format("Unable to define interface %s to parent ClassLoader because of %s", interfaceName, t), t);
        }
        finally {
            Thread.currentThread().setContextClassLoader(currentContextClassLoader);
        }

        return clazz;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it, including when reading fails.
     */
    protected byte[] convertToByteArray(InputStream is) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[4096];
            // As in getBytes, reading continues until the stream reports its end.
            while (true) {
                int numRead = bis.read(buffer);
                if (numRead < 0) {
                    break;
                }
                baos.write(buffer, 0, numRead);
            }
        } finally {
            bis.close();
            baos.close();
        }

        return baos.toByteArray();
    }

    /**
     * Resolves the five-argument defineClass(String, byte[], int, int, CodeSource) declared on
     * SecureClassLoader and makes it accessible, since it is protected.
     */
    protected Method getDefineClassMethod() throws NoSuchMethodException {
        // We must have a define class method, or else all is lost
        Class<SecureClassLoader> classLoaderClass = SecureClassLoader.class;
        Method defineClassMethod = classLoaderClass.getDeclaredMethod("defineClass", new Class[]{String.class,
                                                                                                        byte[].class,
                                                                                                        int.class,
                                                                                                        int.class,
                                                                                                        CodeSource.class});
        defineClassMethod.setAccessible(true);
        return defineClassMethod;
    }

    /**
     * Resolves the protected ClassLoader.findLoadedClass(String) so it can be called on the parent
     * loader.
     */
    protected Method getFindLoadedClassMethod() throws NoSuchMethodException {
        Method findLoadedClassMethod = ClassLoader.class.getDeclaredMethod("findLoadedClass", new Class[]{String.class});
        findLoadedClassMethod.setAccessible(true);
        return findLoadedClassMethod;
    }

    /**
     * Accepts dotted or slashed names; returns null both for names never defined and for names
     * whose definition is only claimed.
     */
    public ClassLoader getClassLoaderDynamicallyDefinedIn(String interfaceName) {
        ClassLoader returnClassLoader = null;
        Class<?> clazz = dynamicallyDefinedInterfaces.get(interfaceName.replace('.', '/'));

        if ((clazz != null) && (clazz != DUMMY_CLASS)) {
            returnClassLoader = clazz.getClassLoader();
        }

        return returnClassLoader;
    }

    /**
     * Always false during premain; otherwise true only when this thread's transform count is above
     * zero.
     */
    private boolean testForTransformInCurrentThread() {
        boolean bReturn = false;

        // Not checked while in premain
        if (!this.isInPreMain()) {
            Integer transformOnCurrentThread = this.transformActiveOnThread.get();
            if (transformOnCurrentThread != null) { // meaning we have called javaAgent.transform
                bReturn = transformOnCurrentThread > 0;
            }
        }
        return bReturn;
    }

    /**
     * Maintains a nesting count per thread: calls with true, true, false move it 1, 2, 1, so loads
     * stay blocked until every true has been matched by a false. A false call before any true
     * leaves the value unset.
     */
    @Override
    public void setTransformOnCurrentThread(boolean transformOnCurrentThread) {
        Integer numTransformOnCurrentThread = this.transformActiveOnThread.get();
        if (numTransformOnCurrentThread == null) {
            if (transformOnCurrentThread) {
                this.transformActiveOnThread.set(1);
            }
        }
        else {
            if (transformOnCurrentThread) {
                this.transformActiveOnThread.set(numTransformOnCurrentThread + 1);
            }
            else {
                this.transformActiveOnThread.set(numTransformOnCurrentThread - 1);
            }
        }
    }

    /**
     * The first Throwable from AgentEntryPoint.isInPreMain() is printed and sets
     * preMainTestFailed; after that this method returns false without calling it again.
     */
    private boolean isInPreMain() {
        boolean inPreMain = false;

        if (!this.preMainTestFailed) {
            try {
                inPreMain = AgentEntryPoint.isInPreMain();
            }
            catch (Throwable t) {
                this.preMainTestFailed = true;
                t.printStackTrace(System.err);
            }
        }

        return inPreMain;
    }


    /**
     * @return the testForClassLoadsInTransform
     */
    public boolean isTestForClassLoadsInTransform() {
        // Reports the flag that loadClass() checks before consulting the per-thread transform
        // counter.
        return this.testForClassLoadsInTransform;
    }


    /**
     * @param testForClassLoadsInTransform the testForClassLoadsInTransform to set
     */
    public void setTestForClassLoadsInTransform(boolean testForClassLoadsInTransform) {
        // Setting false stops loadClass() from refusing loads during transforms; the field is
        // volatile, so other threads see the change.
        this.testForClassLoadsInTransform = testForClassLoadsInTransform;
    }

    /**
     * Returns null here; the Class argument is not used.
     */
    public String getAgentVersion(Class<?> clazz) throws IOException {
        return null;
    }
}
