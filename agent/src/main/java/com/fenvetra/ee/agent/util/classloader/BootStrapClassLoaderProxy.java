package com.fenvetra.ee.agent.util.classloader;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.SysOutAgentBootLogger;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class is used to proxy the functionality to discover bootstrap class and
 * resources for JVMs
 */
public class BootStrapClassLoaderProxy extends URLClassLoader {
    private static final String USE_SYSTEM_CLASS_LOADER_PARENT = "appagent.usesystemclassloader";
    private static final String USE_BOOTSTRAP_CLASS_LOADER_PARENT = "appagent.usebootstrap.as.parent";

    private static final IAgentBootLogger logger = new SysOutAgentBootLogger();

    private final IBootstrapClassLoader bootStrapClassMethodInvoker;
    private final IBootstrapResourceLoader bootStrapResourceLoader;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed proxy to
     * threads that skip the lock.
     */
    private static volatile BootStrapClassLoaderProxy _instance;


    public static BootStrapClassLoaderProxy getInstance() {
        if (_instance == null) {
            synchronized (BootStrapClassLoaderProxy.class) {
                if (_instance == null) {
                    // The parent is resolved only once; system property changes after the first
                    // call have no effect on the shared instance.
                    ClassLoader parent = resolveParentClassLoader();
                    BootStrapClassLoaderProxy bootStrapClassLoaderProxy = new BootStrapClassLoaderProxy(parent);
                    _instance = bootStrapClassLoaderProxy;
                }
            }
        }
        return _instance;
    }

    /**
     * Creates an instance
     */
    public BootStrapClassLoaderProxy(ClassLoader parent) {
        // No URLs of its own, so every class this loader resolves comes through the parent chain
        // or the reflective lookups below.
        super(new URL[0], parent);
        // Both lookups run during construction, so a JVM without the private ClassLoader members
        // yields null strategies and later calls fail or return null instead of throwing here.
        this.bootStrapClassMethodInvoker = getBootStrapClassMethodInvoker();
        this.bootStrapResourceLoader = getBootStrapResourceLoader();
    }


    /**
     * Returns an input stream to read the bootstrap resource
     *
     * @param resourceName The resource for which the input stream needs to be
     *                     returned
     * @return An inputstream to read the bootstrap resource, null if the resource
     *         isn't available
     * @throws Throwable
     */
    public InputStream getBootstrapResource(String resourceName) throws Throwable {
        InputStream returnIS = null;
        if (this.bootStrapResourceLoader != null) {
            returnIS = this.bootStrapResourceLoader.getBootstrapResource(resourceName);
        }
        return returnIS;
    }

    /**
     * Picks the resource strategy: the private static ClassLoader.getBootstrapResource first, then
     * a boot loader read from a ClassLoader field; null if neither exists.
     */
    private IBootstrapResourceLoader getBootStrapResourceLoader() {
        try {
            Method getBootstrapResourceMethod = ClassLoader.class.getDeclaredMethod("getBootstrapResource", new Class[]{String.class});
            getBootstrapResourceMethod.setAccessible(true);
            return new CommonBootstrapResourceLoader(getBootstrapResourceMethod);
        } catch (NoSuchMethodException e) {
            logger.warn("getBootstrapResource not available on ClassLoader");
        }
        /*Probably IBM JVM*/
        ClassLoader classLoader = locateIBMLikeBootClassLoader();
        if (classLoader != null) {
            return new IBMBootstrapResourceLoader(classLoader);
        }

        return null;
    }


    /**
     * Uses reflection/hack techniques to load a class from the bootstrap class
     * loader, if present. The caller of this method MUST look out for ways to
     * secure the usage of this method since we are circumventing the security
     * checks done by SecurityManager/AccessControllers etc while accessing
     * protected/secure members by the use of reflection/setAccessible(true)
     *
     * @param className The name of the class to be loaded
     * @return A Class instance if the class is loaded successfully
     * @throws ClassNotFoundException When the class isn't found in the
     *                                bootstrap classloader
     */
    public Class<?> findBootstrapClassWithReflection(String className) throws ClassNotFoundException {

        // Use reflection to make a call to the findBootstrapClass method
        if (this.bootStrapClassMethodInvoker != null) {
            // Every failure is reported as ClassNotFoundException, so callers handle one exception
            // type whichever strategy is in use.
            try {
                return bootStrapClassMethodInvoker.loadBootClass(className);
            }
            catch (ClassNotFoundException cnfe) {
                throw cnfe;
            }
            catch (InvocationTargetException ite) {
                // Reflective calls wrap the target's exception; the cause is unwrapped so a
                // genuine ClassNotFoundException reaches the caller unchanged.
                Throwable t1 = ite.getCause();
                if (t1 instanceof ClassNotFoundException) {
                    throw ((ClassNotFoundException)t1);
                }
                throw new ClassNotFoundException("Unable to load class " + className, t1);
            }
            catch (Throwable t) {
                throw new ClassNotFoundException("Unable to load class " + className, t);
            }
        }

        throw new ClassNotFoundException("Unable to load class " + className
                + " because of unsupported ClassLoader implementation");
    }


    /**
     * Order matters: the first strategy found wins, and the OpenJDK loadClass fallback comes last
     * because it delegates through this loader's parent chain rather than calling the boot loader
     * directly.
     */
    private IBootstrapClassLoader getBootStrapClassMethodInvoker() {
        //First try common ClassLoader
        Method method = locateCommonBootStrapClassMethod();
        if (method != null) {
            return new CommonBootstrapClassLoader(this, method);
        }

        //Try JRockit findBootstrapClass method
        Method jrockitBootStrapClassMethod = locateJrockitLikeBootStrapClassMethod();
        if (jrockitBootStrapClassMethod != null) {
            return new JRockitLikeBootstrapClassLoader(jrockitBootStrapClassMethod);
        }

        //Try IBM like bootstrap ClassLoader
        ClassLoader ibmBootClassLoader = locateIBMLikeBootClassLoader();
        if (ibmBootClassLoader != null) {
            return new IBMLikeBootstrapClassLoader(ibmBootClassLoader);
        }

        // try OpenJDK
        Method openJDKBootstrapClassMethod = locateOpenJDKBootstrapClassMethod();
        if (openJDKBootstrapClassMethod != null) {
        	return new CommonBootstrapClassLoader(this, openJDKBootstrapClassMethod);
        }
        
        //No Bootstrap classloader found
        return null;
    }

    private Method locateCommonBootStrapClassMethod() {
        Method bootstrapClassMethod = null;
        try {
            bootstrapClassMethod = ClassLoader.class.getDeclaredMethod("findBootstrapClassOrNull",
                new Class[]{String.class});
        }
        catch (NoSuchMethodException nsme) {
            try {
                bootstrapClassMethod = ClassLoader.class.getDeclaredMethod("findBootstrapClass0",
                        new Class[]{String.class});
            }
            catch (NoSuchMethodException nsme1) {
                logger.warn("findBootstrapClass method not found");
            }
        }
        if (bootstrapClassMethod != null) {
            bootstrapClassMethod.setAccessible(true);
        }

        return bootstrapClassMethod;
    }

	private Method locateOpenJDKBootstrapClassMethod() {
        Method bootstrapClassMethod = null;
    	try {
    		// loadClass(String) always exists on ClassLoader, so this lookup does not fail on a
    		// standard runtime.
    		bootstrapClassMethod = ClassLoader.class.getDeclaredMethod("loadClass", 
    				new Class[]{String.class});
            if (bootstrapClassMethod != null) {
                bootstrapClassMethod.setAccessible(true);
            }
    	} catch(Exception e) {
    		logger.warn("Unable to find bootstrap class method for openJDK");
    	}
        
		return bootstrapClassMethod;
	}

	private Method locateJrockitLikeBootStrapClassMethod() {
        Method bootstrapClassMethod = null;
        try {
            // Loaded through the parent chain; on JVMs without this class the
            // ClassNotFoundException is caught below and null is returned.
            Class<?> jrockitClassesClass = (Class<?>) super.loadClass("jrockit.vm.Classes");
            bootstrapClassMethod = jrockitClassesClass.getDeclaredMethod("findBootstrapClass",
                new Class[]{String.class});
            bootstrapClassMethod.setAccessible(true);
        }catch (Exception e) {
            logger.warn("method findBootstrapClass not found for the JVM");
        }

        return bootstrapClassMethod;
    }

    private ClassLoader locateIBMLikeBootClassLoader() {
        ClassLoader bootClassLoader = null;
        // A NoSuchFieldException moves to the next name; the first name that reads without error
        // ends the loop, even if the value it reads is null.
        String[] bootClassLoaderFieldNames = new String[]{"bootstrapClassLoader", "systemClassLoader",
                "bootstrapClassLoader"};

        for (String fieldName : bootClassLoaderFieldNames) {
            try {
                Field systemClassLoaderField = ClassLoader.class.getDeclaredField(fieldName);
                systemClassLoaderField.setAccessible(true);
                bootClassLoader = (ClassLoader) systemClassLoaderField.get(null);

                // if we were able to extract from the field name without an exception,
                // then we are done
                break;
            } catch (Throwable e) {
                Throwable e1 = e;
                if (e1 instanceof InvocationTargetException) {
                    e1 = ((InvocationTargetException) e1).getCause();
                }

                if (e1 instanceof NoSuchFieldException) {
                    // we try the next field name
                    continue;
                } else {
                    // Any other failure, such as an access error, stops the search and leaves the
                    // result null.
                    logger.warn("Exception caught : " + e1.toString() + " trying to locate bootstrap ClassLoader object using field name " + fieldName, e1);
                    // we'll bail from the outter loop
                    break;
                }
            }
        }

        return bootClassLoader;
    }



    /**
    * This method returns the parent class loader which has to be set to this class loader. This method
    * makes 2 checks :
    *
    *   1) If the "appagent.usebootstrap.as.parent" system property is true, then this method returns
    *      null (which signifies Bootstrap parent)
    *   2) Otherwise, if the "appagent.usesystemclassloader" system property is true, then this method returns
    *      the system class loader
    *
    * If neither of the above system properties are set, then this method returns the top most
    * class loader from the application's class loader hierarchy.
    *
    * @return
    *     The {@link java.lang.ClassLoader} to be used as the parent for this class loader
    */
    private static ClassLoader resolveParentClassLoader() {
        /* Check if the property is set to check whether we are to use bootstrap class loader
         * as the parent class loader
         */
        boolean useBootstrapClassLoaderAsParent = Boolean.getBoolean(USE_BOOTSTRAP_CLASS_LOADER_PARENT);

        // The bootstrap property takes precedence; when it is true the system class loader
        // property is not read.
        if(useBootstrapClassLoaderAsParent) {
            /* Return null signifying bootstrap class loader as parent class loader */
            return null;
        }

        /* Check whether the property is set to check whether the parent must be to system class loader */
        boolean useSystemCL = Boolean.getBoolean(USE_SYSTEM_CLASS_LOADER_PARENT);
        if (useSystemCL) {
            return ClassLoader.getSystemClassLoader();
        } else {
            return determineTopLevelClassLoader();
        }
    }

    private static ClassLoader determineTopLevelClassLoader() {
        // Starts above the system loader; on JVMs where its parent is null the result is null,
        // which means a bootstrap parent.
        ClassLoader returnClassLoader = ClassLoader.getSystemClassLoader().getParent();
        if (returnClassLoader != null) {
            // you keep going up the hierarchy, if there are multiple parents so the classloader
            // in use is the top most one (the parent with parent == null)
            while (returnClassLoader.getParent() != null) {
                returnClassLoader = returnClassLoader.getParent();
            }
        }
        return returnClassLoader;
    }
}
