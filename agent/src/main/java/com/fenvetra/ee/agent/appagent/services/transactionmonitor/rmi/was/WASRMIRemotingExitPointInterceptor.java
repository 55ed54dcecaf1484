/*
 * Client-side exit point for WebSphere RMI over IIOP. It names the call from the request's
 * effective target and operation, resolves the remote host and port from the request's connection
 * data, and attaches the transaction correlation header as an IIOP service context with ID 0x309.
 * WASIIOPServerCorrelationInterceptor reads that context on the server side. The ServiceContext
 * class is loaded lazily through the request's class loader, and its constructor is cached in
 * static fields shared by all instances. Once loading has failed, propagation is skipped on every
 * later call. Trace context is not propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.was;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Constructor;

public class WASRMIRemotingExitPointInterceptor extends ARMIExitPointInterceptor  {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.WASRMIRemotingExitPointInterceptor");

    private static final String NAME = "com.fenvetra.WASRMIRemotingExitPointInterceptor";
    private static final String DESCRIPTION = "exit.was.RMI.Remoting";

    /**
     * Loaded by name at run time, so the agent needs no compile-time link to the ORB classes.
     */
    private static final String PAYLOAD_CLASS_NAME = "org.omg.IOP.ServiceContext";

    /**
     * These three statics cache the ServiceContext lookup. The constructor being null while
     * isServiceCtxConstructorTried is true means the lookup failed and will not be retried.
     */
    private static Constructor serviceCtxConstructor;
    private static Class serviceCtxClass;
    private static boolean isServiceCtxConstructorTried;
    /**
     * Package-private so the server-side interceptor in this package reads the same ID.
     */
    static final int IIOP_SERVICE_CONTEXT_ID = 0x309;

    public WASRMIRemotingExitPointInterceptor() {
    }

    public WASRMIRemotingExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }

    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
    	// abstractRequest.effective_target().toString().substring(0, abstractRequest.effective_target().toString().indexOf(':')) + "." + abstractRequest.operation()
    	try {
    	   // The first intercepted argument is the client request.
    	   Object clientRequest = env.getParamValues()[0];
           Object effectiveTarget = ReflectionUtility.invokeSimpleGetter(clientRequest, "effective_target");
           String operation = (String) ReflectionUtility.invokeSimpleGetter(clientRequest, "operation");
            logger.debugParams("Effective Target [{}], operation [{}]", new Object[]{effectiveTarget, operation});
            try {
                // Without a target, the operation name alone is used.
                if (effectiveTarget == null) {
                    return operation;
                }
                final String targetText = effectiveTarget.toString();
                // The text before the first ':' is joined to the operation, so a target text of
                // "Foo:xyz" with operation "bar" gives "Foo.bar". Text with no ':' makes indexOf
                // return -1, substring throws, and the catch below returns just the operation.
                return targetText.substring(0, targetText.indexOf(':')) + "." + operation;
            } catch (Exception e) {
                logger.warn("Error constructing backend detail for WAS RMI Target, effective target ["+ effectiveTarget+"], operation [" + operation+"]", e);
                return operation;
            }


        } catch (Throwable e) {
            logger.warn("Error resolving server for WAS RMI Server Target " +env , e);
            // Reached when the request or its getters cannot be read reflectively.
            return "Unresolved";
        }
    	
    }

    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
        try {
            Object clientRequest = env.getParamValues()[0];
            Object connInfo = ReflectionUtility.invokeSimpleGetter(clientRequest, "getConnectionData");
            // The same getter name is called twice: first on the request and then on the object it
            // returns.
            Object connData = ReflectionUtility.invokeSimpleGetter(connInfo, "getConnectionData");
            Object remoteHostObj = ReflectionUtility.invokeSimpleGetter(connData, "getRemoteHost");
            Object remotePortObj = ReflectionUtility.invokeSimpleGetter(connData, "getRemotePort");
            // Empty strings stand in for a host or port whose getter returned null, so
            // RMIServerInfo is still built.
            String remoteHost = "";
            String remotePort = "";
            if (remoteHostObj != null) {
                remoteHost = remoteHostObj.toString();
            }
            if (remotePortObj != null) {
                remotePort = remotePortObj.toString();
            }
            return new RMIServerInfo(remoteHost, remotePort, "rmi-iiop");
        } catch (Throwable e) {
            logger.warn("Error resolving server for WAS RMI Server Target " +env , e);
            // On any failure no server info is returned, and a warning is logged.
            return null;
        }
    }

    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        try {
            Object clientRequest = env.getParamValues()[0];
            // Skips the lookup after it has failed once.
            if (serviceCtxConstructor == null && isServiceCtxConstructorTried) {
                logger.debug("ServiceContext class not available, correlation won't work");
                return;
            }
            // On the first successful call this caches the constructor, and later calls reuse it.
            setServiceCtxConstructor(clientRequest);
            if (serviceCtxConstructor != null) {
                // With no current transaction, the disabling header is sent instead of a
                // correlation header.
                String transactionHeader = context != null ? txMonitor.getTxCorrelator().getCorrelationHeader(context) : TransactionCorrelator.getDisablingCorrelationHeader();
                // Uses the (int, byte[]) constructor, with the header encoded in the platform
                // default charset.
                Object serviceContext = serviceCtxConstructor.newInstance(IIOP_SERVICE_CONTEXT_ID, transactionHeader.getBytes());
                // In the CORBA request-interceptor API, passing true as the second argument
                // replaces any context already added under the same ID.
                ReflectionUtility.invokeMethod(clientRequest, "add_request_service_context", new Class[]{serviceCtxClass, boolean.class},
                        new Object[]{serviceContext, true});
                logger.debugParams("Added service context for WAS RMI call with header {}", new Object[]{transactionHeader});
            }
        } catch (Throwable e) {
            // Propagation errors are logged only at debug level and never reach the intercepted
            // call.
            if (logger.isDebugEnabled()) {
                logger.debug("Error in propagating transaction header for WAS RMI call " + env, e);
            }
        }
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
    //propagation not supported for now
    }

    private void setServiceCtxConstructor(Object clientRequest) throws ClassNotFoundException, NoSuchMethodException {
        if (serviceCtxConstructor == null) {
            // Resolved through the request's own class, because the class may only be visible to
            // the ORB's class loader.
            serviceCtxClass = ClassLoaderUtil.loadClass(clientRequest.getClass(), PAYLOAD_CLASS_NAME);
            if (serviceCtxClass == null) {
                isServiceCtxConstructorTried = true;
                logger.debug("ServiceContext class not available, propagation won't work");
                return;
            }
            Constructor constructor = serviceCtxClass.getConstructor(int.class, byte[].class);
            if (constructor == null) {
                isServiceCtxConstructorTried = true;
                logger.debug("ServiceContext class does not have matching constructor");
                return;

            }
            serviceCtxConstructor = constructor;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
