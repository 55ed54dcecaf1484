/*
 * This class is the exit point for older JBoss Remoting client calls, where the second argument is
 * an invocation request whose getParameter() yields the remote invocation. Before the base
 * tracking runs, it checks that the invocation has getMethod(). Invocation classes without it go
 * into a static exclude map, so later calls skip them. The server is read from the invoked object:
 * the host through getServerHostName and the port from a "port" field on its superclass. Header
 * propagation is not done here: isTransactionCorrelator returns false and both propagation hooks
 * throw, leaving that work to JBossRemotingClientCorrelationInterceptor.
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
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 
 * Deals with JBossRemoting request-response
 *
 */
public class JBossRemotingExitPointInterceptor extends ARMIExitPointInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemotingExitPointInterceptor");
    private static final String NAME = "com.fenvetra.JBossRemotingExitPointInterceptor";
    private static final String DESCRIPTION = "exit.jboss.Remoting";
    
    /**
     * This holds invocation classes found to lack getMethod(), compared by identity. It is static,
     * so it is shared by every instance.
     */
    private static final Map<Class, Object> staticExcludeList = new AdaptableConcurrentHashMap(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);    
    
    /**
     * hostNA and portNA are static flags set after the first failed host or port lookup, and
     * nothing here resets them. hostNA makes resolveServer return null; portNA leaves the port as
     * an empty string.
     */
    private static boolean hostNA;
    private static boolean portNA;

    public JBossRemotingExitPointInterceptor()
	{
	    super();	    
	}
	public JBossRemotingExitPointInterceptor(AFTEPConstructorArgs constructorArgs) 
	{
		super(constructorArgs);
	}

    @Override public void onMethodBeginTracked(MethodExecutionEnvironment env) 
    {
        // Index 1 is read without a length check, outside the try.
        Object invocationRequest = env.getParamValues()[1];
        {
        	//get the org.jboss.remoting.RemoteInvocation
            Object invocation = null;
            try
            {
            	invocation = ReflectionUtility.invokeSimpleGetter(invocationRequest, "getParameter");
            	if(!staticExcludeList.containsKey(invocation.getClass()))
            	{
            		//check that the invocation has a getMethod() before tracking the call
            		ReflectionUtility.invokeSimpleGetter(invocation, "getMethod");
            		super.onMethodBeginTracked(env);
            	}
            }
            catch(ReflectionException e)
            {
            	// A non-null invocation means getParameter worked and getMethod failed, so that
            	// class is excluded. A null invocation means getParameter itself failed; that is
            	// logged as an error on every call and nothing is excluded.
            	if(invocation != null)
            	{
            		if(!e.isCached())
            		{
            			logger.warn("Error finding the getMethod(). Not a valid exit point"+", adding class "+invocation.getClass().getName()+" to exclude list");
            		}
            		staticExcludeList.put(invocation.getClass(), NAME);
            	}
            	else
            	{
            		logger.error("Error finding the getParameter(). Not a valid exit point" + e);
            	}
            }		
        }
    }

	@Override
	protected boolean isTransactionCorrelator() {
		// Returning false keeps this exit point from acting as the correlator.
		return false;
	}

	@Override
	protected void propagateTransactionContext(MethodExecutionEnvironment env,
			ICurrentTransactionContext context) {
			//	the propagation is done in JBossRemotingClientCorrelationInterceptor
		throw new UnsupportedOperationException("Propagation supported by a different interceptor");
	}

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        //	the propagation is done in JBossRemotingClientCorrelationInterceptor
        throw new UnsupportedOperationException("Propagation supported by a different interceptor");
    }

    @Override
	protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
    	// This gives the same "SimpleClassName.method" form as the Remoting 5 variant, for example
    	// "OrderService.place". On a ReflectionException it returns "Unresolved".
    	try {
    		Object invocationRequest = env.getParamValues()[1];
            //get the org.jboss.remoting.RemoteInvocation
            Object invocation = ReflectionUtility.invokeSimpleGetter(invocationRequest, "getParameter");
                 
	        Method m = (Method) ReflectionUtility.invokeSimpleGetter(invocation, "getMethod");
			
		     String beanAndMethod = m.getDeclaringClass().getSimpleName() + "." + m.getName();
			 return beanAndMethod;
		} catch (ReflectionException e) {
			if(!e.isCached())
			{
				logger.error("Error in getting bean and method name for JBoss rmi server",e);
			}
			return "Unresolved";
		}
	}
	
	@Override	 	
	protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) 
	{
		// After the first host failure, every later call returns null without trying reflection
		// again.
		if(hostNA)
		{
			return null;
		}
		Object microSocketClientInvoker = env.getInvokedObject();
		//org.jboss.remoting.transport.socket.MicroSocketClientInvoker
		String host = "";
		// If the port lookup fails or was already marked failed, the result keeps port as "".
		String port = "";
		try
		{
			host = (String)ReflectionUtility.invokeSimpleGetter(microSocketClientInvoker, "getServerHostName");
		}
		catch(ReflectionException e)
		{
			if(!e.isCached())
			{
				logger.warn("Error in getting rmi server info for JBoss server", e);
			}
			hostNA = true;
			return null;
		}
		
		if(!portNA)
		{
			try
			{
				//org.jboss.remoting.transport.socket.SocketClientInvoker - It is present in the super class
				Class socketClientInvoker = microSocketClientInvoker.getClass().getSuperclass();

				//the port is read from the 'port' field declared in the org.jboss.remoting.transport.socket.SocketClientInvoker class
				port = String.valueOf((Object) ReflectionUtility.getFieldFromSpecifiedClass(socketClientInvoker,microSocketClientInvoker,"port"));
			}
			catch(ReflectionException e)
			{
				if(!e.isCached())
				{
					logger.warn("Error in getting rmi server info for JBoss server", e);
				}
				portNA = true;
			}
		}		
		// Every server resolved here is labelled with the type "rmi-iiop".
		return new RMIServerInfo(host, port, "rmi-iiop");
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
