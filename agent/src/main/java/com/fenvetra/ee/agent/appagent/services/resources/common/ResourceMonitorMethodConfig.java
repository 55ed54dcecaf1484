/*
 * Pairs a class/method filter with the resource handler for calls that the filter selects, and
 * turns the pair into a TransformationRule that carries this object as its context. Equality and
 * hashing treat two configs as the same only when they share an equal filter and the identical
 * handler instance.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResourceInterceptorHandler;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class ResourceMonitorMethodConfig extends ATransformationRuleContext{


    private final ClassMethodFilter classMethodFilter;
    private final IResourceInterceptorHandler resourceMonitorInterceptorHandler;

    public ResourceMonitorMethodConfig(ClassMethodFilter classMethodFilter,IResourceInterceptorHandler resourceMonitorInterceptorHandler) {
        this.classMethodFilter = classMethodFilter;
        this.resourceMonitorInterceptorHandler = resourceMonitorInterceptorHandler;
    }


    /**
     * Hashes the filter alone, with 3 for a null filter. Configs that are equal under _equals
     * share the filter and therefore the hash; configs that differ only in handler collide but
     * stay unequal.
     */
    protected int _hashCode() {
        return classMethodFilter == null ? 3 : classMethodFilter.hashCode();
    }

    protected boolean _equals(ATransformationRuleContext o) {
        // The cast assumes o is a ResourceMonitorMethodConfig; any other
        // ATransformationRuleContext throws ClassCastException here. Handlers are compared by
        // reference, and filters through EqualsUtil.safeCompareObjects.
        ResourceMonitorMethodConfig other = (ResourceMonitorMethodConfig) o;
        return this.resourceMonitorInterceptorHandler == other.resourceMonitorInterceptorHandler &&
                EqualsUtil.safeCompareObjects(this.classMethodFilter, other.classMethodFilter);
    }

    /**
     * The rule reuses this config's filter. Attaching this config as the rule's context keeps the
     * handler from getResourceMonitorInterceptorHandler reachable from the rule.
     */
    public TransformationRule createTransformationRule(Class<? extends AFastTrackedMethodInterceptor> interceptorClass) {
        TransformationRule transformationRule = new TransformationRule(classMethodFilter, (Class) interceptorClass);
        transformationRule.setTransformationRuleContext(this);
        return transformationRule;
    }

    public IResourceInterceptorHandler getResourceMonitorInterceptorHandler() {
        return resourceMonitorInterceptorHandler;
    }

}
