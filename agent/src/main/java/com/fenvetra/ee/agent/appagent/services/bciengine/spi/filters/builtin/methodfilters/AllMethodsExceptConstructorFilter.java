/*
 * Method filter that accepts every method except instance constructors; equality is by type alone.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * A MethodFilter that matches all methods except the constructor
 */
public class AllMethodsExceptConstructorFilter extends AMethodFilter {
	/**
	 * {@inheritDoc}
	 */
	public boolean matchMethod(MethodInfo methodInfo) {
		// The JVM names instance constructors "<init>", so those are rejected; static
		// initializers, named "<clinit>", still match.
		return !methodInfo.getName().equals("<init>");
	}

	public boolean equals(Object o) {
		return o != null && o instanceof AllMethodsExceptConstructorFilter;
	}

	public int hashCode() {
		return AllMethodsExceptConstructorFilter.class.getName().hashCode();
	}
}
