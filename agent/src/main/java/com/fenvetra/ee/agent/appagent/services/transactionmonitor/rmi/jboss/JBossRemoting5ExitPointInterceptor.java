/*
 * This class is the client-side RMI exit point for JBoss Remoting 5 calls. The first argument of
 * the intercepted method is an invocation request, and getter paths are walked reflectively from
 * it. They yield the target Method, used to name the called bean; the context data map, which
 * carries outgoing headers; and the destination URI, which describes the server. The correlation
 * value goes into that map under "singularityheader", where
 * JBossRemoting5ServerCorrelationInterceptor removes it on arrival. The W3C traceparent and
 * tracestate values go into the same map when they are present. ReflectionExceptions that are
 * already marked cached are not logged again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import javax.inject.Singleton;

/**
 *
 * Deals with JBossRemoting5 request-response
 *
 */
@Singleton
public class JBossRemoting5ExitPointInterceptor extends ARMIExitPointInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting5ExitPointInterceptor");
    private static final String NAME = "com.fenvetra.JBossRemoting5ExitPointInterceptor";
    private static final String DESCRIPTION = "exit.jboss.Remoting5";

    // corelation header
    private static final String METHOD_INFO = "getClientInvocationContext().methodInfo.method";
    /**
     * These are dotted paths of calls and fields that
     * ReflectionUtility.invokeSimpleGetterRecursiveWithString walks from the request object.
     * METHOD_INFO reaches the java.lang.reflect.Method, CONTEXT_DATA the header map and
     * GET_DESTINATION the target URI.
     */
    private static final String CONTEXT_DATA = "getClientInvocationContext().getContextData()";
    // server host and port
    private static final String GET_DESTINATION = "getClientInvocationContext().getDestination()";
    // map put method
    private static final String PUT = "put";

    public JBossRemoting5ExitPointInterceptor()
	{
	    super();
	}
	public JBossRemoting5ExitPointInterceptor(AFTEPConstructorArgs constructorArgs)
	{
		super(constructorArgs);
	}

    /**
     * This marks the exit point as the correlator. JBossRemotingExitPointInterceptor instead
     * returns false and leaves propagation to JBossRemotingClientCorrelationInterceptor.
     */
    @Override
    protected boolean isTransactionCorrelator() {
        return true;
    }

    /**
     * The result is the declaring class's simple name, a dot and the method name; for example, a
     * Method place declared in a.b.OrderService gives "OrderService.place". The method returns
     * "Unknown" when there are no arguments, when the first argument is null, or when the path
     * yields null, and it logs an error in the last case.
     */
    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
        if (env.getParamValues() == null || env.getParamValues().length <= 0) {
            return "Unknown";
        }
        if (env.getParamValues()[0] == null)
            return "Unknown";

        Method m = (Method) ReflectionUtility.invokeSimpleGetterRecursiveWithString(env.getParamValues()[0], METHOD_INFO);
        if (m == null) {
            logger.error("Error in getting bean and method name info for JBoss server");
            return "Unknown";
        }

        String beanAndMethod = m.getDeclaringClass().getSimpleName() + "." + m.getName();

        return beanAndMethod;
    }
    @Override
	protected void propagateTransactionContext(MethodExecutionEnvironment env,ICurrentTransactionContext context)
    {
        // This is declared outside the try so the ReflectionException handler can name the class.
        // It is set before any reflective call runs.
        Class<?> payloadHolderClass = null;
        try
        {
            if (env.getParamValues() == null || env.getParamValues().length <= 0) {
                return;
            }
            if (env.getParamValues()[0] == null)
                return;

            // get the payload holder object (i.e. InvocationRequestImpl)
          Object payloadHolder = env.getParamValues()[0];
          payloadHolderClass = payloadHolder.getClass();

          // invoke the InvocationRequestImpl.getClientInvocationContext().getContextData() method before invoking the put method
          Map payload =  (Map)ReflectionUtility.invokeSimpleGetterRecursiveWithString(payloadHolder, CONTEXT_DATA);

		  // put the correlation header used for end to end transaction tracing
          String transactionHeader =  context != null ? txMonitor.getTxCorrelator().getCorrelationHeader(context) : txMonitor.getTxCorrelator().getDisablingCorrelationHeader();
          // A null context means downstream correlation is off, so the disabling header is sent
          // instead. The value is stored through a reflective put(Object, Object) on the context
          // map.
          ReflectionUtility.invokeMethod(payload,PUT, Types.OBJECT_OBJECT_CLASS_ARRAY,new Object[]{"singularityheader",transactionHeader});
        }
        catch(ReflectionException re)
        {
        	// A failure already marked cached is not logged again, so a recurring failure on the
        	// same class does not repeat in the log.
        	if(!re.isCached())
        	{
        		logger.error("Error in accessing 'put' method on " + payloadHolderClass.getName() + ": " + re);
        	}
        }
        catch(Exception ex)
        {
            // Any other exception, such as a ClassCastException when the context data is not a
            // Map, is logged with the environment and swallowed.
            logger.error("Error in adding header to jboss remoting5 request, env : " + env, ex);
        }
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        // Nothing is written when there are no arguments, the first argument is null, there is no
        // traceparent, or the map is null. tracestate is only added after traceparent has been
        // put. Only ReflectionException is caught here; other exceptions reach the caller.
        Object[] paramValues = env.getParamValues();
        if (paramValues != null && paramValues.length >= 1) {
            Object payloadHolder = paramValues[0];
            if (payloadHolder == null) {
                return;
            }
            try {
                String traceparentHeader = traceContext.getTraceparent();
                if (traceparentHeader == null) {
                    return;
                }

                // invoke the InvocationRequestImpl.getClientInvocationContext().getContextData() method before invoking the put method
                Map payload = (Map) ReflectionUtility.invokeSimpleGetterRecursiveWithString(payloadHolder, CONTEXT_DATA);
                if (payload == null) {
                    return;
                }
                ReflectionUtility.invokeMethod(payload,PUT, Types.OBJECT_OBJECT_CLASS_ARRAY,new Object[]{"traceparent",traceparentHeader});

                String tracestateHeader = traceContext.getTracestate();
                if (tracestateHeader == null) {
                    return;
                }
                ReflectionUtility.invokeMethod(payload,PUT, Types.OBJECT_OBJECT_CLASS_ARRAY,new Object[]{"tracestate",tracestateHeader});
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Error in accessing 'put' method" + e);
                }
            }
        }
    }

    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env)
    {
    	RMIServerInfo result = RMIServerInfo.DEFAULT;
    	try{
    		URI destinationURI = getDestinationURI(env);
    		if(destinationURI != null) {

    			result = new RMIServerInfo(destinationURI.getHost(), String.valueOf(destinationURI.getPort()), "jboss-remoting5");
    		}
    		else {
                logger.debug("Failed to get host and port info: socket address is null.");
    		}
    	}
    	catch(ClassCastException cce)
    	{
    		// A destination that is not a URI fails the cast, and the result stays DEFAULT.
    		logger.error(cce);
    	}
    	return result;
    }

    private URI getDestinationURI(MethodExecutionEnvironment env)
    {
    	// The method returns null when there are no arguments. Otherwise it returns whatever the
    	// GET_DESTINATION path yields from the first argument.
    	if(env.getParamValues() != null && env.getParamValues().length > 0)
    	{
	       //	invoke the InvocationRequestImpl.getClientInvocationContext().getDestination() method to get the host port details
	        return (URI) ReflectionUtility.invokeSimpleGetterRecursiveWithString(env.getParamValues()[0],GET_DESTINATION);
    	}
    	return null;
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
