package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.io.StreamUtil;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.object.ObjectComparisonUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Retrieves the inputs stream for a given resource from a weak reference to a ClassLoader.
 */
public class ClassLoaderReader
{
    /**
     * The loader is held weakly so this reader never keeps it alive.
     */
    private final WeakReference<ClassLoader> refToClassLoader;
    private static final URL[] DUMMY_CLASS_PATH = new URL[0];
    private final static String JAR_FILE_SUFFIX = ".jar";
    private final static String ZIP_FILE_SUFFIX = ".zip";
    private final int hashValue;
    private final IADLogger logger;
    private final IBCIEngineService bciEngine;
    /**
     * Cached after the first search; a loader that returns null URLs is recorded as
     * DUMMY_CLASS_PATH so the class path is not searched at all.
     */
    private volatile URL[] baseClassPath;
    /**
     * Shared by all readers and never evicted; an unreadable JAR is not cached and is read again
     * on each use.
     */
    private final static Map<String, URL[]> JARS_TO_CLASS_PATH_MAP = new ADConcurrentHashMap<String, URL[]>();
    private Set<String> setOfURLClassLoaderClassNamesToUseGetResourceAsStream;
    private Set<String> setOfURLClassLoaderClassNamesToAvoidGetResourceAsStream;

    /**
     * Constructor
     *
     * @param classLoader The ClassLoader to read classes from
     */
    public ClassLoaderReader(IBCIEngineService bciEngine, ClassLoader classLoader, IADLogger logger)
    {
        this.bciEngine = bciEngine;
        this.refToClassLoader = new WeakReference<ClassLoader>(classLoader);
        // Throws on a null loader; the hash is taken now because the reference may be cleared
        // later.
        hashValue = classLoader.hashCode();
        this.logger = logger;
    }

    /**
     * This is a convenience method that just calls
     * {@link #getInputStreamForClass(String, boolean) getInputStreamForClass(className, true)}.
     * See that method for further information.
     */
    public InputStream getInputStreamForClass(String className)
    {
        return getInputStreamForClass(className, true);
    }

    /**
     * Returns an InputStream for reading the contents of the class with the specified name.
     * If the original class loader (refToClassLoader) is a URLClassLoader, its class path and the class paths
     * of referenced JARs are searched until the resource with this name is found.
     * If no entry is found and the flag useGetResourceAsStreamIfClassPathReadFails is true,
     * classLoader.getResourceAsStream(className) is called. So this method can return null if the resource is not
     * found using either technique (or if the flag useGetResourceAsStreamIfClassPathReadFails is set to false)
     *
     * @param className            Name of the class to read
     * @param useGetResourceAsStreamIfClassPathReadFails
     *                             If this parameter is true, we call getResourceAsStream() from
     *                             the classLoader if we cannot find the resource using the class path
     * @return InputStream for this class
     */
    public InputStream getInputStreamForClass(String className, boolean useGetResourceAsStreamIfClassPathReadFails)
    {
        String tempClassName = className;
        // Without an engine no class loader names are configured
        if(bciEngine!=null)
        {
            // Re-read on every call, so configuration changes take effect without creating a new
            // reader.
            setOfURLClassLoaderClassNamesToUseGetResourceAsStream = bciEngine.getURLClassLoaderClassNamesToUseGetResourceAsStream();
            setOfURLClassLoaderClassNamesToAvoidGetResourceAsStream = bciEngine.getURLClassLoaderClassNamesToAvoidGetResourceAsStream();
        }
        else
        {
            setOfURLClassLoaderClassNamesToUseGetResourceAsStream = null;
            setOfURLClassLoaderClassNamesToAvoidGetResourceAsStream = null;
        }
        InputStream returnIS = null;
        // Accepts names with or without a .class suffix, e.g. a.B.class and a.B both become
        // a/B.class.
        if (className.endsWith(".class"))
            tempClassName = className.substring(0, className.length() - ".class".length());
        ClassLoader classLoader = refToClassLoader.get();

        tempClassName = tempClassName.replace(".", "/");

        tempClassName += ".class";

        if (classLoader != null) // null once the class loader has been collected
        {
            String classLoaderClassName = classLoader.getClass().getName();
            // A loader whose class name is in the "use getResourceAsStream" set skips the class
            // path search and falls through to getResourceAsStream().
            if ((classLoader instanceof URLClassLoader) &&
                        ((setOfURLClassLoaderClassNamesToUseGetResourceAsStream == null) ||
                         !setOfURLClassLoaderClassNamesToUseGetResourceAsStream.contains(classLoaderClassName)))
            {
                if (logger.isTraceEnabled())
                    logger.trace(String.format("Looking for class %s in ClassLoader %s by searching class path",
                                                   tempClassName, classLoaderClassName));
                returnIS = getInputStreamForClassFromURLClassLoader(tempClassName);
                // The fallback to getResourceAsStream() is also skipped for loaders listed in the
                // "avoid" set.
                if (returnIS == null && useGetResourceAsStreamIfClassPathReadFails &&
                        ((setOfURLClassLoaderClassNamesToAvoidGetResourceAsStream == null) ||
                         !setOfURLClassLoaderClassNamesToAvoidGetResourceAsStream.contains(classLoaderClassName)))
                {
                    if (logger.isDebugEnabled())
                        logger.debug(String.format("Could not locate class %s from ClassLoader %s by searching class path",
                                                       tempClassName, classLoaderClassName));
                    returnIS = classLoader.getResourceAsStream(tempClassName);
                    if ((returnIS != null) && logger.isDebugEnabled())
                        logger.debug("Got class directly from getResourceAsStream()");
                }
            }
            else {
                returnIS = classLoader.getResourceAsStream(tempClassName);
            }
        }
        return returnIS;
    } // getInputStreamForClass()

    /**
     * Returns an InputStream for reading the contents of the class.
     * The class path of this URLClassLoader is searched, including
     * any referenced JARs. So this method can return null if the
     * resource is not found. 
     *
     * @param resourceName Name of the resource to find
     * @return InputStream for this class, or null if it is not found.
     */
    private InputStream getInputStreamForClassFromURLClassLoader(String resourceName) {
        URLClassLoader classLoader = (URLClassLoader) refToClassLoader.get();
        InputStream returnIS = null;
        Set<String> urlsAlreadySearched = new HashSet<String>();
        if (classLoader != null) {
            if (baseClassPath == null) {
                baseClassPath = classLoader.getURLs();
                if (baseClassPath == null)
                    baseClassPath = DUMMY_CLASS_PATH;
            }
            if ((baseClassPath != null) && (baseClassPath != DUMMY_CLASS_PATH))
                returnIS = getInputStreamForClassFromClassPath(resourceName, baseClassPath, urlsAlreadySearched);
        }
        return returnIS;
    }

    /**
     * Look through the classPath array to find the resource resourceName
     */
    private InputStream getInputStreamForClassFromClassPath(String resourceName, URL[] classPath, Set<String> urlsAlreadySearched) {
        InputStream returnIS = null;
        for (URL nextURL : classPath) {
            // Only file: URLs are searched. The visited set prevents endless recursion through JAR
            // manifests that reference each other.
            if (!nextURL.getProtocol().equals("file") || urlsAlreadySearched.contains(nextURL.toString()))
                continue;
            urlsAlreadySearched.add(nextURL.toString());

            String fileName = nextURL.getFile();
            if (fileName != null)
            {
                returnIS = getInputStreamFromFile(fileName, resourceName);
                if (returnIS != null)
                    return returnIS;
            }

            // If getFile() returned null, the earlier null check would be bypassed here.
            if (fileName.endsWith(JAR_FILE_SUFFIX)) {
                // Make sure that this is a jar, that it exists, and that it is not a directory.
                File jarFile = new File(fileName);
                if (jarFile.exists() && !jarFile.isDirectory()) {
                    // Read the JAR's manifest file to get the "referenced" JARs, and recursively call this
                    // method on each of them.
                    URL[] classPathFromJar = getClassPathFromJar(fileName);
                    if ((classPathFromJar != null) && (classPathFromJar != DUMMY_CLASS_PATH))
                        returnIS = getInputStreamForClassFromClassPath(resourceName, classPathFromJar, urlsAlreadySearched);
                    if (returnIS != null) {
                        return returnIS;
                    }
                }
            }
        }
        return returnIS;
    }

    private URL[] getClassPathFromJar(String fileName) {
        URL[] returnClassPath = null;
        try {
            // A cached DUMMY_CLASS_PATH means the JAR has no manifest class path, and callers
            // treat it as empty.
            returnClassPath = JARS_TO_CLASS_PATH_MAP.get(fileName);
            if (returnClassPath == null) {
                JarFile jarFile = new JarFile(fileName);
                Manifest manifest = jarFile.getManifest();
                jarFile.close();
                if (manifest != null) {
                    returnClassPath = getClassPathFromManifest(jarFile, manifest);
                    if (returnClassPath == null)
                        returnClassPath = DUMMY_CLASS_PATH;
                }
                else {
                    returnClassPath = DUMMY_CLASS_PATH;
                }
                JARS_TO_CLASS_PATH_MAP.put(fileName, returnClassPath);
            }
        } catch (Exception e) {
            logger.error(String.format("%s caught trying to get Jar class path for %s", e, fileName), e);
        }
        return returnClassPath;
    }

    private URL[] getClassPathFromManifest(JarFile jarFile, Manifest manifest) throws MalformedURLException {
        URL[] returnClassPath = null;
        String classPathProperty = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        if (classPathProperty != null)
        {
            File jarFileDirectory = new File(jarFile.getName()).getParentFile();
            try {
                jarFileDirectory = jarFileDirectory.getCanonicalFile();
            } catch (IOException ignored) {
                // If we get an exception, keep the non-canonical directory
            }
            // Entries are split on single spaces, so consecutive spaces produce empty entries; an
            // empty entry resolves to the JAR's own directory.
            String[] parsedClassPath = classPathProperty.split(" ");
            List<File> classPathList = new ArrayList<File>(parsedClassPath.length);
            for (String nextClassPathEntry : parsedClassPath) {
                File nextClassPathFile = new File(nextClassPathEntry);
                if (!nextClassPathFile.isAbsolute())
                    // Relative entries are resolved against the JAR's directory
                    nextClassPathFile = new File(jarFileDirectory, nextClassPathEntry);
                // Entries that do not exist on disk are dropped, so the returned array may be
                // shorter than the manifest list.
                if (nextClassPathFile.exists()) {
                    classPathList.add(nextClassPathFile);
                }
            }
            returnClassPath = new URL[classPathList.size()];
            int index = 0;
            for (File nextClassPathFile : classPathList) {
                returnClassPath[index++] = nextClassPathFile.toURI().toURL();
            }
        }
        return returnClassPath;
    }

    private InputStream getInputStreamFromFile(String fileName, String resourceName) {
        try {
            // fileName may be an actual URL and not just a file.
            // For instance, it might be a directory such as
            // "EE-6.0/lib/"
            if (fileName.endsWith("/"))
                return getInputStreamFromDirectory(fileName, resourceName);
            return getInputStreamFromJarFile(fileName, resourceName);
        } catch (IOException e) {
            if (logger != null)
                logger.error(String.format("%s caught trying to return resource %s in file %s", e, resourceName, fileName), e);
            return null;
        }
    }


    private InputStream getInputStreamFromDirectory(String fileName, String resourceName) throws IOException {
        InputStream returnIS = null;
        File directory = new File(fileName);
        if (directory.isDirectory()) {
            File classFile = new File(directory, resourceName);
            if (classFile.exists() && !classFile.isDirectory()) {
                returnIS = new FileInputStream(classFile);
            }
        }
        return returnIS;
    }

    private InputStream getInputStreamFromJarFile(String fileName, String resourceName) throws IOException {
        // If it is a jar and it is not a directory
        InputStream returnIS = null;
        if (fileName.endsWith(JAR_FILE_SUFFIX) || fileName.endsWith(ZIP_FILE_SUFFIX)) {
            // Make sure that this is a jar or zip file, that it exists, and that it is not a directory.
            File file = new File(fileName);
            if (file.exists() && !file.isDirectory()) {
                // We have checked that this is a file, so this method will
                // return an InputStream for this JAR file or zip file, not a directory of class files.
                ZipFile zipFile = new ZipFile(file);
                try {
                    ZipEntry zipEntry = zipFile.getEntry(resourceName);
                    if (zipEntry != null) {
                        returnIS = readFully(zipFile.getInputStream(zipEntry));
                    }
                } finally {
                    zipFile.close();
                }
            }
        }
        return returnIS;
    }

    private static InputStream readFully(InputStream in) throws IOException {
        try {
            return new ByteArrayInputStream(StreamUtil.readFully(in));
        } finally {
            in.close();
        }
    }


    @Override
    public int hashCode()
    {
        return hashValue;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean bReturn = (this == o);

        if ((false == bReturn) && (o instanceof ClassLoaderReader))
        {
            ClassLoaderReader other = (ClassLoaderReader) o;
            ClassLoader thisClassLoader = refToClassLoader.get();
            ClassLoader otherClassLoader = other.refToClassLoader.get();
            bReturn = (this.hashValue == other.hashValue) &&
                        ObjectComparisonUtils.compareEquals(thisClassLoader, otherClassLoader);
        }

        return bReturn;
    } // equals()
} // ClassLoaderReader
