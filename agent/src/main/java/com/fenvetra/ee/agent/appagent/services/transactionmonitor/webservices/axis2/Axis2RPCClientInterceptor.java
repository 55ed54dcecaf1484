/*
 * Intercepts Axis2 RPC client calls as web-service exit points and propagates correlation headers
 * into the outgoing message, plus trace-context headers when propagation is enabled. On method
 * begin it lets the base class start tracking. If the current transaction has an exit call, it
 * reaches the outbound message context through the client's oc field and sets the headers as
 * message-context properties. It copies them onto a cloned context found under a fixed property
 * key, then removes that property. Backend resolution uses one injected Axis2BackendResolver and
 * invocation details come from Axis2RPCClientServiceInfo. No exit call is created when transport
 * correlation is enabled and the client has an explicit transport URL or proxy.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2ClientReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2RPCClientServiceInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.MessageContext2Reflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axis2RPCClientInterceptor extends AWebServiceExitPointInterceptor {
	/**
	 * Name and description reported by getName and getDescription.
	 */
	private static final String NAME = "com.fenvetra.Axis2RPCClientInterceptor";
	private static final String DESCRIPTION = "exit.axis2.RPCClient";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.Axis2RPCClientInterceptor");
	
	/**
	 * Argument for getMessageContext(String); "Out" selects the outbound message, which is the one
	 * the headers must reach.
	 */
	private static final String[] OUT_PARAM_ARRAY = new String[]{"Out"};
    /**
     * Key under which a cloned message context may be stored on the outbound context. The same key
     * is used to remove that property once the headers have been copied.
     */
    private static final String[] CLONED_CONTEXT_KEY_ARRAY = new String[]{"com.appdynamics.cloned.message.context"};

	/**
	 * Ordinal of this interceptor in the fast interceptor registry, returned by getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.Axis2RPCClientInterceptor.ordinal();
	
	private final ITransactionMonitor txMonitor;
	private final TxCorrelator txCorrelator;
	private final Axis2BackendResolver axis2BackendResolver;
	private final TraceContextConfiguration traceContextConfiguration;
	
	@Inject
	public Axis2RPCClientInterceptor(AFTEPConstructorArgs args,
							   Axis2BackendResolver axis2BackendResolver,
							   TxCorrelator transactionCorrelator) {
		super(args);
		this.txMonitor = args.getTransactionMonitor();
		this.txCorrelator = transactionCorrelator;
		// The resolver is given the transaction monitor before it is stored, so it holds the
		// monitor by the time any exit call resolves a backend.
		axis2BackendResolver.setTransactionMonitor(txMonitor);
		this.axis2BackendResolver = axis2BackendResolver;
		traceContextConfiguration = args.getTraceContextConfiguration();
	}

	public int getInterceptorId() {
		return ID;
	}
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// The base call runs first, and its result is what the method returns on every path that
		// reaches the end. The early exits below return null instead.
		Object result = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

        IBTContext btContext = this.txMonitor.getBTContext();
        ICurrentTransactionContext txContext = btContext.getCurrentTransaction();

        // Without a current transaction or exit call there is no context to correlate, so nothing
        // is propagated.
        if (txContext == null || txContext.getCurrentExitCall() == null)
            // If no exit call we can't correlate. 
        {
        	logger.debug("No exit call detected, returning");
        	return null;
        }

 
	    if (invokedObject == null)
	     {
	         logger.warn("Unexpected null invoked object");
	         return null;
	     }

	     try
	     {
	         /**
	          * The message context is reached this way:
	          * 1. The client stub, invokedObject, has a field "oc" of type OperationContext
	          * 2. OperationContext has a method "getMessageContext"
	          */
	         Object operationContext = ReflectionUtility.getField(invokedObject, "oc", true);
	         if (operationContext == null) {
	             logger.warn("Unexpected null 'oc' field on Axis2 client");
	             return null;
	         }

	         Object messageContext = ReflectionUtility.invokeMethod(operationContext, "getMessageContext", Types.STRING_CLASS_ARRAY, OUT_PARAM_ARRAY);
	         if (messageContext == null) {
	             logger.warn("Unexpected null message context in Axis2 client");
	             return null;
	         }
	         
	         // The cloned context is optional; when it is absent, headers are written only to the
	         // original context.
	         Object clonedMessageContext = MessageContext2Reflector.getProperty(messageContext, "com.appdynamics.cloned.message.context");
	         if (clonedMessageContext == null)
	         {
	             logger.debug("No cloned message context in Axis2 client");
	         }
	         
	         // Trace-context headers are written before the correlation header, and each value is
	         // written only if setHeader accepts it.
	         if (traceContextConfiguration.isPropagationEnabled()) {
	             TraceContext traceContext = txContext.getTraceContext();
	             if (traceContext != null) {
	                 String traceparentHeader = traceContext.getTraceparent();
	                 String tracestateHeader = traceContext.getTracestate();
	                 setHeader(messageContext, clonedMessageContext, "traceparent", traceparentHeader);
	                 setHeader(messageContext, clonedMessageContext, "tracestate", tracestateHeader);
	             }
	         }
	         
	         String correlationHeader = txCorrelator.getCorrelationHeader(txContext, false);
	         setHeader(messageContext, clonedMessageContext, "singularityheader", correlationHeader);
	         
	         // Once the headers are mirrored, the clone property is removed from the original
	         // context, so a later call on the same context sees no clone unless one is stored
	         // again.
	         if (clonedMessageContext != null) {
	             ReflectionUtility.invokeMethod(messageContext, "removeProperty", Types.STRING_CLASS_ARRAY, CLONED_CONTEXT_KEY_ARRAY);
	         }
	     }
	     catch (ReflectionException e)
	     {
	         // A reflection failure at any step stops the remaining propagation, but the method
	         // still returns the tracking result from the base class.
	         if (!e.isCached())
	         {
	             logger.warn("Unexpected ReflectionException when propagating context", e);
	         }
	     }
	     // we always want to return the handle to exit method call
	     return result;
    }

    /**
     * Skips the header when StringOperations.isNotEmpty rejects the value. Otherwise it writes the
     * same value under headerName to the original context and, if present, to the clone, so both
     * carry identical headers.
     */
    private void setHeader(Object messageContext, Object clonedMessageContext, String headerName, String header) {
        if (StringOperations.isNotEmpty(header))
        {
            MessageContext2Reflector.setProperty(messageContext, headerName, header);
            if (clonedMessageContext != null)
            {
                MessageContext2Reflector.setProperty(clonedMessageContext, headerName, header);
            }
        }
    }
	
	@Override
	protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// The invoked object is the Axis2 client itself; a null client yields no invoke info.
		Object operationClient = invokedObject;	
		if (operationClient == null)
		{
			return null;
		}
		
		return new Axis2RPCClientServiceInfo(operationClient);
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
	                                                  String methodName, Object[] paramValues, 
	                                                  Throwable thrownException, 
	                                                  Object returnValue, IRequestDataStore context,
	                                                  CurrentExitCall exitCall) {
		// Every exit call shares the single injected resolver, whatever the arguments.
		return axis2BackendResolver;
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// With transport correlation enabled, a client that has a non-empty transport URL or
		// non-null proxy properties gets no exit call: for example, a client with a transport URL
		// set returns null before the base class is asked. In every other case, including a null
		// client, creation is left to the base class.
		if (txMonitor.isAxis2TransportCorrelationEnabled()){
			// if a transport URL or proxy has been set, no exit call is created
			Object operationClient = invokedObject;			
			if (operationClient != null) {
				String transportURL = Axis2ClientReflector.getTransportURL(operationClient);
				Object proxyProperties = Axis2ClientReflector.getProxyProperties(operationClient);
				if (StringOperations.isNotEmpty(transportURL) || proxyProperties != null) {
					return null;			
				}
			}
		}
		return super.createCurrentExitCall(btContext, aFastTransactionExitPointInterceptor, invokedObject, className, methodName, paramValues, transformationId);			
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
