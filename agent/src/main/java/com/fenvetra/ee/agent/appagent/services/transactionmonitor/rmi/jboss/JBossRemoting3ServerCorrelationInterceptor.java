/*
 * On the server side of a JBoss Remoting 3 call, this class takes the request payload map from the
 * fifth or sixth argument of the instrumented method. It removes the "singularityheader" entry
 * from that map and hands its value to RMICorelationHolder. Only the begin hook does any work, and
 * it returns null as its state. Exceptions raised while doing this are caught and logged as
 * warnings, so the instrumented call goes on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class JBossRemoting3ServerCorrelationInterceptor extends AFastTrackedMethodInterceptor
{
	/**
	 * ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, so reordering
	 * that enum changes what getInterceptorId returns.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.JBossRemoting3ServerCorrelationInterceptor.ordinal();

	public int getInterceptorId() {
		return ID;
	}
	
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting3ServerCorrelationInterceptor");
    private static final String NAME = "com.fenvetra.JBossRemoting3ServerCorrelationInterceptor";
    private static final String DESCRIPTION = "entry.jboss.remoting3.server.Correlation";
    
    /**
     * onMethodBeginTracked indexes straight into paramValues, so it relies on the arguments being
     * passed to it.
     */
    @Override
	public boolean shouldPassParamsToOnMethodBegin() {
    	return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
    		String className, 
    		String methodName, 
    		Object[] paramValues, 
    		int transformationId)
    {
    	try
    	{
    		// Index 4 is read without a length check; an array shorter than five throws, and the
    		// catch below turns that into a warning. payload stays null when neither candidate
    		// argument is a Map.
    		Map payload = null;
    		
    		// payload can be either in index 4 or 5
    		
    		// payload in index 4
        	if (paramValues[4] instanceof Map)
        	{
        		payload = (Map) paramValues[4];
        	}
        	// payload in index 5
        	else if (paramValues.length >= 6)
        	{
        		// This is reached only when argument 4 is not a Map and there are at least six
        		// arguments.
        		if (paramValues[5] instanceof Map)
        		{
            		payload = (Map) paramValues[5];
        		}
        	}
        	
        	if (payload != null)
        	{
            	// remove the header key from payload, it is not part of the business data
	    		String header = (String) payload.remove("singularityheader");
	    		// A payload without the key leaves the holder untouched; a value that is not a
	    		// String throws ClassCastException, which is caught below.
	    		if(header != null) 
	    		{
	    			RMICorelationHolder.getRMICorelationHolder().setHeader(header);
	    			if (logger.isDebugEnabled()) logger.debug("JBoss remoting3 RMI server corelation header set to :" + header);
	    		}
        	}
        	else
        	{
        		if (logger.isTraceEnabled()) logger.trace("No corelation header found in JBoss remote server, request payload map is null");
        	}
    	}    	
    	catch(Exception ex)
    	{
    		// Any exception, including a bad index or a failed cast, is logged with the full call
    		// environment and swallowed, and the method still returns null.
    		logger.warn("Error in adding header to jboss remoting3 request, env : " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), ex);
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
	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object returnValue, int transformationId) {
		// Any call to the end hook throws IllegalStateException, so this interceptor only works
		// where the engine calls the begin hook alone.
		throw new IllegalStateException("Should not be invoked ");
	}
}
