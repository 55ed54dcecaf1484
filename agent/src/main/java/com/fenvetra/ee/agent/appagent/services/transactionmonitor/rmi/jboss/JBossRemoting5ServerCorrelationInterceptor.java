/*
 * This class is the server-side counterpart of JBossRemoting5ExitPointInterceptor. On entry to the
 * instrumented method it calls getContextData() on the first argument and removes the
 * "singularityheader" entry the client put there. It then stores that value in
 * RMICorelationHolder. Only the begin hook works: it returns null, and the end hook only logs an
 * error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Singleton;

@Singleton
public class JBossRemoting5ServerCorrelationInterceptor extends AFastTrackedMethodInterceptor {
	/**
	 * ID is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, which
	 * getInterceptorId reports.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.JBossRemoting5ServerCorrelationInterceptor.ordinal();

	public int getInterceptorId() {
		return ID;
	}
	
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting5ServerCorrelationInterceptor");
    private static final String NAME = "com.fenvetra.JBossRemoting5ServerCorrelationInterceptor";
    private static final String DESCRIPTION = "entry.jboss.remoting5.server.Correlation";
    private static final String GETCONTEXT_DATA = "getContextData";

    @Override
	public boolean shouldPassParamsToOnMethodBegin() {
    	// This must be true, because the begin hook reads the request from paramValues[0].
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
    		// A null array, an empty array or a null first argument skips all the work silently.
    		if (paramValues != null && paramValues.length > 0 && paramValues[0] != null)
    		{
	            // get the contextData,i.e. the headers from the request
	            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(paramValues[0],GETCONTEXT_DATA);
                // Unlike the Remoting 3 interceptor, setHeader is called even when the key is
                // absent, so the holder then receives null.
                if(payload != null)
                {
	            	// remove the header key from payload
	            	String header = (String) payload.remove("singularityheader");
	            	// store the corelation header
	            	RMICorelationHolder.getRMICorelationHolder().setHeader(header);
                }
    		}
    	}
    	catch(Exception ex)
    	{
    		// Any exception, such as context data that is not a Map or a header that is not a
    		// String, is logged as a warning and swallowed.
    		logger.warn("Error in adding header to jboss remoting5 request, env : "+ MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), ex);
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
        // this method should not be executed.
		logger.error("This method should not be invoked");
	}
}
