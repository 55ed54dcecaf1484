/*
 * Marks in the monitor's BT context that execution is inside an enclosing Spring Integration
 * receive call; SpringIntegrationReceiveEntryInterceptor reads this marker to decide when to end
 * and start transactions. Only the call that finds the marker unset sets it and returns a non-null
 * state. onMethodEndTracked clears the marker only for that state, so nested calls leave it in
 * place until the outer call returns. shouldCallOnMethodEnd returning true is what makes the
 * clearing step run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Marker interceptor to mark that the transaction will start  
 * in the nested receive entry interceptor.
 */
public class SpringIntegrationReceiveEntryEnclosingMarkerInterceptor extends AFastTrackedMethodInterceptor
{
    private static final IADLogger logger = ADLoggerFactory
    		.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationReceiveEnclosingEntryMarkerInterceptor");
    private static final String NAME = "com.fenvetra.SpringIntegrationReceiveEntryEnclosingMarkerInterceptor";
    private static final String DESC = "springintegration.receive.entry.Marker";
    /**
     * Fetched from the static service when the interceptor object is created, not injected.
     */
    private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
	
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId)
    {
    	// Example: an outer receive sets the marker and returns TRUE; a nested receive sees it
    	// already set and returns null, so its end call leaves the marker for the outer end to
    	// clear.
    	if (!txMonitor.getBTContext().isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker())
        {
    		txMonitor.getBTContext().setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(true);
    		if (logger.isDebugEnabled())
            {
                logger.debug("Setting enclosing receive() marker [true] for BT = " + txMonitor.getCurrentTransaction());
            }
    		return Boolean.TRUE;
        }
    	return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
    	// A null state means this call did not set the marker, so it must not clear it.
    	if(state != null)
    	{
    		txMonitor.getBTContext().setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(false);
    		if (logger.isDebugEnabled())
            {
                logger.debug("Setting enclosing receive() marker [false] for BT = " + txMonitor.getCurrentTransaction());
            }
    	}
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryEnclosingMarkerInterceptor.ordinal();
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

}
