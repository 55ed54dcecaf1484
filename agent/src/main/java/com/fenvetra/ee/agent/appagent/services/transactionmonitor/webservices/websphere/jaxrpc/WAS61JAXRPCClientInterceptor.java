/*
 * Intercepts WebSphere JAX-RPC client invocations as web service exit calls. For each call it
 * builds invoke info from the invocation arguments and hands back the same injected backend
 * resolver. The constructor passes that resolver this interceptor's transaction monitor, so the
 * resolver is shared state tied to the instance the injection scope provides.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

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
public class WAS61JAXRPCClientInterceptor extends AWebServiceExitPointInterceptor {
    /**
     * Name of this interceptor
     */
    private static final String NAME = "com.fenvetra.WAS61JAXRPCClientInterceptor";

    /**
     * i18n key for the description of this interceptor
     */
    private static final String DESCRIPTION = "exit.was61.jax.rpc.Client";

    /**
     * ID of this interceptor
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WAS61JAXRPCClientInterceptor.ordinal();

    private final WASJAXRPCBackendResolver wasjaxrpcBackendResolver;

    @Inject
    public WAS61JAXRPCClientInterceptor(AFTEPConstructorArgs args, WASJAXRPCBackendResolver wasjaxrpcBackendResolver) {
        super(args);

        // this.txMonitor is read only after super(args) has run, so the resolver receives whatever
        // the base constructor left in that field.
        wasjaxrpcBackendResolver.setTransactionMonitor(this.txMonitor);
        this.wasjaxrpcBackendResolver = wasjaxrpcBackendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // If the invoked object is null, then do not do anything.
        if (invokedObject == null) {
            return null;
        }
        return new WASJAXRPCClientServiceInvokeInfo(invokedObject, className, methodName, paramValues);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
                           CurrentExitCall exitCall) {
        // Every argument is ignored, and the one resolver held in the field is returned for every
        // call.
        return wasjaxrpcBackendResolver;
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
};
