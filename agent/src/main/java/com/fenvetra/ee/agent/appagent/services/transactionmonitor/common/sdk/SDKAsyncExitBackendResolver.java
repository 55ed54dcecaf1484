/*
 * Resolves backends for iSDK async exit calls, where a start plugin and an end plugin mark the two
 * halves of one exit. For a start plugin, the plugin's own identifying properties form the cache
 * key, which is also stored on the exit call. For an end plugin, an empty property map is returned
 * so resolution still proceeds. findBackendInfo then swaps the key for the backend string the
 * transaction monitor recorded against the plugin's async object, so both halves can resolve to
 * the same backend.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitEnd;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitStart;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SDKAsyncExitBackendResolver extends SDKExitBackendResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SDKAsyncExitBackendResolver");
	
	@Inject
	public SDKAsyncExitBackendResolver(TransactionMonitoringService tms) {
		// transactionMonitor is inherited, and it must be set here before findBackendInfo runs its
		// correlation lookup.
		setTransactionMonitor(tms.getTransactionMonitorInstance());
	}
	
	@Override
	protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
			String className, String methodName, 
			Object[] paramValues, Throwable thrownException,
			Object returnValue, CurrentExitCall exitCall) throws Exception
	{
		if (exitCall instanceof SDKExitCall)
		{
			SDKExitCall sdkExitCall = (SDKExitCall)exitCall;
			ASDKPlugin plugin = sdkExitCall.getSDKPlugin();
			if (plugin instanceof AAsyncExitStart)
			{
				AAsyncExitStart exit = (AAsyncExitStart)plugin;
				return exit.identifyBackend(invokedObject, className, methodName, paramValues, thrownException, returnValue , sdkExitCall.getContext());
			}
			else if (plugin instanceof AAsyncExitEnd)
			{
				// do nothing, identify backend is going to be the cachable backend info from the start.
			    return new HashMap<String, String>();
			}
		}
		// Returning null makes identifyBackendHost skip backend resolution entirely.
		return null;
	}
	@Override
	public void findBackendInfo(Object invokedObject, String className,
	                            String methodName, Object[] paramValues,
	                            Throwable thrownException, Object returnValue,
	                            CurrentExitCall currentExitCall,
	                            String cacheableBackendInfo) {
	    // Exit calls that are not SDK exit calls go straight to the base resolution with the key
	    // unchanged.
	    if (!(currentExitCall instanceof SDKExitCall))
	    {
            logger.warn("CurrentExitCall is not an SDKExitCall, backend resolution may not be correct");
            super.findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, currentExitCall, cacheableBackendInfo);
            return;
	    }
	    ASDKPlugin plugin = ((SDKExitCall)currentExitCall).getSDKPlugin();
	    String realCacheablesString = cacheableBackendInfo;
	    if (plugin instanceof AAsyncExitEnd) {
	        // The end plugin supplies the object used as the lookup key for correlation info.
	        Object payload = ((AAsyncExitEnd)plugin).getAsyncObject(invokedObject, paramValues, returnValue);
	        // A payload with no recorded correlation info keeps the key built from the empty map.
	        AsyncExitCorrelationInfo correlationInfo = transactionMonitor.lookupAsyncExitCorrelationInfo(payload);
	        String backendString = correlationInfo == null ? null : correlationInfo.getBackEndString();
	        if (backendString != null) {
	            realCacheablesString = backendString;
	        }
	    } else if (plugin instanceof AAsyncExitStart) {
	        // The start plugin's key is stored on the exit call as it is, and it is also passed on
	        // unchanged below.
	        currentExitCall.setBackendCachableString(cacheableBackendInfo);
	    } else {
	        logger.warn("Plugin is not AAsyncExitEnd or AAsyncExitStart, backend info may not be correct");
	    }
	    super.findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, currentExitCall, realCacheablesString);
	}
}
