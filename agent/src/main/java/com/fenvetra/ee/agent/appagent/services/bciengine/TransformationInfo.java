/*
 * Records one interceptor bound to one method of a class: its transformation id, priority, class,
 * method and the transformation rules that matched it. The constructor works out once whether the
 * interceptor is a fast interceptor, looking up its fast id from the registered registry, and
 * whether it is inline tracked. When mid-method info is given, that info is stamped with the same
 * two ids. compareTo orders instances by priority, then by interceptor class name.
 * replaceTransformationRules can later swap entries in the rules array, and
 * addMatchingTransformationRule can grow it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import java.util.List;

/**
 * Describes an interceptor applied to a method together with the transformation rules that matched it.
 */
public class TransformationInfo implements Comparable<TransformationInfo>
{
    private final int transformationId;
    private final String interceptorClassName;
    /**
     * Volatile because addMatchingTransformationRule publishes a new, longer array instead of
     * growing the old one.
     */
    private volatile TransformationRule[] matchingTransformationRules;
    private final int priority;
    private final boolean useFastInterceptor;
    /**
     * Stays 0 when the interceptor is not fast. Mid-method info also receives this value, so it is
     * set before that step in the constructor and in addMatchingTransformationRule.
     */
    private int fastInterceptorId;
    private final String className;
    private final MethodInfo methodInfo;
    private final boolean inlineInterceptor;
    private boolean hasMidInterceptor;
    
    public TransformationInfo(int transformationId, Class<? extends AMethodInterceptor> interceptor, List<TransformationRule> matchingTransformationRules,int priority,String className,MethodInfo methodInfo) throws ReflectionException
    {
    	this(transformationId, interceptor, matchingTransformationRules, priority, className, methodInfo, null);
    }
    
    public TransformationInfo(int transformationId, Class<? extends AMethodInterceptor> interceptor, List<TransformationRule> matchingTransformationRules,int priority,String className,MethodInfo methodInfo,MidMethodInfo midMethodInfo) throws ReflectionException
    {
        this.transformationId = transformationId;
        this.interceptorClassName = interceptor.getName();
        // Copied into an array; the rest of the class works on the array, not on the caller's
        // list.
        this.matchingTransformationRules =  matchingTransformationRules.toArray(new TransformationRule[matchingTransformationRules.size()]);
        this.priority = priority;
        this.useFastInterceptor = IFastMethodInterceptor.class.isAssignableFrom(interceptor);
        IFastInterceptorClassRegistry fastInterceptorClassRegistry = FastInterceptorClassRegistryBoot.getRegisteredImplementation();
        if (useFastInterceptor)
        {
            // a registered implementation of another class is called through reflection
            boolean useReflectiveCall = fastInterceptorClassRegistry != null && !(fastInterceptorClassRegistry instanceof FastInterceptorClassRegistry);
            if (useReflectiveCall)
            {
                Object reflectiveCallResult = AgentReflectionUtility.invokeMethod(fastInterceptorClassRegistry, "getFastInterceptorId", new Class[]{interceptorClassName.getClass()}, new Object[]{interceptorClassName});
                this.fastInterceptorId = (Integer)reflectiveCallResult;
            }
            else
            {
                this.fastInterceptorId = FastInterceptorClassRegistry.getFastInterceptorId(interceptorClassName);
            }
           
        }
        this.className=className;
        this.methodInfo=methodInfo;
        // True for interceptors assignable to AInlineTrackedMethodInterceptor;
        // usesInlineInterceptor returns it.
        this.inlineInterceptor = AInlineTrackedMethodInterceptor.class.isAssignableFrom(interceptor);
        if (midMethodInfo != null)
        {
            hasMidInterceptor = true;
            midMethodInfo.setTransformationId(transformationId);
            midMethodInfo.setFastInterceptorId(fastInterceptorId);
        }
    }

    public String getClassName()
    {
		return className;
	}

	public MethodInfo getMethodInfo() 
	{
		return methodInfo;
	}

	/**
     * @return true we should use the super fast interceptor, false otherwise
     */
    public boolean isUseFastInterceptor()
    {
        return useFastInterceptor;
    }

	/**
     * @return a number if isUseFastInterceptor is true, otherwise doesn't matter what you get back
     */
    public int getFastInterceptorId()
    {
        return fastInterceptorId;
    }

    public String getInterceptorClassName()
    {
        return interceptorClassName;
    }

    public TransformationRule[] getMatchingTransformationRules() {
        return matchingTransformationRules;
    }

    public int getPriority()
    {
        return priority;
    }

    public int getTransformationId()
    {
        return transformationId;
    }

    public boolean hasMidMethodInfo()
    {
    	return hasMidInterceptor;
    }
    
	public int compareTo(TransformationInfo tInfo) 
	{
		
		// Equal priorities fall back to interceptor class name order, so the same pair always
		// sorts the same way, for example a.A before b.B.
		if(this.priority==tInfo.getPriority()) 
		{
			// If priority is equal then return lexicographic order of InterceptorClassName
			return this.interceptorClassName.compareTo(tInfo.getInterceptorClassName());
		}
		else
		{
			// Smaller priority sorts first: priorities 2 and 5 give 2 - 5 = -3.
			return this.priority-tInfo.getPriority();
		}
		
	}

	public boolean usesInlineInterceptor()
	{
		return inlineInterceptor;
	}

    public void replaceTransformationRules(List<? extends AClassTransformationRule[]> listOfRulesToReplace) {
        //unfortunately matchingTransformationRules is not a List.
        for(int i=0;i<matchingTransformationRules.length;++i)
        {
            TransformationRule tr = matchingTransformationRules[i];
            for( AClassTransformationRule[] oldRuleNewRule :  listOfRulesToReplace)
            {
                // Rules are compared by identity, not equals. The first pair whose old rule is
                // this entry wins, and the array is changed in place.
                if (tr == oldRuleNewRule[0])
                {
                    matchingTransformationRules[i] = (TransformationRule) oldRuleNewRule[1];
                    break;
                }
            }
        }
    }
    
    public void addMatchingTransformationRule(TransformationRule rule)
    {
        // A rule with a mid-method interceptor marks this info as having one, and hands the rule's
        // mid-method info this transformation id and fast id.
        if(rule.hasMidMethodInterceptor())
        {
            hasMidInterceptor = true;
            rule.getMidMethodInfo().setTransformationId(transformationId);
            rule.getMidMethodInfo().setFastInterceptorId(fastInterceptorId);
        }
        // Copies into a new array one slot longer, so 2 rules become 3 with the new rule last, and
        // then swaps the field to the new array in one write.
        TransformationRule[] rules = new TransformationRule[matchingTransformationRules.length+1];
        System.arraycopy(matchingTransformationRules, 0, rules,0,matchingTransformationRules.length);
        rules[matchingTransformationRules.length] = rule;
        matchingTransformationRules = rules;
    }
}
