package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;

import java.util.List;

public interface TranformationInfoCache
{
    public TransformationInfo getTransformationInfo(int transformationId);
    
    /**
     * Stores a TransformationInfo under the given id.
     */
    public void putTransformationInfo(int transformationId, TransformationInfo method);

    /**
     * Lookup an existing transformation id for this interceptor.
     */
    public int getTransformationId(Class<? extends AMethodInterceptor> methodIntercept);

    /**
     * Replaces the old rules previously applied to the given class by the newly generated rules.
     * @param listOfRulesToReplace list of [oldRule,newRule] pairs
     */
    public void replaceTransformationRules(Class<?> clazz, List<? extends AClassTransformationRule[]> listOfRulesToReplace);
}
