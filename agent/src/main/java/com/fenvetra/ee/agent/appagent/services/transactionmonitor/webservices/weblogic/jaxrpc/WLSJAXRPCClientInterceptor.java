/*
 * Intercepts WebLogic JAX-RPC client dispatch as a web service exit point, building on the shared
 * exit interceptor base. When the base asks for invocation details, it builds a
 * WLSJAXRPCClientServiceInvokeInfo, which reads the service, operation and endpoint URL from the
 * invoked object. When the base asks for a backend resolver, it returns the one injected resolver,
 * which the constructor wires to this interceptor's transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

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
public class WLSJAXRPCClientInterceptor extends AWebServiceExitPointInterceptor
{   
    private static final String NAME = "com.fenvetra.WLSJAXRPCClientInterceptor";
    private static final String DESCRIPTION = "exit.was.jax.rpc.Client";
    /**
     * The ordinal of this interceptor's entry in the registry's Id enum, so reordering that enum
     * changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WLSJAXRPCClientInterceptor.ordinal();

    private final WLSJAXRPCBackendResolver wlsjaxrpcBackendResolver;

    /**
     * Injected Constructor
     * @param args      Common interceptor constructor args.
     * @param wlsjaxrpcBackendResolver    Backend resolver for this interceptor.
     */
    @Inject
    public WLSJAXRPCClientInterceptor ( AFTEPConstructorArgs args,
            WLSJAXRPCBackendResolver wlsjaxrpcBackendResolver )
    {
        super(args);
        // The inherited txMonitor field can only be read after super(args) has run, so the
        // resolver is linked to the monitor before the interceptor is used.
        wlsjaxrpcBackendResolver.setTransactionMonitor(this.txMonitor);
        this.wlsjaxrpcBackendResolver = wlsjaxrpcBackendResolver;
    }

    protected IWebServiceInvokeInfo createWebserviceInvokeInfo (
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues)
    {
      // All reflective reading happens inside the invoke info's constructor, so its fields are
      // filled, or left null on failure, before this returns.
      return new WLSJAXRPCClientServiceInvokeInfo(invokedObject, className, methodName, paramValues);
    }
    
    /**
     * Every argument is ignored: the same resolver comes back whatever the outcome, thrown
     * exception or return value of the call.
     */
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
      return wlsjaxrpcBackendResolver;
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
