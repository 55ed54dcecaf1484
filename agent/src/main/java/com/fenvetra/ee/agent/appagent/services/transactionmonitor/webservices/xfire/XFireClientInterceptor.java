/*
 * Intercepts outgoing XFire client invocations as web service exit calls, on top of
 * AWebServiceExitPointInterceptor. This subclass gives the base class an XFireServiceInvokeInfo
 * built from the call arguments, the single XFireBackendResolver it holds, and the id, name and
 * description under which it is registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor is called when the invoke method
 * of org.codehaus.xfire.client.Invocation is called
 */
@Singleton
public class XFireClientInterceptor extends AWebServiceExitPointInterceptor {
    
    private static final String NAME = "com.fenvetra.XFireClientInterceptor";
    private static final String DESCRIPTION = "exit.xfire.Client";
    /**
     * The id is the ordinal of this entry in FastInterceptorClassRegistry.Id, so reordering that
     * enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.XFireClientInterceptor.ordinal();

    private final XFireBackendResolver xFireBackendResolver;

    @Inject
    public XFireClientInterceptor(AFTEPConstructorArgs args, XFireBackendResolver xFireBackendResolver) {
        super(args);
        // txMonitor is inherited and read only after super(args) has returned, so the resolver
        // receives whatever the base constructor set up.
        xFireBackendResolver.setTransactionMonitor(txMonitor);
        this.xFireBackendResolver = xFireBackendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject,
            String className,
            String methodName, 
            Object[] paramValues) {
        // A null target yields no invoke info. Otherwise the arguments are passed on unchecked,
        // and XFireServiceInvokeInfo treats paramValues[0] as the operation descriptor.
        if (invokedObject == null) {
            return null;
        }
        return new XFireServiceInvokeInfo(paramValues);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver is returned for every call, whatever the arguments, exception, return
        // value or exit call.
        return xFireBackendResolver;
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

}
