/*
 * Intercepts JAX-WS RI client calls as transaction exit points. At construction it hands the
 * inherited transaction monitor to the injected backend resolver, and getBackendResolver then
 * returns that same resolver for every call, whatever the arguments, exception or return value.
 * Each invocation is described by a new JAXWSRIServiceInvokeInfo. Before an exit call is created,
 * the second parameter is checked: when it is a Method declared by javax.xml.ws.BindingProvider,
 * no exit call is made, so calls to that interface are not tracked as backend calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JAXWSRIClientInterceptor extends AWebServiceExitPointInterceptor {
	private static final String NAME = "com.fenvetra.JAXWSRIClientInterceptor";
	private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);
	
	private static final String DESCRIPTION = "exit.jax.wsri.Client";
	/**
	 * Taken from the enum position of this interceptor's entry in the registry, so reordering that
	 * enum changes the id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.JAXWSRIClientInterceptor.ordinal();
	
	private static final String BINDING_PROVIDER_CLASS_NAME = "javax.xml.ws.BindingProvider";

	private final JAXWSRIBackEndResolver jaxwsriBackEndResolver;
	
	@Inject
	public JAXWSRIClientInterceptor(AFTEPConstructorArgs args, JAXWSRIBackEndResolver jaxwsriBackEndResolver) {
		super(args);
		// txMonitor is an inherited field that super(args) has already filled, which is why this
		// line must follow the super call.
		jaxwsriBackEndResolver.setTransactionMonitor(txMonitor);
		this.jaxwsriBackEndResolver = jaxwsriBackEndResolver;
	}

	@Override
	protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className,
			String methodName, Object[] paramValues) {
		return new JAXWSRIServiceInvokeInfo(invokedObject, className, methodName, paramValues);
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
			IRequestDataStore context, CurrentExitCall exitCall) {
		return this.jaxwsriBackEndResolver;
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
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
			String className, String methodName, Object[] paramValues, int transformationId) {
		// Fewer than two parameters means there is no Method to inspect, so the check is skipped
		// and normal exit-call creation follows.
		if (paramValues.length >= 2) {
            // check if the invoked method is declared by the BindingProvider interface
            if (isBinderProvidingClass(paramValues[1])) {
                    // calls to BindingProvider methods get no exit call
                    return null;
            }
		}
		// Reached for any call not declared by BindingProvider. For example, paramValues[1] being
		// a Method of the service interface ends up here.
		return super.createCurrentExitCall(btContext, aFastTransactionExitPointInterceptor, invokedObject, className,
                methodName, paramValues, transformationId);
	}
	
    /**
     * Only an exact match on the declaring class name counts. A Method declared by any other type
     * gives false, and so does a value that is not a Method, including null.
     */
    protected static boolean isBinderProvidingClass(Object paramValue) {
        if (paramValue instanceof Method) {
            String declaringClassName = ((Method) paramValue).getDeclaringClass().getName();
            if (BINDING_PROVIDER_CLASS_NAME.equals(declaringClassName)) {
                    // The guard keeps the string concatenation off the path when debug logging is
                    // off.
                    if (logger.isDebugEnabled()) {
                    	logger.debug(BINDING_PROVIDER_CLASS_NAME + " detected. Excluded from creating an exit call");
                    }
                    return true;
            }
        }
        return false;
    }

}
