/*
 * Supplies an interceptor whose begin and end callbacks do nothing, identified by a fixed name
 * string and by an ID taken from a registry enum.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Interceptor registered for the BCI Engine initialization; its callbacks
 * do nothing.
 */
public class BCIEngineInitInterceptor extends AFastMethodInterceptor
{
    /**
     * Interceptor ID and NAME
     */
    private static final String               NAME  = "com.fenvetra.bci.BCIEngineInitInterceptor";
    /**
     * The ID is the constant's ordinal, so reordering the enum constants changes this value.
     */
    private static final int                  ID    = FastInterceptorClassRegistry.Id.BCIEngineInitInterceptor.ordinal();

    /**
     * Constructor.
     */
    public BCIEngineInitInterceptor()
    {
        super();
    }
    
    @Override
    public Object onMethodBegin(Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId) {
    	// Returns null as the per-call state handed back to onMethodEnd.
    	return null;
    }

	@Override
	public void onMethodEnd(Object state, Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrownException,
			Object returnValue, int transformationId) {
		// Does nothing...
	}

	public int getInterceptorId() {
        return ID;
    }
	
    public String getName()
    {
        return NAME;
    }
    
    public String getDescription()
    {
        // Uses the name as its description, so both return the same string.
        return NAME;
    }
}
