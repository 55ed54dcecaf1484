/*
 * Provides two helpers for iSDK dispatch. One formats name/value pairs as a detail string. The
 * other finds the iSDK plugin attached to a transformation, using the BCI engine's rule engine
 * taken once at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SDKDispatchUtil {

    private final ITransformationRuleEngine transformationRuleEngine;
    
    @Inject
    public SDKDispatchUtil(IBCIEngineService bciEngine) {
        transformationRuleEngine  = bciEngine.geTransformationRuleEngine();
    }
    
	/**
	 * Joins pairs as name=value separated by commas, with no trailing comma; for [(a,1),(b,2)] the
	 * result is a=1,b=2, and null or empty input gives an empty string.
	 */
	static String generateDetailString(List<NameValuePair> valuePairs)
	{
		if(valuePairs != null && valuePairs.size() != 0)
		{
			StringBuilder sb = new StringBuilder();
			for(int i =0;i<valuePairs.size();i++)
			{
				sb.append(valuePairs.get(i).getName()).append("=").append(valuePairs.get(i).getValue());
				if(i+1 <valuePairs.size())
				{
					sb.append(",");
				}
			}
			return sb.toString();
		}
		return "";
	}

	ASDKPlugin getSDKPluginByTransformationId(int transformationId)
	{
	    TransformationInfo transInfo = transformationRuleEngine.getTransformationInfo(transformationId);
	    TransformationRule[] transformationRules = transInfo.getMatchingTransformationRules();
	    
	    // Only the first matching rule is consulted; null is returned when there are no rules or
	    // when that first rule is not an SDK rule.
	    if(transformationRules != null && transformationRules.length != 0 && transformationRules[0] instanceof SDKTransformationRule)
	    {
	        SDKTransformationRule sdkRule = (SDKTransformationRule)transformationRules[0];
	        return (ASDKPlugin) sdkRule.getRuleAppliable();
	    }
	    return null;
	}
}
