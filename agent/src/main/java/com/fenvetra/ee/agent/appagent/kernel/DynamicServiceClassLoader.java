package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.util.loader.FileSystemClassLoader;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Custom classloader for loading externally provided services on demand.
 *
 */
public class DynamicServiceClassLoader extends FileSystemClassLoader {

    private final ILogger logger;
    private final IJava9Util java9Util;
    /**
     * Only set on Java 9 or later; it stays null on older runtimes.
     */
    private Object thisModule;
    private Object serviceModule;
    /**
     * Records the packages already exported, so each package is exported once; on older runtimes
     * it stays null.
     */
    private ConcurrentMap<String, String> permittedPackageNameMap;

    /**
     * Standard Constructor
     *
     * See the super FileSystemClassLoader javadocs for information.
     * @param parentClassLoader parent class loader
     * @param logger logger instance
     * @param java9Util instance of the IJava9Util object.
     */
    public DynamicServiceClassLoader(final ClassLoader parentClassLoader, ILogger logger, final IJava9Util java9Util)
    {
        super(parentClassLoader, logger);
        this.logger = logger;
        this.java9Util = java9Util;
        determineModule();
    }

    /**
     * On Java 9 or higher, records the module of this class loader and prepares the map of
     * packages already exported to the service module.
     */
    private void determineModule() {
        // Both the module and the map exist only under this condition, and loadClass's export step
        // relies on them.
        if (java9Util != null && JavaVersionUtil.isJava9orHigher()){
            this.thisModule = java9Util.getModuleForClass(this.getClass());
            permittedPackageNameMap = new ConcurrentHashMap<String, String>();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Class loading is delegated to the superclass first; the export below only runs for
        // classes it returns.
        Class<?> returnClass = super.loadClass(name, resolve);
        if (returnClass != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("DynamicServiceClassLoader.loadClass() returning \"%s\" for load of class \"%s\"",
                        returnClass.toString(),
                        name));
            }
            // If the loaded class is in this loader's module, export its package to the service module once
            if (java9Util != null && serviceModule != null) {
                Object newClassModule = java9Util.getModuleForClass(returnClass);
                // Only classes in this loader's own module have their packages exported; classes
                // from other modules are left alone.
                if (newClassModule.equals(thisModule)) {
                    try {
                        // A class with no Package gives a NullPointerException here, which the
                        // catch below logs and moves past.
                        String packageName = returnClass.getPackage().getName();
                        if (permittedPackageNameMap.get(packageName) == null) {
                            java9Util.addExportsFromClass(this.getClass(), returnClass.getPackage().getName(), this.serviceModule);
                            if (logger != null && logger.isDebugEnabled()) {
                                logger.debug(String.format("Package \"%s\" has been exported to \"%s\"",
                                        returnClass.getPackage().getName(),
                                        this.serviceModule.toString()));
                            }
                            // Two threads can both export the same package before either records
                            // it; doing so twice does no harm, and putIfAbsent keeps a single
                            // entry.
                            permittedPackageNameMap.putIfAbsent(packageName, packageName);
                        }
                    }
                    catch (Exception e) {
                        // Any export failure is only logged and the class is still returned, so
                        // later access from the service module may fail.
                        logger.error(String.format("DynamicServiceClassLoader.loadClass() catches \"%s\" adding exports for " +
                                "\"%s\"", e.toString(), returnClass.getName()), e);
                    }
                }
            }
        }
        return returnClass;
    }

    /**
     * Override of super method.  Here we load the class directly from the local file system
     * @param name name of the classs
     * @return  Class<?> instance of the class
     * @throws ClassNotFoundException Standard exception if class can't be found.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
        try
        {
            // Note: the below converts from the form we are typically given, e.g., "java.lang.Object", to the typical
            //  form used for loading resources
            InputStream is = this.getResourceFromClassPath(name.replace('.', '/') + ".class");
            // A missing resource is reported as ClassNotFoundException, the usual signal for a
            // parent loader to keep searching.
            if (is == null) {
                throw new ClassNotFoundException(String.format("Unable to load class %s", name));
            }
            
            byte[] classBytes = convertToByteArray(is);

            // ClassLoader.defineClass is protected, so it is called reflectively with access
            // turned on; this can fail on runtimes that block the access.
            Method defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", new Class[]{String.class, byte[].class, int.class, int.class, ProtectionDomain.class});
            defineClassMethod.setAccessible(true);
            
            // Classes are given FileSystemClassLoader's protection domain, not one built from
            // their own location.
            return (Class)defineClassMethod.invoke(this, new Object[]{name, classBytes, 0, classBytes.length, FileSystemClassLoader.class.getProtectionDomain()});
        }
        catch (ClassNotFoundException cnf) {
            // Rethrown as it is so the message is not wrapped a second time by the handler below.
            throw cnf;
        }
        catch (Exception t)
        {
            // Other failures (IO, reflection) are wrapped so callers only ever see
            // ClassNotFoundException.
            throw new ClassNotFoundException(String.format("Unable to load class %s because of %s", name, t.toString()), t);
        }
    }

    /**
     * Takes the given InputStream and converts its contents into a byte array
     *
     * @param is An InputStream
     * @return A byte array containing the contents of the specified InputStream
     * @throws java.io.IOException
     */
    private byte[] convertToByteArray(InputStream is) throws IOException
    {
        byte[] returnBytes;
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[4096];
            // Reading continues until the stream reports its end.
            while (true)
            {
                int numRead = bis.read(buffer);
                if (numRead < 0)
                {
                    break;
                }
                baos.write(buffer, 0, numRead);
            }
        }
        finally
        {
            // The stream belongs to this method and is closed here even when reading fails.
            bis.close();
            baos.close();
        }

        returnBytes = baos.toByteArray();

        return returnBytes;
    }

    /**
     * Opens a stream on a resource, whose name uses forward slashes to delimit directories, found through this
     * class loader.
     *
     * @param resourceName    The name of the resource to be loaded
     * @return A stream on the resource, or null if it was not found or could not be opened.
     */
    private InputStream getResourceFromClassPath(final String resourceName)
    {
        InputStream returnObject = null;

        try
        {
            URL url = this.getResource(resourceName);
            if (url != null){
                returnObject = url.openStream();
            }
        }
        catch (Exception t)
        {
            // Failures are logged and turned into a null result, which findClass reports as
            // ClassNotFoundException.
            logger.warn(String.format("Unable to find class %s due to %s", resourceName, t.toString()), t);
        }

        return returnObject;
    }

    /**
     * Sets the module to which packages of classes loaded by this loader get exported
     * @param serviceModule Object representation of the service module
     */
    public void setServiceModule(Object serviceModule)
    {
        // Until this is set, loadClass exports no packages.
        this.serviceModule = serviceModule;
    }
}
