/*
 * Intercepts client-side Axis 1.x web service calls as exit points. For each intercepted call it
 * builds an AxisServiceInvokeInfo that describes the invocation. It hands back one shared
 * AxisBackendResolver as the backend resolver, whatever the call's arguments, result or exception.
 * The constructor gives that resolver the transaction monitor inherited from the base class, which
 * it reads right after super(args).
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.request.AxisServiceInvokeInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AxisClientInterceptor extends
        AWebServiceExitPointInterceptor {
    private static final String NAME = "com.fenvetra.AxisClientInterceptor";
    private static final String DESCRIPTION = "exit.axis1.Client";
    /**
     * ID is the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value getInterceptorId() returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AxisClientInterceptor.ordinal();


    private final AxisBackendResolver axisBackendResolver;

    @Inject
    public AxisClientInterceptor(AFTEPConstructorArgs args, AxisBackendResolver axisBackendResolver) {
        super(args);
        // txMonitor is a base-class field read after super(args) has run. The resolver is injected
        // as a singleton, so this monitor is set on the one shared instance.
        axisBackendResolver.setTransactionMonitor(txMonitor);
        this.axisBackendResolver = axisBackendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject,
                                                               String className,
                                                               String methodName,
                                                               Object[] paramValues) {
        // A null target yields null instead of invoke info, so callers of this method have to
        // handle a null result.
        if (invokedObject == null) {
            return null;
        }

        return new AxisServiceInvokeInfo(invokedObject, className,
                methodName, paramValues);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className,
                                                      String methodName,
                                                      Object[] paramValues,
                                                      Throwable thrownException,
                                                      Object returnValue,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        // The same resolver is returned for every call. The parameters, return value, thrown
        // exception, context and exit call are never consulted.
        return axisBackendResolver;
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
