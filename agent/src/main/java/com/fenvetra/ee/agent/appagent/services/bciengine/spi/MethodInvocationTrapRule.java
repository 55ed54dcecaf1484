/*
 * Defines a transformation rule that carries only a class-and-method filter and the parent's
 * default limiter. It also defines a Context value type naming the trapped method, its signature,
 * and the class and method that intercept it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

public class MethodInvocationTrapRule extends AClassTransformationRule
{
	public MethodInvocationTrapRule(
            ClassMethodFilter filter)
    {
		super(filter, DEFAULT_TRANSFORMATION_LIMITER);
    }
	
	// equality depends on all of the members of the context
	public static class Context extends ATransformationRuleContext
	{ 	
		public final String internalMethodName;
		public final String internalSignature;
		
		public final Class interceptingClass;
		public final String interceptingMethodName;
		
		public Context(
                String internalMethodName,
                String internalSignature,
                Class interceptingClass,
                String interceptingMethodName)
        {
            this.internalMethodName = internalMethodName;
            this.internalSignature = internalSignature;
            this.interceptingClass = interceptingClass;
            this.interceptingMethodName = interceptingMethodName;
        }

		/**
		 * Casts without a type check, so it relies on only being given a Context; the intercepting
		 * class is compared by identity, so same-named classes from different loaders don't match.
		 */
		protected boolean _equals(ATransformationRuleContext o) {
			Context otherContext = (Context) o;
			return
					internalMethodName.equals(otherContext.internalMethodName) &&
					internalSignature.equals(otherContext.internalSignature) &&
					interceptingClass == otherContext.interceptingClass &&
					interceptingMethodName.equals(otherContext.interceptingMethodName);
		}

		/**
		 * Hashes only the two method names, which stays consistent with _equals because equal
		 * contexts have equal names; the three String members must be non-null, as methods are
		 * called on them.
		 */
		protected int _hashCode() {
			int result = internalMethodName.hashCode();
			result = 31 * result + interceptingMethodName.hashCode();
			return result;
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		
		return super.equals(o);
	}
	

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
