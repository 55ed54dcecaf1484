/*
 * Client-side exit-point interceptor for CXF web-service calls that fills the hooks of its
 * parent's generic web-service exit-point logic with CXF-specific pieces.
 * createWebserviceInvokeInfo wraps the intercepted call in a CXFServiceInvokeInfo.
 * getBackendResolver hands back the same injected resolver for every call, whatever its arguments.
 * The constructor gives that resolver the transaction monitor from the parent before any call is
 * intercepted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CXFClientInterceptor extends AWebServiceExitPointInterceptor {

    private static final String NAME = "com.fenvetra.CXFClientInterceptor";
    private static final String DESCRIPTION = "exit.cfx.Client";
    /**
     * The numeric id is the ordinal of this interceptor's entry in the fast registry enum, so
     * reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CXFClientInterceptor.ordinal();
    private final CXFBackendResolver cxfBackendResolver;

    @Inject
    public CXFClientInterceptor(AFTEPConstructorArgs args, CXFBackendResolver cxfBackendResolver) {
        super(args);
        // txMonitor is only usable once super(args) has run, so this line has to follow the super
        // call.
        cxfBackendResolver.setTransactionMonitor(txMonitor);
        this.cxfBackendResolver = cxfBackendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName,
                                                               Object[] paramValues) {
        // With no invoked object there is nothing to wrap, so no invoke info is built. Otherwise
        // the object and the raw parameter values go to the wrapper.
        if (invokedObject == null) {
            return null;
        }
        return new CXFServiceInvokeInfo(invokedObject, paramValues);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        return cxfBackendResolver;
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
