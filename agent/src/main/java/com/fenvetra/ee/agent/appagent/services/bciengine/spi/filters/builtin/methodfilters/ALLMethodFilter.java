/*
 * Method filter that accepts every method; all instances are equal to each other and share one
 * hash, so any two are interchangeable as keys.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * A {@link AMethodFilter} that always returns true, matching every method.
 */
public class ALLMethodFilter extends AMethodFilter {
	/**
	 * {@inheritDoc}
	 */
	public boolean matchMethod(MethodInfo methodInfo) {
		return true;
	}

	public boolean equals(Object o) {
		return o != null && o instanceof ALLMethodFilter;
	}

	public int hashCode() {
		// The hash comes from the class name only, so every instance gets the same value, which
		// keeps it consistent with equals.
		return ALLMethodFilter.class.getName().hashCode();
	}
}
