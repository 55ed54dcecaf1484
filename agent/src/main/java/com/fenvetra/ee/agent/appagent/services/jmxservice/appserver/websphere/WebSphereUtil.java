/*
 * Loads WebSphere security classes through the MBean server's class loader repository and uses
 * them through reflection to run MBean operations, either as the system identity or under a given
 * Subject. getClassLoaderRepository picks the repository. When the checker reports the special
 * MBean server, it uses a lazily built repository backed by the class loader the provider returns
 * for an empty key. Otherwise it uses the standard repository from MBeanServerFactory. The invoke
 * methods, the doAsPrivileged lookup and the Subject lookup all go through that choice, so a
 * Subject from getSubjectForWebSphere can be passed straight to invokeOperationForWebSphere. The
 * Liberty flag and the delegated repository are cached in fields after first use.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.security.auth.Subject;

/**
 * Utility class for Websphere
 */
@Singleton
public class WebSphereUtil {
    /**
     * System property whose presence alone, whatever its value, marks the process as a Liberty
     * server in isLibertyServer.
     */
    public static final String WEBSPHERE_LIBERTY_SYSTEM_PROPERTY = "wlp.server.name";
    /**
     * Null until isLibertyServer first runs, then holds the cached answer, so later changes to the
     * system property are not seen.
     */
    private Boolean libertyServer;
    /**
     * Built on first need by getDelegatedClassLoaderRepository and reused afterwards; stays null
     * while the provider returns no class loader reference.
     */
    private DelegatedClassLoaderRepository delegatedClassLoaderRepository;

    private final IClassLoaderProvider classLoaderProvider;
    private final WebSphereMBeanServerChecker websphereMBeanServerChecker;

	@Inject
	public WebSphereUtil(IClassLoaderProvider classLoaderProvider, WebSphereMBeanServerChecker websphereMBeanServerChecker) {
        this.classLoaderProvider = classLoaderProvider;
        this.websphereMBeanServerChecker = websphereMBeanServerChecker;
    }

    /**
     * Returns null rather than throwing when no repository is available, and a
     * ClassNotFoundException from the repository propagates. With the delegated repository, null
     * also comes back when its class loader has been garbage collected.
     */
    public Class tryLoadingClassFromMBeanServerClassLoaderRepository(MBeanServer server, String className, IADLogger logger) throws ClassNotFoundException {
	    Class clz = null;

        //try to fetch the ClassLoaderRepository from the mbeanserver
	    ClassLoaderRepository repository = this.getClassLoaderRepository(server);
	    if (null != repository) {
	        clz =repository.loadClass(className);
	        if (null != clz) {
	            logger.traceParams("Loaded clz [{}] from repository [{}]", className, repository);
	        }
	    }
	    else {
	        logger.debugParams("Classloader repository is null from MBeanServer [{}]", server);
	    }

	    return clz;
	}

	public Object invokeOperationAsSystem(final MBeanServer server, final ObjectName oName, final String opName, final Object[] params, final String[] signature, final IADLogger logger)
	throws Exception {

	    // If null comes back here, the getMethod call below throws a NullPointerException out of
	    // this method.
	    Class securityContextClz = tryLoadingClassFromMBeanServerClassLoaderRepository(
                server, "com.ibm.ws.security.core.SecurityContext", logger);

	    // runAsSystem is looked up with the parameter types in
	    // Types.PRIVILEGED_EXCEPTION_ACTION_CLASS_ARRAY, and the action below is handed to it so
	    // that the MBean invoke runs inside that call.
	    Method securityContextDoAsMethod = securityContextClz.getMethod("runAsSystem", Types.PRIVILEGED_EXCEPTION_ACTION_CLASS_ARRAY);

	    PrivilegedExceptionAction privilegedExceptionAction = new PrivilegedExceptionAction() {

	        public Object run() throws Exception {
	        	return server.invoke(oName, opName, params, signature);
	        }
        };

        // The null receiver works because runAsSystem is static. The operation's return value
        // becomes this method's result, and exceptions thrown inside arrive wrapped in an
        // InvocationTargetException by reflection.
        return securityContextDoAsMethod.invoke(null, privilegedExceptionAction);
	}

    public Object invokeOperationForWebSphere(final MBeanServer server, final ObjectName oName, final String opName, final Object[] params, final String[] signature, final IADLogger logger, Subject subject)
        throws Exception {

      // One-slot array so the anonymous action, which can only capture effectively final locals,
      // can record the exception it caught.
      final Exception[] exception = new Exception[1];

      // PrivilegedAction.run cannot throw checked exceptions, so the three checked JMX exceptions
      // are caught inside and handed back as the run result in place of the operation result.
      PrivilegedAction privilegedAction = new PrivilegedAction() {

          public Object run() {
          try {
                  return server.invoke(oName, opName, params, signature);
          } catch (InstanceNotFoundException e) {
              exception[0] = e;
              logger.warn("InstanceNotFoundException in invoking privileged action for WebSphere using Subject and server "+server.getClass().getName());
              logger.debugParams("Issue in invoking privileged action for webSphere {} ", e.getMessage());

            } catch (MBeanException e) {
              exception[0] = e;
              logger.warn("MBeanException in invoking privileged action for WebSphere using Subject and server "+server.getClass().getName());
              logger.debugParams("Issue in invoking privileged action for webSphere {} ", e.getMessage());

            } catch (ReflectionException e) {
                exception[0] = e;
                logger.warn("Reflection Exception in invoking privileged action for WebSphere using Subjectand server "+server.getClass().getName());
                logger.debugParams("Issue in invoking privileged action for webSphere {} ", e.getMessage());

            }
            // Reached only after one of the catches, so the returned object is the exception
            // itself; callers must check whether the result is an Exception.
            return exception[0];
          }
      };

      Method doAsPrivilegedMethod = getDoAsPrivilegedMethodForWebSphere(server);
      // doAsPrivileged is static, hence the null receiver; the null AccessControlContext is passed
      // through as its third argument.
      return doAsPrivilegedMethod.invoke(null, subject, privilegedAction, null);
    }

    /**
     * Resolves the WSSubject class through the same repository choice as the other methods. A
     * missing class or method surfaces as the declared checked exceptions.
     */
    public Method getDoAsPrivilegedMethodForWebSphere(MBeanServer server) throws ClassNotFoundException, NoSuchMethodException {
      Class WSSubject = getClassLoaderRepository(server).loadClass("com.ibm.websphere.security.auth.WSSubject");
      Method doAsPrivilegedMethod = WSSubject.getMethod("doAsPrivileged", Subject.class, PrivilegedAction.class, AccessControlContext.class);

      return doAsPrivilegedMethod;
    }

    /**
     * Gets the server's Subject by calling the static getInstance of the context manager factory
     * class and reading its serverSubject field through reflection. Any failure on the way,
     * including a null repository, is logged as a warning and yields null.
     */
    public Subject getSubjectForWebSphere(MBeanServer server, IADLogger logger) {
      try {
        Class contextFactoryClass = getClassLoaderRepository(server).loadClass("com.ibm.ws.security.core.ContextManagerFactory");

        Method method = contextFactoryClass.getMethod("getInstance");

        Object o = method.invoke(null);

        Subject subject = (Subject) ReflectionUtility.getField(o, "serverSubject");

        return subject;

      } catch (Exception e) {
        logger.warn("Exception in getting subject for WebSphere "+e.getMessage());

      }
      return null;
    }

	/**
	 * The checker is asked on every call; only the delegated repository object itself is cached.
	 */
	public ClassLoaderRepository getClassLoaderRepository(MBeanServer server) {
        if (websphereMBeanServerChecker.isWebSphereUsingSpecialMBeanServer()) {
            return getDelegatedClassLoaderRepository();
        }
        return MBeanServerFactory.getClassLoaderRepository(server);
    }

    /**
     * Lazy and unsynchronized: concurrent first calls may each read the property, but they compute
     * the same value.
     */
    public boolean isLibertyServer() {
        if(libertyServer == null) {
            libertyServer = System.getProperty(WEBSPHERE_LIBERTY_SYSTEM_PROPERTY) != null;
        }
        return libertyServer;
    }

    public boolean isWebSphereUsingNormalMBeanServer() {
        return !websphereMBeanServerChecker.isWebSphereUsingSpecialMBeanServer();
    }

    /**
     * Caches only a non-null result. When the provider returns null, this returns null and tries
     * again on the next call.
     */
    private ClassLoaderRepository getDelegatedClassLoaderRepository() {
        if (delegatedClassLoaderRepository != null) {
            return delegatedClassLoaderRepository;
        }
        WeakReference<ClassLoader> classLoaderReference = classLoaderProvider.getClassloader("");
        if (classLoaderReference != null) {
            delegatedClassLoaderRepository = new DelegatedClassLoaderRepository(classLoaderReference);
        }
        return delegatedClassLoaderRepository;
    }

    /**
     * Minimal ClassLoaderRepository backed by a single weakly held class loader, so the repository
     * does not keep that loader reachable.
     */
    private static class DelegatedClassLoaderRepository implements ClassLoaderRepository {
        private final WeakReference<ClassLoader> classLoaderWeakReference;

        DelegatedClassLoaderRepository(WeakReference<ClassLoader> classLoaderWeakReference) {
            this.classLoaderWeakReference = classLoaderWeakReference;
        }

        public Class<?> loadClass(String className) throws ClassNotFoundException {
            ClassLoader classLoader = classLoaderWeakReference.get();
            // The loader has been garbage collected, and null is returned instead of throwing.
            if (classLoader == null) {
                return null;
            }

            return classLoader.loadClass(className);
        }

        /**
         * Both ranged lookups return null without consulting the loader; only loadClass delegates.
         */
        public Class<?> loadClassWithout(ClassLoader exclude, String className) {
            return null;
        }

        public Class<?> loadClassBefore(ClassLoader stop, String className) {
            return null;
        }
    }

}
