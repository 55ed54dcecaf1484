/*
 * Decides whether a request arriving at OSB's HTTP transport servlet is tracked as a servlet entry
 * or left to OSBWebServiceEntryInterceptor. For that servlet class, when the OSB web service entry
 * configuration is enabled, it looks up the proxy service binding type through OSB's
 * ProxyRepository singleton by reflection. A type other than "Mixed" makes onMethodBeginTracked
 * return null and skip servlet tracking. Every other case, including any exception during the
 * lookup, falls through to normal ServletInterceptor handling. The repository object and the Ref
 * class are cached in weak references and looked up again whenever they have been cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WeblogicServletEntryInterceptor extends ServletInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.WeblogicServletEntryInterceptor.ordinal();

    private static final String INTERCEPTOR = "WeblogicServletEntryInterceptor";

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;

    private static final String DESCRIPTION = "entry.esb.osbWeblogicServletEntryInterceptor";

    private static final String LOGGER_NAME = "com.fenvetra.OSB." + NAME;

    private final OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration;

    /**
     * Weakly held so the agent does not keep OSB's repository, or its class loader, alive; starts
     * empty and is filled lazily by setProxyRepository.
     */
    private WeakReference<Object> proxyRepository = new WeakReference<Object>(null);

    /**
     * Weakly held for the same reason; it is needed as the parameter type when looking up
     * getRuntime.
     */
    private WeakReference<Class<?>> refClass = new WeakReference<Class<?>>(null);

    @Inject
    public WeblogicServletEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
                                              OSBWebServiceEntryConfiguration osbWebServiceEntryConfiguration) {
        super(args, configManager);
        this.osbWebServiceEntryConfiguration = osbWebServiceEntryConfiguration;
    }


    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {
        // The cheap class-name check runs first; with configuration disabled every request is
        // handled as a plain servlet entry.
        if (isOSBEntry(invokedObject)  && osbWebServiceEntryConfiguration.isEnabled()) {
            try {
                if (isWebServiceEntry(invokedObject)) {
                    // Returning null skips the servlet-entry begin logic, so the OSB interceptor
                    // on dispatchToBPEL records the entry instead.
                    return null;
                }
            } catch (Exception e) {
                // Any reflection or class-loading failure lands here and the request is still
                // tracked, as a servlet entry.
                logger.debug("Unable to decide the entry type, will detect as Servlet Entry", e);
            }
        }
        logger.trace("Detecting as Servlet Entry");
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    // Any binding type other than "Mixed" is left to OSBWebServiceEntryInterceptor
    protected boolean isWebServiceEntry(Object invokedObject) throws InvocationTargetException, ClassNotFoundException,
            ReflectionException, IllegalAccessException {
        String type;
        // If the repository cannot be obtained the answer is false. A null type from getType is
        // also not "Mixed", so it defers too.
        if (getProxyRepository() != null) {
            type = getType(invokedObject);
            if (!"Mixed".equals(type)) {
                logger.debug("Deferring the entry detection to OSBWebServiceEntryInterceptor");
                return true;
            }
        }
        return false;
    }

    private boolean isOSBEntry(Object invokedObject) {
        // Exact name comparison, so a subclass of the transport servlet does not count as an OSB
        // entry.
        return "com.bea.wli.sb.transports.http.wls.HttpTransportServlet".equals(invokedObject.getClass().getName());
    }

    private Object getProxyRepository() throws InvocationTargetException, ClassNotFoundException, ReflectionException,
            IllegalAccessException {
        // The check is made outside the lock, so two threads can both run setProxyRepository; the
        // later assignment simply replaces the earlier one.
        if (proxyRepository.get() == null) {
            setProxyRepository();
        }
        return proxyRepository.get();
    }

    private synchronized void setProxyRepository() throws IllegalAccessException, InvocationTargetException,
            ReflectionException, ClassNotFoundException {
        // Resolves the class through the calling thread's context class loader; passing false
        // means no static initializer runs just to load it.
        ClassLoader cLoader = Thread.currentThread().getContextClassLoader();
        Class<?> proxyRepositoryClass = Class.forName("com.bea.wli.sb.resources.service.ProxyRepository", false, cLoader);
        // get takes no arguments and is invoked with a null receiver, so it is expected to be
        // static.
        Method getMethod = ReflectionUtility.getMethodFromClass(proxyRepositoryClass, "get", new Class[0]);
        if (getMethod != null) {
            proxyRepository = new WeakReference<Object>(getMethod.invoke(null));
            logger.debug("ProxyRepository is set");
        } else {
            logger.debug("Unable to set ProxyRepository");
        }
    }

    private synchronized void setRefClass() throws ClassNotFoundException {
        // Ref is loaded through the repository object's own class loader, so that its Class object
        // is the one getRuntime's parameter declares.
        refClass = new WeakReference<Class<?>>(proxyRepository.get().getClass().getClassLoader()
                .loadClass("com.bea.wli.config.Ref"));
    }

    /**
     * Follows _serviceRef on the servlet, then the repository's getRuntime(Ref), then the getter
     * chain below; each missing link returns null.
     */
    protected String getType(Object invokedObject) throws ReflectionException, ClassNotFoundException {
        if (refClass.get() == null) {
            setRefClass();
        }
        Object serviceRef = ReflectionUtility.getField(invokedObject, "_serviceRef");
        if (serviceRef == null) {
            logger.debug("Unable to get serviceRef");
            return null;
        }
        Object proxyService = ReflectionUtility.invokeMethod(proxyRepository.get(),
                "getRuntime", new Class[] { refClass.get() }, new Object[] { serviceRef });
        if (proxyService == null) {
            return null;
        }
        // The string names a chain of no-argument getters that are called in order on the proxy
        // service object.
        Object bindingType = ReflectionUtility.invokeSimpleGetterRecursiveWithString(proxyService,
                "getConfiguration().getBindingType().getType()");
        if (bindingType == null) {
            logger.debug("Unable to find binding type for OSB Entry");
            return null;
        }
        return bindingType.toString();
    }
}
