/*
 * Resolves the backend for iSDK exit calls. identifyBackendHost asks the exit plugin for
 * identifying properties and turns them into a cache key that does not depend on map order. It
 * hands that key to the base class's findBackendInfo. Display names are built from the identifying
 * properties, and these backends are reported as CUSTOM exit points. Subclasses change how
 * properties are produced and how the key is used by overriding generateIdentifyingProperties and
 * findBackendInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.template.AExit;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDKExitBackendResolver extends AFastBackendResolver {

	@Override
	public void identifyBackendHost(Object invokedObject, String className,
									String methodName, Object[] paramValues,
									Throwable thrownException, Object returnValue,
									IRequestDataStore exitCallTracker, CurrentExitCall exitCall) 
	{
	    Map<String, String> properties = null;
	    SDKExitCall sdkExitCall = (SDKExitCall)exitCall;
		// Any exception from the plugin is logged and swallowed, leaving properties null, so no
		// backend is resolved for this call.
		try {
		    properties = generateIdentifyingProperties( invokedObject, className,
						          methodName, paramValues,
						          thrownException, returnValue, exitCall);
		} catch (Exception e) {
			baseClassLogger.warn("Reflection failed identifying iSDK backend host", e);
		}
		if (properties != null) {
		    // Example: properties {port=80, host=h} with transformation id 5 give the key
		    // SDKExit5-host:h;port:80;.
		    String cacheString = generateCacheString(properties, sdkExitCall.getTransformationId());
		    findBackendInfo(invokedObject, className, methodName, paramValues, thrownException, returnValue, exitCall, cacheString);
		}
	}

	@Override
	public String getOldFashionedCacheKey(CurrentExitCall exitCall,Object invokedObject)
	{
	    // This key depends only on the transformation id, for example SDKExit5 for id 5.
	    return "SDKExit" + ((SDKExitCall)exitCall).getTransformationId();
	}
	@Override
	protected String generateDisplayName(Object invokedObject,
	                                     String className, 
	                                     String methodName,
			                             Object[] paramValues, Throwable thrownException,
			                             Object returnValue, 
			                             CurrentExitCall exitCall,
			                             Map<String, String> identifyingProperties,
			                             Map<String, String> metaData)
	{
	    StringBuilder sb = new StringBuilder();
	    // Keys follow the map's own iteration order, unlike the sorted cache key, so the order
	    // here depends on the map the plugin returned. With {host=h} the name is host:h; and an
	    // empty map falls back to SDK Exit followed by the transformation id.
	    for (String key : identifyingProperties.keySet()) {
	        sb.append(key);
	        sb.append(":");
	        sb.append(identifyingProperties.get(key));
	        sb.append(";");
	    }
	    if (sb.length() == 0) {
	        sb.append("SDK Exit "+((SDKExitCall)exitCall).getTransformationId());
	    }
		return sb.toString();
	}
	/**
	 * Backend displayed as CUSTOM.
	 */
	@Override
	protected TransactionExitPointType getExitPointType()
	{
	    return TransactionExitPointType.CUSTOM;
	}


	@Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject,
                                                                String className,
                                                                String methodName,
                                                                Object[] paramValues,
                                                                Throwable thrownException,
                                                                Object returnValue,
                                                                CurrentExitCall exitCall) throws Exception
    {
	    if(exitCall instanceof SDKExitCall) {
            SDKExitCall sdkExitCall = (SDKExitCall) exitCall;
	        // The plugin is cast to AExit; a null plugin gives null, which identifyBackendHost
	        // treats as no backend.
	        AExit exit = (AExit) sdkExitCall.getSDKPlugin();
	        if (exit != null) {
	            return exit.identifyBackend(invokedObject, className, methodName, paramValues, thrownException, returnValue, sdkExitCall.getContext());
	        }
	    }
	    return null;
	}

	@Override
	public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
			Object invokedObject) {
		// Returns null for every option, so no runtime values are supplied for iSDK exits.
		return null;
	}	
	
	protected List<String> sortKeys(Set<String> keys) {
        // Sorts a copy, so the caller's key set is left unchanged.
        ArrayList<String> sortedKeys = new ArrayList<String>(keys);
        Collections.sort(sortedKeys);
        return sortedKeys;
	}
	
	protected String generateCacheString(Map<String, String> properties, int transformationId)
	{
	    // The leading dash stays even when there are no properties, keeping the id apart from the
	    // property list.
	    StringBuilder sb = new StringBuilder("-");
        List<String> sortedKeys = sortKeys(properties.keySet()); // Sort the keys so the key is always the same if the properties have the same key value set.
        for (String key: sortedKeys) {
            sb.append(key);
            sb.append(":");
            sb.append(properties.get(key));
            sb.append(";");
        }
        return "SDKExit" + transformationId + sb.toString();
	}
}
