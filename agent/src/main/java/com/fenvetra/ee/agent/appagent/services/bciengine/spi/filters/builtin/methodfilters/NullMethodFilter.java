package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * A {@link AMethodFilter} that matches no method: for rules that change a whole class (add
 * interfaces, methods or fields) and intercept none of its methods.
 */
public class NullMethodFilter extends AMethodFilter {

	public boolean matchMethod(MethodInfo methodInfo) {
		// Returns false for every input, including null.
		return false;
	}

	/**
	 * Every instance matches the same (no) methods, so any two instances are equal.
	 */
	public boolean equals(Object o) {
		return o instanceof NullMethodFilter;
	}

	public int hashCode() {
		// Built from the class name only, so every instance hashes alike, as equals requires.
		return NullMethodFilter.class.getName().hashCode();
	}

	public String toString() {
		return "method=<none>";
	}
}
